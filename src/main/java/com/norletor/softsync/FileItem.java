/*
 * Wraps a file's JSON properties; getSize reads "size", giving 0 when absent.
 */
package com.norletor.softsync;

import org.json.JSONObject;

public class FileItem extends DriveItem {

    public FileItem(JSONObject json) {
        super(json);
    }

    public long getSize() {
        return json.optLong("size");
    }
}
