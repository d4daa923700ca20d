/*
 * Shows the first-run screen that asks the user to enter an access code, with the required
 * Millennium release filled into its body text. The screen closes itself in three ways: on resume
 * once any provisioned tenant exists, when a local DISCOVERY_FOUND broadcast arrives, or after
 * AccessCodeActivity returns a result, whose code it forwards. The returningFromBackground flag
 * ties onStart to the button and menu handlers. Because of it, returning from the app's own
 * screens does not relaunch the main activity, while returning from the background does.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.lang.ref.WeakReference;

public class GettingStartedActivity extends IonActivity {

    public static final int SHOW_GETTING_STARTED = 12;
    private static final String TAG = GettingStartedActivity.class.getSimpleName();

    /**
     * False on the first onStart, which then sets it to true. A later onStart with it still true
     * launches the main activity instead. It is cleared before starting AccessCodeActivity or
     * About and after a result, so those returns do not relaunch.
     */
    protected boolean returningFromBackground = false;

    /**
     * Lets the broadcast receiver reach this activity in order to finish it; it is set in onCreate
     * before the receiver is registered.
     */
    private WeakReference<GettingStartedActivity> weakReference;

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            weakReference = new WeakReference<>(this);
            // Ensure the overflow menu is always a popup menu.
            forceOverflowMenu();
            this.setContentView(R.layout.activity_getting_started);

            final TextView gettingStartedBody = this.findViewById(R.id.gettingStartedBody);
            String minimumVersion =
                    IonApplication.getInstance().getBuildSettings()
                            .getValue("requiredMillenniumRelease");

            // Used when the build setting is absent; the value is the single format argument of
            // getting_started_body.
            if (minimumVersion == null) {
                minimumVersion = "2018.01";
            }
            final Object[] versionArgs = { minimumVersion };
            gettingStartedBody.setText(this.getString(R.string.getting_started_body, versionArgs));

            final Button enterAccessCodeAndEnvironment =
                    this.findViewById(R.id.getting_started_button_enter);
            enterAccessCodeAndEnvironment.setOnClickListener(
                    view -> {
                        // Starts a fresh provisioning workflow status for every access-code
                        // attempt, before AccessCodeActivity opens.
                        IonAuthnSessionUtils.setProvisioningWorkflow(new ProvisioningWorkflowStatus());
                        returningFromBackground = false;
                        final Intent intent = new Intent(IonApplication.getInstance(), AccessCodeActivity.class);
                        // The result comes back through onActivityWithResult, which forwards its
                        // code and finishes this screen.
                        GettingStartedActivity.this.startActivityWithResult(intent);
                    }
            );
            // No Up arrow, and a transparent icon takes the place of the logo.
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(true);
            }

            // Registered here and unregistered in onDestroy, so the receiver lives exactly as long
            // as this activity instance.
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(discoveryFoundReceiver,
                            new IntentFilter(ProvisionedTenantStore.DISCOVERY_FOUND_ACTION));
        }

    @Override
    protected void onStart() {
        super.onStart();
        // Trace: the first onStart sees false and sets it to true. If the user backgrounds the app
        // and returns, onStart sees true and launches the main activity. The handlers that open
        // AccessCodeActivity or About clear the flag first, so returning from them takes the else
        // branch. The log line and the event report run on every start.
        if (returningFromBackground) {
            Logger.d(TAG, "Launching main activity from GettingStartedActivity due to foregrounding.");
            IonActivity.isFirstActivityAccessSet = false;
            IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
        } else {
            returningFromBackground = true;
        }
        Logger.d(TAG, "Launching Getting Started activity");
        OrionEventReporterFactory.getInstance().reportEvent("GETTING_STARTED_SHOWN", "SECURITY", null);
    }

    /**
         * {@inheritDoc}
         */
        @Override
        public boolean onCreateOptionsMenu(final Menu menu) {
            final MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.getting_started, menu);
            super.onCreateOptionsMenu(menu);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {

            if (item.getItemId() == R.id.menu_item_about_app) {
                // Cleared so that returning from About is not taken for a return from the
                // background.
                returningFromBackground = false;
                final Intent intent = new Intent(this, AboutAppActivity.class);
                this.startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes once any tenant has been provisioned; otherwise it calls
        // SystemMessage.displaySystemMessage for this screen.
        if (!ProvisionedTenantStore.getAll().isEmpty()) {
            finish();
        } else {
            SystemMessage.displaySystemMessage(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryFoundReceiver);
    }

    private final BroadcastReceiver discoveryFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Discovery found action");
            OrionEventReporterFactory.getInstance().reportEvent("GETTING_STARTED_DISCOVERY_FOUND",
                                                                "SECURITY",
                                                          null);
            // Finishes only while the activity is still reachable through the weak reference.
            if (null != GettingStartedActivity.this.weakReference &&
                    null != GettingStartedActivity.this.weakReference.get()) {
                GettingStartedActivity.this.weakReference.get()
                                      .finish();
            }
        }
    };

    @Override
    public void onActivityWithResult(ActivityResult activityResult) {
        // Forward the result code.
            if (null != activityResult ) {
                // Without a result, the caller is left with this activity's default result code;
                // either way the flag is cleared and the screen finishes.
                setResult(activityResult.getResultCode());
            }
            // Close this Activity.
        returningFromBackground = false;
        finish();
    }
}
