package com.valsadex.upload;

import org.json.JSONObject;

/**
 * Callback interface for JSON messaging
 *
 */
public interface JsonCallback{
    /**
     * Receives the operation result
     * @param resp operation result
     */
    public void onResult(JSONObject resp);
}
