/*
 * Holds a name, a timestamp, and parent-directory and pinned flags for one entry, plus a checked
 * flag that callers toggle. EntryComparator sorts these entries by timestamp, newest first.
 */
package com.norletor.softsync;

/**
 * Record of one synced item; only the checked flag changes after construction, and it always
 * starts false.
 */
public class SyncEntry {
    private boolean parentDir;
    private boolean checked;
    private boolean pinned;
    /**
     * Larger values sort earlier under EntryComparator.
     */
    private long timestamp;
    private String name;

    public SyncEntry(String name, long timestamp, boolean parentDir, boolean pinned) {
        this.timestamp = timestamp;
        this.name = name;
        this.parentDir = parentDir;
        this.checked = false;
        this.pinned = pinned;
    }

    public String getName() {
        return name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isParentDir() {
        return parentDir;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPinned() {
        return pinned;
    }
}
