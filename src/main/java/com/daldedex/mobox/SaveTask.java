/*
 * Saves one edited entry off the UI thread. saveItem turns a new picture or a chosen file into
 * Base64 text in the entry's data, adds the entry to the database if its depth is still 0, and
 * persists the data. showResult then either reports an error as a toast or refreshes the size
 * text. In both cases it pops the edit fragment and reloads the list.
 */
package com.daldedex.mobox;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.daldedex.common.CommonUtil;
import com.daldedex.mobox.crypto.KeystoreCrypto;
import com.daldedex.mobox.model.BitmapItem;
import com.daldedex.mobox.model.Entry;

import java.io.File;

public class SaveTask extends AsyncTask {
    final MainActivity activity;
    ProgressDialog progressDialog;

    public SaveTask(MainActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
    }

    /**
     * Only the first argument is used. A null result means success, and any exception becomes its
     * localized message.
     */
    protected String saveItem(BitmapItem... args) {
        BitmapItem data = args[0];
        try {
            String folder = data.label;
            Entry item = data.entry;
            // When there is neither a bitmap nor a file path, the entry's existing data is kept
            // unchanged.
            if (data.filePath != null || data.bitmap != null) {
                byte[] bytes;
                String inSourceFile = null;
                String source = data.filePath;
                // A bitmap takes precedence over a file path when both are set.
                if (data.bitmap != null) {
                    // The scaling limit comes from the max_picture_side preference, and is 1280
                    // when that preference is unset.
                    int maxSize = activity.getIntPreference("max_picture_side", 1280);
                    Bitmap bitmap = CommonUtil.scaleBitmap(data.bitmap, maxSize);
                    bytes = CommonUtil.bitmapToPngBytes(bitmap);
                    // The new picture is recycled after encoding and can no longer be drawn.
                    data.bitmap.recycle(); // free memory
                } else {
                    bytes = KeystoreCrypto.readFileBytes(source);
                    // Unless the page shows an image, the source file name is kept in front of the data and
                    // joined by "___". For example, "a.jpg___" followed by the Base64 text.
                    if (!data.hasImage) {
                        inSourceFile = new File(source).getName();
                    }
                }

                // Base64.DEFAULT wraps lines, so the stored data can contain newlines.
                String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                if (inSourceFile != null)
                    item.data = inSourceFile + "___" + encoded;
                else
                    item.data = encoded;
            }
            // Depth 0 marks an entry that is not yet in the database. Such an entry gets the
            // current level count and is added under the label's folder, while any other entry is
            // only saved again.
            if (item.depth == 0) {
                item.depth = activity.database.countLevels();
                activity.database.addEntry(folder, item);
            }
            activity.saveData();

            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getLocalizedMessage();
        }
    }

    protected void showResult(String error) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        } else {
            activity.updateSizeText(null);
            ItemEditFragment.recycleBitmap();
        }
        activity.popFragment();
        activity.reloadList();
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // The cast requires execute to receive a BitmapItem array.
        return saveItem((BitmapItem[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(activity.getString(R.string.saving));
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }
}
