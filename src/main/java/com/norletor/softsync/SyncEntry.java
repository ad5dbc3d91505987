package com.norletor.softsync;

/**
 * Record of one synced item; only the uploaded flag changes after construction, and it always
 * starts false.
 */
public class SyncEntry {
    private boolean cached;
    private boolean uploaded;
    private boolean pinned;
    private long timestamp;
    private String name;

    public SyncEntry(String name, long timestamp, boolean cached, boolean pinned) {
        this.timestamp = timestamp;
        this.name = name;
        this.cached = cached;
        this.uploaded = false;
        this.pinned = pinned;
    }

    public String getName() {
        return name;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isPinned() {
        return pinned;
    }
}
