/*
 * Fallback target that always returns the point (1000000, 1000000), far beyond any typical display
 * bounds.
 */
package com.github.galratix;

import android.graphics.Point;

class OffscreenPointLocator implements PointLocator {
    @Override
    public Point locate() {
        return new Point(1000000, 1000000);
    }
}
