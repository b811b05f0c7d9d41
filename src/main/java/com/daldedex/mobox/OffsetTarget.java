/*
 * Points at a view's located y while replacing x with offsetX itself, as an absolute x rather than
 * a shift.
 */
package com.daldedex.mobox;

import android.graphics.Point;
import android.view.View;

import com.github.galratix.ViewPointLocator;

class OffsetTarget extends ViewPointLocator {

    private int offsetX;

    public OffsetTarget(View view, int xOffset) {
        super(view);
        offsetX = xOffset;
    }

    @Override
    public Point locate() {
        Point point = super.locate();
        point.x = offsetX;
        return point;
    }
}
