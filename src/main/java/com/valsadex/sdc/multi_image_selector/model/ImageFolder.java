/*
 * Groups the images found under one folder path with a display name and a cover image; two folders
 * compare equal when their paths match, ignoring case.
 */
package com.valsadex.sdc.multi_image_selector.model;

import java.util.List;

/**
 * Image folder entity.
 */
public class ImageFolder {
    public String name;
    public String path;
    public Image cover;
    public List<Image> images;

    @Override
    public boolean equals(Object o) {
        try {
            ImageFolder other = (ImageFolder) o;
            return this.path.equalsIgnoreCase(other.path);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
