/*
 * Shows a logged-in user a prompt to set up a PIN, naming the session's tenant, with a switch that
 * stores whether to be reminded at login. Cancel and continue both return the launching intent as
 * the result data, so the caller gets back the extras it sent; continue then opens the PIN
 * creation flow.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public class PinCreateWizardActivity extends IonAuthnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who is not logged in gets no prompt, and the return keeps the layout and
        // listeners from being set up on an activity that is already finishing.
        if (!getAuthenticationManager().isLoggedIn()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_pin_create_wizard);
        // Report event PIN_SETUP_MESSAGE_WILL_DISPLAY before this screen display
        OrionEventReporterFactory.getInstance().reportEvent("PIN_SETUP_MESSAGE_WILL_DISPLAY",
                "SECURITY", null);


        TextView messageLabel = findViewById(R.id.PinMessageTextArea);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // Starts empty so that, when the session has no tenant, the message is still formatted
        // with a blank name.
        String tenantDisplayName = "";
        if (tenant != null) {
            tenantDisplayName = tenant.tenantDisplay;
        }
        messageLabel.setText(getString(R.string.pin_setup_create_pin_message,
                tenantDisplayName));

        SwitchCompat remindMeSwitch = findViewById(R.id.pin_remind_switch);
        // Each toggle writes straight through to the stored reminder preference; if the switch is
        // never touched, the earlier stored value stays.
        remindMeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PinManager.Factory.get().setRemindForPinOnLogin(isChecked));

        // If the cancel button is pressed, return cancel and finish the wizard
        Button cancelButton = findViewById(R.id.pin_cancel_button);
        cancelButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        });

        // If the continue button is pressed, return OK and finish this wizard, then start PinEntryActivity
        Button continueButton = findViewById(R.id.pin_continue_button);
        continueButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_OK, getIntent());
            // finish() only marks the activity to close, so it is still a valid context for
            // starting the create flow on the next line.
            finish();
            PinManager.Factory.get().startCreatePin(PinCreateWizardActivity.this);
        });

    }


}
