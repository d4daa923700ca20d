package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tells the user that the session has ended; its login item starts the app again. It is not an
 * IonAuthnActivity, which the authentication pass would send straight on to the badge screen.
 */
public class SSOSessionEndActivity extends IonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_ended);

        // The tenant extra is absent when the tenant had no display name.
        String lastTenant = getIntent().getStringExtra("LAST_TENANT_EXTRA");
        if (lastTenant != null) {
            setTitle(lastTenant);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sso_session_end_menu, menu);
        // Returns true whatever the base returns, so the menu is always shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_session_end_item_login) {
            // Finishes after launching, so back from the new main screen does not return to this
            // one.
            IonAuthnHelper.launchMainActivity(this, false);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
