package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixravio.android.ion.R;
import com.ixravio.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void aboutFromGettingStartedShowsTheVersionAndTheLicensePage() {
        GettingStartedActivity gettingStarted = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        // The menu id comes from this package's R, while the views below use the app's R.
        shadowOf(gettingStarted).clickMenuItem(com.ixravio.ion.security.R.id.menu_item_about_app);
        Intent aboutIntent = shadowOf(gettingStarted).getNextStartedActivity();

        // Robolectric does not start the next activity itself, so the recorded intent is used to
        // build it.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, aboutIntent).setup().get();
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.abtapp_txvw_version_val)).getText().toString());
        assertEquals("CareAware Staff Manager", ((TextView) about.findViewById(R.id.abtapp_txvw_app_name)).getText().toString());

        about.findViewById(R.id.abtapp_btn_license).performClick();
        Intent licenseIntent = shadowOf(about).getNextStartedActivity();
        LegalDocsActivity license = Robolectric.buildActivity(LegalDocsActivity.class, licenseIntent).setup().get();
        TextView page = license.findViewById(R.id.ala_txvw);
        // The page has no text right after setup, so the test waits until some arrives.
        StandIn.idleUntil(() -> page.getText().length() > 0);
        String text = page.getText().toString();
        // The app's sections come before the platform's.
        assertTrue(text, text.startsWith("License Agreement\nUse of this application"));
        assertTrue(text, text.contains("Platform License\nThe platform libraries"));
        // The action bar takes the first section's heading as its title.
        assertEquals("License Agreement", license.getSupportActionBar().getTitle().toString());
    }
}
