/*
 * Runs a fingerprint authentication and shows its progress in an icon and a status label.
 * startListening begins only when hardware is present and a fingerprint is enrolled, and creates a
 * fresh CancellationSignal each time. stopListening cancels it and marks the handler cancelled, so
 * the error callback that follows is ignored. Failures and help messages show an error icon and
 * text, and a FingerprintHintRunnable is posted 1600 ms later. A real error shows its text and
 * posts a FingerprintStopRunnable after the same delay, while success goes straight to the
 * callback.
 */
package com.daldedex.mobox;

import android.support.v4.os.CancellationSignal;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Handler wih cancellation ticket
 *
 */
public class FingerprintAuthHandler extends FingerprintManagerCompat.AuthenticationCallback {
    final FingerprintCallback callback;
    final ImageView icon;
    final TextView statusText;
    private final FingerprintManagerCompat fingerprintManager;
    Runnable resetErrorRunnable = new FingerprintHintRunnable(this);
    /**
     * Set by stopListening so that onAuthenticationError ignores the callback that follows a cancel.
     */
    boolean cancelled;
    private CancellationSignal cancellationSignal;

    public FingerprintAuthHandler(FingerprintManagerCompat fingerprintManager,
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
            statusText.postDelayed(resetErrorRunnable, 1600);
        }
    }


    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // cancelled is cleared for each new session, so errors from this session are shown again.
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
        icon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            // Nulling the signal makes a second stopListening call do nothing.
            cancellationSignal = null;
        }
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            // false skips the hint reset, so the error text stays until the stop runnable runs.
            showError(errString, false);
            icon.postDelayed(new FingerprintStopRunnable(this), 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showError(icon.getResources().getString(R.string.fingerprint_not_recognized), true);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString, true);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        callback.onSucceeded();
    }
}
