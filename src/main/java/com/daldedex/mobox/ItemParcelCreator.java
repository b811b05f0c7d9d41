package com.daldedex.mobox;

import android.os.Parcel;
import android.os.Parcelable;

final class ItemParcelCreator implements Parcelable.Creator<ItemAction> {
    @Override
    public ItemAction createFromParcel(Parcel source) {
        // Reads the ordinal and then the title resource, in the same order that ItemAction.writeToParcel
        // writes them.
        ItemAction item = ItemAction.values()[source.readInt()];
        item.setTitleRes(source.readInt());
        return item;
    }

    @Override
    public ItemAction[] newArray(int size) {
        return new ItemAction[size];
    }
}
