package com.daldedex.mobox.model;

import android.graphics.Bitmap;

/**
 * What the edit page hands to SaveTask: caption is the picked file's path, thumbnail a new
 * picture, selected whether the page shows an image.
 */
public class BitmapItem extends Item {
    public final String caption;
    public final Bitmap thumbnail;
    public final boolean selected;

    public BitmapItem(String label, Entry entry, String caption, Bitmap thumbnail, boolean selected) {
        super(label, entry);
        this.caption = caption;
        this.thumbnail = thumbnail;
        this.selected = selected;
    }
}
