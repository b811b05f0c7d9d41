/*
 * Export screen. It fills the file name with a default of "mobox_" plus the current yyyyMMdd date
 * and checks the path, name and password fields. It then runs ExportTask with those three values.
 * scanRequested decides what ExportTask does on success: open the server activity of appPackage,
 * or show the result panel with a share button wired to shareFile.
 */
package com.daldedex.mobox;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportFragment extends BaseExportFragment {
    /**
     * Read by ExportTask.onExportDone after the export: true sends the file to openServer, false
     * shows the result panel.
     */
    boolean scanRequested; //true表示自己是否请求scan

    /**
     * Fields are checked in order path, file name, password; the first empty one gets the error
     * and the export does not start.
     */
    private void startExport() {
        String exportPath = getRequiredText(R.id.etPath);
        if (exportPath == null)
            return;

        String fileName = getRequiredText(R.id.etFile);
        if (fileName == null)
            return;

        String pwd = getRequiredText(R.id.etPwd);
        if (pwd == null)
            return;
        getMainActivity().hideKeyboard();

        // The array order (path, name, password) must match the indexes ExportTask.doExport reads.
        new ExportTask(this).execute(new String[]{exportPath, fileName, pwd});
    }

    void shareFile(String fileName) {
        File file = new File(fileName);
        Uri uri = Uri.fromFile(file);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps; the zip is attached as a
        // file Uri, with its name as the subject.
        sharingIntent.setType("message/rfc822");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "mobox");
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_title)));
    }

    void openServer(String fileName) {
        Intent intent;
        try {
            intent = new Intent();
            // Explicit component: the class name is appPackage plus ".ServerActivity". Any failure
            // to start it, such as the activity being absent, is shown as a toast instead of
            // crashing.
            intent.setComponent(new ComponentName(appPackage, appPackage + ".ServerActivity"));
            intent.putExtra("file", fileName);
            startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void onBackupClicked() {
        String pwd = getRequiredText(R.id.etPwd);
        if (pwd == null)
            return;

        // Only after a password is entered does this leave scan mode and hide the intro panel.
        scanRequested = false;
        rootView.findViewById(R.id.llIntro).setVisibility(View.GONE);
    }

    @Override
    protected void onActionClicked() {
        startExport();
    }

    @Override
    protected void onScanClicked() {
        String pwd = getRequiredText(R.id.etPwd);
        if (pwd == null)
            return;

        // The flag is set before startExport so the finished export goes to openServer rather than
        // the result panel.
        scanRequested = true;
        startExport();
    }


    @Override
    protected void onSelectPath(EditText editText) {
        String path = getBackupDirectory();
        openFileChooser(editText, path, true, getString(R.string.export_title));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_export, container, false);

        //文件名
        String defaultName = "mobox_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        EditText editText = rootView.findViewById(R.id.etFile);
        editText.setText(defaultName); //默认文件名


        //点击进入输入密码页
        rootView.findViewById(R.id.btnBackup).setOnClickListener(v -> onBackupClicked());
        rootView.findViewById(R.id.tvBackup).setOnClickListener(v -> onBackupClicked());

        String path = getBackupDirectory();
        return setupViews(path);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lookup may return null, so focus is requested only when the layout has a password
        // field.
        View pwdView = rootView.findViewById(R.id.etPwd);
        if (pwdView != null)
            pwdView.requestFocus();
    }

}
