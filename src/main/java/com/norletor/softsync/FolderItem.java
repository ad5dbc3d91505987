package com.norletor.softsync;

import org.json.JSONObject;

/**
 * Adds nothing to DriveItem; fromJson picks it only when "type" is exactly "folder".
 */
public class FolderItem extends DriveItem {

    /**
     * Create a new DriveItem from given JSONObject.
     *
     * @param json A valid JSONObject with properties of a folder.
     */
    public FolderItem(JSONObject json) {
        super(json);
    }
}
