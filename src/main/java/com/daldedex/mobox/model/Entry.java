package com.daldedex.mobox.model;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.daldedex.common.CommonUtil;

import java.util.Objects;

/**
 * One item. data is the Base64 text of a picture, or "<source file name>___<Base64>" for an
 * attachment; Base64 never holds '_', so the last "___" is the separator. depth 0 marks an entry
 * not yet in the table.
 */
public class Entry {
    private static final String SEPARATOR = "___";
    private static final int ICON_SIDE = 128;

    public String fileName;
    public String text;
    public String data;
    public int depth;

    public Entry() {
    }

    private int separatorIndex() {
        return data.lastIndexOf(SEPARATOR);
    }

    private String encodedPart() {
        int index = separatorIndex();
        return index < 0 ? data : data.substring(index + SEPARATOR.length());
    }

    /**
     * The byte size estimated from the Base64 length (line breaks and padding left out), e.g.
     * "(1.2 KB)"; "" without data.
     */
    public String getSizeText() {
        if (data == null) {
            return "";
        }
        String encoded = encodedPart();
        long chars = 0;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c != '\n' && c != '\r' && c != '=') {
                chars++;
            }
        }
        return CommonUtil.formatSizeWithParens(chars * 3 / 4);
    }

    /**
     * The row icon: a small Bitmap for a picture, the file name for an attachment, null without
     * data. Bad Base64 throws IllegalArgumentException.
     */
    public Object loadContent() {
        if (data == null) {
            return null;
        }
        int index = separatorIndex();
        if (index >= 0) {
            return data.substring(0, index);
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= ICON_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * The decoded data: an attachment with its source name, or a picture named fileName + ".png"
     * and flagged as an image; null without data.
     */
    public EntryData toPayload() {
        if (data == null) {
            return null;
        }
        int index = separatorIndex();
        byte[] bytes = Base64.decode(encodedPart(), Base64.DEFAULT);
        if (index >= 0) {
            return new EntryData(data.substring(0, index), bytes, false);
        }
        return new EntryData(fileName + ".png", bytes, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entry)) {
            return false;
        }
        Entry other = (Entry) o;
        return Objects.equals(fileName, other.fileName)
                && Objects.equals(text, other.text)
                && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, text, data);
    }
}
