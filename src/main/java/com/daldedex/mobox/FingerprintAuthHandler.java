package com.daldedex.mobox;

import android.support.v4.d.a;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Handler wih cancellation ticket
 *
 */
public class FingerprintAuthHandler extends android.support.v4.c.a.e {
    final FingerprintCallback callback;
    final ImageView icon;
    final TextView statusText;
    private final android.support.v4.c.a.a fingerprintManager;
    /**
     * Restores the hint after a message; removed before each new error so only one is pending.
     */
    Runnable resetErrorRunnable = new FingerprintHintRunnable(this);
    /**
     * Set by stopListening so that d ignores the callback that follows a cancel.
     */
    boolean cancelled;
    private a cancellationSignal;

    public FingerprintAuthHandler(android.support.v4.c.a.a fingerprintManager,
                                  ImageView icon, TextView statusText,
                                  FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;

    }


    private void showError(CharSequence error, boolean reset) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(error);
        // Remove callback
        statusText.removeCallbacks(resetErrorRunnable);
        // Start waiting again
        if (reset) {
            // The message stays for 1600 ms before the reset runs.
            statusText.postDelayed(resetErrorRunnable, 1600);
        }
    }


    /**
     * Does nothing when fingerprints are unavailable; each session gets a fresh cancellation
     * object.
     */
    public void startListening(android.support.v4.c.a.g cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new a();
        cancelled = false;
        fingerprintManager.d(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
        icon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // A second call does nothing.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.a();
            cancellationSignal = null;
        }
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.c()
                && fingerprintManager.b();
    }

    @Override
    public void d(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            showError(errString, false);
            // Shows the error without reset, then runs FingerprintStopRunnable 1600 ms later.
            icon.postDelayed(new FingerprintStopRunnable(this), 1600);
        }
    }

    @Override
    public void e() {
        showError(icon.getResources().getString(R.string.fingerprint_not_recognized), true);
    }

    @Override
    public void f(int helpMsgId, CharSequence helpString) {
        showError(helpString, true);
    }

    @Override
    public void g(android.support.v4.c.a.f result) {
        callback.onSucceeded();
    }
}
