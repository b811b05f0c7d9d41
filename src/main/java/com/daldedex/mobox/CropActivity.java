/*
 * Takes a photo with the camera app and hands it to CropFragment for cropping. The fragment is
 * added and the camera launched only on the first create; on recreation the fragment manager has
 * already restored the fragment. The camera writes to a fixed file in the cache dir that it
 * reaches through a FileProvider URI, and onActivityResult passes that file to the fragment or
 * ends the activity when the capture was cancelled.
 */
package com.daldedex.mobox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Takes a picture through the camera app, then lets CropFragment crop it. CropFragment puts the
 * cropped bitmap into ItemEditFragment.sharedBitmap and finishes with RESULT_OK.
 */
public class CropActivity extends AppCompatActivity {
    private static final int REQUEST_CAPTURE = 1;

    private CropFragment cropFragment;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt on every create from a fixed name, so the path still matches after recreation,
        // and each capture overwrites the last.
        photoFile = new File(getCacheDir(), "camera.jpg");
        if (savedInstanceState == null) {
            cropFragment = CropFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, cropFragment).commit();

            // The authority must match a FileProvider declared for the cache dir; otherwise
            // FileProvider throws IllegalArgumentException.
            Uri photoUri = FileProvider.getUriForFile(this, "com.daldedex.mobox.fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } else {
            // The fragment was restored into android.R.id.content, the same container it was added
            // to.
            cropFragment = (CropFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // The camera app has written the photo to photoFile; the fragment reads it through
                // a plain file URI.
                cropFragment.setImageUri(Uri.fromFile(photoFile));
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
