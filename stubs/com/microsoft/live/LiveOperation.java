/* Stand-in for the Microsoft Live SDK's LiveOperation: the handle of one drive call, holding its JSON answer. */
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
	final String method;
	final String path;
	private volatile JSONObject result;

	LiveOperation(String method, String path) {
		this.method = method;
		this.path = path;
	}

	void setResult(JSONObject result) {
		this.result = result;
	}

	/** The answer of the call; null until the call has finished. */
	public JSONObject getResult() {
		return result;
	}
}
