/*
 * Finds the centre of a view in window coordinates by adding half its width and height to the
 * top-left corner from getLocationInWindow. For example, corner (100, 200) with size 80x40 gives
 * (140, 220). Integer division drops odd half-pixels.
 */
package com.github.galratix;

import android.graphics.Point;
import android.view.View;

public class ViewPointLocator implements PointLocator {
    private final View view;

    public ViewPointLocator(View view) {
        this.view = view;
    }

    @Override
    public Point locate() {
        int[] screenPosition = new int[2];
        view.getLocationInWindow(screenPosition);

        int x = screenPosition[0] + view.getWidth()/2;
        int y = screenPosition[1] + view.getHeight()/2;
        return new Point(x, y);
    }
}
