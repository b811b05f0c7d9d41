/*
 * Restores the fingerprint prompt's hint text and its default fingerprint icon on the handler's
 * views. Because it touches views, it must run on the UI thread.
 */
package com.daldedex.mobox;

final class FingerprintHintRunnable implements Runnable {
    final FingerprintAuthHandler holder;

    FingerprintHintRunnable(final FingerprintAuthHandler fingerprintAuthHandler) {
        this.holder = fingerprintAuthHandler;
    }

    @Override
    public void run() {
        holder.statusText.setText(holder.statusText.getResources().getString(R.string.fingerprint_hint));
        holder.icon.setImageResource(R.drawable.ic_fp_40px);
    }
}
