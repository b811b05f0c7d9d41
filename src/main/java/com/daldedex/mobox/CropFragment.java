/*
 * Hosts a CropImageView and hands the cropped picture back to its activity. The host loads a
 * picture with setImageUri and starts cropping with cropImage. Both run asynchronously and report
 * through the view's listener callbacks, which onViewCreated registers and onDetach removes. A
 * successful crop, from the view or from an activity result, is stored in
 * ItemEditFragment.sharedBitmap, and the activity then finishes with RESULT_OK. A failure only
 * logs and shows a toast, so the activity stays open. The done and cancel buttons get
 * PositiveClickListener and CancelClickListener bound to this fragment.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * A simple {@link Fragment} subclass.
 */
public final class CropFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    private CropImageView cropView;

    /**
     * Ends the host activity; the caller receives whatever result was set before this call.
     */
    final void finishCrop() {
        getActivity().finish();
    }

    private void handleCropResult(CropImageView.CropResult result) {
        if (result.getError() == null) {
            // A null result.getError() counts as success. Oval crops pass through
            // CropImage.toOvalBitmap. The bitmap is handed over through ItemEditFragment's static
            // field before the activity finishes with RESULT_OK.
            ItemEditFragment.sharedBitmap = cropView.getCropShape() == CropImageView.CropShape.OVAL
                    ? CropImage.toOvalBitmap(result.getBitmap()) : result.getBitmap();
            getActivity().setResult(Activity.RESULT_OK, new Intent());
            finishCrop();
        } else {
            // Handle error
            Log.e("AIC", "Failed to crop image", result.getError());
            // On error no result is set and the activity keeps running, so the user can try again
            // or cancel.
            Toast.makeText(getActivity(), "Image crop failed: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static CropFragment newInstance() {
        return new CropFragment();
    }

    /**
     * cropView is assigned in onViewCreated, so this method and setImageUri both need the view to
     * exist first.
     */
    public void cropImage() {
        // The result arrives later through onCropImageComplete.
        cropView.getCroppedImageAsync();
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        handleCropResult(result);
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Either outcome only shows a toast, and neither one finishes the activity.
        if (error == null) {
            Toast.makeText(getActivity(), "Image load successful", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("AIC", "Failed to load image by URI", error);
            Toast.makeText(getActivity(), "Image load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void setImageUri(Uri uri) {
        cropView.setImageUriAsync(uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with code 203 are parsed, through CropImage.getActivityResult.
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            handleCropResult(result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_crop, container, false);

        // Add click listener for done button
        view.findViewById(R.id.btn_done).setOnClickListener(
                new PositiveClickListener(this));

        // Add click listener for cancel button
        view.findViewById(R.id.btn_cancel).setOnClickListener(
                new CancelClickListener(this));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cropView is null if the view was never created. Unregistering stops async results from
        // reaching a fragment whose getActivity() would be null.
        if (cropView != null) {
            cropView.setOnSetImageUriCompleteListener(null);
            cropView.setOnCropImageCompleteListener(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering this fragment routes both async results into onSetImageUriComplete and
        // onCropImageComplete.
        cropView = view.findViewById(R.id.cropImageView);
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);
    }
}
