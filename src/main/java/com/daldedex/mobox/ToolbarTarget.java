/*
 * Locates a toolbar child by id, looking it up afresh on each locate call so the position matches
 * the current layout.
 */
package com.daldedex.mobox;

import android.graphics.Point;
import android.support.annotation.IdRes;
import android.support.v7.widget.Toolbar;

import com.github.galratix.PointLocator;
import com.github.galratix.ViewPointLocator;

/**
 * class to locate a view inside toolbar
 */
class ToolbarTarget implements PointLocator {
    private final Toolbar toolbar;
    private final int viewId;

    public ToolbarTarget(Toolbar toolbar, @IdRes int viewId) {
        this.toolbar = toolbar;
        this.viewId = viewId;
    }

    @Override
    public Point locate() {
        return new ViewPointLocator(toolbar.findViewById(viewId)).locate();
    }

}
