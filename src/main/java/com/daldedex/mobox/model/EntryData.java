package com.daldedex.mobox.model;

/**
 * The decoded content of an entry: a picture (isImage is true) or an
 * attachment with its source file name.
 */
public class EntryData {
    public String name;
    public byte[] data;
    public boolean isImage;

    public EntryData(String name, byte[] data, boolean isImage) {
        this.name = name;
        this.data = data;
        this.isImage = isImage;
    }
}
