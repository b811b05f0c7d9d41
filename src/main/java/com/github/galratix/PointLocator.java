package com.github.galratix;

import android.graphics.Point;

import com.github.amlcurran.showcaseview.targets.Target;

public interface PointLocator extends Target {
    /**
     * Shared instance whose locate() always returns the far-off point (1000000, 1000000).
     */
    PointLocator FALLBACK = new OffscreenPointLocator();
    Point locate();

    /**
     * The showcase library asks its targets for getPoint(); it answers with locate().
     */
    @Override
    default Point getPoint() {
        return locate();
    }
}
