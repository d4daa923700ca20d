package com.ixravio.android.orion;

import java.util.List;

/**
 * How a library caller uses Orion: the schedule as its landing page, the default drawer, and the
 * patient the web app selects.
 */
public class ExampleNavBarActivity extends NavBarActivity {

    /**
     * Kept by onPatientSelection so the test can read back what the page selected.
     */
    String patientId;
    String encounterId;

    @Override
    protected String primaryUrlComponent() {
        // The schedule is the first page loaded once the activity starts.
        return getScheduleURL();
    }

    @Override
    protected List<String> navigationItems() {
        return defaultNavigationItems();
    }

    @Override
    protected void onPatientSelection(String patientId, String encounterId) {
        this.patientId = patientId;
        this.encounterId = encounterId;
    }
}
