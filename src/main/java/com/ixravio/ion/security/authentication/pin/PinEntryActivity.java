/*
 * Hosts the PIN entry fragment, which runs the flow held in a static field on PinEntryFragment;
 * callers set it through setPinFlowType before launching. The fragment is captured when it
 * attaches and its dialog is set up on start. Editing is enabled once the window gains focus, and
 * each resume reports display events.
 */
package com.ixravio.ion.security.authentication.pin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;

public class PinEntryActivity extends IonAuthnActivity {
    private static final String TAG = "PinEntryActivity";
    private PinEntryFragment pinEntryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Disable SSO tracking before the base activity is created
        sSOTracking = false;
        super.onCreate(savedInstanceState);
        forceOverflowMenu();
        setContentView(R.layout.pin_activity_screen);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));
            // Up navigation is offered in every flow except unlock, so the unlock pad cannot be
            // left from the action bar.
            getSupportActionBar().setHomeButtonEnabled(getPinFlowType() != PinEntryFragment.PinFlowType.PinUnlock);
            getSupportActionBar().setDisplayHomeAsUpEnabled(getPinFlowType() != PinEntryFragment.PinFlowType.PinUnlock);
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Assumes every fragment attached here is a PinEntryFragment; the cast depends on it.
        pinEntryFragment = (PinEntryFragment) fragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Needs the fragment from the layout to have attached before onStart, since the field is
        // used without a null check.
        pinEntryFragment.setupDialog();
    }

    /**
     * @param pinFlowType - field in PinFlowType enum to set the field in the PinEntryFragment class
     * @see PinEntryFragment
     * @see com.ixravio.ion.security.authentication.pin.PinEntryFragment.PinFlowType
     */
    public static void setPinFlowType(PinEntryFragment.PinFlowType pinFlowType) {
        // The value is static, so it outlives this activity and is shared with every
        // PinEntryFragment; it must be set before the activity starts.
        PinEntryFragment.flowType = pinFlowType;
    }

    /**
     * @return the enum value of the field in the PinFlowType
     * @see PinEntryFragment.PinFlowType
     */
    public static PinEntryFragment.PinFlowType getPinFlowType() {
        return PinEntryFragment.flowType;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Editing is only turned on when focus is gained; losing focus leaves the fragment as
            // it was.
            pinEntryFragment.enableEditing();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Makes the action bar's up arrow behave like the system back button.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        OrionEventReporterFactory.getInstance().reportEvent("PIN_PAD_DISPLAYED", "SECURITY", null);
        // The create flow reports the setup-message event as well as the pad event, and does so on
        // every resume, not only the first.
        if (getPinFlowType() == PinEntryFragment.PinFlowType.PinCreate) {
            OrionEventReporterFactory.getInstance().reportEvent("PIN_SETUP_MESSAGE_WILL_DISPLAY",
                    "SECURITY", null);
        }
        super.onResume();
    }
}
