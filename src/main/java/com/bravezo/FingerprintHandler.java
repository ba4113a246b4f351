/*
 * Passes fingerprint results to a FingerprintCallback. startAuthentication stores the callback,
 * creates a fresh CancellationSignal and starts listening only if USE_FINGERPRINT is granted;
 * without it nothing starts and the callback is never called. A match calls onSuccess and each
 * rejected finger calls onFailure, while errors and help messages are not forwarded.
 */
package com.bravezo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback
{
    private Context context;

    private com.auth.FingerprintCallback callback;

    /**
     * Replaced on every start; callers cancel the current one to stop listening.
     */
    public CancellationSignal cancellationSignal;

    public FingerprintHandler(Context context)
    {
        this.context = context;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, com.auth.FingerprintCallback callback)
    {
        cancellationSignal = new CancellationSignal();
        this.callback = callback;
        if(ActivityCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
        {
            fingerprintManager.authenticate(cryptoObject, this.cancellationSignal, 0, this, null);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {

    }

    @Override
    public void onAuthenticationFailed()
    {
        this.callback.onFailure();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        this.callback.onSuccess();
    }
}
