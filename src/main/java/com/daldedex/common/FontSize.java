package com.daldedex.common;

/**
 * The font sizes offered in the settings, in seek bar order: the ordinal is the stored step.
 */
public enum FontSize {
    SMALL(R.string.font_small, R.style.FontSize_Small),
    MEDIUM(R.string.font_medium, R.style.FontSize_Medium),
    LARGE(R.string.font_large, R.style.FontSize_Large),
    XLARGE(R.string.font_xlarge, R.style.FontSize_XLarge);

    private final int label;
    private final int sizeResId;

    FontSize(int label, int sizeResId) {
        this.label = label;
        this.sizeResId = sizeResId;
    }

    /**
     * @return string resource id of the label shown under the seek bar
     */
    public int getLabel() {
        return label;
    }

    /**
     * @return style resource id applied over the theme
     */
    public int getSizeResId() {
        return sizeResId;
    }
}
