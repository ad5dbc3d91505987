package com.norletor.anyness;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsadex.api.Agent;

public class ServerUrls {
	/**
	 * Preferences file named after PhoneFragment's simple class name, private to the app.
	 */
	public static SharedPreferences getPrefs(Context c) {
		return c.getSharedPreferences(
				"PhoneFragment",
				Context.MODE_PRIVATE);
	}

	/** Java system property naming the server base URL, scheme included (e.g. "http://127.0.0.1:8765"). */
	public static final String SERVER_URL_PROPERTY = "sdc.server.url";

	/**
	 * The base URL from {@link #SERVER_URL_PROPERTY} without a trailing slash, or null when it is unset:
	 * then the coded hosts stay.
	 */
	public static String getSiteUrl() {
		String site = System.getProperty(SERVER_URL_PROPERTY);
		if (site == null || site.trim().length() == 0) return null;
		return site.trim().replaceAll("/+$", "");
	}

	/**
	 * A null url returns null. Runs of slashes in the path collapse before the host is prefixed,
	 * so "//a///b" becomes "/a/b" and the scheme's own "//" is left alone.
	 */
	public static String buildServerUrl(String url) {
		if (url == null) return null;
		url = url.replaceAll("//+", "/");

		if (getSiteUrl() != null) // one base URL: a coded port (":8080/connectpc") is dropped
			return getSiteUrl() + url.replaceFirst("^:[0-9]+", "");
		if (Agent.getInstance().isDebugMode())
			return "https://www.sync-portal.example" + url;
		else
			return "https://www.sync-portal.example" + url;
	}

	/**
	 * uuid and email are inserted as given. For example, uuid "u1" with email "e" gives a path
	 * ending in "getProfileImg/uuid=u1&email=e/".
	 */
	public static String buildAvatarUrl(String uuid, String email){
		if (getSiteUrl() != null)
			return getSiteUrl() + "/anyness/getProfileImg/uuid=" + uuid + "&email=" + email + "/";
		if (Agent.getInstance().isDebugMode())
			return "https://www.sync-portal.example/" + "/anyness/getProfileImg/uuid=" + uuid + "&email=" + email + "/";
		else
			return "https://www.sync-portal.example/" + "/anyness/getProfileImg/uuid=" + uuid + "&email=" + email + "/";
	}

	public static String buildUploadedImageUrl(String uuid, String email){
		if (getSiteUrl() != null)
			return getSiteUrl() + "/anyness/getUploadedImg/uuid=" + uuid + "&email=" + email + "/";
		if (Agent.getInstance().isDebugMode())
			return "https://www.sync-portal.example/" + "/anyness/getUploadedImg/uuid=" + uuid + "&email=" + email + "/";
		else
			return "https://www.sync-portal.example/" + "/anyness/getUploadedImg/uuid=" + uuid + "&email=" + email + "/";
	}
}
