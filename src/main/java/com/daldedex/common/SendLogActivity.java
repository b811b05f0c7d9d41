/*
 * Shows the stack trace received in the "stack" extra under a crash message, and lets the user
 * send that text as plain-text email. onCreate applies the saved font-size style before
 * setContentView, so the inflated views pick it up. sendLogFile reads back whatever tvInfo
 * displays.
 */
package com.daldedex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class SendLogActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontSize fontSize = new FontSizeManager(this).getFontSize();
        getTheme().applyStyle(fontSize.getSizeResId(), true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(LayoutIds.activity_send_log);
        TextView tvDesc = findViewById(ViewIds.tvDesc);
        // StringIds.crash_msg is formatted with "App" as its only argument.
        tvDesc.setText(getString(StringIds.crash_msg, "App"));
        String stack = getIntent().getStringExtra("stack");
        TextView tvInfo = findViewById(ViewIds.tvInfo);
        tvInfo.setText(stack);
    }

    /**
     * Its single View parameter matches the signature that a layout onClick attribute requires.
     */
    public void sendLogFile(View v) {
        // fill email address
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT,"Log file");
        TextView tvInfo = findViewById(ViewIds.tvInfo);
        // Sends the text currently shown, which is the stack from the launching intent. An intent
        // without the extra leaves tvInfo empty.
        email.putExtra(Intent.EXTRA_TEXT, tvInfo.getText());
        startActivity(email);
    }
}
