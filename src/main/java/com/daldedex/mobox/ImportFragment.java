/*
 * Import screen where the user picks a backup file, either through a file chooser or from a
 * separate client app whose result carries the file path, and then enters a password. doImport
 * checks that a path and a password are present and asks for confirmation. startImport then hands
 * the path, the password and a delete-source flag to ImportTask, which reports back into this
 * fragment's result views. The import form stays hidden until a file is chosen, and the OK button
 * stays hidden until an import succeeds.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ImportFragment extends BaseExportFragment {
    /**
     * Request code used to match the client app's result in onActivityResult.
     */
    private final int requestCode = 1;
    /**
     * Set only by the dialog's Yes button and never cleared here, so later imports in the same
     * fragment instance start without asking again.
     */
    private boolean importConfirmed;

    /**
     * The message shows only the file's name, not its full path.
     */
    private void showConfirm(final String filePath) {
        File file = new File(filePath);
        String name = file.getName();
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.action_confirm)
                .setMessage(getString(R.string.action_import_msg, name))
                .setPositiveButton(R.string.yes, (dialog, which) -> {importConfirmed = true; startImport();})
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void doImport() {
        // If getRequiredText returns null, the import stops before the keyboard is hidden or
        // anything starts.
        String filePath = getRequiredText(R.id.etPath);
        if (filePath == null)
            return;

        String password = getRequiredText(R.id.etPwd);
        if (password == null)
            return;

        getMainActivity().hideKeyboard();

        if(!importConfirmed)
            showConfirm(filePath);
        else
            startImport();
    }

    private void startImport() {
        TextView tv = rootView.findViewById(R.id.tvResult);
        tv.setText(R.string.processing);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_color));

        // The values are read again from the fields, because startImport takes no parameters and
        // is also called from the dialog callback.
        String filePath = getTextById(R.id.etPath);
        String password = getTextById(R.id.etPwd);
        CheckBox chk = rootView.findViewById(R.id.chDel);
        // The task takes only strings, so the checkbox state becomes "1" or "0". ImportTask treats
        // only "1" as a request to delete.
        String deleteSource = chk.isChecked() ? "1" : "0";
        ImportTask task = new ImportTask(ImportFragment.this);
        // The array order of path, password and flag must match the indexes that ImportTask reads.
        task.execute(new String[]{filePath, password, deleteSource});
    }

    @Override
    protected void onActionClicked() {
        doImport();
    }

    @Override
    protected void onScanClicked() {
        try {
            Intent intent = new Intent();
            // The target activity is addressed as appPackage plus ".ClientActivity". Any failure
            // to start it, such as the app not being installed, is shown as a toast.
            intent.setComponent(new ComponentName(appPackage, appPackage + ".ClientActivity"));
            intent.putExtra("mobox", true);
            startActivityForResult(intent, requestCode);
        } catch (Throwable ex) {
            Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSelectPath(EditText editText) {
        openFileChooser(editText, getBackupDirectory(), false, getString(R.string.import_title));
    }

    protected void showImportForm(boolean fromWeb) {
        rootView.findViewById(R.id.llWork).setVisibility(View.GONE);
        rootView.findViewById(R.id.llImport).setVisibility(View.VISIBLE);
        // A file that came from the client app gets no editable path field. Its delete checkbox is
        // forced on and hidden, so the received file is deleted after a successful import.
        if (fromWeb) {
            rootView.findViewById(R.id.etPath).setVisibility(View.GONE);
            CheckBox chk = rootView.findViewById(R.id.chDel);
            chk.setChecked(true);
            chk.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.etPwd).requestFocus();

        Handler handler = new Handler();
        // Toggles the keyboard 200 ms later through a Handler on the current thread's looper.
        handler.postDelayed(() -> getMainActivity().toggleKeyboard(), 200);
    }

    @Override
    protected void setPathText(EditText editText, final String fileName) {
        super.setPathText(editText, fileName);
        showImportForm(false);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Handles only this fragment's own request, and only when the result is OK and data is
        // present. The path comes from the "file" extra.
        if (reqCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String filePath = data.getStringExtra("file");
                    EditText et = rootView.findViewById(R.id.etPath);
                    et.setText(filePath);
                    showImportForm(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_import, container, false);
        View btn = rootView.findViewById(R.id.btnOK);
        btn.setVisibility(View.GONE);
        // ImportTask shows this button after a successful import. Pressing it pops two fragments
        // off the back stack.
        btn.setOnClickListener(v -> {
            MainActivity activity = getMainActivity();
            activity.popFragment();
            activity.popFragment();
        });
        View v = rootView.findViewById(R.id.llImport);
        v.setVisibility(View.GONE);
        return setupViews(null);
    }
}
