/*
 * Edit form for one Item: a name, a text and at most one attachment. An attachment comes from a
 * picked file, after the read-permission check, or from the sound recorder, after the
 * write-permission check, whose result Uri is resolved to a file path. It can also come from
 * CropActivity, whose bitmap is handed back through the static sharedBitmap. loadImage shows
 * pictures in imageView and other files as a linked name in infoView. buildItem reads the form
 * back into a BitmapItem, or returns null when it is invalid. A long press on either preview
 * offers to clear the attachment.
 */
package com.daldedex.mobox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.daldedex.common.CommonUtil;
import com.daldedex.common.FileChooser;
import com.daldedex.mobox.model.BitmapItem;
import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryData;

import java.io.File;

/**
 * Edit item fragment
 *
 */
public class ItemEditFragment extends BaseItemFragment {
    /**
     * Set by CropFragment on a successful crop and copied here when the camera request returns.
     * recycleBitmap frees it and sets it back to null.
     */
    static Bitmap sharedBitmap;
    private static int REQUEST_IMAGE_CAPTURE = 10;
    private static int REQUEST_RECORD_SOUND = 20;
    /**
     * Absolute path of the picked or recorded file; clearImage resets it to null.
     */
    private String photoPath;
    private EditText nameInput;
    /**
     * Set by any key in the name field. While it is true, a newly picked file no longer overwrites
     * the name.
     */
    private boolean nameEdited;
    private ImageView imageView;

    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only yes clears the attachment; no just closes the dialog.
        builder.setMessage(R.string.ask_remove)
                .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                })
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> clearImage());
        builder.create().show();
    }

    /**
     * Clear the image
     */
    private void clearImage() {
        // Erase image
        photoPath = null;
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);
        infoView.setText("");
        infoView.setVisibility(View.GONE);
        nameInput.setText("");
        nameEdited = false;
        // Freeing the shared bitmap matters because buildItem treats a non-null sharedBitmap as a
        // selected picture.
        recycleBitmap();
    }

    private void checkReadPermission() {
        boolean granted = true;
        // The run-time check applies only from Android M on. When permission is missing, this call
        // requests it or explains why, but does not open the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionRationale("You need to allow access to external storage", (dialog, which) -> {
                    // Re-request permission
                    requestReadPermission();
                });
            } else {
                // Request read permission
                requestReadPermission();
            }
        }
        if (granted) {
            pickImageFile();
        }
    }

    private void checkWritePermission() {
        boolean granted = true;
        // Same flow as checkReadPermission, but for write permission, and it ends in recordSound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale("You need to allow access to external storage", (dialog, which) -> {
                    // Re-request permission
                    requestWritePermission();
                });
            } else {
                // Request write permission
                requestWritePermission();
            }
        }
        if (granted) {
            recordSound();
        }
    }

    private void launchCamera() {
        MainActivity activity = (MainActivity) getActivity();
        activity.hideKeyboard();
        // Launch crop activity
        Intent intent = new Intent(getActivity(), CropActivity.class);
        // The result returns to onActivityResult under REQUEST_IMAGE_CAPTURE, with the bitmap in
        // sharedBitmap rather than in the intent.
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * file URIs give the path directly; other schemes are looked up in the MediaStore DATA column.
     * Returns null when the query yields no cursor, no row or no such column.
     */
    private String getPathFromUri(Uri selectedImage) {
        String path = null;
        if (selectedImage.getScheme().equals("file")) {
            path = selectedImage.getPath();
        } else {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return path;
    }

    private int getIntSetting(String key, int defaultValue) {
        MainActivity activity = (MainActivity) getActivity();
        return activity.getIntPreference(key, defaultValue);
    }

    private static Uri fileToUri(String path) {
        File file = new File(path);
        return Uri.fromFile(file);
    }

    /**
     * Recycles only a live bitmap and always nulls the field, so a second call changes nothing.
     */
    public static void recycleBitmap() {
        if (sharedBitmap != null && !sharedBitmap.isRecycled()) {
            sharedBitmap.recycle();
        }
        sharedBitmap = null;
    }

    private void requestReadPermission() {
        // Request codes 1 and 2 tell the read and write requests apart in the permission result.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    private void requestWritePermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    private void showFileTooBigDialog(int fileSizeKb, int maxSizeKb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.file_too_big_title)
                .setMessage(getString(R.string.file_too_big_msg, fileSizeKb, maxSizeKb))
                .setNegativeButton(R.string.ok, (dialogInterface, i) -> {
                });
        builder.create().show();
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void loadImage(Bitmap bitmap, boolean adjustName) {
        // A given bitmap counts as an image and skips all path handling; otherwise photoPath
        // decides.
        boolean isImageFile = bitmap != null;
        String fileName = "";
        if (!isImageFile) {
            // The extension is normalized before the image check, and photoPath keeps the
            // normalized form.
            photoPath = CommonUtil.normalizeExtension(photoPath);
            isImageFile = CommonUtil.isImageFile(photoPath);
            if (isImageFile) {
                try {
                    // A decode that throws turns the file into a plain attachment.
                    bitmap = BitmapFactory.decodeFile(photoPath);
                } catch (Throwable ignored) {
                    isImageFile = false;
                }
            }
            fileName = new File(photoPath).getName();
        }
        // Hide info view for image
        infoView.setVisibility(isImageFile ? View.GONE : View.VISIBLE);
        if (isImageFile) {
            imageView.setImageBitmap(bitmap);
        } else {
            infoView.setText(fileName);
            // Set link on file label
            showAttachment(fileToUri(photoPath), null, null);
            imageView.setImageBitmap(null);
        }
        if (adjustName && !nameEdited) {
            // The regex strips only the last extension: "clip.m4a" becomes "clip", "a.b.c" becomes
            // "a.b", and a name with no dot stays whole.
            nameInput.setText(fileName.replaceFirst("[.][^.]+$", ""));
        }
    }

    public void pickImageFile() {
        FileChooser fileChooser = new FileChooser(getActivity(), false, "");
        fileChooser.setOnFileChosenListener(file -> {
            // A null or missing file leaves the current attachment untouched.
            if (file != null && file.exists()) {
                photoPath = file.getAbsolutePath();
                loadImage(null, true);
            }
        });
        fileChooser.showDialog(Environment.getExternalStorageDirectory());
    }

    public void recordSound() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Without a recorder app nothing happens, and onCreateView hides the button in that case.
        if (CommonUtil.canHandleIntent(getContext(), intent)) {
            startActivityForResult(intent, REQUEST_RECORD_SOUND);
        }
    }

    /**
     * Collects the input into an item
     * @return null if a required input is not valid
     */
    public BitmapItem buildItem() {
        View view = getView();
        if (view == null) {
            return null;
        }
        EditText nameEditText = view.findViewById(R.id.etName);
        String fileName = nameEditText.getText().toString().trim();
        if (fileName.isEmpty()) {
            nameEditText.setError(getString(R.string.required));
            return null;
        }

        EditText et = view.findViewById(R.id.etInfo);
        String text = et.getText().toString().trim();

        // save data to item for multiple saves
        Entry entry = item.entry != null ? item.entry : new Entry();
        entry.fileName = fileName;
        entry.text = text;
        boolean imageSelected = photoPath != null || sharedBitmap != null;
        // data becomes the marker "-" when a new attachment is chosen, and the path or bitmap goes
        // into the BitmapItem itself. An old attachment is dropped only when both previews are
        // empty, which is the state clearImage leaves.
        if (imageSelected) {
            entry.data = "-";
        } else if (entry.data != null && imageView.getDrawable() == null && infoView.getText().length() == 0) {
            // We just erased image
            entry.data = null;
        }
        // Either text or an attachment is required.
        if (entry.text.isEmpty() && entry.data == null) {
            et.setError("Required");
            return null;
        }
        // Read from imageView's drawable, which holds the copy that loadImage displayed, and only
        // when a camera bitmap exists.
        Bitmap itemBitmap = sharedBitmap != null ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
        boolean hasImage = CommonUtil.hasImage(imageView);
        return new BitmapItem(item.label, entry, photoPath, itemBitmap, hasImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap newBitmap = null;
        String newPhotoPath = null;
        if (requestCode == REQUEST_RECORD_SOUND) {
            Log.d("mobox.e", "data=" + data);
            if (resultCode == Activity.RESULT_OK && data != null) {
                String recordPath = getPathFromUri(data.getData());
                // A recording whose file path can't be found is ignored, as a cancelled one is.
                if (recordPath == null) {
                    return;
                }
                // block big files
                int maxSizeKb = getIntSetting("max_file_size", 2048);
                File recordingFile = new File(recordPath);
                // Sizes are whole kilobytes rounded down: a file of 2,098,175 bytes is 2048 KB and
                // passes the default limit of 2048.
                int fileSizeKb = (int)(recordingFile.length() / 1024);
                if (fileSizeKb > maxSizeKb) {
                    showFileTooBigDialog(fileSizeKb, maxSizeKb);
                    // The attachment chosen before stays.
                    return;
                }
                newPhotoPath = recordPath;
                // photoPath changes only after the size check passes.
                photoPath = recordPath;
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            Log.d("mobox.e", "Camera result=" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Onresume is invoked prior to onActivityResult, so have to save bitmap first somewhere
                newBitmap = Bitmap.createBitmap(sharedBitmap);
            }
        }
        Log.d("mobox.e", "Path=" + newPhotoPath);
        // A cancelled or failed request leaves both values null, so the current preview stays.
        boolean hasData = newPhotoPath != null || newBitmap != null;
        if (hasData) {
            loadImage(newBitmap, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_edit, container, false);

        EditText etInfo = fragmentView.findViewById(R.id.etInfo);
        nameInput = fragmentView.findViewById(R.id.etName);
        imageView = fragmentView.findViewById(R.id.imgView);
        // Do item setup
        infoView = fragmentView.findViewById(R.id.tvInfo);
        infoView.setVisibility(View.GONE);

        // An existing entry fills the form. A stored attachment is rebuilt from its payload bytes,
        // and showAttachment links infoView to those bytes by name.
        if (item.entry != null) {
            nameInput.setText(item.entry.fileName);
            etInfo.setText(item.entry.text);
            if (item.entry.data != null) {
                EntryData entryData = item.entry.toPayload();
                String size = CommonUtil.formatSizeWithParens(entryData.data.length);
                // Pictures are shown as an image; others as a name and size
                // label.
                if (entryData.isImage) {
                    Bitmap bitmap = CommonUtil.decodeBytes(entryData.data);
                    imageView.setImageBitmap(bitmap);
                } else {
                    String attachmentInfo = entryData.name + " " + size;
                    infoView.setText(attachmentInfo);
                    infoView.setVisibility(View.VISIBLE);
                }
                showAttachment(null, entryData.data, entryData.name);
            }
        }
        fragmentView.findViewById(R.id.btnLoad).setOnClickListener((x -> checkReadPermission()));
        // Take picture
        View btnPicture = fragmentView.findViewById(R.id.btnTakePic);
        Intent picIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera button is shown only when some app handles ACTION_IMAGE_CAPTURE, and its
        // click opens CropActivity.
        if (CommonUtil.canHandleIntent(getContext(), picIntent)) {
            btnPicture.setOnClickListener(event -> launchCamera());
        } else {
            btnPicture.setVisibility(View.GONE);
        }
        // Record sound
        View btnRecord = fragmentView.findViewById(R.id.btnRecord);
        Intent recIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (CommonUtil.canHandleIntent(getContext(), recIntent)) {
            btnRecord.setOnClickListener(x -> checkWritePermission());
        } else {
            btnRecord.setVisibility(View.GONE);
        }
        // Longclick on view shows remove dialog
        infoView.setOnLongClickListener(v -> {
            showRemoveDialog();
            return true;
        });
        imageView.setOnLongClickListener(v -> {
            showRemoveDialog();
            return true;
        });
        // Handle name edited
        nameInput.setOnKeyListener((v, keyCode, event) -> {
            // Returning false lets the key still reach the EditText. Any key counts as an edit,
            // even one that changes nothing.
            nameEdited = true;
            return false;
        });
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the crop and recorder activities.
        nameInput.requestFocus();
        MainActivity activity = (MainActivity) getActivity();
        activity.toggleKeyboard();
    }

}
