/*
 * Shows a locked-session screen with the tenant's display name and the user's names, and lets the
 * user re-authenticate, log out from the menu, or send an emergency bypass broadcast. The continue
 * button starts a login through the SSO authentication manager with request code 203. That result
 * returns through onActivityWithResult, which finishes the screen on any RESULT_OK but hands the
 * result back to the caller only for request 203. Names come from the provisioned tenant's user
 * when it has both a full name and a username; otherwise they come from the session User. The
 * action bar title depends on whether the launching intent carries the reauthentication action.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

/**
 * The interstitial to re-authenticate the user. This interstitial
 * is shown when the app is locked.
 */
public class SSOLockInterstitialActivity extends IonPlatformActivity {

    Button continueButton;
    private static final String TAG = SSOLockInterstitialActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_interstitial);

        forceOverflowMenu();

        Intent intent = getIntent();
        // Calling equals on the literal makes a null action give false. Any action other than this
        // one, including none, gets the session-locked title below.
        boolean isReauth = "com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(intent.getAction());

        TextView domainView = findViewById(R.id.inter_domain);
        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getTenant();
        domainView.setText(ProvisionedTenant.getDisplayName(provisionedTenant));

        TextView userNameView = findViewById(R.id.inter_full_name);
        TextView userNameAgainView = findViewById(R.id.inter_username);

        ProvisionedTenant.ProvisionedTenantUser provisionedUser = null;
        if (provisionedTenant != null) {
            provisionedUser = provisionedTenant.user;
            // A partial provisioned user sets neither view here; the fallback condition below is
            // the exact negation of this check, so the session User fills both views instead.
            if (provisionedUser != null && provisionedUser.fullName != null && provisionedUser.username != null) {
                userNameView.setText(provisionedUser.fullName);
                userNameAgainView.setText(provisionedUser.username);
            }
        }

        // If we don't have a provisioned user, then get the user name from the User
        if (provisionedTenant == null || provisionedUser == null || provisionedUser.fullName == null || provisionedUser.username == null) {
            User user = IonAuthnSessionUtils.getUser();
            if (user != null) {
                // The full_name resource receives the last name as its first format argument and
                // the first name as its second. When there is no session User either, both views
                // keep their layout text.
                userNameView.setText(String.format(getString(R.string.full_name), user.getLastName(), user.getFirstName()));
                userNameAgainView.setText(user.getUsername()); // TODO fix confusing duplication
            }
        }

        continueButton = findViewById(R.id.inter_continue_button);
        continueButton.setOnClickListener(view -> {
            // The cast requires the application's authentication manager to be an
            // SSOAuthenticationManager; any other type throws ClassCastException when the button
            // is tapped.
            SSOAuthenticationManager authenticationManager = (SSOAuthenticationManager) IonAuthnApplication.getInstance().getAuthenticationManager();
            // 203 is the lock re-authentication request code
            authenticationManager.startLogin(
                SSOLockInterstitialActivity.this, 203,
                null, true, false);
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(isReauth?
                    getResources().getString(R.string.reauthentication_title):
                    getResources().getString(R.string.session_locked_title));
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }

        Button emergencyCallButton = findViewById(R.id.inter_emergency_call_button);
        // The bypass intent is sent as a broadcast. This screen does not finish here, so it stays
        // open unless a receiver acts on it.
        emergencyCallButton.setOnClickListener(view -> {
            sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(SSOLockInterstitialActivity.this));
        });
        // Enabling/Disabling emergency call button based on config.
        // The button has been made invisible to avoid the changes of placement of continue and logout buttons
        // in the screen if the button is hidden by default.
        if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(this)) {
            emergencyCallButton.setVisibility(View.VISIBLE);
        } else {
            emergencyCallButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sso_interstitial_menu, menu);
        // The base class is called after inflation, so any items it adds go into the same menu.
        // True is returned whatever it returns, so the menu is always shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout) {
            // trigger logout flow
            IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityWithResult(ActivityResult result) {
        // The wrapper exposes the request code alongside the result code and data, which the plain
        // ActivityResult does not carry.
        AuthenticationConstants.IonActivityResult activityResult = new AuthenticationConstants.IonActivityResult(result);
        // A successful request-203 login passes RESULT_OK and the request code back to the caller,
        // whose onReauthn then runs; other successes finish without setting a result.
        if (activityResult.getResultCode() == Activity.RESULT_OK &&
                activityResult.getRequestCode() == 203) {
            Logger.d(TAG, "OnReauth case");
            setResult(activityResult.getResultCode(), activityResult.getData());
            finish();
        } else if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Logger.d(TAG, "onActivityResult shows lock authentication success");
            finish();
        } else {
            // On failure or cancel, the screen stays open, so the user can press continue again or
            // log out.
            Logger.d(TAG, "onActivityResult shows lock authentication failure");
        }
    }
}
