/*
 * Holds one image's path, display name and date-added value, and treats two images as equal when
 * their paths match, ignoring case.
 */
package com.valsadex.sdc.multi_image_selector.model;

/**
 * Image file information.
 */
public class Image {

    public String path;
    public String name;
    public long   dateAdded;

    public Image(String path, String name, long dateAdded) {
        this.path = path;
        this.name = name;
        this.dateAdded = dateAdded;
    }

    @Override
    public boolean equals(Object o) {
        try {
            Image other = (Image) o;
            return this.path.equalsIgnoreCase(other.path);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Reached only when the cast fails, so an object that is not an Image falls back to
        // identity comparison.
        return super.equals(o);
    }
}
