package com.ixravio.ion.security.authentication.pin;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

public class IonPinManager implements PinManager {
    private static final String TAG = "IonPinManager";
    private final IonApplication application;
    private final PreferenceHelper preferenceHelper;

    /**
     * START_PIN_WIZARD - Request code for starting the pin wizard
     */
    public static final int START_PIN_WIZARD = 12;

    /**
     * Constructor that sets the application and the preference helper
     *
     * @param application - instance to set the field tied to the instance of the IonPinManager for
     *                    the Ion SDK
     */
    public IonPinManager(Application application) {
        // The cast throws ClassCastException unless the Application passed in is an
        // IonApplication, so a plain Application cannot be used here.
        this.application = (IonApplication)application;
        preferenceHelper = new PreferenceHelperImpl(application);
    }

    /**
     * Method to check if the current user has a pin
     */
    @Override
    public boolean currentUserHasPin() {
        User user = IonAuthnSessionUtils.getUser();
        // With no session user this reports false instead of failing, so callers cannot tell "no
        // PIN" from "no session".
        return user != null && user.hasPin();
    }

    /**
     * Method to check if the current user has exceeded the maximum amount
     * of pin attempts for the current user
     */
    @Override
    public boolean currentUserHasExceededMaxAttempts() {
        User user = IonAuthnSessionUtils.getUser();
        // With no session user this reports false, so a missing session never counts as locked
        // out.
        return user != null && user.hasExceededMaxAttempts();
    }

    /**
     * Method that tells the preference helper whether or not the user should
     * be reminded for a pin on login
     *
     * @param remindUserOnLogin true if the user should be reminded for a pin during each login, or
     *                          false otherwise
     */
    @Override
    public void setRemindForPinOnLogin(boolean remindUserOnLogin) {
        preferenceHelper.setRemindForPin(remindUserOnLogin);
    }

    /**
     * Start the activity that allows a user to provision a pin
     */
    @Override
    public void startCreatePin(IonActivity ionActivity) {
        Logger.d(TAG, "createPin");
        // The flow type is static state read by the PIN fragment, so it must be set before the
        // activity starts. Another flow started later overwrites it.
        PinEntryActivity.setPinFlowType(PinEntryFragment.PinFlowType.PinCreate);
        Intent intent = new Intent(ionActivity, PinEntryActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT reuses an existing PinEntryActivity instead of stacking
        // a second one. The reused instance then keeps whatever flow type is currently set.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ionActivity.startActivity(intent);
    }

    /**
     * Method that starts the pin wizard if SSO unlock should be shown, the user does not
     * already have a pin provisioned and pin reminders are enabled
     */
    @Override
    public boolean startPinWizard(IonActivity ionActivity) {
        boolean pinWizardShown = false;
        // All three checks must pass. Unlike currentUserHasPin, this reads the user through the
        // authn response without a null check, so it expects an active session.
        if(IonAuthnSessionUtils.shouldShowSSOUnlock() && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin() && preferenceHelper.remindForPin()) {
            Logger.d(TAG, "showPinWizard");
            // Built on the application context rather than the activity. The request code travels
            // as an extra and is launched through startActivityWithResult.
            Intent intent = new Intent(this.application, PinCreateWizardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("REQUEST_CODE", START_PIN_WIZARD);
            ionActivity.startActivityWithResult(intent);
            pinWizardShown = true;
        }
        // Returns true only when the wizard was launched, so callers can skip their own follow-up
        // navigation.
        return pinWizardShown;
    }

    /**
     * Start the activity that allows a user to delete their provisioned pin
     */
    @Override
    public void startDeletePin(IonActivity ionActivity) {
        Logger.d(TAG, "removePin");
        Intent intent = new Intent(ionActivity, PinRemoveWizardActivity.class);
        ionActivity.startActivity(intent);
    }

    /**
     * Start the activity that allows a user to change their provisioned pin
     */
    @Override
    public void startChangePin(IonActivity ionActivity) {
        Logger.d(TAG, "changePin");
        // No launch flags are set here, so repeated calls can stack several PinEntryActivity
        // instances.
        PinEntryActivity.setPinFlowType(PinEntryFragment.PinFlowType.PinChange);
        Intent intent = new Intent(ionActivity, PinEntryActivity.class);
        ionActivity.startActivity(intent);
    }

    /**
     * Start the activity that allows a user to enter their pin to unlock the app
     */
    @Override
    public void startPinUnlock(IonActivity ionActivity) {
        Logger.d(TAG, "startPinUnlock");

        final Intent pinUnlockIntent = new Intent(ionActivity, PinUnlockActivity.class);
        // Sets the same static flow field that PinEntryActivity.setPinFlowType writes.
        // PinUnlockActivity sets it again in onCreate.
        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinUnlock);
        pinUnlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ionActivity.startActivityWithResult(pinUnlockIntent);
    }
}
