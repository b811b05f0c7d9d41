/*
 * Shows a folder browser in an AlertDialog and reports the picked file or folder to a
 * FileSelectedListener. showDialog builds the title view, list and adapter, and showFolder refills
 * the adapter and title whenever the user moves to another folder. In file mode a tap on a file
 * reports it and closes the dialog. In folder mode only the OK button reports the folder being
 * shown. The chosen flag, shared by choose and the dismiss listener, makes sure that a close
 * without a choice reports null exactly once.
 */
package com.daldedex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog that browses folders to pick a file or, with selectDir, a folder.
 */
public class FileChooser {

    public interface FileSelectedListener {
        /**
         * @param file the chosen file or folder; null when the dialog closed without a choice
         */
        void fileSelected(File file);
    }

    private static final String PARENT_DIR = "..";

    private final Activity activity;
    /**
     * True: folders are picked with an OK button, and taps on files are ignored.
     */
    private final boolean selectDir;
    /**
     * Shown above the current path; an empty string shows the path alone, and null is not allowed
     * because showFolder calls isEmpty on it.
     */
    private final String title;
    /**
     * Must be set before the dialog can close, since both a choice and a plain dismissal call it
     * without a null check.
     */
    private FileSelectedListener fileListener;

    /**
     * The folder being listed; the OK button reports it and ".." walks up from it.
     */
    private File currentDir;
    private TextView titleView;
    private ArrayAdapter<File> adapter;
    private AlertDialog dialog;
    // Set once the listener has the choice, so closing the dialog does not report null as well.
    private boolean chosen;

    public FileChooser(Activity activity, boolean selectDir, String title) {
        this.activity = activity;
        this.selectDir = selectDir;
        this.title = title;
    }

    public void setOnFileChosenListener(FileSelectedListener listener) {
        this.fileListener = listener;
    }

    /**
     * Opens the dialog at dir, or at its parent when dir is not a directory.
     */
    public void showDialog(File dir) {
        // An absolute path is needed so that getParentFile works for relative input: for "docs",
        // getParentFile is null, but for "/sdcard/docs" it is "/sdcard".
        dir = dir.getAbsoluteFile();
        if (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View titleRoot = inflater.inflate(LayoutIds.title_view, null);
        titleView = titleRoot.findViewById(ViewIds.tvTitle);
        View listRoot = inflater.inflate(LayoutIds.list_view, null);
        ListView listView = listRoot.findViewById(ViewIds.lvItems);
        // The adapter and titleView must exist before showFolder runs below, because it fills
        // both.
        adapter = new RowAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCustomTitle(titleRoot)
                .setView(listRoot)
                .setNegativeButton(R.string.button_cancel, null)
                .setOnDismissListener(d -> {
                    // Cancel, back, and tapping outside the dialog all end up here with chosen
                    // still false, so they report null.
                    if (!chosen) {
                        fileListener.fileSelected(null);
                    }
                });
        if (selectDir) {
            // AlertDialog buttons dismiss the dialog themselves; choose runs first, so the dismiss
            // listener then sees chosen as true.
            builder.setPositiveButton(R.string.ok, (d, which) -> choose(currentDir));
        }
        // Filled before show, so the dialog opens with the folder already listed.
        showFolder(dir);
        dialog = builder.show();
    }

    private void onItemClick(int position) {
        File file = adapter.getItem(position);
        // The ".." row is a File named ".." inside currentDir; moving up uses currentDir's real
        // parent, not that row.
        if (PARENT_DIR.equals(file.getName())) {
            showFolder(currentDir.getParentFile());
        } else if (file.isDirectory()) {
            showFolder(file);
        } else if (!selectDir) {
            // choose sets chosen before dismiss, so the dismiss listener does not report null as
            // well.
            choose(file);
            dialog.dismiss();
        }
    }

    private void choose(File file) {
        chosen = true;
        fileListener.fileSelected(file);
    }

    /**
     * Lists ".." (when there is a parent), then the sub-folders, then the files, each sorted by
     * name.
     */
    private void showFolder(File dir) {
        currentDir = dir;
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles gives null for an unreadable folder, which then shows only the ".." row.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                } else {
                    files.add(child);
                }
            }
        }
        // Case-insensitive, so "b", "A" and "c" are listed as A, b, c.
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(files, byName);

        adapter.clear();
        // The ".." row walks up to the parent folder.
        if (dir.getParentFile() != null) {
            adapter.add(new File(dir, PARENT_DIR));
        }
        adapter.addAll(folders);
        adapter.addAll(files);

        String path = dir.getPath();
        titleView.setText(title.isEmpty() ? path : title + "\n" + path);
    }

    private final class RowAdapter extends ArrayAdapter<File> {
        RowAdapter() {
            // The row text goes to tvItem, which ArrayAdapter fills with File.toString, the full
            // path; getView then replaces it with the short name.
            super(activity, LayoutIds.list_item_icon, ViewIds.tvItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            File file = getItem(position);
            boolean up = PARENT_DIR.equals(file.getName());
            ImageView icon = row.findViewById(ViewIds.ivIcon);
            // The ".." row gets the folder icon without checking the disk.
            icon.setImageResource(up || file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
            TextView name = row.findViewById(ViewIds.tvItem);
            name.setText(up ? PARENT_DIR : file.getName());
            return row;
        }
    }
}
