/*
 * Base for export screens. A subclass inflates its layout into rootView and then calls setupViews,
 * which wires the read-only path field, the password reveal toggle, the action and scan buttons,
 * and hides the result panel. Clicks go to the abstract onActionClicked, onScanClicked and
 * onSelectPath. Subclasses use openFileChooser, getRequiredText and setPathText to fill and check
 * fields. onResume uses scanButton and scanStatus, which only setupViews assigns, so setupViews
 * must run before the first resume.
 */
package com.daldedex.mobox;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldedex.common.CommonUtil;
import com.daldedex.common.FileChooser;

import java.io.File;

public abstract class BaseExportFragment extends Fragment {

    protected View rootView;
    protected View scanButton;
    protected TextView scanStatus;

    /**
     * Package name that onResume checks for installation; ExportFragment also uses it to build the
     * component it launches.
     */
    protected String appPackage = "com.daldedex.yobox";

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * 初始换layout以及监听button和input的事件
     */
    protected View setupViews(String backupPath) {
        EditText etPathView = rootView.findViewById(R.id.etPath);
        // With no key listener the field cannot be typed into, so the path changes only through
        // the chooser via setPathText.
        etPathView.setKeyListener(null);
        if (backupPath != null)
            etPathView.setText(backupPath);

        rootView.findViewById(R.id.btnSelect).setOnClickListener(
                v -> onSelectPath(etPathView)
        );

        View tvBackupPath = rootView.findViewById(R.id.tvSelect);
        if (tvBackupPath != null) {
            tvBackupPath.setOnClickListener(
                    v -> onSelectPath(etPathView)
            );
        }

        //密码
        EditText et = rootView.findViewById(R.id.etPwd);
        rootView.findViewById(R.id.btnReveal).setOnClickListener(
                v -> {
                    ImageButton ib = ((ImageButton) v);
                    // The tag is true while the password is shown as plain text. A null tag (first
                    // click) takes the else branch, so the first click reveals the password and
                    // the next one masks it again.
                    Boolean invisible = (Boolean) ib.getTag();
                    if (invisible != null && invisible)
                    {
                        et.setTransformationMethod(new PasswordTransformationMethod());
                        ib.setImageResource(R.drawable.ic_visibility_grey_800_48dp);
                        ib.setTag(false);
                    } else {
                        et.setTransformationMethod(null);
                        ib.setImageResource(R.drawable.ic_visibility_off_grey_800_48dp);
                        ib.setTag(true);
                    }
                }
        );

        //导出
        rootView.findViewById(R.id.btnAction).setOnClickListener(
                v -> onActionClicked()
        );

        //完成前面 因此初始化隐藏
        rootView.findViewById(R.id.llResult).setVisibility(View.GONE);

        //扫描
        scanButton = rootView.findViewById(R.id.btnScan);
        scanButton.setOnClickListener(v -> onScanClicked());

        //scan的文字
        scanStatus = rootView.findViewById(R.id.tvScan);
        scanStatus.setOnClickListener(v -> onScanClicked());

        return rootView;
    }

    protected abstract void onActionClicked();

    protected abstract void onScanClicked();

    protected String getBackupDirectory() {
        // java.io.File normalizes the doubled and trailing separators, so getPath returns the
        // storage root plus "/backups". mkdir creates only that last level, and its result is
        // ignored.
        File backupDir = new File(Environment.getExternalStorageDirectory() + "//backups//");

        if (!backupDir.exists()) {
            backupDir.mkdir();
        }

        return backupDir.getPath();
    }


    protected abstract void onSelectPath(final EditText editText);

    /**
     * 打开文件选择器
     */
    protected void openFileChooser(final EditText em, String defaultPath, boolean selectDir, String title) {
        // Text already in the field overrides defaultPath. changed records that override for the
        // file-selection case below.
        boolean changed = false;
        String emTxt = em.getText().toString();
        if (!emTxt.isEmpty()) {
            changed = true;
            defaultPath = emTxt;
        }

        File file = new File(defaultPath);
        // In directory mode a missing start folder is created first. In file mode a path taken
        // from the field points at a file, so the chooser opens in its parent:
        // "/sdcard/backups/a.zip" opens "/sdcard/backups".
        if (selectDir) {
            if (!file.exists()) {
                file.mkdir();
            }
        } else {
            if (changed)
                file = new File(file.getParent());
        }

        FileChooser fc = new FileChooser(getActivity(), selectDir, title);
        // A null choice is ignored. A chosen directory is accepted as is, but a chosen file is
        // written back only if it exists.
        fc.setOnFileChosenListener(newFile -> {
            if (newFile != null) {
                if (selectDir) {
                    setPathText(em, newFile.toString());
                } else if (newFile.exists()) {
                    setPathText(em, newFile.getAbsolutePath());
                }
            }
        });
        fc.showDialog(file);
    }


    /**
     * Returns null and marks the field with the "required" error when it is empty; callers stop on
     * null. Only length is checked, so whitespace-only text passes.
     */
    protected String getRequiredText(int id) {
        EditText et = rootView.findViewById(id);
        CharSequence txt = et.getText();
        if (txt.length() == 0) {
            et.setError(getString(R.string.required));
            return null;
        }

        return txt.toString();
    }

    protected String getTextById(int id) {
        EditText et = rootView.findViewById(id);
        return et.getText().toString();
    }


    /**
     * Clearing the error removes any "required" mark left from an earlier empty submit once the
     * chooser fills the field.
     */
    protected void setPathText(EditText editText, String text) {
        editText.setText(text);
        editText.setError(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        //检测scan是否可以用，不能用的话变灰使用
        boolean hasPackage = CommonUtil.isPackageInstalled(appPackage, getActivity().getPackageManager());
        scanButton.setEnabled(hasPackage);
        // Full opacity when the package is available, 0.4 when it is not, to match the disabled
        // state.
        scanButton.setAlpha(hasPackage ? 1f : 0.4f);
        if (!hasPackage) { //没有Yobox
            String txt = scanStatus.getText().toString();
            CommonUtil.linkText(scanStatus, txt, "Yobox", new StoreLinkSpan(this));
        }
    }
}
