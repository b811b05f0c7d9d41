package com.github.galratix;

import android.graphics.Point;

public interface PointLocator {
    /**
     * Shared instance whose locate() always returns the far-off point (1000000, 1000000).
     */
    PointLocator FALLBACK = new OffscreenPointLocator();
    Point locate();
}
