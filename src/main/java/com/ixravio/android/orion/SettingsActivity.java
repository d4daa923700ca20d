/*
 * Builds a settings list whose rows depend on whether the signed-in user already has a PIN, then
 * handles a tap by matching the tapped row's text against the same label strings. PIN actions and
 * locking finish this screen afterwards, while About App and logout return early and leave it
 * open. The action-bar Up button behaves like Back.
 */
package com.ixravio.android.orion;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows settings for Orion applications.
 */
@Deprecated
public class SettingsActivity extends IonAuthnActivity {

  @Override
  public void onAuthnCreate() {
    super.onAuthnCreate();

    setContentView(com.ixravio.ion.security.R.layout.activity_settings);
    ListView listView = findViewById(com.ixravio.ion.security.R.id.ionSettingsListView);
    String createHeader = getString(com.ixravio.ion.security.R.string.pin_setup_create_pin_header);
    String changeHeader = getString(com.ixravio.ion.security.R.string.pin_setup_change_pin_header);
    String removeHeader = getString(com.ixravio.ion.security.R.string.pin_setup_remove_pin_header);
    String aboutApp = getString(com.ixravio.android.ion.R.string.about_app_activity_title);
    String lockSession = getString(com.ixravio.ion.security.R.string.lock_session_option);
    String logout = getString(com.ixravio.android.ion.R.string.logout);
    List<String> settings = new ArrayList<>();
    // If there is no authn response or no user, this condition is false and the else branch runs,
    // so the list offers change and remove rather than create.
    if (IonAuthnSessionUtils.getAuthnResponse() != null
      && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
      && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
      settings.add(createHeader);
    } else {
      settings.add(changeHeader);
      settings.add(removeHeader);
    }
    settings.add(aboutApp);
    settings.add(lockSession);
    settings.add(logout);
    // Rows are matched by their displayed text, not by position, so if two labels had the same
    // text, the first matching branch would win.
    listView.setOnItemClickListener((parent, view, position, id) -> {
      TextView tv = view.findViewById(android.R.id.text1);
      String selectedAction = tv.getText().toString();
      if (selectedAction.equals(createHeader)) {
        PinManager.Factory.get().startCreatePin(this);
      } else if (selectedAction.equals(changeHeader)) {
        PinManager.Factory.get().startChangePin(this);
      } else if (selectedAction.equals(removeHeader)) {
        PinManager.Factory.get().startDeletePin(this);
      } else if (selectedAction.equals(aboutApp)) {
        startActivity(new Intent(this, AboutAppActivity.class));
        return;
      } else if (selectedAction.equals(lockSession)) {
        getAuthenticationManager().lockSession(this);
      } else if (selectedAction.equals(logout)) {
        getAuthenticationManager().userInitiatedLogout(this);
        return;
      }
      // Reached after create, change or remove PIN, after lock, and for any text that matches no
      // branch.
      finish();
    });
    listView.setAdapter(new ArrayAdapter<>(this,
      android.R.layout.simple_list_item_1, settings));

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // This is the Up button enabled just above, and it is routed to onBackPressed.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
