/*
 * Shows a zoomable image for the Item passed in the arguments under "bg". An entry at depth 0 is
 * loaded by its fileName as a URI. Any other entry is loaded from its base64 data, decoded into a
 * bitmap. When there is no entry, no data, or decoding fails, the view is left without an image.
 */
package com.daldedex.mobox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.Item;

public class ImagePreviewFragment extends Fragment {

    private Item selection;

    public ImagePreviewFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present and must hold the Item; newer code paths reading
        // selection depend on it.
        selection = getArguments().getParcelable("bg");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);

        Entry entry = selection.entry;
        ImageSource imgSource = null;
        if (entry != null) {
            if (entry.depth == 0) //文件
                imgSource = ImageSource.uri(entry.fileName);
            else if (entry.data != null) {
                try {
                    // Any exception from decoding or from building the source is printed and
                    // leaves imgSource null, so nothing is set on the view.
                    byte[] bdata = Base64.decode(entry.data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory
                            .decodeByteArray(bdata, 0, bdata.length);
                    imgSource = ImageSource.bitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (imgSource != null)
                ((SubsamplingScaleImageView) rootView.findViewById(R.id.imgView)).setImage(imgSource);
        }

        return rootView;
    }
}
