/*
 * Stores a font-size choice as an int index into FontSize.values() and shows it as a SeekBar with
 * one clickable label per size. Each time the row is bound, onBindViewHolder wires the bar and the
 * labels again. Moving the bar calls onProgressChanged, which saves the new index through setValue
 * and recolours the labels through highlightLabel. The value field is shared by binding and the
 * callbacks. labelViews exists only after the first bind, so highlightLabel depends on that bind
 * having run.
 */
package com.daldedex.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public SeekBarPreference(Context context) {
        this(context, null, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(LayoutIds.preference_seekbar);
    }

    /**
     * Reassigned on every bind to the seekbar in the layout currently shown.
     */
    SeekBar seekBar;
    /**
     * Index into FontSize.values(). It is 0 until onSetInitialValue or setValue sets it.
     */
    private int value;

    private TextView[] labelViews;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView tvDesc = (TextView) holder.findViewById(ViewIds.tvDesc);
        tvDesc.setText(getTitle());
        seekBar = (SeekBar) holder.findViewById(ViewIds.seekbar);
        // The maximum is length - 1, so every progress step matches one FontSize. With four sizes
        // the bar runs from 0 to 3.
        seekBar.setMax(FontSize.values().length - 1);
        // Progress is set before this preference becomes the listener. On a bar with no listener
        // yet, the bind itself therefore does not run onProgressChanged, which would call
        // highlightLabel before labelViews has been filled.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        FontSize[] fontSizes = FontSize.values();
        labelViews = new TextView[fontSizes.length];
        // Exactly four label views are looked up. FontSize must therefore have exactly four
        // values: fewer would overflow the array here, and more would leave null entries that the
        // loop below dereferences.
        labelViews[0] = (TextView) holder.findViewById(ViewIds.tvF1);
        labelViews[1] = (TextView) holder.findViewById(ViewIds.tvF2);
        labelViews[2] = (TextView) holder.findViewById(ViewIds.tvF3);
        labelViews[3] = (TextView) holder.findViewById(ViewIds.tvF4);
        for (int i = 0; i < fontSizes.length; i++) {
            labelViews[i].setText(fontSizes[i].getLabel());
            // Each label gets a ProgressClickListener carrying this preference and that label's
            // index.
            labelViews[i].setOnClickListener(new ProgressClickListener(this, i));
        }
        highlightLabel(value);
    }

    private void highlightLabel(int pos) {
        FontSize[] fontSizes = FontSize.values();
        // Clamps positions past the end to the last label. For example, a persisted 7 with four
        // sizes makes label 3 black.
        if (pos >= fontSizes.length) pos = fontSizes.length - 1;
        for (int i = 0; i < fontSizes.length; i++) {
            labelViews[i].setTextColor(Color.GRAY);
        }
        labelViews[pos].setTextColor(Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field is the fallback, so a new instance reads 0 if nothing
        // is stored. Otherwise it uses the integer from onGetDefaultValue.
        setValue(restorePersistedValue ? getPersistedInt(value) : (int) defaultValue);
    }

    public void setValue(int value) {
        if (shouldPersist()) {
            persistInt(value);
        }
        // persistInt(value) above runs even for an unchanged value; only a change updates the field and
        // calls notifyChanged().
        if (value != this.value) {
            this.value = value;
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, falling back to 0.
        return a.getInt(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic progress changes also persist the value.
        setValue(progress);
        highlightLabel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
