/*
 * Keeps an access token and a refresh token in memory, each null until its setter runs; only the
 * access token can be read back.
 */
package com.norletor.softsync;

public class TokenStore {

	private String accessToken = null;
	private String refreshToken = null;
	private String appKey = "YOUR_APP_KEY";

	public TokenStore() {
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
}
