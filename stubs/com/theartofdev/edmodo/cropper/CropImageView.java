// A small stand-in for the android-image-cropper library's CropImageView, written for this app
// because the library is not served. It loads a picture from a Uri and crops it to a window that
// covers the whole picture.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private Rect cropRect;
    private CropShape cropShape = CropShape.RECTANGLE;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /**
     * Loads the picture off the main thread, shows it with the crop window over all of it, then
     * tells the OnSetImageUriCompleteListener on the main thread.
     */
    public void setImageUriAsync(final Uri uri) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    return loaded != null ? loaded : new IOException("Failed to decode image: " + uri);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Exception error = null;
                if (result instanceof Bitmap) {
                    bitmap = (Bitmap) result;
                    cropRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    setImageBitmap(bitmap);
                } else {
                    error = (Exception) result;
                }
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, error);
                }
            }
        }.execute();
    }

    /**
     * Crops the loaded picture to the crop window off the main thread, then hands the result to
     * the OnCropImageCompleteListener on the main thread.
     */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect rect = cropRect;
        new AsyncTask<Void, Void, CropResult>() {
            @Override
            protected CropResult doInBackground(Void... params) {
                try {
                    return new CropResult(Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height()), null);
                } catch (Exception e) {
                    return new CropResult(null, e);
                }
            }

            @Override
            protected void onPostExecute(CropResult result) {
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                }
            }
        }.execute();
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropImageView.CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }
}
