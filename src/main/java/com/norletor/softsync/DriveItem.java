package com.norletor.softsync;

import org.json.JSONObject;

public abstract class DriveItem {

    protected final JSONObject json;

    /**
     * Create a new DriveItem from given JSONObject.
     *
     * @param json A valid JSONObject with properties of a file or a folder.
     */

    public DriveItem(JSONObject json) {
        // Checked only when assertions are enabled.
        assert json != null;
        this.json = json;
    }

    /**
     * @param json A valid JSONObject with properties of a file or a folder.
     * @return A new FileItem or FolderItem (according to given json).
     */
    static public DriveItem fromJson(JSONObject json) {
        // Any other or missing type makes a FileItem; a null json throws here.
        return json.optString("type").equals("folder") ? new FolderItem(json) : new FileItem(json);
    }


    /**
     * Getters return an empty string, never null, for a missing key.
     */
    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getType() {
        return json.optString("type");
    }

}
