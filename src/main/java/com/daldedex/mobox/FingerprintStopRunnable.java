/*
 * Runnable that reports a failed fingerprint attempt by calling onFailed on the handler's callback
 * when it runs.
 */
package com.daldedex.mobox;

final class FingerprintStopRunnable implements Runnable {
    final FingerprintAuthHandler holder;

    FingerprintStopRunnable(final FingerprintAuthHandler fingerprintAuthHandler) {
        this.holder = fingerprintAuthHandler;
    }

    @Override
    public void run() {
        holder.callback.onFailed();
    }
}
