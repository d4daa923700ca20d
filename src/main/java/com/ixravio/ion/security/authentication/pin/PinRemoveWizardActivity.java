/*
 * Screen that removes the signed-in user's PIN on the server. onCreate closes at once when nobody
 * is logged in; otherwise it shows the message with the tenant's name and two buttons. The remove
 * button runs removePin, which sends the delete request under a progress dialog. Either success
 * callback leads to onPinRemoved, which clears the local PIN and biometric flags and shows a
 * confirmation that closes the screen when dismissed. A failed request shows the error with a
 * retry that calls removePin again.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Removes the user's PIN from the server. Without a PIN the user has no biometric unlock either.
 */
public class PinRemoveWizardActivity extends IonAuthnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView, so a signed-out user never gets the layout or its
        // buttons.
        if (!getAuthenticationManager().isLoggedIn()) {
            finish();
            return;
        }

        setContentView(R.layout.pin_wizard_remove_pin);
        setTitle(R.string.pin_setup_remove_pin_header);

        TextView messageLabel = findViewById(R.id.pin_message_text_area);
        messageLabel.setText(getString(R.string.pin_setup_remove_pin_message,
                ProvisionedTenant.getDisplayName(IonAuthnSessionUtils.getTenant())));

        findViewById(R.id.pin_cancel_button).setOnClickListener(v -> finish());
        findViewById(R.id.pin_remove_button).setOnClickListener(v -> removePin());
    }

    private void removePin() {
        getDialogs().showProgressDialog();
        PinApiClient.deletePin(new CernResponseListenerImpl<CernResponse<String>>() {
            // An answer with a body and a no-content answer both mean the PIN is gone, so both end
            // in onPinRemoved.
            @Override
            public void onResponse(CernResponse<String> response) {
                onPinRemoved();
            }

            @Override
            public void onNoContent(CernResponse<String> response) {
                onPinRemoved();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Retry starts a whole new request, with a new listener and a new progress dialog.
                getDialogs().showVolleyError(error, null, (dialog, which) -> removePin());
            }

            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }
        }, this);
    }

    private void onPinRemoved() {
        // The local flags change only after the server confirms the removal; on an error they keep
        // their values.
        IonAuthnSessionUtils.persistHasPin(this, false);
        BiometricUtils.setUserBiometricPreference(false);
        // The screen closes when the confirmation is dismissed.
        getDialogs().showError(getString(R.string.pin_remove_title), getString(R.string.pin_remove_message),
                getString(R.string.pin_done_button), null, null, null, null, null, dialog -> finish());
    }
}
