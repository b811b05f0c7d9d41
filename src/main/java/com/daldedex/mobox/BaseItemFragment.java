/*
 * Base for item fragments that links infoView to an item's attachment. onCreate reads the Item
 * from the "bg" argument, and onAttach keeps the host activity as the ItemSelectionListener.
 * showAttachment decides whether the attachment can be opened, colors the label to match and sets
 * a click that calls openUri. The attachment is either a Uri, checked through canOpen, or
 * in-memory bytes, checked by file name. Bytes are first written to a cache file and wrapped in a
 * FileProvider Uri. Subclasses must assign infoView before calling showAttachment.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.daldedex.common.CommonUtil;
import com.daldedex.mobox.crypto.KeystoreCrypto;
import com.daldedex.mobox.model.Item;

import java.io.File;

/**
 * Base fragment for items
 *
 */
public class BaseItemFragment extends Fragment {
    /** Fragment listener */
    protected ItemSelectionListener listener;
    /** Attachment info label */
    protected TextView infoView;
    /** Data item, may null */
    protected Item item;


    /**
     * Set behavior of info view
     * @param uri attachment uri
     * @param bytes attachment data
     * @param attachmentName source file name
     * @return true if the attachment can be opened
     */
    protected boolean showAttachment(Uri uri, byte[] bytes, String attachmentName) {
        // With neither a Uri nor bytes there is nothing to open, so infoView is left exactly as it
        // was and false is returned.
        if (uri == null && bytes == null) {
            return false;
        }
        boolean linkable;
        // A Uri is judged by whether any activity resolves its view intent. Raw bytes have no Uri
        // yet, so they are judged only by the attachment name.
        if (uri != null) {
            linkable = canOpen(uri);
        } else {
            linkable = CommonUtil.hasViewerFor(getContext(), attachmentName);
        }
        Log.d("mobox.i", (uri != null ? uri.toString() : attachmentName) + " -> " + linkable);
        // Linkable or not
        int color = ContextCompat.getColor(getContext(), linkable ? R.color.clickable_text_color : R.color.not_clickable);
        infoView.setTextColor(color);
        if (linkable) {
            infoView.setOnClickListener((x) -> {
                if (uri != null) {
                    openUri(uri);
                } else {
                    // This listener writes the cache file only when clicked, and it writes it
                    // again on each click.
                    Uri localUri = createCacheUri(bytes, attachmentName);
                    openUri(localUri);
                }
            });
        } else {
            // Clearing the listener drops a click set by an earlier call, so a label that once
            // linked stops responding.
            infoView.setOnClickListener(null);
        }
        return linkable;
    }


    /**
     * Writes the bytes under the application cache dir through KeystoreCrypto.writeCacheFile and
     * returns a content Uri for that file. The authority string must name the app's declared
     * FileProvider, and the file must lie within one of the provider's configured paths.
     */
    protected Uri createCacheUri(byte[] bytes, String attachmentName) {
        File file = KeystoreCrypto.writeCacheFile(getActivity().getApplicationContext().getCacheDir(),
                attachmentName, bytes);
        return FileProvider.getUriForFile(getActivity().getApplicationContext(),
                "com.daldedex.mobox.fileprovider", file);
    }

    /**
     * Create intent to open attachment, with grant permission (caller should add it) and guessed mime type
     * @param uri attachment uri
     * @return new intent
     */
    protected Intent createViewIntent(Uri uri) {
        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
        // Try 1 the file provider
        String mimeType = getActivity().getContentResolver().getType(uri);
        if (mimeType == null) {
            // Try 2 file
            String url = uri.getPath();
            mimeType = CommonUtil.getMimeTypeFromUrl(url);
        }
        if (mimeType == null) {
            // Try 3
            String extension = CommonUtil.getFileExtension(uri.getPath());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // mimeType may still be null here, and the intent then carries the data with no type.
        mediaIntent.setDataAndType(uri, mimeType);
        return mediaIntent;
    }

    /**
     * Try open uri or show error toast
     * @param uri attachment uri
     */
    protected void openUri(Uri uri) {
        Intent mediaIntent = createViewIntent(uri);
        // The read grant lets the receiving app read a content Uri served by this app's
        // FileProvider.
        mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Throwable cause = null;
        try {
            startActivity(mediaIntent);
        } catch (ActivityNotFoundException e) {
            cause = e;
        }
        // Only ActivityNotFoundException is caught, and its message is shown as a short toast.
        if (cause != null) {
            Toast.makeText(getActivity(), cause.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks CommonUtil whether any activity handles the view intent, so the color chosen in
     * showAttachment reflects what a click can do.
     */
    protected boolean canOpen(Uri uri) {
        Intent intent = createViewIntent(uri);
        return CommonUtil.canHandleIntent(getContext(), intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; any other context leaves listener null.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
                try {
                    listener = (ItemSelectionListener)activity;
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString()
                            + " must implement OnFragmentInteractionListener");
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances need an arguments Bundle, and item is null when it has no "bg" entry.
        item = getArguments().getParcelable("bg");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps the fragment from reporting to an activity it no longer
        // belongs to.
        listener = null;
    }
}
