/*
 * Runs an export off the UI thread. onPreExecute shows a progress dialog that cannot be cancelled.
 * doInBackground passes the three strings to doExport, which has MainActivity write a ".dat" file,
 * zips it and deletes the raw file. doExport returns null on success or an error message.
 * onPostExecute hands that result to onExportDone, which dismisses the dialog and then shows a
 * toast or follows the fragment's scanRequested choice.
 */
package com.daldedex.mobox;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daldedex.common.CommonUtil;

import java.io.File;

public class ExportTask extends AsyncTask {

    final ExportFragment fragment;
    private File exportFile;
    ProgressDialog progressDialog;

    public ExportTask(ExportFragment fragment) {
        this.fragment = fragment;
        progressDialog = new ProgressDialog(fragment.getActivity());
    }

    protected String doExport(String... params) {
        try {
            String exportPath = params[0];
            String fileName = params[1];
            String pwd = params[2];
            // ".dat" is appended to the user's name, and the returned string is used as the raw
            // file's path.
            String rawName = fragment.getMainActivity().exportFile(exportPath, fileName + ".dat", pwd);

            File rawFile = new File(rawName);
            // Only a trailing ".dat" is replaced: "/sdcard/backups/a.dat" becomes
            // "/sdcard/backups/a.zip".
            String zipName = rawName.replaceAll("\\.dat$", ".zip");
            File zipFile = new File(zipName);
            CommonUtil.zipFiles(new File[]{rawFile}, zipFile);
            rawFile.delete();

            // Set only when zipping succeeds; onExportDone reads it only when no error message
            // came back.
            exportFile = zipFile;

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is turned into its message and returned, so the UI thread reports it
            // as a toast.
            return e.getLocalizedMessage();
        }
    }

    protected void onExportDone(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (error != null) {
            Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_LONG).show();
        } else {
            final String exportFileName = exportFile.getAbsolutePath();
            if (fragment.scanRequested) {
                //打开server
                fragment.openServer(exportFileName);
            } else {
                //完成
                fragment.rootView.findViewById(R.id.llWork).setVisibility(View.GONE);
                fragment.rootView.findViewById(R.id.llResult).setVisibility(View.VISIBLE);
                String sizeText = CommonUtil.getFileSizeText(exportFile);

                ((TextView) fragment.rootView.findViewById(R.id.tvResult)).setText(exportFileName + " " + sizeText);
                // The send button is rebound on every successful export so it always shares the
                // latest file.
                fragment.rootView.findViewById(R.id.btnSend).setOnClickListener(v -> fragment.shareFile(exportFileName));
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doExport((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onExportDone((String) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(fragment.getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }
}
