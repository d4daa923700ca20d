package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public class PinUnlockActivity extends IonPlatformActivity {
    private static final String TAG = "PinUnlockActivity";
    private PinEntryFragment pinEntryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Disable SSO tracking for this activity
        sSOTracking = false;

        // if a session doesn't exist don't try to unlock this session, force a login instead.
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getTenant() == null) {
            AuthenticationManager.Factory.get().forceLogin(this, null, false);
            finish();
            return;
        }

        forceOverflowMenu();
        setContentView(R.layout.pin_activity_screen);

        // set the flow before the fragment is getting created
        PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinUnlock;

        //This is the unlock activity so we will disable the home button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        pinEntryFragment = (PinEntryFragment) fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pinEntryFragment != null) {
            pinEntryFragment.setupDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Still show logout dialog on Android back button
        pinEntryFragment.showLogoutDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.pin, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout) {
            Logger.d(TAG, "Logout selected");
            pinEntryFragment.showLogoutDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_item_about_app) {
            Intent intent = new Intent(this, AboutAppActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        //Only enable the editing when the activity is not finishing
        if (hasFocus && pinEntryFragment != null && !isFinishing()) {
            pinEntryFragment.enableEditing();
        }
    }

    @Override
    public void onActivityWithResult(ActivityResult result) {
        AuthenticationConstants.IonActivityResult ionActivityResult = new AuthenticationConstants.IonActivityResult(result);
        Logger.d(TAG, "PinUnlockActivity:onActivityResult");
        // The && binds tighter than ||, so this matches request code 201 or 203 with RESULT_OK.
        // Both branches finish, and the difference is only the warning log.
        if ((ionActivityResult.getRequestCode() == 201) &&
                (ionActivityResult.getResultCode() == Activity.RESULT_OK) ||
                (ionActivityResult.getRequestCode() == 203) &&
                        (ionActivityResult.getResultCode() == Activity.RESULT_OK)) {
            finish();
        } else {
            //The pin unlock flow did not finish as expected so calling the finish to let the framework determine the state of the application
            Logger.w(TAG, "PinUnlockActivity:onActivityResult:finishing activity due to unexpected request or result code to let the framework determine state");
            finish();
        }
    }
}
