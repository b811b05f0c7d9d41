package com.daldedex.mobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.daldedex.common.CommonUtil;
import com.daldedex.mobox.crypto.KeystoreCrypto;

/**
 * Stealth mode: dialling the stealth number opens the app while its launcher entry is hidden.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        String secret = KeystoreCrypto.getStealthNumber(PreferenceManager.getDefaultSharedPreferences(context));
        if (secret == null || !secret.equals(number)) {
            return;
        }

        // Shown while the stealth session runs; MainActivity hides it again when it is destroyed.
        CommonUtil.setLauncherIconEnabled(context, true);
        Intent start = new Intent(context, MainActivity.class);
        start.putExtra("STEALTH", true);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
