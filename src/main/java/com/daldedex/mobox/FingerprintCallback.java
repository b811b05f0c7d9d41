package com.daldedex.mobox;

/**
 * Outcome receiver; FingerprintAuthHandler calls onSucceeded from its g callback.
 */
public interface FingerprintCallback {
    void onSucceeded();

    void onFailed();
}
