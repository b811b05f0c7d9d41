/*
 * Item carries a group label and an optional Entry through a Parcel, so a list selection can be
 * passed between screens. writeToParcel and CREATOR must use the same order: label, a presence
 * flag, then fileName, text, data and depth. The rebuilt Entry equals the original, since
 * Entry.equals compares only fileName, text and data.
 */
package com.daldedex.mobox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list selection: the group name and the entry, null for a group row.
 */
public class Item implements Parcelable {
    public final String label;
    public final Entry entry;

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            String label = source.readString();
            Entry entry = null;
            // A flag of 0 marks a group row: no entry fields follow, and entry stays null.
            if (source.readInt() != 0) {
                entry = new Entry();
                entry.fileName = source.readString();
                entry.text = source.readString();
                entry.data = source.readString();
                entry.depth = source.readInt();
            }
            return new Item(label, entry);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public Item(String label, Entry entry) {
        this.label = label;
        this.entry = entry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        // The flag tells the reader whether the four entry fields follow. It must come before
        // them.
        dest.writeInt(entry != null ? 1 : 0);
        if (entry != null) {
            dest.writeString(entry.fileName);
            dest.writeString(entry.text);
            dest.writeString(entry.data);
            dest.writeInt(entry.depth);
        }
    }
}
