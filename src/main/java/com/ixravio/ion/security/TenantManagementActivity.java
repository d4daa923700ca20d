/*
 * Shows the stored provisioned tenants as an expandable list, grouped into production and
 * non-production, and runs login, join-any and deprovisioning from that screen. onResume chooses a
 * path from the intent action. With no action it initializes the screen, which starts a login or
 * shows a browser-missing dialog. A joined action resumes a join-any attempt, and a login-request
 * action redisplays the list. Results of launched screens arrive in onActivityWithResult, and
 * completeLogin also sends its own outcome there. The intent action is shared state:
 * refreshTenantList, showLoginErrorDialog and completeLogin reset or replace it so the next
 * onResume takes the intended branch.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.AccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TenantManagementActivity extends IonActivity {
    private static final String TAG = TenantManagementActivity.class.getSimpleName();

    private ExpandableListView expandableListView;

    /**
     * Set to true when a deprovision request starts and read by the start-activity branch of
     * onResume. initializeTenantScreen clears it, so only the first start-activity resume after a
     * deprovision skips discovery and the login attempt. It stays true if the deprovision request
     * fails, until that next resume.
     */
    private boolean resumeFromDeprovision = false;

    /**
     * Lets the broadcast receiver reach this activity without a strong reference. It is null until
     * onCreate assigns it, and the receiver checks for that.
     */
    private WeakReference<TenantManagementActivity> weakReference;

    /**
     * Refreshes the tenant list whenever a discovery-found local broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy, so it only fires between those two
     * calls.
     */
    private final BroadcastReceiver discoveryFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both checks are needed: the reference is unset before onCreate runs, and its target
            // can be cleared once the activity is collected.
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().refreshTenantList();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        forceOverflowMenu();
        super.onCreate(savedInstanceState);
        weakReference = new WeakReference<>(this);

        OrionEventReporterFactory.getInstance().reportEvent("BADGE_SCREEN_DISPLAYED", "GENERAL", null);

        setContentView(R.layout.activity_tenant_management);
        expandableListView = findViewById(R.id.tenantList);

        // Returning true consumes group clicks, so the production and non-production headers
        // cannot be collapsed and stay expanded as refreshTenantList left them.
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);

        LocalBroadcastManager.getInstance(this).registerReceiver(discoveryFoundReceiver,
                new IntentFilter(ProvisionedTenantStore.DISCOVERY_FOUND_ACTION));
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume called");
        // When displaySystemMessage returns true, the rest of the resume is skipped, so no login
        // starts and the list is not refreshed on that resume.
        if (!SystemMessage.displaySystemMessage(this)) {
            String action = null;

            // The intent can be null after setIntent(null), which the login error dialog and a
            // failed completeLogin use; that case is handled like an intent with no action.
            Intent intent = getIntent();
            if (intent != null) {
                action = intent.getAction();
            }

            if (action == null) {
                Logger.d(TAG, "onResume: Called through start activity");
                // Passes the field, so a resume right after a deprovision refreshes the list
                // instead of starting discovery and a login.
                initializeTenantScreen(resumeFromDeprovision);
            } else if (action.equalsIgnoreCase("com.ixravio.ion.security.JOINED_ACTION")) {
                Logger.d(TAG, "onResume: JoinAny invoked this activity");
                // The store is read fresh here; resumeFromJoinAnyAttempt uses this list both to
                // look up the joined tenant and for its single-tenant auto-login check.
                List<ProvisionedTenant> tenantList = ProvisionedTenantStore.getAll();
                resumeFromJoinAnyAttempt(intent.getExtras(), tenantList);
            } else if (action.equalsIgnoreCase("com.ixravio.ion.security.LOGIN_REQUEST_ACTION")) {
                // This is called through cancelling login or deprovisioning
                Logger.d(TAG, "onResume: Called through cancelling login or deprovisioning");
                // Passing true shows the list without discovery or a login attempt, whether or not
                // a deprovision actually happened.
                initializeTenantScreen(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tenant_selection_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (R.id.menu_item_add_location == item.getItemId()) {
            OrionEventReporterFactory.getInstance().reportEvent("ADD_TENANT_SELECTED", "GENERAL", null);
            Logger.d(TAG,"onOptionsItemSelected: User clicked the Add Tenant Button in the Action Bar. Beginning Provisioning Workflow.");
            // A new workflow status is stored in the session before the access-code screen opens,
            // so the provisioning flow starts from a fresh state.
            ProvisioningWorkflowStatus status = new ProvisioningWorkflowStatus();
            IonAuthnSessionUtils.setProvisioningWorkflow(status);

            Intent intent = new Intent(this, AccessCodeActivity.class);
            // This request code brings the result back into the finish branch of
            // onActivityWithResult.
            intent.putExtra("REQUEST_CODE", AccessCodeActivity.RETRIEVE_ACCESS_CODE);

            startActivityWithResult(intent);
            // This screen is finished right after launching the access-code screen, so it is
            // removed rather than waiting behind it.
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_item_about_app) {
            // The about screen is started without a result and without finishing this screen, so
            // back returns here.
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }
        Logger.d(TAG, "onOptionsItemSelected: Menu item click not handled.");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryFoundReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent, so storing the new intent lets onResume read its action
        // and extras instead of those of the intent that first started the activity.
        setIntent(intent);
    }

    /**
     * A refresh of the tenant list is needed.  In some cases we will be forcing a login
     * since only a single tenant exists.
     */
    void refreshTenantList() {
        // The action is cleared first so that a later onResume takes the start-activity path,
        // unless it is set again below for the single-tenant login. An intent cleared by the
        // login error dialog is replaced, as completeLogin does.
        if (getIntent() == null) {
            setIntent(new Intent(this, TenantManagementActivity.class));
        }
        getIntent().setAction(null);
        final List<ProvisionedTenant>  tenants = ProvisionedTenantStore.getAll();

        // Auto-login happens only when the flag is set and exactly one tenant is stored. For
        // example, one tenant with the flag on starts a forced login, and two tenants build the
        // list. With zero tenants, the else branch builds an adapter with no groups.
        if (IonAuthnHelper.attemptAutoLogin && tenants.size() == 1) {
            IonAuthnSessionUtils.setTenant(tenants.get(0));
            // The login-request action makes the next onResume (for example after the user cancels
            // login) show the list. Unlike resumeFromJoinAnyAttempt, this path does not clear the
            // auto-login flag.
            getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
            // While a logout is in progress, the tenant and action are still set but no login is
            // started.
            if (!IonSessionUtils.isLoggingOut()) {
                Logger.d(TAG, "refreshTenantList forcing login to the single provision");
                IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, null, false);
            }
        } else {
            Logger.d(TAG, "refreshTenantList loading multiple badges");
            HashMap<String, List<ProvisionedTenant>> tenantsMappedByEnv = loadTenants();
            TenantListAdapter adapter = new TenantListAdapter(this, tenantsMappedByEnv);
            expandableListView.setAdapter(adapter);
            expandableListView.clearChoices();
            // Expands every group by index. The map holds zero, one or two keys, so this expands
            // groups 0 and 1 at most.
            for (int i = 0; i < tenantsMappedByEnv.keySet().size(); i++) {
                expandableListView.expandGroup(i);
            }
            expandableListView.setVisibility(View.VISIBLE);
        }
        // Hides the progress dialog on both branches, including the one shown by
        // initializeTenantScreen or by a deprovision.
        getDialogs().hideProgressDialog();
    }

    @Override
    public void onActivityWithResult(ActivityResult activityResult) {
        int resultCode;
        AuthenticationConstants.IonActivityResult result = new AuthenticationConstants.IonActivityResult(activityResult);
        // Gives the browser-missing dialog listener access to the activity without holding it
        // strongly.
        final WeakReference<TenantManagementActivity> activityRef = new WeakReference<>(this);

        resultCode = result.getResultCode();
        Logger.d(TAG, "doActivityResult request code = " + result.getRequestCode() + " result code = " + resultCode);
        // The force-logout request code is excluded here, so even a RESULT_OK for it falls
        // through to the cancelled branch below.
        if ((resultCode == RESULT_OK) && result.getRequestCode()!= SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
            // Example: completeLogin reports 201 with RESULT_OK, so the screen finishes, and the
            // access-code request also finishes. A RESULT_OK for any other code, except force
            // logout, deprovisions the session tenant.
            if (result.getRequestCode() != 201 && result.getRequestCode() != AccessCodeActivity.RETRIEVE_ACCESS_CODE) {
                // Any other successful result deprovisions the current tenant
                final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
                dialogs.showProgressDialog();
                resumeFromDeprovision = true;
                // Success is handled in onNoContent, a no-content response. The request uses the
                // tenant's prod flag and region id.
                ProvisioningApiClient.deprovisionTenant(new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
                    @Override
                    public void onNoContent(CernResponse<AccessCodeResponse> response) {
                        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_INITIATED_DEPROVISION", "SECURITY", null);
                        // Order matters: the session is deleted and the tenant removed before the
                        // refresh, so the list no longer shows it. With exactly one tenant left
                        // and auto-login on, the refresh starts a forced login instead.
                        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
                        ProvisionedTenantStore.remove(tenant);
                        refreshTenantList();
                        dialogs.showAcknowledgment(TenantManagementActivity.this.getResources().getString(R.string.tenant_delete_successful), null);
                        dialogs.hideProgressDialog();
                        // When the last tenant was removed, the user is sent to the
                        // getting-started screen.
                        if (ProvisionedTenantStore.getAll().isEmpty()) {
                            IonAuthnHelper.startGettingStarted(TenantManagementActivity.this);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error only the progress dialog is hidden; the tenant stays stored and
                        // no message is shown from here.
                        dialogs.hideProgressDialog();
                    }
                }, this, tenant.prod, tenant.regionId);
            } else {
                //For login or provisioning flow, we finish the activity and login screen becomes visible
                Logger.d(TAG, "onActivityResult finishing login activity");
                finish();
            }
        } else {
            // A failed browser launch shows the same browser-missing dialog as
            // initializeTenantScreen, and every other unsuccessful result is only logged.
            if (resultCode == SSOLoginManager.CHROME_CUSTOM_TAB_RESULT_FAILED) {
                getDialogs().showChromeMissingError(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button reopens this activity with its current intent and
                        // FLAG_ACTIVITY_CLEAR_TOP after cleaning up dialogs. It does nothing if
                        // the activity has already been collected.
                        final TenantManagementActivity activity = activityRef.get();
                        if(activity!=null) {
                            Intent intent = activity.getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            DialogController dialogs = activity.getDialogs();
                            if (dialogs != null) {
                                dialogs.cleanup();
                            }
                            activity.startActivity(intent);
                        }
                    }
                });
            }
            // Logged for every unsuccessful or force-logout result, including after the
            // browser-missing dialog is shown.
            Logger.d(TAG,"onActivityResult cancelled, sso disabled or chrome not installed" );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the home screen is launched in a new task, so leaving
        // this screen lands on the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Load the stored tenants grouped by production and non-production.
     *
     * @return ProvisionedTenants mapped by environment name
     *
     */
    private HashMap<String, List<ProvisionedTenant>> loadTenants() {

        // The map holds zero, one or two keys, and a group is added only when it has tenants.
        // HashMap iteration order is unspecified, so the adapter's group order is not guaranteed.
        HashMap<String, List<ProvisionedTenant>> tenantsMappedByEnv = new HashMap<>();

        List<ProvisionedTenant> storedTenants = ProvisionedTenantStore.getAll();

        List<ProvisionedTenant> prodTenants = ProvisionedTenantStore.filterTenants(storedTenants, true);
        if (!prodTenants.isEmpty()) {
            tenantsMappedByEnv.put(getString(R.string.tenant_production), prodTenants);
        }

        List<ProvisionedTenant> nonProdTenants = ProvisionedTenantStore.filterTenants(storedTenants, false);
        if (!nonProdTenants.isEmpty()) {
            tenantsMappedByEnv.put(getString(R.string.tenant_nonproduction), nonProdTenants);
        }

        return tenantsMappedByEnv;
    }


    /**
     * Perform the steps to conclude the SSO login sequence.
     * @param code the authorization code returned by the SSO flow
     * @param tenantToComplete the stored tenant to update with the login response
     */
    void completeLogin(String code, final ProvisionedTenant tenantToComplete) {
        Intent intentToUse = getIntent();
        if (intentToUse == null) {
            // A replacement intent is used when the current one was cleared, so there is always
            // result data for onRequestFinished.
            intentToUse = new Intent(this, TenantManagementActivity.class);
        }
        // Only the weak reference is captured by the listener; if the intent has been collected,
        // onRequestFinished builds a fresh one.
        WeakReference<Intent> weakIntent = new WeakReference<>(intentToUse);

        // A false return clears the intent and recreates the activity, so the recreated screen
        // goes through the start-activity branch of onResume.
        if (!SSOLoginManager.completeLogin(this, new CernResponseListenerImpl<CernResponse<SSOAuthnResponse>>() {
                    // Set only in onResponse when both tenants are present; onRequestFinished
                    // reads it to choose RESULT_OK or RESULT_CANCELED.
                    private boolean success = false;

                    @Override
                    public void onResponse(CernResponse<SSOAuthnResponse> response) {
                        OrionEventReporterFactory.getInstance().reportEvent("LOGIN_COMPLETE", "SECURITY", null);
                        SSOAuthnResponse ssoAuthnResponse = response.data;
                        AuthnResponse authResponse = ssoAuthnResponse.toAuthnResponse();
                        // The server session id and the SSO flag are set on the response before it
                        // is stored in the session.
                        authResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                        authResponse.setIsSSOSession(true);
                        IonAuthnSessionUtils.setAuthnResponse(TenantManagementActivity.this, authResponse);

                        ProvisionedTenant currentTenant = IonAuthnSessionUtils.getTenant();
                        // Needs both the session tenant and the tenant passed in. Otherwise the
                        // login is abandoned, success stays false, and the result becomes
                        // RESULT_CANCELED.
                        if (currentTenant != null && tenantToComplete != null){

                            // The screen-capture capability from the response is stored in a
                            // static flag on IonActivity, so it applies beyond this activity.
                            IonActivity.allowInsecureWindowCapability = authResponse.getCapabilities().screenCaptureEnabled();

                            // A failed store update is logged and reported, but the login still
                            // counts as successful.
                            try {
                                ProvisionedTenantStore.update(tenantToComplete.tenantId, tenantToComplete.idsp,
                                        tenantToComplete.isSharedTenant(),
                                        authResponse, TenantManagementActivity.this);
                            } catch (IOException e) {
                                Logger.w(TAG, "During provisioning update: " + e.getMessage());
                                OrionEventReporterFactory.getInstance().reportException(e,null);
                            }
                            CookieUtil.copyCookiesToWebview(TenantManagementActivity.this);

                            SSOLoginManager.setCompleteLoginStatus(authResponse);
                            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_SUCCESSFUL", "SECURITY", null);

                            success = true;
                            SSOAuthnStateTracker.track(true);
                        }
                        else {
                            OrionEventReporterFactory.getInstance().reportEvent("INVALID_AUTHN_FLOW", "SECURITY", null);

                            Logger.d(TAG, "tenant is null with authnResponse " + authResponse.toString() + " \nAborting login to prevent downstream errors");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_FAILED", "SECURITY", null);
                        showLoginErrorDialog(error);
                    }

                    @Override
                    public void onRequestFinished() {
                        // Reports the outcome as request code 201 to onActivityWithResult. A
                        // success gives RESULT_OK and the screen finishes. A failure gives
                        // RESULT_CANCELED, which the cancelled branch only logs.
                        Intent activitySource = weakIntent.get();
                        if (activitySource == null){
                            activitySource = new Intent(TenantManagementActivity.this, TenantManagementActivity.class);
                        }

                        activitySource.putExtra("REQUEST_CODE", 201);
                        ActivityResult activityResult = new ActivityResult(success? RESULT_OK:RESULT_CANCELED, activitySource);
                        onActivityWithResult(activityResult);
                    }
                }, code)) {
            setIntent(null);
            recreate();
        }
    }

    private void showLoginErrorDialog(VolleyError error) {
        CernVolley.logVolleyError("error after logging in", error);

        // Retry clears the intent and recreates the activity. onResume then runs
        // initializeTenantScreen, which starts the login again.
        DialogInterface.OnClickListener retryListener = (dialog, which) -> {
                //Clear the intent so that onResume takes the start-activity path.
                setIntent(null);
                //Report analytics event to understand how many users retry failed login attempts
                OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_RETRY_FAILED_LOGIN", "SECURITY", null);
                recreate();
        };

        DialogInterface.OnClickListener logoutListener = (dialog, which) -> {
                //Clear the intent so that onResume takes the start-activity path.
                setIntent(null);

                // With a tenant, a force logout is started against the region URL built from its
                // prod flag and region id. Without one, this behaves like retry.
                ProvisionedTenant tenantToLogout = IonAuthnSessionUtils.getTenantInfo();
                if (tenantToLogout != null){
                    final String region = IonSecurityRequestHelper.getRegionUrl(tenantToLogout.prod, tenantToLogout.regionId);
                    SSOLoginManager.startForceLogout(this, region);
                } else {
                    recreate();
                }
        };

        getDialogs().showVolleyErrorWithLogoutOption(error, logoutListener, retryListener);
    }

    private void initializeTenantScreen(boolean resumeFromDeprovision) {
        // Background discovery runs only on a normal start, not after a deprovision, and not when
        // the device is a candidate for migration.
        if (!resumeFromDeprovision && !DeviceStorageUtil.isCandidateForMigration()) {
            //kick off discovery to rebuild the device map in the background
            DeviceStorageUtil.getInstance().rebuildDeviceMapThroughDiscoveryAsync(null, false);
        }

        // The parameter shadows the field, so the field can be cleared here while the branches
        // below still read the value passed in.
        this.resumeFromDeprovision = false;
        if (!ProvisionedTenantStore.getAll().isEmpty()) {
            if (resumeFromDeprovision) {
                refreshTenantList();
            } else {
                // Initialize the authentication session by forcing a login request
                if (IonAuthnApplication.getInstance().getAuthenticationManager().initializeAuthSession(this)) {
                    expandableListView.setVisibility(View.GONE);
                    getDialogs().showProgressDialog();
                } else {
                    final WeakReference<TenantManagementActivity> activityRef = new WeakReference<>(this);
                    getDialogs().showChromeMissingError(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final TenantManagementActivity activity = activityRef.get();
                            if (activity != null) {
                                Intent intent = activity.getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                DialogController dialogs = activity.getDialogs();
                                if (dialogs != null) {
                                    dialogs.cleanup();
                                }
                                activity.startActivity(intent);
                            }
                        }
                    });
                }
            }
        } else {
            //no tenants are stored, so close this screen
            finish();
        }
    }


    private void resumeFromJoinAnyAttempt(Bundle extras, List<ProvisionedTenant> tenantList) {

        // The tracker is marked as synched first, whatever the extras hold.
        SSOAuthnStateTracker.synchCompleted();

        if (extras == null) {
            refreshTenantList();
            //nothing happened, just refresh the screen and continue
            return;
        }
        // The tenant is looked up by tenant id, idsp and principal URI. If that fails, it is
        // looked up again with no principal URI before the attempt is treated as unsuccessful.
        final ProvisionedTenant tenant = ProvisionedTenantStore.findTenant(extras.getString("tenantId"),
                extras.getString("idsp"),
                extras.getString("principalUri"),
                tenantList);
        if (tenant == null){
            //could not find a tenant with that tenantId AND principal URI, try again without the principal URI.
            ProvisionedTenant tenantWithoutPrincipal = ProvisionedTenantStore.findTenant(extras.getString("tenantId"),
                    extras.getString("idsp"),
                    null,
                    tenantList);
            if (tenantWithoutPrincipal != null) {
                    joinSession(extras, tenantWithoutPrincipal, null);
                } else {
                Logger.d(TAG, "onResume: An unsuccessful join any attempt");

                // The flag is cleared so auto-login happens once. For example, with one stored
                // tenant, the first failed join starts a login, and later refreshes show the list.
                if (IonAuthnHelper.attemptAutoLogin && tenantList.size() == 1) {
                    IonAuthnHelper.attemptAutoLogin = false;
                    // If there is only a single tenant provisioned, initiate the login flow
                    ProvisionedTenant lastTenant = tenantList.get(0);
                    IonAuthnSessionUtils.setTenant(lastTenant);
                    // The login-request action makes a later resume show the list instead of
                    // repeating the join.
                    getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
                    IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, null, false);
                } else {
                    refreshTenantList();
                }
            }
        } else {
            joinSession(extras, tenant, null);
        }
    }

    void joinSession(Bundle extras, ProvisionedTenant tenant, Runnable postDeviceMapUpdate) {
        // Delegates with the application context.
        joinSession(extras, tenant, postDeviceMapUpdate, IonAuthnApplication.getInstance().getApplicationContext());
    }

    /**
     * Handle a join any session.
     * @param tenant the tenant being joined
     */
    void joinSession(Bundle extras, ProvisionedTenant tenant, final Runnable postDeviceMapUpdate, Context context) {
        // The background-logout flag is reset before the login-state check, so it is cleared even
        // when the join is rejected.
        IonAuthnApplication.backgroundLogoutOccurred = false;

        //only join when not already logged in
        if (IonAuthnApplication.getInstance().getAuthenticationManager().getAuthnState()
                != AuthnState.LOGGED_IN) {

            // Joining proceeds only when not logged in. Otherwise the flow is reported as invalid
            // and the screen finishes.
            OrionEventReporterFactory.getInstance().reportEvent("BADGE_SELECTED", "GENERAL", null);
            Logger.d(TAG, "Join any session found tenant: " + tenant);
            IonAuthnSessionUtils.setTenant(tenant);
            // The previous authn response is cleared and the request queue invalidated before the
            // new login starts.
            IonAuthnSessionUtils.setAuthnResponse(TenantManagementActivity.this, null);

            IonAuthnApplication.getInstance().invalidateRequestQueue();
            // The login continues only inside the callback given to checkVersion.
            VersionChecker.checkVersion(TenantManagementActivity.this, (DialogInterface dialog, int which) -> {
                    ListenableFuture<?> preLoginFuture = IonAuthnHelper.executePreLoginHooks();
                    // Once the pre-login hooks' future completes, completeLogin runs on the UI
                    // executor with the code from the join extras.
                    preLoginFuture.addListener(() -> completeLogin(extras.getString("code"), tenant), new UIExecutor());
                    if (postDeviceMapUpdate!= null){
                        // The executor runs the runnable directly, so it runs on whichever thread
                        // completes the future, or at once if the future is already done.
                        preLoginFuture.addListener(postDeviceMapUpdate, r -> postDeviceMapUpdate.run());
                    }
            });
        } else {
            //log the unexpected flow and avoid the UI
            OrionEventReporterFactory.getInstance().reportEvent("INVALID_AUTHN_FLOW", "SECURITY", null);
            finish();
        }
    }

    /**
     * BaseExpandableListAdapter implementation.
     */
    private class TenantListAdapter extends BaseExpandableListAdapter {

        /** Group names for the list (production and non-production) */
        private final List<String> groups;

        /** Map of tenants, indexed against the group names */
        private final HashMap<String, List<ProvisionedTenant>> tenants;

        /** Context used to build the group views */
        private final Context context;

        /**
         * Simple constructor.
         * @param context Context used to build the group views
         */
        TenantListAdapter(Context context, HashMap<String, List<ProvisionedTenant>> tenants) {
            this.context = context;
            // Group positions follow the order of the map's key set, captured once. getGroup,
            // getChild and getChildrenCount index into this list.
            this.groups = new ArrayList<>(tenants.keySet());
            this.tenants = tenants;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object result = null;

            // A group position past the end gives null, and getChildView then returns null.
            if (groupPosition < groups.size()) {
                String group = groups.get(groupPosition);
                if (group != null) {
                    List<ProvisionedTenant> children = tenants.get(group);
                    if (children != null) {
                        result = children.get(childPosition);
                    }
                }
            }

            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            final ProvisionedTenant tenant = (ProvisionedTenant) getChild(groupPosition, childPosition);
            if (tenant == null) {
                return null;
            }

            Logger.d(TAG, "BadgeAdapter.getView() for tenant: " + tenant);

            // A layout is inflated only when no recycled view is passed in. A recycled view gets
            // new listeners on every bind, so taps act on the tenant now at this position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.tenant_selection_view, parent, false);
                }
            }

            if (convertView != null) {
                // A tap makes this tenant the session tenant, invalidates the request queue and
                // forces a login through the factory's manager.
                convertView.setOnClickListener(v -> {
                        OrionEventReporterFactory.getInstance().reportEvent("BADGE_SELECTED", "GENERAL", null);
                        Logger.d(TAG, "tenantList.onItemClickListener: User Selected the tenant: " + tenant);
                        IonAuthnSessionUtils.setTenant(tenant);
                        IonAuthnApplication.getInstance().invalidateRequestQueue();
                        AuthenticationManager.Factory.get().forceLogin(TenantManagementActivity.this, null, false);
                });

                final View clickedView = convertView;
                // The row stays highlighted while the confirmation is shown, and dismissing the
                // dialog clears it. Choosing remove sets this tenant and starts a deprovisioning
                // login.
                convertView.setOnLongClickListener((View view) -> {
                        Logger.d(TAG, "tenantList.onItemLongClickListener: User attempting to delete the tenant: " + tenant);
                        clickedView.setSelected(true);
                        dialogs.showConfirmationDialog(R.string.tenant_delete_title,
                                R.string.tenant_delete_message,
                                R.string.tenant_delete_keep, null,
                                R.string.tenant_delete_remove,(dialog, which) -> {
                                    IonAuthnSessionUtils.setTenant(tenant);
                                    IonAuthnApplication.getInstance().getAuthenticationManager().deprovisioningLogin(TenantManagementActivity.this);
                                }, DialogController.NO_BUTTON, null, (dialog) -> clickedView.setSelected(false));
                        return true;
                });

                FrameLayout imageFrame = convertView.findViewById(R.id.imageFrame);
                ImageView sharedTenantImage = convertView.findViewById(R.id.sharedTenantImage);
                TextView tenantInitial = convertView.findViewById(R.id.tenantInitial);
                TextView tenantDomainPretty = convertView.findViewById(R.id.tenant_domain_name_pretty);
                TextView tenantName = convertView.findViewById(R.id.tenant_name);
                TextView tenantDomainFull = convertView.findViewById(R.id.tenant_domain_name_full);
                TextView idspDescriptionView = convertView.findViewById(R.id.tenant_idsp_description);

                // A shared tenant shows the shared image and the shared name. Any other tenant
                // shows the first character of its display name, for example "A" for "Acme", and
                // the user's full name.
                if (tenant.isSharedTenant()) {
                    sharedTenantImage.setVisibility(View.VISIBLE);
                    tenantInitial.setVisibility(View.GONE);
                    tenantName.setText(getResources().getString(R.string.tenant_name_shared));
                } else {
                    sharedTenantImage.setVisibility(View.GONE);
                    tenantInitial.setVisibility(View.VISIBLE);
                    tenantInitial.setText(tenant.tenantDisplay.substring(0, 1)); // first character
                    tenantName.setVisibility(View.VISIBLE);
                    tenantName.setText(tenant.user.fullName);
                }

                // The idsp description is shown only when an idsp is set and it differs from the
                // tenant id.
                if (tenant.idsp!= null && !tenant.idsp.equals(tenant.tenantId)) {
                    idspDescriptionView.setText(tenant.idspDescription);
                    idspDescriptionView.setVisibility(View.VISIBLE);
                } else {
                    idspDescriptionView.setVisibility(View.GONE);
                }

                imageFrame.setBackgroundColor(tenant.tenantColor);
                tenantDomainPretty.setText(tenant.tenantDisplay);
                tenantDomainFull.setText(tenant.tenantDomain);
                convertView.setClickable(true);
                convertView.setLongClickable(true);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;

            // The bound uses the map's size, which equals the group count because groups are built
            // from the map's keys.
            if (tenants != null && groupPosition < tenants.size()) {

                    String group = groups.get(groupPosition);
                if (group != null) {
                    List<ProvisionedTenant> children = tenants.get(group);
                    if (children != null) {
                        result = children.size();
                    }
                }
            }

            return result;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View groupView;

            // With zero or one group, the header is an empty FrameLayout. For example, with only
            // production tenants, no banner is shown.
            if (getGroupCount() < 2) {
                // With fewer than two groups, show an empty header instead of a banner
                groupView = new FrameLayout(context);
            } else {
                String group = (String) getGroup(groupPosition);

                // Reuses the recycled header view when one is given and inflates the group layout
                // only otherwise.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (inflater != null) {
                        convertView = inflater.inflate(R.layout.tenant_group, parent, false);
                    }
                }

                if (convertView != null) {
                    TextView banner = convertView.findViewById(R.id.prodBanner);
                    banner.setTypeface(null, Typeface.BOLD); // Use bold font
                    banner.setText(group);
                }

                groupView = convertView;
            }
            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            // False because getGroupId and getChildId return positions, not identities.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so each tenant row can receive taps and long presses.
            return true;
        }
    }
}
