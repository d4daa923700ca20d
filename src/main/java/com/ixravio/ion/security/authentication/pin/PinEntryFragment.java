/*
 * Drives a four-digit PIN screen for unlocking a session, creating a PIN, or changing one, with
 * the mode taken from the static flowType. Keystrokes go into the hidden field txtPinEntry, and
 * pinWatcher mirrors each one into one of four slot views, which show the digit briefly and then
 * fade to a blank block through delayed runnables on handler. When the fourth digit arrives,
 * submitPin sends the entry through PinApiClient, and pinCreateListener or PinUnlockListener then
 * finishes the activity, switches to the create flow, resets the slots, shows a dialog or restarts
 * authentication. setupDialog must run before any keystroke is handled, because it creates handler
 * and fills pinNumbers, which the slot helpers index. pinBuffer, pinVerify and
 * showChangePinMessage carry the create and change flows across the two entries and the server
 * round trips.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonFragment;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PinEntryFragment extends IonFragment {

    private static final String TAG = "PinEntryFragment";

    /**
     * Sizes the slot arrays, and an added character at index 3 (PIN_ENTRY_LENGTH - 1) or later
     * counts as the last digit and triggers submission.
     */
    private static final int PIN_ENTRY_LENGTH = 4;

    /**
     * Slot views are found by tag, so the layout must tag them "pin_entry_" plus 0 to 3 inside
     * layPinEntryArea.
     */
    private static final String PIN_ENTRY_PREFIX = "pin_entry_";

    /**
     * A typed digit stays visible for 500 ms, then its block runs a 250 ms transition. In the
     * create flow, the first entry stays on screen for 750 ms before the confirm prompt appears.
     */
    private static final int PIN_BLOCK_ANIMATION_DELAY_MS = 500;
    private static final int PIN_BLOCK_ANIMATION_DURATION_MS = 250;
    private static final int DELAY_FOR_CONFIRM_MS = 750;
    /**
     * An unlock reply with this status is treated as partial and leads to the duration-exceeded
     * dialog instead of unlocking.
     */
    private static final int HTTP_MULTI_STATUS = 207;
    /**
     * Value of the "error" field in a 422 body that marks a PIN as too obvious during creation.
     */
    private static final String PIN_BLACKLISTED_ERROR = "PIN_BLACKLISTED";

    public enum PinFlowType {
        PinUnlock,
        PinCreate,
        PinChange
    }

    /**
     * Static, so every instance shares it. It is read by onResume, setupDialog and submitPin, and
     * written by setPinFlowType and by the change flow once the current PIN is accepted.
     */
    static PinFlowType flowType = PinFlowType.PinCreate;

    TextView nameDisplayArea;
    TextView tenantDisplayArea;
    TextView errorDisplayArea;
    Button useBiometricsButton;
    EditText txtPinEntry;
    LinearLayout layPinEntryArea;

    private LinearLayout layPinContentArea;
    private Button emergencyCallButton;

    /**
     * Filled by setupDialog from the tagged views. Until then the entries are null, so add, delete
     * and conceal must not run before it.
     */
    final TextView[] pinNumbers = new TextView[PIN_ENTRY_LENGTH];
    /**
     * Non-null only between the first create entry and the confirm prompt. While it is set,
     * pinWatcher ignores all input, so the 750 ms pause cannot be typed over.
     */
    private String pinBuffer;
    /**
     * First PIN typed in the create flow. Null means the next complete entry is a first entry, and
     * non-null means it is the confirmation.
     */
    private String pinVerify;
    /**
     * True once a slot's fade has started, so concealPinCharacter does not start it twice.
     * deletePinCharacter and setupDialog reset it to false.
     */
    private final Boolean[] pinTransitioning = new Boolean[PIN_ENTRY_LENGTH];
    /**
     * Pending conceal runnable for each slot, kept so that deleting or concealing early can remove
     * it from handler.
     */
    private final Runnable[] pinTransitionRunnable = new Runnable[PIN_ENTRY_LENGTH];
    /**
     * Created fresh in setupDialog and holds both the conceal runnables and the confirm-delay
     * runnable. onDetach drops everything still queued on it.
     */
    private Handler handler;
    /**
     * Set once the current PIN has been accepted in the change flow. It switches the confirm title
     * and the success dialog to the change wording.
     */
    private boolean showChangePinMessage;
    /**
     * setMargins takes pixels, so this value is applied to the portrait top margin as a raw pixel
     * count.
     */
    private static final int ORIGINAL_TOP_MARGIN = 108;

    @Override
    public void onInflate(final Context context, final AttributeSet attrs, @Nullable final Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Returns the view without a parent. Binding and listeners are set up in onViewCreated,
        // and slot setup waits for setupDialog.
        return inflater.inflate(R.layout.fragment_pin_entry, container, false);
    }

    @Override
    public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layPinContentArea = (LinearLayout) view.findViewById(R.id.pin_content_layout);
        layPinEntryArea = (LinearLayout) view.findViewById(R.id.pin_entry_area);
        txtPinEntry = (EditText) view.findViewById(R.id.pin_entry_field);
        nameDisplayArea = (TextView) view.findViewById(R.id.pin_name_display);
        tenantDisplayArea = (TextView) view.findViewById(R.id.pin_tenant_display);
        emergencyCallButton = (Button) view.findViewById(R.id.emergency_call_pin_button);
        useBiometricsButton = view.findViewById(R.id.use_biometrics_button);

        errorDisplayArea = (TextView) view.findViewById(R.id.pin_error_message_area);
        // INVISIBLE rather than GONE keeps the message's space in the layout.
        // showPinIncorrectScreen shows it only after a rejected or mismatched PIN.
        errorDisplayArea.setVisibility(View.INVISIBLE);

        // Only the top margin of the entry row changes: zero in landscape, ORIGINAL_TOP_MARGIN in
        // portrait. The left, right and bottom margins are copied from the current params.
        if (getIonActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        } else {
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, ORIGINAL_TOP_MARGIN, params.rightMargin, params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        }

        // The button starts hidden. setupDialog reveals it for unlock and other non-create,
        // non-change flows when the emergency bypass is enabled.
        emergencyCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getIonActivity().sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(getIonActivity()));
            }
        });

        // Attaches the click action now. Whether the button is visible is decided later in
        // setupDialog, for the unlock flow only.
        setBiometricsOnClickListener(BiometricManager.Factory.get(), getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // handler stays null if setupDialog never ran. Passing null removes every queued callback,
        // including the conceal and confirm-delay runnables that would otherwise touch views after
        // detach.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (txtPinEntry != null) {
            // For each character already in the field, this re-applies the slot's block background
            // and queues its conceal. subSequence(i, i) is empty, so no digit is shown again.
            for (int i = 0; i < txtPinEntry.length(); i++) {
                addPinCharacter(i, txtPinEntry.getText().subSequence(i, i));
            }
        }

        // With no session user, or once the state has dropped to LOGIN_REQUIRED, the logging-out
        // token is cleared and the screen closes without checking flowType.
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGIN_REQUIRED) {
            Logger.w(TAG, "onResume() encountered a null user in session or state has changed to logged out");
            IonSessionUtils.setLoggingOutToken(null);
            getIonActivity().finish();
        } else if (flowType == PinFlowType.PinChange) {
            showProgressDialog();
            IonSessionHelper.checkSession((IonActivity) getActivity(), new SessionCheckHandler() {
                @Override
                public void onSuccess(final Status status) {
                    SSOAuthnStateTracker.synchCompleted();

                    if (!IonAuthnSessionUtils.getUser().hasPin()) {
                        PinEntryFragment.setPinFlowType(PinFlowType.PinCreate);
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            startActivity(new Intent(activity, PinEntryActivity.class));
                            getActivity().finish();
                        }
                    }

                    // Runs whether or not the switch to create happened, so the progress dialog
                    // opened before checkSession is always closed on success.
                    hideProgressDialog();
                }
                @Override
                public boolean onFailure() {
                    hideProgressDialog();
                    return false;
                }
            });
        }
    }

    /**
     * Does nothing when the fragment has no activity or the activity has no support action bar.
     */
    private void setTitle(final int stringRes) {
        if (getIonActivity() != null && getIonActivity().getSupportActionBar() != null) {
            getIonActivity().getSupportActionBar().setTitle(stringRes);
        }
    }

    /**
     * Brings the screen to a fresh four-empty-slot state for the current flowType and is reused
     * after errors and mode switches. Removing the watcher before adding it keeps exactly one
     * registration when this runs repeatedly.
     */
    void setupDialog() {
        Logger.d(TAG, "setupDialog()");
        txtPinEntry.removeTextChangedListener(pinWatcher);
        txtPinEntry.addTextChangedListener(pinWatcher);
        final User user = IonAuthnSessionUtils.getUser();
        final Activity activity = getActivity();
        // If the activity is gone, the fragment is not added, or there is no user, the activity,
        // when present, is finished and nothing else is set up.
        if (activity == null || !isAdded() || user == null) {
            if (activity != null) {
                activity.finish();
            }
        } else {
            final String fullName = getString(R.string.pin_name_display_format, user.getFirstName(), user.getLastName());
            nameDisplayArea.setText(fullName);
            tenantDisplayArea.setText(IonAuthnSessionUtils.getTenant().tenantDisplay);

            // A new handler is made on each call, so runnables queued on an earlier one are not
            // removed by later unregister calls.
            handler = new Handler();

            for (int i = 0; i < PIN_ENTRY_LENGTH; ++i) {
                // Each slot is cleared, marked as not fading, and has any stored conceal runnable
                // removed.
                pinNumbers[i] = (TextView) layPinEntryArea.findViewWithTag(PIN_ENTRY_PREFIX + i);
                pinTransitioning[i] = false;
                deletePinCharacter(i);
                unregisterDelayedConcealRunnable(i);
            }

            // Empties the hidden field after the slots are reset. The watcher sees at most a
            // deletion at index 0, which clears an already-empty slot.
            txtPinEntry.setText("");

            // Tapping the slot row gives the hidden field focus again through enableEditing.
            layPinEntryArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Logger.d(TAG + ".onClickListener", "onClick");
                    enableEditing();
                }
            });

            // PinUnlock has no break, so it falls into default. Unlock therefore gets the
            // biometrics button check plus the unlock title and the emergency button check, while
            // create and change get only their titles.
            switch (flowType) {
                case PinCreate:
                    setTitle(R.string.pin_setup_create_pin_header);
                    break;
                case PinChange:
                    setTitle(R.string.pin_enter_current_pin);
                    break;
                case PinUnlock:
                    if (showUseBiometricsButton(activity)) {
                        useBiometricsButton.setVisibility(View.VISIBLE);
                    }
                default:
                    setTitle(R.string.pin_unlock_activity_title);
                    if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(activity)) {
                        emergencyCallButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // With neither button visible, the compact padding is used. Otherwise the padding
            // depends on the error message, which error paths make visible before calling here, so
            // they get the error variant.
            if (emergencyCallButton.getVisibility() != View.VISIBLE && useBiometricsButton.getVisibility() != View.VISIBLE) {
                changeTopPadding(layPinContentArea, (int) IonApplication.getInstance().getResources().getDimension(R.dimen.pin_padding_btn_invisible));
            } else {
                float newPadding;
                if(errorDisplayArea.getVisibility() == TextView.VISIBLE) {
                    newPadding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_error_padding_btn_visible);
                } else {
                    newPadding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_normal_padding_btn_visible);
                }
                changeTopPadding(layPinContentArea, (int) newPadding);
            }

            // Editing is enabled last, after the watcher, slots and title are ready.
            enableEditing();
        }
    }

    /**
     * Decides the biometrics button visibility for the unlock flow by delegating to BiometricUtils
     * for this activity.
     */
    boolean showUseBiometricsButton(final Activity activity) {
        return BiometricUtils.canShowBiometricUnlock(activity);
    }

    /**
     * Replaces only the top padding. The left, right and bottom values are read back from the
     * view.
     */
    private static void changeTopPadding(final View view, int newTopPadding) {
        view.setPadding(view.getPaddingLeft(), newTopPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Called by pinWatcher when the fourth digit arrives. It reports PIN_ENTERED for every flow,
     * then routes to the create, change or unlock submission by flowType.
     */
    private void submitPin() {
        OrionEventReporterFactory.getInstance().reportEvent("PIN_ENTERED", "SECURITY", null);
        switch (flowType) {
            case PinCreate:
                submitPinCreate();
                break;
            case PinChange:
                submitPinChange();
                break;
            case PinUnlock:
                submitPinUnlock();
                break;
            default:
                break;
        }
    }

    /**
     * Only makes the message visible. The text comes from the layout or from a caller such as the
     * mismatch path in submitPinCreate.
     */
    private void showPinIncorrectScreen() {
        errorDisplayArea.setVisibility(View.VISIBLE);
    }

    /**
     * Used as the dismissal action of the communication-error dialog in the create flow, so the
     * slots return to an empty, editable state.
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            resetUI();
        }
    };

    @NonNull
    private final CernResponseListenerImpl<CernResponse<String>> pinCreateListener = new CernResponseListenerImpl<CernResponse<String>>() {
        // The wording depends on showChangePinMessage. The dialog's only button records that the
        // user has a PIN, may offer biometric setup, and closes the activity.
        private void handleResponseOrNoContent() {
            final String successMessage;
            final String successTitle;

            if (showChangePinMessage) {
                successMessage = getString(R.string.pin_success_change_message);
                successTitle = getString(R.string.pin_changed_title);
            } else {
                successMessage = getString(R.string.pin_success_message);
                successTitle = getString(R.string.pin_created_title);
            }

            showError(successTitle, successMessage, getString(R.string.pin_done_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final IonActivity activity = getIonActivity();
                    // The has-PIN flag is persisted before the biometric wizard starts or the
                    // activity finishes.
                    IonAuthnSessionUtils.persistHasPin(activity, true);

                    // The biometric setup wizard is offered only on API 28 and later, on hardware
                    // that supports biometrics, when the reminder is due, and when the session's
                    // tenant is not shared. The activity is finished in every case.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.deviceHasBiometricAbility(activity) && BiometricUtils.remindForBiometric() && !IonAuthnSessionUtils.getTenant().isSharedTenant()) {
                        final BiometricManager biometricManager = BiometricManager.Factory.get();
                        biometricManager.startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                    }

                    activity.finish();
                }
            }, null, null, null, null);
        }

        // A reply with a body and a no-content reply are handled identically.
        @Override
        public void onResponse(final CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onNoContent(final CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // Communication errors return right after the reset, skipping the title reset and
            // pinVerify clearing below. pinVerify stays set, so the next full entry is checked as
            // the confirmation.
            if (RequestHelper.isCommunicationError(error)) {
                //The communication error base in class will show a network error. Important
                //to reset the pin area so the user can enter the Pin after network error dismissed
                resetUI();
                return;
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                try {
                    final JSONObject object = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                    if (object.getString("error").equals(PIN_BLACKLISTED_ERROR)) {
                        showError(getString(R.string.pin_obvious_pin_title), getString(R.string.pin_obvious_pin_message), getString(R.string.pin_obvious_pin_continue_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                enableEditing();
                            }
                        }, null, null, null, null);
                    }
                } catch (final JSONException e) {
                    OrionEventReporterFactory.getInstance().reportException(e, null);
                    try {
                        // The raw body is logged again using the charset named in the response
                        // headers. If that charset is unsupported, only a generic line is logged.
                        Logger.e(TAG + ".PinCreateErrorListener", "Error response did not parse correctly.  data:" + new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                    } catch (final UnsupportedEncodingException ex) {
                        Logger.e(TAG + ".PinCreateErrorListener", "Could not support the charset specified in the response header");
                    }
                    // The communication-error dialog uses cancelListener, so closing it resets the
                    // slots.
                    if (getDialogs() != null) {
                        getDialogs().showCommunicationError(error, cancelListener, null);
                    }
                }
            }

            // Every non-communication error, including 422, ends here: the title becomes the
            // unlock title, the slots are cleared, and pinVerify is nulled so creation starts over
            // from a first entry.
            setTitle(R.string.pin_unlock_activity_title);
            resetPinArea();
            pinVerify = null;
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }
    };

    /**
     * Shared by the unlock and change flows. isPinChange, fixed at construction, decides whether
     * success unlocks or moves on to choosing a new PIN.
     */
    private final class PinUnlockListener extends CernResponseListenerImpl<CernResponse<String>> {
        private final boolean isPinChange;
        PinUnlockListener(final boolean isPinChange) {
            this.isPinChange = isPinChange;
        }

        /**
         * Runs when the current PIN is accepted in the change flow. It switches to create in
         * place: flowType is set to PinCreate before setupDialog so the slots reset for create,
         * then the change title replaces the create header that setupDialog sets. Clearing
         * pinVerify makes the next entry a first entry, and showChangePinMessage selects the
         * change wording from then on.
         */
        private void handlePinChanged() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
            IonAuthnHelper.setLoggedIn(false);
            errorDisplayArea.setVisibility(View.INVISIBLE);
            PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinCreate;
            setupDialog();
            setTitle(R.string.pin_change_activity_title);
            pinVerify = null;
            showChangePinMessage = true;

        }

        /**
         * A partial reply shows the duration-exceeded dialog. A full unlock clears the logged-in
         * flag and migrates the device storage map even when the activity is gone, but reports
         * success, clears the biometric too-many-attempts flag and finishes only when an activity
         * exists.
         */
        private void handleUnlock(final boolean isPartial) {
            if (isPartial) {
                handleDurationPINTimedOut();
            } else {
                IonAuthnHelper.setLoggedIn(false);
                final IonActivity activity = getIonActivity();
                // need to only migrate DeviceStorage map, not tenants
                DeviceStorageUtil.getInstance().migrateDeviceStorageMapForRegion(null);
                if (activity != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("PIN_UNLOCK_SUCCESSFUL", "SECURITY", null);
                    BiometricUtils.setTooManyAttempts(false);
                    activity.finish();
                }
            }
        }

        private void handleResponseOrNoContent(final boolean isPartial) {
            if (isPinChange) {
                handlePinChanged();
            } else {
                handleUnlock(isPartial);
            }
        }

        @Override
        public void onNoContent(final CernResponse<String> response) {
            // A no-content reply is always treated as a full, non-partial success.
            handleResponseOrNoContent(false);
        }

        @Override
        public void onResponse(final CernResponse<String> response) {
            // A 207 response marks the unlock as partial
            final boolean isPartial = (response.statusCode == HTTP_MULTI_STATUS);
            handleResponseOrNoContent(isPartial);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // Checks run in order: communication error, 401, 404 with a body, 429, then any other
            // status. Only the last path, or a 404 whose body is not a recognised error, shows the
            // incorrect-PIN message.
            final IonActivity activity = getIonActivity();

            // Communication errors report PIN_REQUEST_FAILED only when an activity exists, then
            // reset the slots without showing the incorrect-PIN message.
            if (RequestHelper.isCommunicationError(error)) {
                //The communication error, base in class will show a network error. Important
                //to reset the pin area so the user can enter the Pin after network error dismissed
                if (activity != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("PIN_REQUEST_FAILED", "SECURITY", null);
                }
                resetUI();
                return;
            }

            if (error.networkResponse != null) {
                // A 401 marks max attempts as exceeded and restarts authentication right away,
                // without a dialog.
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                    Logger.d(TAG, "The pin unlock transaction returned a 401");
                    IonAuthnSessionUtils.persistHasExceededMaxAttempts(getActivity(), true);
                    IonAuthnSessionUtils.setAuthnResponse(getActivity(), IonAuthnSessionUtils.getAuthnResponse()); // Set the authnResponse inorder to persist the 'exceededMaxAttempts' data field.
                    AuthenticationManager.Factory.get().startReauthentication(activity, null); // Restart
                    return;

                } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND && error.networkResponse.data.length > 0) {

                    // This body is decoded with the platform default charset, while the create
                    // listener decodes with UTF-8.
                    final String body = new String(error.networkResponse.data);
                    Logger.d(TAG,"The pin unlock transaction returned: " + body);

                    final Gson gson = new Gson();
                    JsonObject jsonObject = null;
                    try {
                        jsonObject = gson.fromJson(body, JsonObject.class);
                    } catch (JsonParseException e) {
                        // A body that is no JSON object, such as a proxy's error page, is an
                        // unrecognized response body.
                    }

                    // PIN_ATTEMPTS_EXCEEDED shows the too-many-attempts dialog. Any other "error"
                    // value is only logged and returns, leaving the slots and message as they
                    // were.
                    if (jsonObject != null && jsonObject.has("error")) {
                        if ("PIN_ATTEMPTS_EXCEEDED".equals(jsonObject.get("error").getAsString())) {
                            handleTooManyFailedPinAttempts();
                            return;
                        } else {
                            Logger.w(TAG, "Unexpected error message:" + body);
                            return;
                        }
                    } else {
                        Logger.d(TAG,"Pin Unlock transaction returned unrecognized response body");
                    }
                }

                // A 404 with an empty, non-JSON, or error-less body reaches here, fails the 429
                // test, and falls through to the incorrect-PIN path.
                if (error.networkResponse.statusCode == 429) {

                    Logger.d(TAG, "The pin unlock transaction returned a 429");
                    handleTooManyFailedPinAttempts();
                    return;
                }
            }
            if (activity != null) {
                OrionEventReporterFactory.getInstance().reportEvent("PIN_UNLOCK_FAILED", "SECURITY", null);
            }
            // The message is made visible before setupDialog, so the rebuilt layout picks the
            // error padding.
            showPinIncorrectScreen();
            setupDialog();
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }
    }

    /**
     * These helpers do nothing when getDialogs returns null.
     */
    private void hideAcknowledgmentDialog() {
        if (getDialogs() != null) {
            getDialogs().hideAcknowledgment();
        }
    }

    private void hideProgressDialog() {
        if (getDialogs() != null) {
            getDialogs().hideProgressDialog();
        }
    }

    private void showProgressDialog() {
        if (getDialogs() != null) {
            getDialogs().showProgressDialog();
        }
    }

    /**
     * Forwards all three buttons' labels and actions to the dialogs helper and does nothing when
     * getDialogs returns null. Callers pass nulls for the buttons they do not use.
     */
    private void showError(@Nullable final String title,
                           @Nullable final String message,
                           @Nullable final String yesText,
                           @Nullable final DialogInterface.OnClickListener yesListener,
                           @Nullable final String neutralText,
                           @Nullable final DialogInterface.OnClickListener neutralListener,
                           @Nullable final String noText,
                           @Nullable final DialogInterface.OnClickListener noListener) {
        if (getDialogs() != null) {
            getDialogs().showError(title, message, yesText, yesListener, neutralText, neutralListener, noText, noListener);
        }
    }

    /**
     * Hides the error first so that setupDialog chooses the non-error padding, then clears the
     * slots and field once more.
     */
    private void resetUI() {
        errorDisplayArea.setVisibility(View.INVISIBLE);
        setupDialog();
        resetPinArea();
    }


    private void submitPinChange() {
        showProgressDialog();
        // A null return from validatePin is treated as the request not having been sent. The
        // dialog then offers logout or retry, and retry runs this method again, showing the
        // progress dialog again.
        if (PinApiClient.validatePin(txtPinEntry.getText().toString(), new PinUnlockListener(true), this) == null) {
            final IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    submitPinChange();
                }
            });
        }
    }

    private void submitPinUnlock() {
        OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION_WITH_PIN", "SECURITY", null);
        showProgressDialog();
        // Same pattern as submitPinChange, but it unlocks with a non-change listener. It also
        // reports UNLOCK_SESSION_WITH_PIN again on each retry.
        if (PinApiClient.unlockWithPin(txtPinEntry.getText().toString(), new PinUnlockListener(false), this) == null) {
            final IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    submitPinUnlock();
                }
            });
        }
    }

    /**
     * Reached from a 404 carrying PIN_ATTEMPTS_EXCEEDED or from a 429. The exceeded flag is
     * persisted at once, and reauthentication starts only when the dialog button is pressed.
     */
    private void handleTooManyFailedPinAttempts() {
        Logger.d(TAG, "handleTooManyFailedPinAttempts()");
        IonAuthnSessionUtils.persistHasExceededMaxAttempts(getActivity(), true);
        showError(getString(R.string.pin_too_many_attempts_title), getString(R.string.pin_maximum_attempts_exceeded), getString(R.string.pin_obvious_pin_continue_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null);
            }
        }, null, null, null, null);
    }

    /**
     * Reached from a 207 unlock reply. The only dialog button restarts authentication instead of
     * unlocking.
     */
    private void handleDurationPINTimedOut() {
        Logger.d(TAG, "handleDuratonPINTimedOut()");
        hideProgressDialog();
        showError(getString(R.string.pin_duration_exceeded_title), getString(R.string.pin_duration_exceeded), getString(R.string.pin_obvious_pin_continue_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null);
            }
        }, null, null, null, null);
    }



    /**
     * Permits the user to pop to the login screen.
     */
    public void showLogoutDialog() {
        final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                OrionEventReporterFactory.getInstance().reportEvent("SECURITY_CANCELED_LOGOUT", "SECURITY", null);
            }
        };

        // Without a session user, logout happens at once without asking. Otherwise the dialog has
        // no positive button: cancel is the neutral button and reports SECURITY_CANCELED_LOGOUT,
        // and logout is the negative button.
        final String title = getString(R.string.login_screen_logout_dialog_title);
        final User user = IonAuthnSessionUtils.getUser();

        if (user == null) {
            AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
        } else {
            final String message = getString(R.string.login_screen_logout_dialog_message_format, user.getUsername());
            final String no = getString(android.R.string.cancel);
            showError(title, message, null, null, no, cancelListener, getString(com.ixravio.android.ion.R.string.logout), logoutListener);
        }
    }

    /**
     * Works in three steps keyed on pinVerify. For example, a first entry of 1234 is stored, and
     * 750 ms later the confirm prompt appears. A second entry of 1234 is sent to createPin, while
     * 1243 shows the mismatch message and clears pinVerify so the next entry starts over.
     */
    private void submitPinCreate() {
        if (pinVerify == null) {
            // Store the pin entry to validate the verification entry matches
            pinVerify = pinBuffer = txtPinEntry.getText().toString();

            //Since this was the first pin created, pause for a moment and proceed asking the user to verify the pin
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // pinBuffer is cleared first, so the watcher handles the field being emptied
                    // and all later keystrokes again.
                    pinBuffer = null;

                    resetPinArea();

                    if (showChangePinMessage) {
                        setTitle(R.string.pin_confirm_change_pin);
                    } else {
                        setTitle(R.string.pin_confirm_pin);
                    }

                    enableEditing();
                }
            }, DELAY_FOR_CONFIRM_MS);
        } else if (!pinVerify.equals(txtPinEntry.getText().toString())) {
            // Pin entered does not match attempt to verify, inform the user, and restart creation
            showPinIncorrectScreen();
            // The rebuild runs after the message is shown, so the error padding applies. The
            // mismatch text is then set on the visible message.
            setupDialog();
            errorDisplayArea.setText(getString(R.string.pin_does_not_match));
            pinVerify = null;
        } else {
            // Pin has been verified, submit pin creation request to server
            showProgressDialog();
            PinApiClient.createPin(pinVerify, pinCreateListener, this);
        }
    }

    /**
     * Clears all four slots and then the field. Clearing the field also fires the watcher, which
     * at most clears slot 0 again.
     */
    private void resetPinArea() {
        for (int i = 0; i < PIN_ENTRY_LENGTH; ++i) {
            deletePinCharacter(i);
        }
        txtPinEntry.setText("");
    }

    /**
     * Maps each edit of the hidden field onto the slots. Typing 7 into an empty field gives start
     * 0 and count 1, so slot 0 shows it. Backspace at length 3 gives start 2, before 1 and count
     * 0, so slot 2 clears. A fourth digit gives start 3, so slot 2 is concealed, slot 3 is filled,
     * and the PIN is submitted. A two-character paste only logs.
     */
    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            Logger.d(TAG + ".TextWatcher", String.format(Locale.ENGLISH, "start:%d before:%d count:%d", start, before, count));
            // Ignore if pin match is in progress.
            if (pinBuffer != null) {
                return;
            }

            // If start is >= 3 and this is the final character of the text means we completed all of the inputs
            if (start >= PIN_ENTRY_LENGTH - 1 && count > 0) {
                // Force hide the last character in case the transition is somehow lost
                concealPinCharacter(start - 1);

                // Add this final character to the pins
                addPinCharacter(start, s.subSequence(start, start + count));

                // Since this is the completion, submit the pin
                submitPin();
            } else {
                // Any added text hides an earlier error message, including the mismatch message.
                if (count > 0) {
                    // Reset the error display
                    errorDisplayArea.setVisibility(View.INVISIBLE);
                }

                if (count < before) {
                    // The number 'before' indicates the number of characters erased
                    // The start index indicates the location of the change in the characters
                    // This can only be one of two cases, character being deleted or added

                    // Delete pin character at the beginning of the change and create a watchpoint since this is the new final character until transition completes
                    deletePinCharacter(start);
                } else if (count == 1) {
                    // Force hide the character in case the transition is somehow lost
                    concealPinCharacter(start - 1);

                    // This indicates a single character has been added or altered
                    // We will only update the character that has been altered
                    addPinCharacter(start, s.subSequence(start, start + count));
                } else {
                    Logger.d(TAG, "Multiple characters simultaneously entered into pin screen");
                }
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /**
     * Clears the slot's text, restores the dash background, marks it as not fading, and removes
     * its pending conceal.
     */
    private void deletePinCharacter(int index) {
        pinNumbers[index].setText("");
        pinNumbers[index].setBackground(ResourcesCompat.getDrawable(IonApplication.getInstance().getResources(), R.drawable.pin_layout_dash, null));
        pinTransitioning[index] = false;
        unregisterDelayedConcealRunnable(index);
    }

    /**
     * Shows the character on a transition block background and queues its conceal for 500 ms
     * later.
     */
    private void addPinCharacter(int index, @NonNull CharSequence c) {
        pinNumbers[index].setText(c);
        final TransitionDrawable d = (TransitionDrawable) ResourcesCompat.getDrawable(IonApplication.getInstance().getResources(), R.drawable.pin_blank_block_transition, null);
        pinNumbers[index].setBackground(d);
        registerDelayedConcealRunnable(index);
    }

    private void concealPinCharacter(int index) {
        // Skips a negative index (start - 1 for the first digit), a slot already fading, a
        // finishing or absent activity, and any slot whose background is not a transition, such as
        // an empty dash slot.
        if (getActivity() != null && index >= 0 && !pinTransitioning[index] && !getActivity().isFinishing() && pinNumbers[index].getBackground() instanceof TransitionDrawable) {
            pinTransitioning[index] = true;
            pinNumbers[index].setText("");
            ((TransitionDrawable) pinNumbers[index].getBackground()).startTransition(PIN_BLOCK_ANIMATION_DURATION_MS);
            // The queued runnable is removed because concealing has already started, so the 500 ms
            // callback will not fire for this slot.
            unregisterDelayedConcealRunnable(index);
        }
    }

    /**
     * Makes the hidden field focusable and focused. After 100 ms it sends a down and an up touch
     * at (0, 0) to the field, as a tap would, but only if the activity still has window focus. Any
     * exception from that is logged at info level and ignored.
     */
    public void enableEditing() {
        Logger.d(TAG, "enableEditing()");
        txtPinEntry.setEnabled(true);
        txtPinEntry.setFocusable(true);
        txtPinEntry.setFocusableInTouchMode(true);
        txtPinEntry.requestFocus();
        txtPinEntry.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null && getActivity().hasWindowFocus() && txtPinEntry.isFocusable()) {
                        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                        txtPinEntry.dispatchTouchEvent(motionEvent);
                        motionEvent.recycle();

                        motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                        txtPinEntry.dispatchTouchEvent(motionEvent);
                        motionEvent.recycle();
                    }
                } catch (Exception e) {
                    Logger.i(TAG, e.getMessage());
                }
            }
        }, 100);
    }

    /**
     * Requires handler to be set whenever a runnable is stored, since it removes the runnable
     * through handler.
     */
    private void unregisterDelayedConcealRunnable(int index) {
        if (pinTransitionRunnable[index] != null) {
            handler.removeCallbacks(pinTransitionRunnable[index]);
            pinTransitionRunnable[index] = null;
        }
    }

    /**
     * Replaces the stored runnable for the slot and posts it with PIN_BLOCK_ANIMATION_DELAY_MS, so
     * deletePinCharacter or an early conceal can remove it.
     */
    private void registerDelayedConcealRunnable(final int index) {
        pinTransitionRunnable[index] = new Runnable() {
            @Override
            public void run() {
                concealPinCharacter(index);
            }
        };
        handler.postDelayed(pinTransitionRunnable[index], PIN_BLOCK_ANIMATION_DELAY_MS);
    }

    /**
     * The manager and activity are passed in instead of looked up on click. A tap starts biometric
     * unlock on the current IonActivity and then finishes the activity that was passed in.
     */
    void setBiometricsOnClickListener(final BiometricManager biometricManager, final Activity activity) {
        if (useBiometricsButton != null) {
            useBiometricsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    biometricManager.startBiometricUnlock(getIonActivity());
                    activity.finish();
                }
            });
        }
    }

    /**
     * Sets the static mode for every instance. It takes effect at the next setupDialog, submitPin
     * or onResume.
     */
    static void setPinFlowType(PinFlowType pinType) {
        flowType = pinType;
    }
}
