package com.daldedex.mobox;

import android.os.Parcel;
import android.os.Parcelable;

enum ItemAction implements Parcelable {
    View(R.string.item_view), New(R.string.item_new), Edit(R.string.item_edit), Delete(0), Zoom(0), Export(0), Import(R.string.import_title);

    /**
     * A parcel holds the ordinal followed by the title resource. Reordering the constants changes which
     * constant a parcelled ordinal maps back to.
     */
    public static final Creator CREATOR = new ItemParcelCreator();
    private int titleRes;

    ItemAction(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Enum constants are shared singletons, so this changes the title for every holder of this
     * constant.
     */
    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
        dest.writeInt(this.titleRes);
    }
}
