package com.ixravio.android.orion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.gson.GsonUtils;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.util.ActivityLifecycleHandler;
import com.ixravio.ion.util.Validate;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.WebViewListenerBase;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A base activity that provides a scaffolding for a navigation drawer and loads an application URL
 * in a WebView.
 */
public abstract class NavBarActivity extends IonAuthnActivity implements IonErrorFragment.RetryListener {

  /**
   * The pattern yields a calendar date such as "2024-03-05" with no time part, so the schedule URL
   * built from it carries a plain day and no zone offset.
   */
  private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
  protected IonWebView mainWebView;
  protected String scheduleAction;
  protected String patientListAction;
  protected String patientSearchAction;
  protected String settingsAction;
  protected String lockAction;
  protected String logoutAction;
  private DrawerLayout drawerLayout;
  private ListView navigationListView;
  private ActionBarDrawerToggle drawerToggle;

  private boolean isLoadingWebView = false;

  /**
   * Boolean to indicate whether this navigation bar should support dictation.
   * <p/>
   * Defaults to {@code true}.
   */
  protected boolean allowDictation = true;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The action labels are read before super.onCreate, since the base class may call
    // onAuthnCreate from there and the drawer setup below compares clicked text against these
    // fields.
    scheduleAction = getString(R.string.action_schedule);
    patientListAction = getString(R.string.action_patient_list);
    patientSearchAction = getString(R.string.action_patient_search);
    settingsAction = getString(R.string.action_settings);
    lockAction = getString(R.string.action_lock);
    logoutAction = getString(com.ixravio.android.ion.R.string.logout);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityWithResult(ActivityResult activityResult) {
    if (mainWebView != null) {
        mainWebView.reload();
    }
  }

  @Override
  protected void onReauthn() {
    // Guards against starting a second page load while one is already in flight; the flag is
    // cleared only when the listener reports an HTTP status.
    if (!isLoadingWebView) {
      isLoadingWebView = true;
      if (mainWebView != null) {
        mainWebView.loadUrl(getBaseUrl() + primaryUrlComponent());
      }
    }
  }

  @Override
  public void onAuthnCreate() {
    super.onAuthnCreate();

    setContentView(R.layout.activity_navbar);

    // The WebView comes from the inflated layout, so its dictation setting has to be copied from
    // the field after inflation.
    mainWebView = findViewById(R.id.mainWebView);
    // Re-register allowDictation since we construct it in layout
    mainWebView.setAllowDictation(allowDictation);

    drawerLayout = findViewById(R.id.drawer_layout);
    navigationListView = findViewById(R.id.left_drawer);

    mainWebView.setWebViewListener(new ClientTimeoutListener(this));
    // The flag is set before loading so an onReauthn arriving during this first load does not
    // issue a duplicate load.
    isLoadingWebView = true;
    mainWebView.loadUrl(getBaseUrl() + primaryUrlComponent());

    // Populate the actions we can perform from the navigation drawer.
    List<String> drawerItems = navigationItems();
    // A derived class may return null from navigationItems; an empty list is used instead so the
    // fixed entries can still be appended.
    if (drawerItems == null) {
      drawerItems = new ArrayList<>();
    }
    drawerItems.add(settingsAction);
    // Lock and logout only appear when the application supports authentication sessions.
    if (IonApplication.getInstance() instanceof IonAuthnApplication) {
      drawerItems.add(lockAction);
      drawerItems.add(logoutAction);
    }

    navigationListView.setAdapter(new ArrayAdapter<>(this,
        android.R.layout.simple_list_item_1, drawerItems));
    // Items are matched by their visible text rather than position, so two entries with the same
    // label would always resolve to the first matching branch.
    navigationListView.setOnItemClickListener((parent, view, position, id) -> {
      // The schedule URL is the fallback, so a label no branch recognises still navigates to the
      // schedule view.
      String url = getScheduleURL();
      TextView tv = view.findViewById(android.R.id.text1);
      String selectedAction = tv.getText().toString();
      // Derived classes get first refusal; when they report the action as handled the drawer stays
      // open and no navigation happens.
      if (onNavigationDrawerOptionSelected(selectedAction)) {
        // Derived classes already handled this option.
        return;
      }

      drawerLayout.closeDrawer(navigationListView);
      if (selectedAction.equals(scheduleAction)) {
          url = getScheduleURL();
      } else if (selectedAction.equals(patientListAction)) {
          url = getPatientListURL();
      } else if (selectedAction.equals(patientSearchAction)) {
          url = getPatientSearchURL();
      } else if (selectedAction.equals(settingsAction)) {
          startActivity(new Intent(this, SettingsActivity.class));
          return;
      } else if (selectedAction.equals(lockAction)) {
          getAuthenticationManager().lockSession(this);
          return;
      } else if (selectedAction.equals(logoutAction)) {
          getAuthenticationManager().userInitiatedLogout(this);
          return;
      }
      navigate(url);
    });

    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
        R.string.drawer_close) {
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        // Rebuilds the options menu so its items reflect whether the drawer is open.
        supportInvalidateOptionsMenu();
      }

      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        supportInvalidateOptionsMenu();
      }
    };

    // Set the drawer toggle as the DrawerListener
    drawerLayout.addDrawerListener(drawerToggle);

    // Enable ActionBar app icon to behave as action to toggle nav drawer
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
    // Syncs the toggle indicator with the drawer's current open or closed state after setup.
    drawerToggle.syncState();
  }

  /**
   * Get the schedule view URL. The default implementation will return today's date as the starting
   * date for the view.
   *
   * @return the URL that shows the schedule view.
   */
  protected String getScheduleURL() {
    // The date is taken from the device clock at call time, so the schedule opens on the local
    // current day.
    return "/provider/schedule/orion_list" +
        "?date=" + new DateTime().toString(dateTimeFormatter);
  }

  /**
   * Get the patient list view URL.
   *
   * @return the URL that shows the patient list view.
   */
  protected  String getPatientListURL() {
    return "/patient_list/orion_patient_list";
  }

  /**
   * Get the patient search view URL.
   *
   * @return the URL that shows the patient search view.
   */
  protected String getPatientSearchURL() {
    return "/patients-search";
  }

  /**
   * Get the default set of items for the navigation drawer.
   *
   * @return the list of default navigation drawer items.
   */
  protected List<String> defaultNavigationItems() {
    return Lists.newArrayList(scheduleAction, patientListAction, patientSearchAction);
  }

  /**
   * Implemented by derived classes to provide the URL component that represents the primary
   * landing page.
   *
   * @return the URL for the main page.
   */
  protected abstract String primaryUrlComponent();

  /**
   * Implemented by derived classes to provide additional navigation items to the default
   * navigation drawer.
   *
   * @return a list of navigation items.
   */
  protected abstract List<String> navigationItems();

  /**
   * Invoked when an option from the navigation drawer is selected. Derived classes can override
   * this method in order to handle what happens when they custom navigation drawer options are
   * selected.
   *
   * @param action the option that was selected from the navigation drawer.
   * @return {@code true}, if the derived class handled the selected option.
   */
  protected boolean onNavigationDrawerOptionSelected(String action) {
    return false;
  }

  @Override
  protected void onResume() {
    // The receiver is registered only while the activity is resumed, so patient-context changes
    // during pause are not delivered here.
    LocalBroadcastManager.getInstance(this).registerReceiver(patientContextChangedReceiver,
      new IntentFilter("com.ixravio.ion.jsMessage.patientContextChanged"));
    // These lifecycle calls receive mainWebView, which is null until onAuthnCreate has run.
    ActivityLifecycleHandler.onActive(mainWebView);
    super.onResume();
  }

  @Override
  protected void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(patientContextChangedReceiver);
    ActivityLifecycleHandler.onInactive(mainWebView);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (mainWebView != null) {
      mainWebView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onRetry() {
    IonErrorFragment.removeErrorFragment(this);
    // Reload assumes the WebView exists, which holds once an error fragment can have been shown by
    // the listener.
    mainWebView.reload();
  }

  /**
   * Implemented by derived classes to receive notification that a patient has been selected, and
   * therefore, patient context has changed.
   *
   * @param patientId The new patient context patient id. On the patient-context-changed event, a
   * patient ID is guaranteed.
   * @param encounterId The new patient context encounter id. On the patient-context-changed event,
   * an encounter ID is guaranteed, but no empty check is made.
   */
  protected void onPatientSelection(String patientId, String encounterId) {
      // Derived classes can override if they care...
  }

  /**
   * Holds the activity weakly so the WebView's listener does not keep a finished activity alive.
   */
  private static class ClientTimeoutListener extends WebViewListenerBase {

    private final WeakReference<NavBarActivity> weakActivity;

    ClientTimeoutListener(NavBarActivity activity) {
      weakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onHttpStatusResponse(int statusCode) {
      NavBarActivity activity = weakActivity.get();
      if (activity != null) {
        // Any HTTP status ends the loading state; only a 408 client timeout puts the error
        // fragment in content_frame.
        activity.isLoadingWebView = false;
        if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
          IonErrorFragment.showErrorFragment(activity,
            IonError.forHttpStatusCode(statusCode), R.id.content_frame);
        }
      }
    }
  }

  private final BroadcastReceiver patientContextChangedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      JsonObject metaData = GsonInstrumentation.fromJson(new Gson(),
        intent.getStringExtra("com.ixravio.ion.jsMessageBody"), JSMessage.class).getMetaData();
      // The message must contain a non-blank patientId; a missing key throws before validation,
      // and a blank value fails validation.
      String patientId = metaData.get("patientId").getAsString();
      Validate.notNullOrBlank(patientId, "patientId");
      String encounterId = GsonUtils.getAsString(metaData, "encounterId");
      // A missing encounterId is passed on as the string "0" so overrides never get null.
      encounterId = encounterId == null ? "0" : encounterId;
      onPatientSelection(patientId, encounterId);
    }
  };

  /**
   * navigate mainWebView to the destination URL through jsMessage.
  * @param destinationUrl : destination URL for mainWebView to navigate.
  */
  protected void navigate(String destinationUrl) {
    // Navigation goes through a "navigate" JS message to the loaded page instead of loading a new
    // URL in the WebView.
    JSMessage jsMessage = new JSMessage();
    jsMessage.setMessageType("navigate");
    JsonObject metaData = new JsonObject();
    metaData.addProperty("destinationURL", destinationUrl);
    jsMessage.setMetaData(metaData);
    mainWebView.sendJavaScriptMessage(jsMessage);
  }
}
