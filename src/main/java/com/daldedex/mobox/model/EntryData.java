package com.daldedex.mobox.model;

/**
 * The decoded content of an entry: a picture (encrypted is true, shown as an image) or an
 * attachment with its source file name.
 */
public class EntryData {
    public String name;
    public byte[] data;
    public boolean encrypted;

    public EntryData(String name, byte[] data, boolean encrypted) {
        this.name = name;
        this.data = data;
        this.encrypted = encrypted;
    }
}
