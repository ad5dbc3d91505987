/*
 * Mutable holder for one contact's profile fields (name, remark, model, note, avatar, status text,
 * imei) and its message timing values. The constructor fills all of these from its arguments
 * except the last message time, and each getter or setter reads or replaces a single field with no
 * checks, so null strings and any long values pass through unchanged.
 */
package com.norletor.anyness;

public class Contact {
    private String username;
    private String remark;
    private String model;
    private String note;
    private String avatar;
    private long timestamp;
    private boolean hidden;
    private String whatsUp;
    private String imei;

    private int unread = 0;
    /**
     * Starts at 0 and changes only through setLastMessageTime, since the constructor does not take
     * this value.
     */
    private long lastMessageTime = 0;
    private long readTime;

    /**
     * Every argument is stored exactly as given, with readTime going through setReadTime, which is
     * the same plain assignment; hidden always starts false whatever the caller passes.
     */
    public Contact (String imei, String username, String remark,
                    String model, String note,
                  String avatar, long timestamp, String whatsUp, long readTime) {
        this.imei = imei;

        this.username = username;
        this.remark = remark;
        this.model = model;
        this.note = note;
        this.avatar = avatar;
        this.timestamp = timestamp;
        this.hidden = false;
        this.whatsUp = whatsUp;

        setReadTime(readTime);
    }

    public String getImei() {
        return imei;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setWhatsUp(String whatsup) {
        this.whatsUp = whatsup;
    }

    public String getUsername() {
        return username;
    }

    public String getWhatsUp() {
        return whatsUp;
    }

    public long getReadTime() {
        return readTime;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }
}
