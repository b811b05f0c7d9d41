package com.daldedex.mobox;

/**
 * Outcome receiver; FingerprintAuthHandler calls onSucceeded from its onAuthenticationSucceeded callback.
 */
public interface FingerprintCallback {
    void onSucceeded();

    void onFailed();
}
