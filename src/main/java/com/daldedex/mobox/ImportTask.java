/*
 * Runs a backup import off the UI thread. The arguments are a string array holding the file path,
 * the password and a "1"/"0" delete flag. onPreExecute shows a non-cancelable progress dialog, and
 * performImport decrypts and merges the backup in the background. onPostExecute passes the result
 * to showResult, where null means success and any other value is the message to show in the
 * fragment's result views.
 */
package com.daldedex.mobox;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.daldedex.common.CommonUtil;
import com.daldedex.mobox.crypto.KeystoreCrypto;
import com.daldedex.mobox.model.EntryTable;

import java.io.File;
import java.security.KeyStore;

public class ImportTask extends AsyncTask {
    final ImportFragment fragment;
    ProgressDialog progressDialog;

    public ImportTask(ImportFragment fragment) {
        this.fragment = fragment;
        progressDialog = new ProgressDialog(fragment.getActivity());
    }

    /**
     * Every exception, including a failure to get the key store, is turned into its localized
     * message instead of propagating.
     */
    protected String performImport(String... args) {
        try {
            String filePath = args[0];
            String password = args[1];
            boolean deleteSource = args[2].equals("1");

            MainActivity activity = fragment.getMainActivity();
            KeyStore ks;
            try {
                ks = activity.getKeyStore();
            } catch (Exception e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            }
            // A .zip path is replaced by the path that unzipFile returns. That extracted file is
            // deleted after decrypting, whether or not decrypting worked.
            if (filePath.endsWith(".zip")) {
                filePath = CommonUtil.unzipFile(filePath);
            }

            EntryTable table = KeystoreCrypto.decryptIndex(activity, ks, filePath, password);
            if (!filePath.equals(args[0]))
                new File(filePath).delete();
            // A null table produces the generic import-failed message.
            if (table == null)
                return fragment.getString(R.string.import_failed);

            activity.importBackup(table);
            // The original file, not the extracted one, is deleted, and only after importBackup
            // has returned without an exception.
            if(deleteSource) {
                new File(args[0]).delete();
            }
            return null;

        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getLocalizedMessage();
        }
    }

    protected void showResult(String error) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        TextView tv = fragment.rootView.findViewById(R.id.tvResult);
        fragment.rootView.findViewById(R.id.llResult).setVisibility(View.VISIBLE);
        int color;
        if (error != null) {
            tv.setText(error);
            color = R.color.warning_color;
        } else {
            // On success, the form is hidden, the data file is reloaded and the OK button is
            // shown.
            fragment.rootView.findViewById(R.id.llImport).setVisibility(View.GONE);

            tv.setText(fragment.getString(R.string.import_success));
            color = R.color.success_color;
            fragment.getMainActivity().loadDataFile();
            fragment.rootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
        }
        tv.setTextColor(ContextCompat.getColor(fragment.getContext(), color));
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // The cast works because ImportFragment passes a String[], which the varargs parameter
        // receives as the array itself.
        return performImport((String[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(fragment.getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }
}
