/*
 * Clickable text span that opens the app store details page for the fragment's appPackage with an
 * ACTION_VIEW intent. It is drawn in the clickable colour without an underline.
 */
package com.daldedex.mobox;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class StoreLinkSpan extends ClickableSpan {
    final BaseExportFragment fragment;

    StoreLinkSpan(BaseExportFragment baseExportFragment) {
        this.fragment = baseExportFragment;
    }

    @Override
    public void onClick(View view) {
        String url = "https://play.google.com/store/apps/details?id=" + fragment.appPackage;
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        // super.updateDrawState runs first, so these colour and underline settings override its
        // defaults.
        ds.setColor(ContextCompat.getColor(fragment.getContext(), R.color.clickable));
        ds.setUnderlineText(false);
    }
}
