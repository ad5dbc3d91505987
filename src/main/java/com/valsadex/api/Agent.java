package com.valsadex.api;

import android.content.Context;

import com.valsadex.upload.FeedAgent;
import com.valsadex.upload.JsonCallback;

import org.json.JSONObject;

/**
 * The SDK's entry point as the api callers name it: every call goes to the one
 * {@link FeedAgent} singleton, so token, mode and client are shared with the upload side.
 */
public class Agent {
    private static final Agent instance = new Agent();

    protected Agent() {}

    public static Agent getInstance() {
        return instance;
    }

    public void init(Context context, String token) {
        FeedAgent.getInstance().init(context, token);
    }

    public boolean isDebugMode() {
        return FeedAgent.getInstance().isDebugMode();
    }

    public void setDebugMode(int mode) {
        FeedAgent.getInstance().setDebugMode(mode);
    }

    public void setAppKey(String key) {
        FeedAgent.getInstance().setAppKey(key);
    }

    /** The sync-portal client: the same ServerApi as the upload client. */
    public ServerApi getApiClient() {
        return FeedAgent.getInstance().getUploadClient();
    }

    /** Uploads the file at filePath with the given payload (chunked); callback gets every step. */
    public void sendFeed(JSONObject payload, String filePath, JsonCallback callback) {
        FeedAgent.getInstance().submitPayload(payload, filePath, callback);
    }
}
