/*
 * Shows one stored entry. onCreate takes the entry from the "bg" argument. onCreateView decodes an
 * image payload into a tappable ImageView that opens the zoom view, shows any other attachment as
 * its name and size, and renders the entry text as HTML in a WebView. shareItem sends the payload
 * as a cache file URI, or sends the file name and text as plain text when there is no payload.
 */
package com.daldedex.mobox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedex.common.CommonUtil;
import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryData;

import java.io.File;

public class ItemViewFragment extends BaseItemFragment {
    /**
     * Reports the Zoom action with the current item to the listener, which decides how to show it.
     */
    private void openZoom() {
        listener.onItemSelected(ItemAction.Zoom, item);
    }

    public void shareItem() {
        // An entry with a payload is shared as a cache file URI. Otherwise the file name and
        // text are sent as plain text.
        EntryData payload = item.entry.toPayload();
        Uri uri = null;
        if (payload != null) {
            uri = createCacheUri(payload.data, payload.name);
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            // The read permission lets the receiving app open the cache URI. The MIME type comes
            // from the content resolver, and the subject is the last segment of the URI path.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String type = getActivity().getContentResolver().getType(uri);
            sharingIntent.setType(type);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, new File(uri.getPath()).getName());
        } else {
            sharingIntent.setType("text/plain");
            Entry it = item.entry;
            String text = it.fileName + ": " + it.text;
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        String emailId = "me@gmail.com";
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        // The chooser title is the send_title string formatted with the app name.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_title, getString(R.string.app_name))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads this.item.entry.
        item = getArguments().getParcelable("bg");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view, container, false);
        WebView wv = view.findViewById(R.id.wvInfo);
        ImageView imgView = view.findViewById(R.id.imgView);
        infoView = view.findViewById(R.id.tvInfo);
        String hint = null;
        Bitmap bitmap = null;
        Entry item = this.item.entry;
        SpannableString spannableString = null;
        if (item.data != null) {
            EntryData payload = item.toPayload();
            // hint holds the formatted payload size. It stays null when the entry has no data,
            // which later hides infoView.
            hint = CommonUtil.formatSizeWithParens(payload.data.length);
            // For a picture, the payload bytes are decoded into a bitmap for
            // imgView.
            if (payload.isImage) {
                bitmap = CommonUtil.decodeBytes(payload.data);
            } else {
                String fileName = payload.name;
                // When showAttachment returns true, the name stays on the first line and the size
                // line is greyed and shrunk to 75%. For "a.pdf", both spans start at index 6, just
                // past the newline.
                if (showAttachment(null, payload.data, fileName)) {
                    spannableString = new SpannableString(fileName + "\n" + hint);
                    spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), fileName.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new RelativeSizeSpan(0.75f), fileName.length() + 1, spannableString.length(), 0);
                } else {
                    // Otherwise, the name and size go into infoView as plain text.
                    hint = fileName + "\n" + hint;
                }
            }
        }
        String info = item.text;
        if (info == null || info.isEmpty()) {
            wv.setVisibility(View.GONE);
        } else {
            // When there is neither an image nor a size line, the WebView gets layout weight 2 so
            // that it takes more of the screen.
            if (bitmap == null && hint == null) {
                wv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            }
            wv.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = wv.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // getDimension returns pixels, so dividing by scaledDensity gives the size in
            // scale-independent units, which is what the WebView expects. For example, 48 px at a
            // density of 3.0 gives 16.
            float fontDp = getResources().getDimension(R.dimen.font_size_medium) / getResources().getDisplayMetrics().scaledDensity;
            webSettings.setDefaultFontSize((int) fontDp);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
            imgView.setOnClickListener(v -> openZoom());
        } else {
            imgView.setVisibility(View.GONE);
        }
        if (hint != null) {
            if (spannableString != null)
                infoView.setText(spannableString);
            else
                infoView.setText(hint);
        } else {
            infoView.setVisibility(View.GONE);
        }

        // An empty text still loads an empty page into the hidden WebView.
        if (info != null) {
            final String lineSeperator = System.getProperty("line.separator");
            final String nl = "<br/>";
            String inStr;
            String centerStart;
            // In text with line breaks, each system line separator is replaced by <br/> and the
            // text stays left-aligned, while single-line text is centred. For example, on Android,
            // where the separator is "\n", "a\nb" becomes "a<br/>b".
            if (info.contains(lineSeperator)) {
                centerStart = "<div>";
                inStr = info.replace(lineSeperator, nl);
            } else {
                centerStart = "<div style='text-align:center;'>";
                inStr = info;
            }
            String cssStr = "<html><body>" + centerStart + inStr + "</div></body></html>";
            wv.loadDataWithBaseURL(null, cssStr, "text/html", "utf-8", null);
        }

        return view;
    }
}
