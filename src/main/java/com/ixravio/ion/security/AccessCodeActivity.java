/*
 * Runs the access-code provisioning screen: the user types a code, the code's region is found, the
 * tenant credential is fetched, and the code is claimed to store a provisioned tenant.
 * onSubmitClicked writes a ProvisioningWorkflowStatus into IonAuthnSessionUtils.
 * determineRegionForAccessCode decodes the region locally or falls back to discoverAccessCode.
 * validateAccessCode then fetches the credential and calls forceLogin. A later activity result
 * with request code 201 and ACCESS_CODE_CLAIMED_EXTRA triggers claimAccessCode, which stores the
 * tenant and hands off to syncCache to finish or return. The static prod flag picks the
 * environment for every request and survives relaunches, and setLoggedInOnResume defers finishing
 * the login to onResume.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.AccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ClaimAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.CredentialError;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.apiclient.provisioning.RegionCheckAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.AccessCodeUtil;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Acts as its own key listener and text watcher, so the submit button's enabled state follows what
 * is typed in the access code field.
 */
public class AccessCodeActivity extends IonActivity implements View.OnKeyListener, TextWatcher {

    private static final String TAG = "AccessCodeActivity";
    /**
     * Result code that the 201 branch of onActivityWithResult treats as a retry. With it, an empty
     * tenant store does not wipe the device identifiers.
     */
    public static final int RESULT_RETRY = 2;
    /**
     * Request code whose result finishes this activity with RESULT_OK, whatever result code it
     * carries.
     */
    public static final int RETRIEVE_ACCESS_CODE = 12;

    /**
     * Boolean result extra; when true, the provisioning error dialog is shown instead of the
     * cleanup or finishWithFail path.
     */
    public static final String LOGIN_PROVISION_FAIL = "LOGIN_PROVISION_FAIL";
    /**
     * Boolean result extra checked only on a RESULT_OK result for request 201; when true, the
     * claim step starts.
     */
    public static final String ACCESS_CODE_CLAIMED_EXTRA = "com.ixravio.ion.ACCESS_CODE_CLAIMED";

    private EditText editTextAccessCode;
    private Button btnSubmit;
    /**
     * Set by onBackPressed and consumed by the next onSubmitClicked, which clears it and returns
     * without submitting.
     */
    private boolean backPressed = false;
    /**
     * True when the production environment is selected
     */
    static boolean prod = true;

    /**
     * True when the provisioning login must be finished on the next resume
     */
    static boolean setLoggedInOnResume = false;

    /**
     * onStart sets this to true on the first start. A later start while it is still true is
     * treated as coming back from the background and sends the user to the main activity. Each
     * deliberate navigation away clears it first, so coming back from that screen is not mistaken
     * for foregrounding: the about screen, the access request screen, forceLogin and handled
     * activity results.
     */
    protected boolean returningFromBackground = false;
    /**
     * Assigned in onCreate; setEditingEnabled and onPause dereference it, so neither may run
     * before onCreate.
     */
    private InputMethodManager inputManager;

    /**
     * Enabling focuses the field and forces the soft keyboard open. Disabling hides the keyboard
     * using btnSubmit's window token. Only the field is null-checked, so btnSubmit and
     * inputManager must already be set.
     */
    protected void setEditingEnabled(boolean value) {
        if (editTextAccessCode != null) {
            editTextAccessCode.setEnabled(value);
            editTextAccessCode.setFocusable(value);
            editTextAccessCode.setFocusableInTouchMode(value);
            // The GO action is applied in both the enable and disable cases, so the keyboard's
            // action key stays GO.
            editTextAccessCode.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        if (value) {
            if (editTextAccessCode != null) {
                editTextAccessCode.requestFocus();
            }
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        } else {
            inputManager.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only events from the access code field are handled. DEL with one character left disables
        // submit, because that delete empties the field. ENTER on key-up submits. Any other key,
        // including ENTER key-down, enables submit. afterTextChanged later sets the final state
        // from the text length.
        if (v == editTextAccessCode) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (editTextAccessCode.getText().length() == 1) {
                    btnSubmit.setEnabled(false);
                    Logger.d(TAG, "submit disabled");
                }
            } else {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    onSubmitClicked();
                } else {
                    btnSubmit.setEnabled(true);
                    Logger.d(TAG, "submit enabled");
                }
            }
        }

        // Returning false leaves the event unconsumed, so the EditText still inserts or deletes
        // the character.
        return false;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        forceOverflowMenu();
        super.onCreate(icicle);

        enableSecureWindow();

        setContentView(R.layout.access_code_activity_screen);

        btnSubmit = findViewById(R.id.btnSubmit);
        editTextAccessCode = findViewById(R.id.editTextAccessCode);

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        TextView txtAccessCode = findViewById(R.id.txtAccessCode);
        // The label follows the static prod flag, which the switch-app menu item flips before
        // relaunching this activity.
        txtAccessCode.setText(getString(this.prod ? R.string.access_code : R.string.access_code_nonprod));

        Button btnDoNotHaveCode = findViewById(R.id.btnDoNotHaveCode);
        btnDoNotHaveCode.setOnClickListener(view -> {
            // Cleared so that coming back from AccessRequestActivity does not trigger onStart's
            // foreground redirect.
            returningFromBackground = false;
            Intent intent = new Intent(AccessCodeActivity.this, AccessRequestActivity.class);
            startActivity(intent);
        });

        // add event handler for button click
        btnSubmit.setOnClickListener(view -> onSubmitClicked());
        // Submit starts disabled; the key listener and text watcher enable it once the field has
        // text.
        btnSubmit.setEnabled(false);

        // add event handler for keyboard enter key
        editTextAccessCode.setOnKeyListener(AccessCodeActivity.this);
        editTextAccessCode.addTextChangedListener(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Change icon because now it is a button
            actionBar.setIcon(android.R.color.transparent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The second and later starts of the same instance reach this branch unless a deliberate
        // navigation cleared the flag. It drops the workflow and launches the main activity, but
        // does not finish this activity.
        if (returningFromBackground) {
            Logger.d(TAG, "Launching main activity from AccessCodeActivity due to foregrounding.");
            IonActivity.isFirstActivityAccessSet = false;
            IonAuthnSessionUtils.setProvisioningWorkflow(null);
            IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
        } else {
            returningFromBackground = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Editing is re-enabled and the keyboard forced open on every resume. This includes
        // returning from dialogs and other screens.
        setEditingEnabled(true);
        // Set by a claim for a non-shared tenant. finishProvisioningLogin then reads the tenant
        // cached by claimAccessCode, so getTenant must be non-null here.
        if (setLoggedInOnResume) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            finishProvisioningLogin(tenant.prod, tenant.regionId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called with no flags, so the keyboard is toggled rather than hidden explicitly.
        inputManager.toggleSoftInput(0, 0);
    }

    /**
     * Enables Login button if there is text entered.
     *
     * @param editable text entered in field
     */
    public void afterTextChanged(Editable editable) {
        Logger.d(TAG, "afterTextChanged");
        // Enabled exactly when the field is non-empty; deleting the last character gives length 0
        // and disables submit.
        btnSubmit.setEnabled(editable.length() > 0);
    }

    /**
     * No need to do anything here
     */
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // nothing
    }

    /**
     * No need to do anything here
     */
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // nothing
    }

    /**
     * Handle when user clicks back button. Clears the provisioning workflow,
     * disables auto login and goes back.
     */
    @Override
    public void onBackPressed() {
        // Dropping the workflow makes the next submit build a fresh status. backPressed makes a
        // submit still queued after back a single no-op.
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        backPressed = true;
        IonAuthnHelper.attemptAutoLogin = false;
        super.onBackPressed();
    }

    /**
     * Sets the title of the switch app menu item according to the selected environment.
     *
     * @param menu options menu
     * @return whether the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title names the opposite environment, e.g. with prod true it offers switching to
        // non-prod.
        menu.findItem(R.id.menu_item_switch_app).setTitle(getString(this.prod ? R.string.switch_to_nonprod_app_menu_item
                : R.string.switch_to_prod_app_menu_item));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.access_code, menu);

        super.onCreateOptionsMenu(menu);

        // Always returns true, so the inflated menu is shown whatever the superclass returns.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_about_app) {
            returningFromBackground = false;
            Intent aboutAppIntent = new Intent(this, AboutAppActivity.class);
            startActivity(aboutAppIntent);

            return true;
        } else if (id == R.id.menu_item_switch_app) {
            // Switching finishes this instance, flips the static prod flag and starts a new
            // instance, whose onCreate reads the new flag. Leaving prod requires a default
            // non-prod base URL (getDefaultBaseUrl(!prod) with prod true). Without one, the
            // unsupported-region dialog is shown, and its OK button finishes this activity.
            if (this.prod) {
                // If the app is prod and we don't have a nonprod url for the default region
                // then it's not possible to switch apps, display dialog.
                if (IonApplication.getInstance().getBuildSettings().getDefaultBaseUrl(!prod) == null) {
                    showUnsupportedRegionError(getString(R.string.application_authorization_title));
                } else {
                    finish();
                    prod = false;
                    Intent intent = new Intent(this, AccessCodeActivity.class);
                    startActivity(intent);
                }
            } else {
                finish();
                prod = true;
                Intent intent = new Intent(this, AccessCodeActivity.class);
                startActivity(intent);
            }
            return true;
        } else if (id == android.R.id.home) {
            // The action bar home button takes the same path as the back button, including
            // clearing the workflow and disabling auto login.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports RESULT_CANCELED, clears the authentication manager's checking-security flag, resets
     * the session state, then finishes. The reset happens before finish, so the logout path can
     * still start from this activity.
     */
    void finishWithFail(boolean attemptLogout) {
        setResult(RESULT_CANCELED);
        IonAuthnApplication.getInstance().getAuthenticationManager().setCurrentlyCheckingSecurity(false);
        resetOnError(attemptLogout);
        finish();
    }

    /**
     * Always re-enables editing and clears the cached tenant. With attemptLogout it also deletes
     * the session and, if a credential exists, starts a forced logout against that credential's
     * region URL.
     */
    private void resetOnError(boolean attemptLogout) {
        Logger.d(TAG, "Dismissing Error");
        setEditingEnabled(true);

        if (attemptLogout) {
            ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();

            if ((status != null) && (status.tenantCredential != null)) {
                Logger.d(TAG, "Forcing logout");
                // Clearing accessCode before the forced logout means the FORCE_LOGOUT_REQUEST_CODE
                // branch of onActivityWithResult finds it null and shows no another-user dialog.
                status.tenantCredential.accessCode = null;
                String logoutUrl = IonSecurityRequestHelper.getRegionUrl(status.tenantCredential.prod, status.tenantCredential.regionId);

                // force logout
                SSOLoginManager.startForceLogout(this, logoutUrl);
            }
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }

        IonAuthnSessionUtils.setTenant(null);
    }

    /**
     * Handle the result of another activity when started with startActivityForResult.
     *
     * @param result result returned by the launched activity
     */
    @Override
    public void onActivityWithResult(ActivityResult result) {
        final AuthenticationConstants.IonActivityResult ionActivityResult = new AuthenticationConstants.IonActivityResult(result);
        final WeakReference<AccessCodeActivity> activityRef = new WeakReference<>(this);

        // A failed Chrome custom tab is handled before any request code is checked and returns
        // early. Its dialog button resubmits the current field text while the activity is still
        // referenced, and returningFromBackground is left unchanged.
        switch (ionActivityResult.getResultCode()) {
            case SSOLoginManager.CHROME_CUSTOM_TAB_RESULT_FAILED:
                getDialogs().showChromeMissingError((dialog, which) -> {
                    AccessCodeActivity accessCodeActivity = activityRef.get();
                    if (accessCodeActivity != null) {
                        onSubmitClicked();
                    }
                });
                return;

            default:
                break;
        }

        // Cleared for every other result, so the next onStart after this result is not treated as
        // foregrounding.
        returningFromBackground = false;

        // Request 201 results are checked in order. RESULT_OK with the claimed extra starts the
        // claim. Otherwise, an empty tenant store with any code but RESULT_RETRY shows the error
        // dialog or wipes the device identifiers. RESULT_CANCELED otherwise reaches the last
        // branch, so that branch only runs when a tenant already exists. Example: code 0 with an
        // empty store takes the second branch; code 2 with an empty store matches nothing and does
        // nothing.
        if (ionActivityResult.getRequestCode() == 201) {

            if (ionActivityResult.getResultCode() == RESULT_OK) {
                // Kicking off another request here so that 2 activity results don't conflict
                if (ionActivityResult.getData() != null && ionActivityResult.getData().getBooleanExtra(ACCESS_CODE_CLAIMED_EXTRA, false)) {
                    // Claim the access code to Get required information to provision the user.
                    claimAccessCode();
                }
            } else if (ProvisionedTenantStore.getAll().isEmpty() && ionActivityResult.getResultCode() != RESULT_RETRY) {

                // User did not complete the flow while no tenant is provisioned yet,
                // so the device identifiers are cleared

                if (ionActivityResult.getData() != null && ionActivityResult.getData().getBooleanExtra(LOGIN_PROVISION_FAIL, false)) {
                    showProvisioningErrorDialog(this);
                } else {

                    // The device identifiers are deleted and the request queue is invalidated, so
                    // later requests are not sent with the removed identifiers.
                    CertUtil.deleteAllDeviceIdentifiersFromDevice();
                    IonAuthnApplication.getInstance().invalidateRequestQueue();
                }

            } else if (ionActivityResult.getResultCode() == RESULT_CANCELED) {

                if (ionActivityResult.getData() != null && ionActivityResult.getData().getBooleanExtra(LOGIN_PROVISION_FAIL, false)) {
                    showProvisioningErrorDialog(this);
                } else {
                    // Without the failure extra, a cancelled login while tenants exist ends this
                    // screen through finishWithFail, with no logout.
                    finishWithFail(false);
                }
            }

        } else if (ionActivityResult.getRequestCode() == RETRIEVE_ACCESS_CODE) { // finish activity and return user to  the main activity.
            // setResult runs before finish, so RESULT_OK reaches the caller.
            setResult(RESULT_OK);
            finish();
        } else if (ionActivityResult.getRequestCode() == SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
            // This branch runs after a forced logout. No workflow or credential fails the screen.
            // A remaining accessCode means the logout did not come from resetOnError, which nulls
            // the code, so the another-user dialog is shown.
            final ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
            if (status == null || status.tenantCredential == null) {
                Logger.e(TAG, "No provisioning workflow object in the cache! " + status);
                finishWithFail(false);
            } else if (status.tenantCredential.accessCode != null) {
                handleUnprocessableEntity(this, status.tenantCredential.accessCode);
            }
        }
    }


    /**
     * Clears any open dialogs, then shows the code-belongs-to-another-user message with the access
     * code filled in. Both buttons only dismiss the dialog. The session is deleted whether or not
     * a dialog could be shown.
     */
    private static void handleUnprocessableEntity(final IonActivity baseActivity, final String accessCode) {
        Logger.i(TAG, "UnprocessableEntity: begin method, access code " + accessCode);
        final String accessCodeErrorLabel = baseActivity.getString(R.string.access_code_error);
        final String retryText = baseActivity.getString(com.ixravio.android.ion.R.string.retry);
        final String cancelText = baseActivity.getString(android.R.string.cancel);
        final String messageText = baseActivity.getString(R.string.access_code_intended_for_another_user_message, accessCode);

        // Clear any dialogs currently shown
        if (baseActivity.getDialogs() != null) {
            baseActivity.getDialogs().cleanup();
        }
        DialogInterface.OnClickListener retryButtonListener = (dialog, which) -> dialog.dismiss();

        DialogInterface.OnClickListener cancelButtonListener = (dialog, which) -> dialog.dismiss();

        if (baseActivity.getDialogs() != null) {
            baseActivity.getDialogs().showError(accessCodeErrorLabel, messageText, null, null, cancelText, cancelButtonListener, retryText, retryButtonListener);
        }
        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
    }

    /**
     * Access the Access Code editText on the UI, get the access code and validate it
     */
    private void onSubmitClicked() {
        ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();

        // The back flag is checked before the status is touched, so a submit that arrives after
        // back changes nothing in the workflow.
        if (backPressed) {
            backPressed = false;
            Logger.i(TAG, "Made attempt to submit access code with null status.");
            return;
        }

        // An existing workflow is reused, so fields it already holds, such as an earlier
        // tenantCredential, stay until region resolution replaces them.
        if (status == null) {
            status = new ProvisioningWorkflowStatus();
        }

        // discovery stays true until a region is resolved; both resolution paths set it to false
        // before validating.
        status.discovery = true;
        status.accessCode = editTextAccessCode.getText().toString();

        // The workflow is stored before any request, because validateAccessCode and later steps
        // read it back from IonAuthnSessionUtils instead of taking it as a parameter.
        IonAuthnSessionUtils.setProvisioningWorkflow(status);

        // This progress dialog is hidden by the onRequestFinished of whichever request follows.
        getDialogs().showProgressDialog();

        determineRegionForAccessCode(status);
    }

    /**
     * Gets the region based on the access code either by decoding or making a service call then validates the access code to provision the user
     *
     * @param status the workflow status
     */
    protected void determineRegionForAccessCode(ProvisioningWorkflowStatus status) {

        String regionId = null;
        boolean errorFound = false;

        // Try decoding the region from the access code
        try {
            regionId = AccessCodeUtil.decodeRegion(status.accessCode);
            if (IonSecurityRequestHelper.getRegionUrl(prod, regionId) == null) {
                // No url is configured for the decoded region
                errorFound = true;
            }
        } catch (IllegalArgumentException e) {
            // There was trouble with the region in the access code.
            errorFound = true;
            Logger.d(TAG, "Could not decode the region from the access code");
            // Report the exception for Orion.
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }

        if (errorFound) {
            // Make a service call to determine which region we should validate against.
            discoverAccessCode(status);
        } else {
            // Validate the access code against the decoded region
            setEditingEnabled(false);
            status.tenantCredential = new TenantCredential();
            status.tenantCredential.regionId = regionId;
            status.tenantCredential.prod = prod;

            status.discovery = false;
            IonAuthnSessionUtils.setProvisioningWorkflow(status);
            validateAccessCode(regionId);
        }
    }

    /**
     * Query the service to determine the appropriate region for the access code
     *
     * @param status the workflow status
     */
    protected void discoverAccessCode(final ProvisioningWorkflowStatus status) {
        // setup the listener for the response to the discover region request
        CernResponseListenerImpl<CernResponse<AccessCodeResponse>> accessCodeResponseListener = new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
            @Override
            public void onResponse(CernResponse<AccessCodeResponse> response) {

                Logger.d(TAG, "found region for access code");
                if (response.data.getStatus() == HttpURLConnection.HTTP_OK) {
                    // The response object is cast straight to a list of region entries, so a 200
                    // discovery response must carry that type.
                    ArrayList<RegionCheckAccessCodeResponse> regionResponseArray = (ArrayList<RegionCheckAccessCodeResponse>) response.data.getResponseObject();
                    if ((regionResponseArray != null) && (!regionResponseArray.isEmpty())) {
                        setEditingEnabled(false);
                        // get the 1st region that's returned to us via the RegionCheckAccessCodeResponse objects
                        status.tenantCredential = new TenantCredential();
                        status.tenantCredential.regionId = String.valueOf(regionResponseArray.get(0).getId());
                        status.tenantCredential.prod = prod;

                        status.discovery = false;
                        IonAuthnSessionUtils.setProvisioningWorkflow(status);
                        validateAccessCode(status.tenantCredential.regionId);

                    } else {
                        // failed to find region, display error message
                        showAccessCodeNotValidError(getString(R.string.access_code_error), status.accessCode);
                    }
                } else {
                    // failed to find region, display error message
                    DialogInterface.OnClickListener errorButtonListener = (dialog, which) -> finishWithFail(false);

                    getDialogs().showError(getString(R.string.access_code_error),
                            getString(R.string.access_code_not_valid_message, status.accessCode),
                            null, null, getString(android.R.string.cancel), errorButtonListener,
                            getString(com.ixravio.android.ion.R.string.retry), null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "access code region check error", error);

                setEditingEnabled(true);

                final DialogInterface.OnClickListener errorButtonListener = (dialog, which) -> finishWithFail(false);
                final DialogInterface.OnClickListener retryButtonListener = (dialog, which) -> onSubmitClicked();

                if (RequestHelper.isCommunicationError(error)) {
                    getDialogs().showCommunicationError(error, errorButtonListener, retryButtonListener);
                } else if (RequestHelper.isServerError(error)) {
                    finishWithFail(false);
                } else {
                    getDialogs().showError(getString(R.string.access_code_error),
                            getString(R.string.access_code_not_valid_message, status.accessCode),
                            null, null, getString(android.R.string.cancel), errorButtonListener,
                            getString(com.ixravio.android.ion.R.string.retry), null);
                }
            }

            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }
        };

        ProvisioningApiClient.discoverRegionForAccessCode(status.accessCode, prod, accessCodeResponseListener, this);
    }

    /**
     * Needs a stored workflow with a tenantCredential, as set by region resolution. Without one it
     * logs and returns before any request is sent. The status is captured here and changed by the
     * response listener.
     */
    protected void validateAccessCode(final String region) {
        ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();

        if ((status == null) || (status.tenantCredential == null)) {
            Logger.i(TAG, "Made attempt to get credential for access code with null status or null tenantCredential.");
            return;
        }

        getDialogs().showProgressDialog();

        // setup the listener for the validateAccessCode request
        CernResponseListenerImpl<CernResponse<AccessCodeResponse>> accessCodeResponseListener =
                new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
                    @Override
                    public void onResponse(CernResponse<AccessCodeResponse> response) {
                        // On 200 the server credential replaces the stored one, and regionId and
                        // prod are rewritten from the request's region and the current flag. The
                        // client identifier is saved under that prod and region before the request
                        // queue is invalidated. The authn response is cleared, and the flag is
                        // cleared because forceLogin leaves this screen.
                        if (response.data.getStatus() == HttpURLConnection.HTTP_OK) {
                            Logger.d(TAG, "valid access code");
                            status.tenantCredential = (TenantCredential) response.data.getResponseObject();
                            status.tenantCredential.regionId = region;
                            status.tenantCredential.prod = prod;
                            IonAuthnSessionUtils.setProvisioningWorkflow(status);
                            CertUtil.saveClientIdentifier(status.tenantCredential.id, prod, status.tenantCredential.regionId);

                            // invalidate the request queue
                            IonAuthnApplication.getInstance().invalidateRequestQueue();
                            setEditingEnabled(false);
                            IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, null);
                            IonAuthnApplication application = IonAuthnApplication.getInstance();
                            returningFromBackground = false;
                            application.getAuthenticationManager().forceLogin(AccessCodeActivity.this, status.tenantCredential.tenantDisplay, false);

                        } else {
                            Logger.d(TAG, "Error occured during access code validation.");
                            // handle credential  error
                            handleAccessCodeError(response.data.getCredentialErrorResponse(), status.accessCode, false);
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "access code error", error);

                        setEditingEnabled(true);

                        final DialogInterface.OnClickListener errorButtonListener = (dialog, which) -> finishWithFail(false);
                        final DialogInterface.OnClickListener retryButtonListener = (dialog, which) -> onSubmitClicked();

                        if (RequestHelper.isCommunicationError(error)) {
                            getDialogs().showCommunicationError(error, errorButtonListener, retryButtonListener);
                        } else if (RequestHelper.isServerError(error)) {
                            finishWithFail(false);
                        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            getDialogs().showError(getString(R.string.access_code_error),
                                    getString(R.string.access_code_not_valid_message, status.accessCode),
                                    null, null, getString(android.R.string.cancel), errorButtonListener,
                                    getString(com.ixravio.android.ion.R.string.retry), null);

                        } else {
                            if (getDialogs() != null) {
                                getDialogs().showServerError(errorButtonListener, retryButtonListener);
                            }
                        }
                    }

                    @Override
                    public void onRequestFinished() {
                        getDialogs().hideProgressDialog();
                    }
                };

        // Only the access code is sent; the region is written into the returned credential inside
        // onResponse.
        ProvisioningApiClient.getTenantCredentials(status.accessCode, accessCodeResponseListener, AccessCodeActivity.this);
    }

    /**
     * Shows an error dialog for a credential error returned while validating or claiming an access code
     *
     * @param claimError           error returned by the service
     * @param accessCode           code being handled when error occurred
     * @param reauthorizeOnDismiss whether the session is reset with a logout when the dialog is dismissed
     */
    void handleAccessCodeError(CredentialError claimError, String accessCode, boolean reauthorizeOnDismiss) {
        final DialogInterface.OnClickListener errorButtonListener = (dialog, which) -> finishWithFail(reauthorizeOnDismiss);

        final DialogInterface.OnClickListener resetButtonListener = (dialog, which) -> resetOnError(reauthorizeOnDismiss);

        final DialogInterface.OnClickListener retryButtonListener = (dialog, which) -> onSubmitClicked();

        int errorCode = Integer.parseInt(claimError.getErrorCode());
        String errorMsg = ProvisioningApiClient.translateErrorCode(this, errorCode, accessCode);
        Logger.d(TAG, "Access Code error occured: " + errorMsg);
        String negativeButtonText;
        String neutralButtonText;

        switch (errorCode) {
            case CredentialError.ACCESS_CODE_TRANSACTION_INVALID:
            case CredentialError.ACCESS_CODE_INVALID_REQUIRED_FIELDS:
            case CredentialError.ACCESS_CODE_AUTHENTICATION_ERROR:
            case CredentialError.ACCESS_CODE_AUTHORIZATION_ERROR:
            case CredentialError.ACCESS_CODE_NONEXISTENT_CLAIM_DEVICE:
            case CredentialError.ACCESS_CODE_DEPROVISION_UNAUTHORIZED:
            case CredentialError.ACCESS_CODE_NONEXISTENT_DEPROVISION_DEVICE:
                negativeButtonText = getString(android.R.string.ok);
                // A null neutral label leaves the dialog with the single OK button, which runs
                // finishWithFail.
                neutralButtonText = null;
                break;
            case CredentialError.ACCESS_CODE_DOES_NOT_EXIST:
            case CredentialError.ACCESS_CODE_CLAIM_LIMIT:
            case CredentialError.ACCESS_CODE_EXPIRED:
            case CredentialError.ACCESS_CODE_ANOTHER_USER:
                negativeButtonText = getString(android.R.string.cancel);
                neutralButtonText = getString(com.ixravio.android.ion.R.string.retry);
                break;
            case CredentialError.ACCESS_CODE_REVOKED:
                negativeButtonText = getString(android.R.string.ok);
                neutralButtonText = null;
                break;

            default:
                if (getDialogs() != null) {
                    getDialogs().showServerError(errorButtonListener, retryButtonListener);
                }
                return;
        }

        getDialogs().showError(getString(R.string.access_code_error), errorMsg,
                null, null, negativeButtonText, errorButtonListener, neutralButtonText, resetButtonListener);
    }

    /**
     * Claim the access code to get the information used for provisioning a tenant
     */
    void claimAccessCode() {
        Logger.d(TAG, "claimAccessCode");
        ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
        if (status != null) {
            Logger.d(TAG, "claimAccessCode tenant credential" + status.tenantCredential);
        } else {
            Logger.d(TAG, "claimAccessCode tenant credential is null");
        }

        if ((status == null) || (status.tenantCredential == null) || (status.tenantCredential.accessCode == null)) {
            Logger.d(TAG, "Access Code, Tenant Credential or Provision Workflow Status is null");
            finishWithFail(true);
            return;
        }

        // The id sent with the claim is read back from the device identifiers stored for this
        // credential's prod and region.
        status.tenantCredential.id = CertUtil.getDeviceIdentifier(status.tenantCredential.prod, status.tenantCredential.regionId);

        // If there are no device identifiers, something went wrong, finish with fail
        if (status.tenantCredential.id == null) {
            Logger.d(TAG, "Credential Certificate is null");
            finishWithFail(true);
            return;
        }

        getDialogs().showProgressDialog();
        Logger.d(TAG, "ProvisioningApiClient.claimAccessCode is being called");

        ProvisioningApiClient.claimAccessCode(status.tenantCredential, new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {
            @Override
            public void onResponse(CernResponse<AccessCodeResponse> response) {
                Logger.d(TAG, "claimAccessCode success: statusCode = " + response.statusCode);
                if (response.data.getStatus() == HttpURLConnection.HTTP_OK) {
                    ClaimAccessCodeResponse claimAccessCodeResponse = (ClaimAccessCodeResponse) response.data.getResponseObject();
                    String userName = claimAccessCodeResponse.getUsername();
                    // Convert the tenant info from the status into a cacheable ProvisionedTenant
                    ProvisionedTenant tenant = convertTenant(status.tenantCredential, NullCheckUtils.isNullOrEmpty(userName), AccessCodeActivity.this);
                    // Cache the user and put it in the tenant store
                    IonAuthnSessionUtils.setTenant(tenant);
                    ProvisionedTenantStore.add(tenant);
                    Logger.i(TAG, "claimAccessCode tenant " + tenant.tenantId + " added to the tenant store");
                    OrionEventReporterFactory.getInstance().reportEvent("SECURITY_ACCESS_CODE_CLAIM_END", "SECURITY", null);

                    // If this tenant is not a shared badge tenant,
                    // Security is one resume away of setting loggedIn to true and logging in.
                    if (!tenant.isSharedTenant()) {
                        // For a non-shared tenant the cached authn response must exist with a
                        // user. It is marked not shared badge and stored back before the login is
                        // finished.
                        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
                        authnResponse.getUser().setSharedBadge(false);
                        IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, authnResponse);
                        setLoggedInOnResume = true;

                    }

                    // syncCache clears setLoggedInOnResume as it starts, so finishing the login
                    // happens in its completion listener and not again in onResume.
                    syncCache(tenant.prod, tenant.regionId);
                } else {
                    Logger.d(TAG, "claimAccessCode:onResponse: 207 Received with error code: " +
                            response.data.getCredentialErrorResponse().getErrorCode());

                    // handle credential error
                    handleAccessCodeError(response.data.getCredentialErrorResponse(), status.tenantCredential.accessCode, true);
                }
            }

            @Override
            public void onNoContent(CernResponse<AccessCodeResponse> response) {
                Logger.d(TAG, "claimAccessCode:onResponse: Data received was null");

                // An empty claim response is treated as a failure and forces a logout, like a
                // transport error.
                finishWithFail(true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "claimAccessCode: error claiming access code");
                CernVolley.logVolleyError("error claiming access code", error);

                finishWithFail(true);
            }

            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }
        }, this, prod, status.tenantCredential.regionId);
    }

    /**
     * Retrieves the regional device storage and finishes provisioning once it completes.
     */
    void syncCache(final boolean prod, final String regionId) {
        setLoggedInOnResume = false;

        final boolean sharedBadge = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();
        DeviceStorageUtil.DeviceStorageListener listener = new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                IonAuthnSessionUtils.setProvisioningWorkflow(null);

                OrionEventReporterFactory.getInstance().reportEvent("SECURITY_ACCESS_CODE_CLAIM_END", "SECURITY", null);

                // A shared badge logs out, because the device is only being registered, and
                // returns RESULT_OK with the original intent.
                if (sharedBadge) {
                    IonAuthnApplication.getInstance().getAuthenticationManager().logout(AccessCodeActivity.this);
                    Logger.d(TAG, "Userless badge added. Returning to the badge screen.");
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    SSOAuthnStateTracker.synchCompleted();

                    // Set logged in state of the user
                    if (!IonAuthnHelper.setLoggedIn(true)) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }

                ProvisionedTenantStore.sendProvisionChangedBroadcast(prod, regionId);
            }

            @Override
            public void alreadyInProgress() {
                // nothing
            }
        };

        // Retrieve all of the cached objects from the user's region.
        DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(listener, prod, regionId);
    }


    /**
     * Shows a single OK button that finishes the activity without setting a result.
     */
    void showUnsupportedRegionError(String title) {
        Logger.e(TAG, "Region returned for given access code not configured.");
        DialogInterface.OnClickListener unsupportedRegionButtonListener = (dialog, which) -> finish();

        getDialogs().showError(title, getString(R.string.access_code_unsupported_region),
                null, null, getString(android.R.string.ok), unsupportedRegionButtonListener,
                null, null);
    }

    /**
     * Shows the not-valid message with the code filled in; its cancel button finishes the activity
     * without setting a result.
     */
    void showAccessCodeNotValidError(String title, String accessCode) {
        Logger.e(TAG, "Region returned for given access code not configured.");
        DialogInterface.OnClickListener regionLookupErrorButtonListener = (dialog, which) -> finish();

        getDialogs().showError(title, getString(R.string.access_code_not_valid_message, accessCode),
                null, null, getString(android.R.string.cancel), regionLookupErrorButtonListener, null, null);
    }

    /**
     * Converts tenant credential object returned be the server to a ProvisionedTenant object for storing in the app
     *
     * @param tenantCredential credential for the tenant to be converted
     * @param usernameMissing  true if a username is invalid or null, false otherwise
     * @param ionActivity      activity used to format the full name when there is no current activity
     * @return tenant with credential information from the server, populated with data from the app
     */
    static ProvisionedTenant convertTenant(TenantCredential tenantCredential, boolean usernameMissing, IonActivity ionActivity) {
        ProvisionedTenant tenant = new ProvisionedTenant();

        if (tenantCredential == null) {
            Logger.e(TAG, "TenantCredential is null!");
            return tenant;
        }

        // A missing color falls back to the DomainBlue resource. A present value goes through
        // Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
        tenant.tenantColor = tenantCredential.tenantColor == null ? IonApplication.getInstance().getColor(com.ixravio.android.ux.R.color.DomainBlue) : Color.parseColor(tenantCredential.tenantColor);
        tenant.tenantDisplay = tenantCredential.tenantDisplay;
        tenant.tenantDomain = tenantCredential.tenantDomain;
        tenant.tenantId = tenantCredential.tenantId;
        tenant.tenantLocation = tenantCredential.tenantLocation;
        tenant.regionId = tenantCredential.regionId;
        tenant.prod = tenantCredential.prod;
        tenant.idsp = tenantCredential.idsp;
        tenant.idspDescription = tenantCredential.idspDescription;
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();

        if (!usernameMissing && IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null) {
            User user = IonAuthnSessionUtils.getAuthnResponse().getUser();

            IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
            tenant.user.globalId = user.getGlobalId();
            tenant.user.username = user.getUsername();

            tenant.user.firstName = user.getFirstName();
            tenant.user.lastName = user.getLastName();

            // The full name is formatted with the current activity's resources first, then the
            // passed activity's, and last by plain concatenation; lastName X and firstName Y give
            // "X, Y" in that fallback.
            if (currentActivity != null) {
                tenant.user.fullName = String.format(currentActivity.getString(R.string.full_name), user.getLastName(),
                        user.getFirstName());
            } else if (ionActivity != null) {
                tenant.user.fullName = String.format(ionActivity.getString(R.string.full_name), user.getLastName(),
                        user.getFirstName());
            } else {
                tenant.user.fullName = user.getLastName() + ", " + user.getFirstName();
            }
        }
        return tenant;
    }

    @Deprecated
    public static ProvisionedTenant convertTenant(TenantCredential tenantCredential, boolean usernameMissing) {
        // Passes no activity, so the full name comes from the current activity or the plain "last,
        // first" fallback.
        return convertTenant(tenantCredential, usernameMissing, null);
    }

    /**
     * The OK button logs out through the SSO authorization manager without its two optional steps
     * and clears the cached authn response and tenant. A null activity shows nothing.
     */
    private static void showProvisioningErrorDialog(final IonActivity ionActivity) {
        DialogInterface.OnClickListener buttonListener = (DialogInterface dialog, int which) -> {
            SSOAuthzManager.Factory.get().logout(ionActivity, false, false);
            IonAuthnSessionUtils.setAuthnResponse(ionActivity, null);
            IonAuthnSessionUtils.setTenant(null);
        };

        if (ionActivity != null) {
            ionActivity.getDialogs().showError(ionActivity.getString(R.string.provisioning_error_title),
                    ionActivity.getString(R.string.provisioning_error_message),
                    ionActivity.getString(android.R.string.ok),
                    buttonListener);
        }
    }

    /**
     * Call any code to setup the system as a provisioned but not logged in user
     */
    private void finishProvisioningLogin(final boolean prod, final String regionId) {

        setLoggedInOnResume = false;

        final boolean sharedBadge = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();
        IonAuthnSessionUtils.setProvisioningWorkflow(null);

        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_ACCESS_CODE_CLAIM_END", "SECURITY", null);

        if (sharedBadge) {
            IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
            Logger.d(TAG, "Userless badge added. Returning to the badge screen.");
            setResult(RESULT_OK);
            finish();
        } else {
            SSOAuthnStateTracker.synchCompleted();

            // Set logged in state of the user
            if (!IonAuthnHelper.setLoggedIn(true)) {
                setResult(RESULT_OK);
                finish();
            }
        }

        ProvisionedTenantStore.sendProvisionChangedBroadcast(prod, regionId);
    }

    /**
     * The flag is static, so every instance and every caller sees the environment last chosen from
     * the menu for as long as the process lives.
     */
    public static boolean isProd() {
        return prod;
    }
}
