/*
 * Click handler for the crop screen's confirm button that asks the crop fragment to crop the
 * image.
 */
package com.daldedex.mobox;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
    final CropFragment fragment;

    PositiveClickListener(final CropFragment cropFragment) {
        this.fragment = cropFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.cropImage();
    }
}
