package com.ixravio.ion.security.authentication.biometrics;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.json.JSONObject;

/**
 * Unlocks the session with a biometric prompt. A confirmed biometric sends the session's unlock
 * secret to the server; otherwise the PIN unlock or the lock interstitial takes over.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class BiometricUnlockActivity extends IonPlatformActivity {
    private static final String TAG = BiometricUnlockActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disable SSO tracking before the base activity is created
        sSOTracking = false;
        super.onCreate(savedInstanceState);

        // if a session doesn't exist don't try to unlock this session, force a login instead.
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getTenant() == null) {
            AuthenticationManager.Factory.get().forceLogin(this, null, false);
            // Returns before any prompt is built, so no biometric callback can reach this
            // finishing screen.
            finish();
            return;
        }

        setContentView(R.layout.activity_biometric_authentication);
        setTitle(R.string.biometric_unlock_title);

        // Only a successful match sends the unlock request. The negative button and every prompt
        // error both end in fallBack.
        new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.biometric_prompt_title_unlock))
                .setNegativeButton(getString(R.string.biometric_prompt_button_unlock), getMainExecutor(),
                        (dialog, which) -> fallBack())
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlock();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        Logger.d(TAG, "biometric error " + errorCode + ": " + errString);
                        // A lock-out stops canShowBiometricUnlock from offering biometrics until a
                        // PIN or SSO unlock clears the flag.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                                || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                            BiometricUtils.setTooManyAttempts(true);
                        }
                        // Any other error, such as the user cancelling, falls back without setting
                        // the flag.
                        fallBack();
                    }
                });
    }

    /**
     * Success and no content both count as unlocked. The other callbacks keep
     * CernResponseListenerImpl's behaviour.
     */
    private void unlock() {
        // Errors are shown by the unlock request itself, with a retry.
        AuthenticationManager.Factory.get().unlockSession(this, new CernResponseListenerImpl<CernResponse<JSONObject>>() {
            @Override
            public void onResponse(CernResponse<JSONObject> response) {
                onUnlocked();
            }

            @Override
            public void onNoContent(CernResponse<JSONObject> response) {
                onUnlocked();
            }
        });
    }

    private void onUnlocked() {
        getDialogs().hideProgressDialog();
        IonAuthnHelper.setLoggedIn(false);
        // need to only migrate DeviceStorage map, not tenants
        DeviceStorageUtil.getInstance().migrateDeviceStorageMapForRegion(null);
        finish();
    }

    /**
     * Unlocks the other way: the PIN while it is usable, else the lock interstitial.
     */
    private void fallBack() {
        // Both the negative button and the error callback lead here; once finishing, a second call
        // would start a second unlock screen.
        if (isFinishing()) {
            return;
        }
        PinManager pinManager = PinManager.Factory.get();
        // The PIN is used only when the user has one and has attempts left. Otherwise the lock
        // interstitial opens with the unlocking extra.
        if (pinManager.currentUserHasPin() && !pinManager.currentUserHasExceededMaxAttempts()) {
            pinManager.startPinUnlock(this);
        } else {
            Intent loginIntent = new Intent(this, SSOLockInterstitialActivity.class);
            loginIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
            loginIntent.putExtra(SSOLoginActivity.UNLOCKING_EXTRA, true);
            startActivity(loginIntent);
        }
        // Finishes on both paths, so this screen never stays behind the next unlock screen.
        finish();
    }
}
