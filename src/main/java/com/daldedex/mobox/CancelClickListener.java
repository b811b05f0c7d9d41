/*
 * Click handler for the crop screen's cancel button. It sets a canceled result with an empty
 * intent on the host activity, then finishes the crop.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final CropFragment fragment;

    CancelClickListener(final CropFragment cropFragment) {
        this.fragment = cropFragment;
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        fragment.getActivity().setResult(Activity.RESULT_CANCELED, data);

        fragment.finishCrop();
    }
}
