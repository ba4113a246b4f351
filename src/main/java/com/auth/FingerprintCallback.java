package com.auth;

/**
 * Hears the outcome of a fingerprint authentication.
 */
public interface FingerprintCallback {
    void onSuccess();

    void onFailure();
}
