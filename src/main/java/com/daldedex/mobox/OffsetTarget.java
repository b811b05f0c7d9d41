package com.daldedex.mobox;

import android.graphics.Point;
import android.view.View;

class OffsetTarget extends com.github.a.a.a.b {

    private int offsetX;

    public OffsetTarget(View view, int xOffset) {
        super(view);
        offsetX = xOffset;
    }

    @Override
    public Point a() {
        Point point = super.a();
        // Replaces x with the absolute offset instead of adding to it. y stays the view's own.
        point.x = offsetX;
        return point;
    }
}
