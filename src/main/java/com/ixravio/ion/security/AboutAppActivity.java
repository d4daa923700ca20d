/*
 * Shows the About screen: app name, version, build date, Android ID and a shortened telemetry ID,
 * plus buttons that open the license, acknowledgements and patents documents through
 * LegalDocsActivity. An optional electronic-instructions button gets whatever click listener other
 * code has placed in the static field, and the button is hidden unless the enableCEMarking build
 * setting is true. The Up button and Back both finish the activity.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.android.ion.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.util.TimeCalculator;

public class AboutAppActivity extends IonActivity {

    /**
     * Static and read only in onCreate, so it must be assigned before the activity is created;
     * while it is null the eIFU button gets no click handler.
     */
    public static View.OnClickListener eIFUListener = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        // Lookup views.
        final View licenseButton = findViewById(R.id.abtapp_btn_license);
        final View acknowledgementsButton = findViewById(R.id.abtapp_btn_acknowledgements);
        final View patentsButton = findViewById(R.id.abtapp_btn_patents);
        final View eIFUButton = findViewById(R.id.abtapp_btn_eIFU);
        final TextView appNameValue = findViewById(R.id.abtapp_txvw_app_name);
        final TextView versionValue = findViewById(R.id.abtapp_txvw_version_val);
        final TextView buildDateValue = findViewById(R.id.abtapp_txvw_builddate_val);
        final TextView deviceIdValue = findViewById(R.id.abtapp_txvw_device_id_val);
        final TextView telemetryIdValue = findViewById(R.id.abtapp_txvw_telemetry_id_val);

        // Add listeners to buttons.
        licenseButton.setOnClickListener(view -> LegalDocsActivity.showLicenseAgreement(AboutAppActivity.this));

        acknowledgementsButton.setOnClickListener(view ->
                LegalDocsActivity.showAcknowledgements(AboutAppActivity.this));

        patentsButton.setOnClickListener(view -> LegalDocsActivity.showPatents(AboutAppActivity.this));

        if (null != eIFUListener) {
            eIFUButton.setOnClickListener(eIFUListener);
        }

        final String enableCEMarking =
                IonApplication.getInstance().getBuildSettings().getValue("enableCEMarking");

        // Anything but a case-insensitive "true" hides it: "TRUE" shows the button, while "yes" or
        // a missing setting hides it. INVISIBLE keeps the layout space, and the separate
        // abtapp_vw_eIFU view is hidden along with it.
        if ((enableCEMarking == null) || (!Boolean.parseBoolean(enableCEMarking))) {
            eIFUButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.abtapp_vw_eIFU).setVisibility(View.INVISIBLE);
        }

        // Retrieve app name.
        appNameValue.setText(AppUtils.getAppName(this));

        // Retrieve version number.
        versionValue.setText(AppUtils.getAppVersionString(this));

        // Retrieve device ID.
        deviceIdValue.setText(Settings.Secure.getString(IonApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        // Retrieve telemetry ID.
        final String telemetryID = AppUtils.getTelemetryIdentifier(IonApplication.getInstance());
        // Shows "..." plus the last 16 characters; for a 36-character ID this is substring(20,
        // 36). An ID shorter than 16 characters gives a negative start index and throws
        // StringIndexOutOfBoundsException.
        telemetryIdValue.setText("..." + telemetryID.substring(telemetryID.length() - 16, telemetryID.length()));

        // Retrieve build date.  First try to convert to a human readable date-time string.
        // If that doesn't work, then just pick it up.
        try {
            // If the raw build date cannot be formatted, TimeCalculator throws DateTimeException
            // and the catch shows the raw string from AppUtils instead.
            buildDateValue.setText(
                    TimeCalculator.getDateTimeString(this, AppUtils.getBuildDate(this), true));
        } catch (TimeCalculator.DateTimeException exception) {
            buildDateValue.setText(AppUtils.getBuildDate(this));
        }

        // Set title bar buttons.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Consumes the Up event by finishing, which returns to the caller; any other item goes
            // to the superclass.
            case android.R.id.home:
                // Home button in Action Bar clicked - return to caller.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
