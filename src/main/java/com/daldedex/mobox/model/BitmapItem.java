package com.daldedex.mobox.model;

import android.graphics.Bitmap;

/**
 * What the edit page hands to SaveTask: the picked file's path, a new picture, and whether the
 * page shows an image.
 */
public class BitmapItem extends Item {
    public final String filePath;
    public final Bitmap bitmap;
    public final boolean hasImage;

    public BitmapItem(String label, Entry entry, String filePath, Bitmap bitmap, boolean hasImage) {
        super(label, entry);
        this.filePath = filePath;
        this.bitmap = bitmap;
        this.hasImage = hasImage;
    }
}
