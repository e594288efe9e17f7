/*
 * Starts a fingerprint scan through FingerprintManager and passes the system's success and failure
 * callbacks on to a single ResultCallback. authenticate stores the callback and a fresh
 * CancellationSignal before it checks the fingerprint permission, and cancel stops the scan
 * through that signal. Error and help callbacks do nothing, so only onSuccess and onFailure reach
 * the caller.
 */
package pe.talrolor.calculatorvault.applock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;

@TargetApi(23)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {
    public ResultCallback listener;
    Context context;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    public FingerprintAuthenticator(Context context) {
        this.context = context;
    }

    public void cancel() {
        // The null check makes repeated calls harmless. After the first cancel the signal is null
        // until authenticate or reset creates a new one.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, ResultCallback callback) {
        this.listener = callback;
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        // Without the permission the method returns before any scan starts, so neither onSuccess
        // nor onFailure is ever invoked.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void reset() {
        cancellationSignal = new CancellationSignal();
        cancelled = false;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onFailure();
    }

    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }
}
