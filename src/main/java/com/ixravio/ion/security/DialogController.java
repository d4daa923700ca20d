/*
 * Shows and tracks dialogs and toasts for one IonActivity, which it holds only through a weak
 * reference, so every method first re-reads the activity and falls back to blank text or does
 * nothing when it is gone. Most error methods resolve string resources and funnel into the
 * nine-argument showError, which builds the AlertDialog, records it in errorDialogs and wires its
 * show and dismiss events to the event reporter and to a static set of global listeners shared by
 * every controller. Cancel/retry-style errors pass their result through resetCancelRetryDialog, so
 * one such dialog is kept in cancelRetryDialog. Progress, progress-message and full-screen dialogs
 * each live in their own field and are replaced on the next show. cleanup closes all of these
 * except the progress-message dialog.
 */
package com.ixravio.ion.security;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.android.ion.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.dialog.IonDialog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A class that helps in showing and tracking dialogs on an IonActivity. Global listeners can be attached to follow the showing
 * and dismissing of the dialogs.
 */
public class DialogController {

    /**
     * Log tag for the failures caught in showSafely and ensureDismissed.
     */
    private static final String TAG = "DialogController";

    /**
     * Sentinel for a button resource id in showConfirmationDialog; nullOrString turns it into
     * null, and a null label leaves that button off the dialog.
     */
    public static final int NO_BUTTON = -1;

    /**
     * Used for titles, messages and labels when the activity has been collected. Button labels are
     * only skipped when null, so a button whose label is this blank text is still added.
     */
    private static final String DEFAULT_BLANK = "";

    /**
     * The one tracked cancel/retry-style dialog. resetCancelRetryDialog dismisses the old one
     * before storing a new one, and hideCancelRetryDialog clears it. Because it is built by
     * showError, it is also held in errorDialogs until its dismiss listener runs.
     */
    AlertDialog cancelRetryDialog;
    /**
     * The spinner dialog from showProgressDialog. Reads and writes are meant to happen under the
     * DialogController.class lock.
     */
    AppCompatDialog progressDialog;
    /**
     * The dialog from showProgressMessageDialog, guarded by the same class-wide lock as
     * progressDialog.
     */
    AppCompatDialog progressMessageDialog;
    /**
     * The dialog from showFullScreenDialog. A new call dismisses the old one before replacing it.
     */
    AppCompatDialog fullScreenDialog;
    /**
     * The immediate toast from showAcknowledgment; hideAcknowledgment cancels it and nulls it.
     */
    Toast toast;
    /**
     * The second toast from showAcknowledgment. It is created at once but only shown when timer
     * finishes.
     */
    Toast delayedToast;
    /**
     * Every dialog built by a showError overload, added before it is shown and removed by its own
     * dismiss listener. All access locks on the list itself.
     */
    private final ArrayList<AlertDialog> errorDialogs = new ArrayList<>();
    /**
     * Delays delayedToast by SHORT_DELAY. hideAcknowledgment cancels it, but the field is never
     * nulled.
     */
    private CountDownTimer timer;
    /**
     * Static, so the one-per-second throttle in showNotConnectedToast spans all controllers. Zero
     * means no toast has been shown yet.
     */
    private static long lastNotConnectedToastTime;
    /**
     * Milliseconds. It serves as both the timer's total time and its tick interval, and onTick
     * does nothing, so only onFinish matters.
     */
    private static final int SHORT_DELAY = 2000;

    /**
     * Static and shared by every controller, so a listener sees dialogs from all activities. Being
     * a HashSet, adding the same listener twice registers it once. It is locked on itself for add,
     * remove and notify.
     */
    private static final HashSet<OnDialogListener> globalDialogListeners = new HashSet<>();
    /**
     * These four values are passed to OnDialogListener callbacks and mapped to event names by
     * getDialogCheckpointName.
     */
    public static final int DIALOG_TYPE_ERROR = 0;
    public static final int DIALOG_TYPE_PROGRESS = 1;
    public static final int DIALOG_TYPE_FULLSCREEN = 2;
    public static final int DIALOG_TYPE_CONFIRMATION = 3;

    @IntDef(value = {DIALOG_TYPE_ERROR, DIALOG_TYPE_PROGRESS, DIALOG_TYPE_FULLSCREEN, DIALOG_TYPE_CONFIRMATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {
    }

    /**
     * Weak, so this controller does not keep a finished activity alive. Each method calls get()
     * again and treats null as no activity.
     */
    final WeakReference<IonActivity> ionActivityWeakReference;

    /**
     * Only a weak reference is stored. The caller must keep the activity alive for dialogs to
     * appear.
     */
    public DialogController(IonActivity ionActivity) {
        ionActivityWeakReference = new WeakReference<>(ionActivity);
    }

    /**
     * Showing can fail once the activity's window token is gone. The failure is logged and
     * swallowed, so callers still get the dialog object, which is then not showing.
     */
    private static void showSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalArgumentException exception) {
            Logger.e(TAG, "Exception thrown when showing dialog", exception);
        }
    }

    /**
     * Null-safe and only dismisses a dialog that is showing, so the hide methods can call it on
     * empty fields. A dismiss that throws IllegalArgumentException is logged rather than thrown.
     */
    private static void ensureDismissed(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException exception) {
                Logger.e(TAG, "Exception thrown when dismissing dialog", exception);
            }
        }
    }

    /**
     * Use this method to add a global dialog listener. It is a good practice to use addGlobalDialogListener/removeGlobalDialogListener in sync
     * with APP lifecycle - ie onStart()/onResume() for addGlobalDialogListener and onStop()/onPause() for removeGlobalDialogListener
     *
     * @param listener
     */
    public static void addGlobalDialogListener(OnDialogListener listener) {
        // Takes the same lock held while listeners are notified, so an add from another thread
        // waits until a notification loop ends.
        synchronized (globalDialogListeners) {
            globalDialogListeners.add(listener);
        }
    }

    /**
     * Use this method to remove a previously attached dialog listener
     *
     * @param listener
     */
    public static void removeGlobalDialogListener(OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            // Removes by equals/hashCode. Removing a listener that was never added does nothing.
            globalDialogListeners.remove(listener);
        }
    }

    /**
     * Dismiss the progress, cancel/retry, error and full screen dialogs and the acknowledgement toasts on current activity.
     */
    public void cleanup() {
        // The cancel/retry dialog is dismissed before hideErrorDialogs clears the list that also
        // holds it. The progress-message dialog is not touched here; only
        // hideProgressMessageDialog or a new showProgressMessageDialog closes it.
        hideProgressDialog();
        hideAcknowledgment();
        hideCancelRetryDialog();
        hideErrorDialogs();
        hideFullScreenDialog();
    }

    /**
     * Hides cancel retry dialog
     */
    public void hideCancelRetryDialog() {
        // Dismissing also fires the dialog's own dismiss listener from showError, which later
        // removes it from errorDialogs.
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
            cancelRetryDialog = null;
        }
    }

    /**
     * Helper method to track cancel or retry dialog
     *
     * @param alertDialog
     * @return
     */
    private AlertDialog resetCancelRetryDialog(AlertDialog alertDialog) {
        // Stores the new value even when it is null, which is what showError returns with no
        // activity, so the slot then becomes empty.
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
        }
        cancelRetryDialog = alertDialog;
        return cancelRetryDialog;
    }

    public void hideErrorDialogs() {
        // Dialog delivers dismiss listeners through a posted message, so each listener's remove
        // from this list runs after the loop and clear. It therefore does not change the list
        // while it is being iterated.
        synchronized (errorDialogs) {
            if (!errorDialogs.isEmpty()) {
                for (AlertDialog dialog : errorDialogs) {
                    dialog.dismiss();
                }
                errorDialogs.clear();
            }
        }
    }

    public void hideAcknowledgment() {
        // Cancelling the timer keeps delayedToast from appearing later, even though its reference
        // is cleared separately below.
        if (timer != null) {
            timer.cancel();
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (delayedToast != null) {
            delayedToast.cancel();
            delayedToast = null;
        }
    }

    public void hideProgressDialog() {
        // The lock is class-wide, so it also serializes progress calls across controllers of
        // different activities.
        synchronized (DialogController.class) {
            ensureDismissed(progressDialog);
            progressDialog = null;
        }
    }

    public void hideProgressMessageDialog() {
        synchronized (DialogController.class) {
            // Same class-wide lock as showProgressMessageDialog, which calls this method while
            // already holding it; the lock is reentrant.
            ensureDismissed(progressMessageDialog);
            progressMessageDialog = null;
        }
    }

    public void hideFullScreenDialog() {
        // No lock is taken here, unlike the progress dialogs.
        ensureDismissed(fullScreenDialog);
        fullScreenDialog = null;
    }

    public void showAcknowledgment(String acknowledgeMessage, String receiptMessage) {
        // Any earlier toasts and a pending delayed toast are cleared first, so acknowledgments
        // never stack.
        hideAcknowledgment();
        IonActivity ionActivity = ionActivityWeakReference.get();
        if (ionActivity != null && !ionActivity.isFinishing()) {
            // Example cases: ack "A" and receipt "R" show A short at once and R after 2000 ms;
            // receipt only shows R after 2000 ms; neither returns below; ack only takes the else
            // branch and shows A with LENGTH_LONG.
            if (receiptMessage != null || acknowledgeMessage == null) {
                if (acknowledgeMessage != null) {
                    toast = Toast.makeText(ionActivity, acknowledgeMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
                if (receiptMessage == null) {
                    // Neither message was provided
                    return;
                }
                // The receipt toast is built now but shown only from onFinish, so with an
                // acknowledgment the two appear one after the other instead of on top of each
                // other.
                delayedToast = Toast.makeText(ionActivity, receiptMessage, Toast.LENGTH_SHORT);
                delayedToast.setGravity(Gravity.TOP, 0, 0);
                // Interval equals the total time, so the timer runs once for SHORT_DELAY and then
                // calls onFinish.
                timer = new CountDownTimer(SHORT_DELAY, SHORT_DELAY) {
                    public void onTick(long millisUntilFinished) {
                        // Nothing here
                    }

                    public void onFinish() {
                        // delayedToast is checked again because hideAcknowledgment may have nulled
                        // it.
                        if (delayedToast != null) {
                            delayedToast.show();
                        }
                    }
                };
                timer.start();
            } else {
                // Case where only the acknowledgement is set.
                toast = Toast.makeText(ionActivity, acknowledgeMessage, Toast.LENGTH_LONG);
                // Top gravity, as in the other branch, so acknowledgments share one screen
                // position.
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Show the provided view as a modal view
     *
     * @param view
     * @return
     */
    public Dialog showAsModal(View view) {
        // Show the view as a dialog
        IonActivity ionActivity = ionActivityWeakReference.get();
        // The dialog is built before the activity check, so it is returned even when the activity
        // is finishing and it was never shown. Content is set after makeModal has already shown
        // it.
        Dialog dialog = new IonDialog(ionActivity);
        if (ionActivity != null && !ionActivity.isFinishing()) {
            makeModal(dialog);
        }
        dialog.setContentView(view);
        return dialog;
    }

    private static void makeModal(Dialog dialog) {
        // Not cancelable by back or touch outside, so only code can dismiss the dialog. It is
        // shown at the end, so callers attach listeners before calling and may set content
        // afterwards.
        final Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background keeps only the content view visible over the
            // activity.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        showSafely(dialog);
    }

    /**
     * Show an error for the provided volley error: a communication error if it is one, otherwise a server error.
     *
     * @param error
     * @param onCancel
     * @param onRetry
     * @return - Returns AlertDialog
     */
    public AlertDialog showVolleyError(VolleyError error, DialogInterface.OnClickListener onCancel,
                                       DialogInterface.OnClickListener onRetry) {
        // A null dismiss listener means only the global dismiss callbacks run.
        return showVolleyError(error, onCancel, onRetry, null);
    }

    public AlertDialog showVolleyError(VolleyError error, DialogInterface.OnClickListener onCancel,
                                       DialogInterface.OnClickListener onRetry, DialogInterface.OnDismissListener dismiss) {
        // Communication errors keep the error's message, which is appended to the text; for server
        // errors, details of the error are dropped.
        if (RequestHelper.isCommunicationError(error)) {
            return showCommunicationError(error, onCancel, onRetry, dismiss);
        } else {
            return showServerError(onCancel, onRetry, dismiss);
        }
    }

    /**
     * shows error with logout and try again options
     *
     * @param error
     * @param onLogout
     * @param onRetry
     * @return - Returns AlertDialog
     */
    public AlertDialog showVolleyErrorWithLogoutOption(VolleyError error, DialogInterface.OnClickListener onLogout,
                                                       DialogInterface.OnClickListener onRetry) {
        // Same branch test as showVolleyError, with logout in place of cancel.
        if (RequestHelper.isCommunicationError(error)) {
            return showCommunicationErrorWithLogoutOption(error, onLogout, onRetry);
        } else {
            return showServerErrorWithLogoutOption(onLogout, onRetry);
        }
    }

    /**
     * The close button sits in the negative slot, so showError also routes a back press to
     * onSessionReset. The dialog is not put in the cancel/retry slot.
     */
    public AlertDialog showSessionReset(DialogInterface.OnClickListener onSessionReset) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        String title = isValidContext ? ionActivity.getString(R.string.application_session_id_reset_title) : DEFAULT_BLANK;
        String message = isValidContext ? ionActivity.getString(R.string.application_session_id_reset_body) : DEFAULT_BLANK;
        String okay = isValidContext ? ionActivity.getString(R.string.close) : DEFAULT_BLANK;
        // Eight-argument overload, so no caller dismiss listener is attached.
        return showError(title, message, null, null, okay, onSessionReset, null, null);
    }

    /**
     * Show communication error
     * <p>
     * The on-click listeners you provide will not finish the activity.
     *
     * @param cancel
     * @param retry
     * @return - Returns AlertDialog
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancel,
                                              DialogInterface.OnClickListener retry) {
        // A null error means no detail is appended to the standard network message.
        return showCommunicationError(null, cancel, retry, null);
    }

    public AlertDialog showCommunicationError(VolleyError error,
                                              DialogInterface.OnClickListener cancel,
                                              DialogInterface.OnClickListener retry) {
        return showCommunicationError(error, cancel, retry, null);
    }

    /**
     * Show network connection error
     *
     * @param cancel  Listener for Cancel button
     * @param retry   Listener for Retry button
     * @param title   Title for the screen
     * @param message Text for the message
     * @return - Returns AlertDialog
     */
    public AlertDialog showCommunicationErrorDialog(DialogInterface.OnClickListener cancel,
                                                    DialogInterface.OnClickListener retry,
                                                    String title,
                                                    String message) {
        // A null error means the fallback path adds no detail either.
        return showCommunicationErrorDialog(null, cancel, retry, title, message);
    }

    /**
     * Show network connection error
     *
     * @param error   Volley error which may have more details
     * @param cancel  Listener for Cancel button
     * @param retry   Listener for Retry button
     * @param title   Title for the screen
     * @param message Text for the message
     * @return - Returns AlertDialog
     */
    public AlertDialog showCommunicationErrorDialog(VolleyError error,
                                                    DialogInterface.OnClickListener cancel,
                                                    DialogInterface.OnClickListener retry,
                                                    String title,
                                                    String message) {
        // The not-connected toast is shown before anything else. If the fallback below runs, the
        // second toast it tries falls inside the 1000 ms throttle and is skipped.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        if (isValidContext) {
            showNotConnectedToast(ionActivity);
        }
        hideCancelRetryDialog();

        // If either custom text is missing, the standard network error is used. It reports the
        // not-connected event itself, so each path reports once.
        if (NullCheckUtils.isNullOrEmpty(title) || NullCheckUtils.isNullOrEmpty(message)) {
            return showCommunicationError(error, cancel, retry, null);
        }

        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY",
                "NETWORKING", null);

        String cancelText = isValidContext ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        // hideCancelRetryDialog already cleared the slot, and resetCancelRetryDialog then stores
        // the new dialog, which has cancel as the negative button and retry as the positive one.
        return resetCancelRetryDialog(showError(title, message, null, null, cancelText, cancel, retryText, retry, null));
    }

    /**
     * Show communication error
     * <p/>
     * The on-click listeners you provide will not finish the activity.
     *
     * @param cancel
     * @param retry
     * @param dismiss
     * @return - Returns AlertDialog
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancel, DialogInterface.OnClickListener retry,
                                              DialogInterface.OnDismissListener dismiss) {
        // A null error means the message carries no detail suffix.
        return showCommunicationError(null, cancel, retry, dismiss);
    }

    public AlertDialog showCommunicationError(VolleyError error,
                                              DialogInterface.OnClickListener cancel,
                                              DialogInterface.OnClickListener retry,
                                              DialogInterface.OnDismissListener dismiss) {
        // Order: toast, event report, drop any earlier cancel/retry dialog, build text, then show.
        // showCancelRetryError also hides and re-stores the slot.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        if (isValidContext) {
            showNotConnectedToast(ionActivity);
        }

        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY",
                "NETWORKING", null);

        hideCancelRetryDialog();
        String title = isValidContext ? ionActivity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        String message = isValidContext ? ionActivity.getString(R.string.network_error_message) : DEFAULT_BLANK;
        // With message text "M" and an error whose message is "E", the result is "M : E". With a
        // null error or a null error message it stays "M".
        message = appendErrorMessage(error, message);
        return showCancelRetryError(title, message, cancel, retry, dismiss);
    }

    /**
     * Show communication error with logout and retry options
     * <p/>
     * The on-click listeners you provide will not finish the activity.
     *
     * @param logout
     * @param retry
     * @return - Returns AlertDialog
     */

    public AlertDialog showCommunicationErrorWithLogoutOption(DialogInterface.OnClickListener logout,
                                                              DialogInterface.OnClickListener retry) {
        // A null error means no detail is appended.
        return showCommunicationErrorWithLogoutOption(null, logout, retry);
    }

    public AlertDialog showCommunicationErrorWithLogoutOption(VolleyError error,
                                                              DialogInterface.OnClickListener logout,
                                                              DialogInterface.OnClickListener retry) {
        // Follows the same steps as showCommunicationError, but logout takes the negative slot.
        // Because that listener is non-null, a back press also calls onLogout.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        if (isValidContext) {
            showNotConnectedToast(ionActivity);
        }
        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY",
                "NETWORKING", null);

        hideCancelRetryDialog();
        String title = isValidContext ? ionActivity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        String message = isValidContext ? ionActivity.getString(R.string.network_error_message) : DEFAULT_BLANK;
        message = appendErrorMessage(error, message);
        String logoutText = isValidContext ? ionActivity.getString(R.string.logout) : DEFAULT_BLANK;
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        // Retry stays positive and logout negative; no neutral button.
        return resetCancelRetryDialog(showError(title, message, null, null, logoutText, logout, retryText, retry, null));
    }

    /**
     * The on-click listener you provide will not finish the activity.
     *
     * @param retry
     * @return - Returns AlertDialog
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener retry) {
        // The cast picks the VolleyError overload instead of the other single-listener form.
        return showCommunicationError((VolleyError) null, retry);
    }

    public AlertDialog showCommunicationError(VolleyError error, DialogInterface.OnClickListener retry) {
        // There is one retry button and no negative button, so a back press only cancels, with no
        // caller callback. The dialog still goes into the cancel/retry slot.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        if (isValidContext) {
            showNotConnectedToast(ionActivity);
        }

        OrionEventReporterFactory.getInstance().reportEvent("NOT_CONNECTED_DISPLAY",
                "NETWORKING", null);

        hideCancelRetryDialog();
        String title = isValidContext ? ionActivity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        String message = isValidContext ? ionActivity.getString(R.string.network_error_message) : DEFAULT_BLANK;
        message = appendErrorMessage(error, message);
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        // The four-argument showError puts retry in the positive slot.
        return resetCancelRetryDialog(showError(title, message, retryText, retry));
    }

    /**
     * Show server error
     *
     * @param onCancel
     * @param onRetry
     * @return - Returns AlertDialog
     */
    public AlertDialog showServerError(final DialogInterface.OnClickListener onCancel,
                                       final DialogInterface.OnClickListener onRetry) {
        // A null dismiss listener means only the global dismiss callbacks run.
        return showServerError(onCancel, onRetry, null);
    }

    /**
     * Show server error with custom messaging
     *
     * @param onCancel Listener for Cancel button
     * @param onRetry  Listener for Retry button
     * @param title    Title for the screen
     * @param message  Text for the message
     * @return - Returns AlertDialog
     */
    public AlertDialog showServerErrorDialog(final DialogInterface.OnClickListener onCancel,
                                             final DialogInterface.OnClickListener onRetry,
                                             String title,
                                             String message) {
        // Unlike the communication variant, this shows no not-connected toast and reports no
        // not-connected event.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        // As in showCommunicationErrorDialog, missing custom text means the standard server error
        // text.
        if (NullCheckUtils.isNullOrEmpty(title) || NullCheckUtils.isNullOrEmpty(message)) {
            // Falls back to the standard server error, which fills in the app name.
            return showServerError(onCancel, onRetry, null);
        }
        hideCancelRetryDialog();
        String cancelText = isValidContext ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        // Cancel is negative and retry positive, so a back press calls onCancel too.
        return resetCancelRetryDialog(showError(title, message, null, null, cancelText, onCancel, retryText, onRetry, null));
    }

    /**
     * Show server error
     *
     * @param onCancel
     * @param onRetry
     * @param dismiss
     * @return - Returns AlertDialog
     */
    public AlertDialog showServerError(final DialogInterface.OnClickListener onCancel,
                                       final DialogInterface.OnClickListener onRetry,
                                       final DialogInterface.OnDismissListener dismiss) {
        // The server message is a format string that takes the app name; with no activity the text
        // is blank.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        String appName = isValidContext ? AppUtils.getAppName(ionActivity) : DEFAULT_BLANK;
        String message = isValidContext ? ionActivity.getString(R.string.server_error_message, appName) : DEFAULT_BLANK;
        // The three-listener showCancelRetryError shows the message as the dialog title with no
        // body.
        return showCancelRetryError(message, onCancel, onRetry, dismiss);
    }

    /**
     * Show an error with cancel and retry buttons
     *
     * @param message
     * @param onCancel
     * @param onRetry
     * @return - Returns AlertDialog
     */
    public AlertDialog showCancelRetryError(String message, final DialogInterface.OnClickListener onCancel,
                                            final DialogInterface.OnClickListener onRetry) {
        // A null dismiss listener means only the global dismiss callbacks run.
        return showCancelRetryError(message, onCancel, onRetry, null);
    }

    /**
     * Show an error with cancel and retry buttons
     *
     * @param message
     * @param onCancel
     * @param onRetry
     * @param dismiss
     * @return - Returns AlertDialog
     */
    public AlertDialog showCancelRetryError(String message, final DialogInterface.OnClickListener onCancel,
                                            final DialogInterface.OnClickListener onRetry,
                                            final DialogInterface.OnDismissListener dismiss) {
        // The message goes in the title slot and the body is null. Cancel is negative, so back
        // also calls onCancel.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        hideCancelRetryDialog();
        String cancelText = isValidContext ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        return resetCancelRetryDialog(showError(message, null, null, null, cancelText, onCancel, retryText, onRetry, dismiss));
    }

    /**
     * Show an error with a title, a message and cancel and retry buttons
     *
     * @param title
     * @param message
     * @param onCancel
     * @param onRetry
     * @param dismiss
     * @return - Returns AlertDialog
     */
    public AlertDialog showCancelRetryError(String title, String message, final DialogInterface.OnClickListener onCancel,
                                            final DialogInterface.OnClickListener onRetry,
                                            final DialogInterface.OnDismissListener dismiss) {
        // Same as the overload above, but with a separate title and body.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        hideCancelRetryDialog();
        String cancelText = isValidContext ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        return resetCancelRetryDialog(showError(title, message, null, null, cancelText, onCancel, retryText, onRetry, dismiss));
    }

    /**
     * Show server error with logout and try again options
     *
     * @param onLogout
     * @param onRetry
     * @return - Returns AlertDialog
     */
    public AlertDialog showServerErrorWithLogoutOption(final DialogInterface.OnClickListener onLogout,
                                                       final DialogInterface.OnClickListener onRetry) {
        // No hideCancelRetryDialog call here, but resetCancelRetryDialog dismisses any earlier
        // cancel/retry dialog before storing this one.
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isValidContext = ionActivity != null;
        String appName = isValidContext ? AppUtils.getAppName(ionActivity) : DEFAULT_BLANK;
        String message = isValidContext ? ionActivity.getString(R.string.server_error_message, appName) : DEFAULT_BLANK;
        String logoutText = isValidContext ? ionActivity.getString(R.string.logout) : DEFAULT_BLANK;
        String retryText = isValidContext ? ionActivity.getString(R.string.retry) : DEFAULT_BLANK;
        // The message is the title with no body; logout is negative, so back also calls onLogout.
        return resetCancelRetryDialog(showError(message, null, null, null, logoutText, onLogout, retryText, onRetry));
    }


    /**
     * Show a simple error dialog
     * <p/>
     * This dialog is tracked so that hideErrorDialogs will dismiss it
     *
     * @param title
     * @param message
     * @param positiveText
     * @param onPositive
     * @return - Returns AlertDialog
     */
    public AlertDialog showError(String title, String message, String positiveText,
                                 final DialogInterface.OnClickListener onPositive) {
        // Returns null when the activity is gone. When the activity is finishing, the dialog is
        // still built and tracked but not shown.
        AlertDialog dialog = null;
        final IonActivity ionActivity = ionActivityWeakReference.get();
        if (ionActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ionActivity);
            if (title != null) {
                builder.setTitle(title);
            }
            // A null message leaves the body empty.
            builder.setMessage(message);
            // Back cancels the dialog, but a touch outside does not.
            builder.setCancelable(true);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, onPositive);
            }
            final AlertDialog alertDialog = builder.create();
            // Global listeners and the event reporter hear about it only when the window really
            // appears.
            alertDialog.setOnShowListener(shownDialog -> onShowGlobalListener(DIALOG_TYPE_ERROR, shownDialog));
            // Untracks itself so hideErrorDialogs does not keep dismissed dialogs. alertDialog is
            // captured because the listener's parameter is only a DialogInterface.
            alertDialog.setOnDismissListener(dismissedDialog ->{
                onDismissGlobalListener(DIALOG_TYPE_ERROR, dismissedDialog);
                synchronized (errorDialogs) {
                    errorDialogs.remove(alertDialog);
                }
            });
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
            }
            alertDialog.setCanceledOnTouchOutside(false);
            // Added before showSafely, so a dismissal right after showing finds the entry to
            // remove.
            synchronized (errorDialogs) {
                errorDialogs.add(alertDialog);
            }
            dialog = alertDialog;
            if (!ionActivity.isFinishing()) {
                showSafely(alertDialog);
            }
            // Sent at build time, even when the dialog is not shown, and carries the title; the
            // show listener later reports its own event when the window appears. Map.of rejects
            // null values, hence the title check.
            OrionEventReporterFactory.getInstance().reportEvent("ALERT_VIEW_SHOW",
                    "GENERAL", title != null ? new HashMap<>(Map.of("Title", title)) : null);
        }
        return dialog;
    }

    /**
     * Show a simple error dialog
     * <p/>
     * This dialog is tracked so that hideErrorDialogs will dismiss it
     *
     * @param title
     * @param message
     * @param neutralText
     * @param onNeutralClick
     * @param negativeText
     * @param onNegativeClick
     * @param positiveText
     * @param onPositiveClick
     * @param dismissListener
     * @return - Returns AlertDialog
     */
    public AlertDialog showError(String title, String message, String neutralText,
                                 final DialogInterface.OnClickListener onNeutralClick, String negativeText,
                                 final DialogInterface.OnClickListener onNegativeClick, String positiveText,
                                 final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnDismissListener dismissListener) {
        // Buttons are added only for non-null labels, in neutral, negative, positive order.
        // Returns null when the activity is gone.
        AlertDialog dialog = null;
        final IonActivity ionActivity = ionActivityWeakReference.get();
        if (ionActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ionActivity);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setCancelable(true);
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, onNeutralClick);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, onNegativeClick);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, onPositiveClick);
            }
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(shownDialog -> onShowGlobalListener(DIALOG_TYPE_ERROR, shownDialog));
            // Order on dismissal: global listeners, then the caller's listener, then removal from
            // errorDialogs.
            alertDialog.setOnDismissListener(dismissedDialog -> {
                onDismissGlobalListener(DIALOG_TYPE_ERROR, dismissedDialog);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dismissedDialog);
                }
                synchronized (errorDialogs) {
                    errorDialogs.remove(alertDialog);
                }
            });
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
            }
            alertDialog.setCanceledOnTouchOutside(false);
            // Touch outside is off, so this covers a back press. The caller's negative listener
            // gets a new DialogInterface whose cancel and dismiss do nothing, not this alert, with
            // which set to BUTTON_NEGATIVE. Cancelling still dismisses the alert, so the dismiss
            // listener above runs too.
            if (onNegativeClick != null) {
                // Cancelling the dialog acts like a click on the negative button
                alertDialog.setOnCancelListener(cancelledDialog -> onNegativeClick.onClick(new DialogInterface() {
                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void dismiss() {

                    }
                }, DialogInterface.BUTTON_NEGATIVE));
            }

            dialog = alertDialog;
            // Tracked even when the activity is finishing and the dialog is never shown.
            synchronized (errorDialogs) {
                errorDialogs.add(alertDialog);
            }
            if (!ionActivity.isFinishing()) {
                showSafely(alertDialog);
            }
            OrionEventReporterFactory.getInstance().reportEvent("ALERT_VIEW_SHOW",
                    "GENERAL", title != null ? new HashMap<>(Map.of("Title", title)) : null);
        }
        return dialog;
    }

    /**
     * Show a simple error dialog
     * <p/>
     * This dialog is tracked so that hideErrorDialogs will dismiss it
     *
     * @param title
     * @param message
     * @param neutralText
     * @param onNeutralClick
     * @param negativeText
     * @param onNegativeClick
     * @param positiveText
     * @param onPositiveClick
     * @return - Returns AlertDialog
     */
    public AlertDialog showError(String title, String message, String neutralText,
                                 final DialogInterface.OnClickListener onNeutralClick, String negativeText,
                                 final DialogInterface.OnClickListener onNegativeClick, String positiveText,
                                 final DialogInterface.OnClickListener onPositiveClick) {
        // Same dialog with no caller dismiss listener.
        return showError(title, message, neutralText, onNeutralClick, negativeText, onNegativeClick, positiveText, onPositiveClick, null);
    }

    /**
     * Show a semi-transparent progress indicator over the view
     * <p>
     * This can be cancelled by a hideProgressDialog method call.
     *
     */
    public Dialog showProgressDialog() {
        // The class-wide lock makes the check and the create one step. Pending acknowledgments are
        // cleared because the spinner covers the screen.
        synchronized (DialogController.class) {
            IonActivity ionActivity = ionActivityWeakReference.get();
            hideAcknowledgment();
            if (ionActivity != null && !ionActivity.isFinishing()) {
                // A spinner that is already showing is reused, so repeated calls do not stack
                // dialogs. One that is not showing is overwritten below.
                if (isProgressDialogShowing()) {
                    return progressDialog;
                }
                // Listeners are attached before makeModal, because makeModal shows the dialog and
                // the show event would otherwise be missed. The spinner content is set after it is
                // shown.
                progressDialog = new AppCompatDialog(ionActivityWeakReference.get());
                progressDialog.setOnShowListener(di -> onShowGlobalListener(DIALOG_TYPE_PROGRESS, di));
                progressDialog.setOnDismissListener(di -> onDismissGlobalListener(DIALOG_TYPE_PROGRESS, di));
                makeModal(progressDialog);
                ProgressBar progressBar = new ProgressBar(ionActivityWeakReference.get());
                progressDialog.setContentView(progressBar);
            }
            // With no live activity this returns whatever the field already holds, which may be
            // null.
            return progressDialog;
        }
    }

    public Dialog showProgressMessageDialog(String progressMessage) {
        synchronized (DialogController.class) {
            IonActivity ionActivity = ionActivityWeakReference.get();
            hideAcknowledgment();
            if (ionActivity != null && !ionActivity.isFinishing()) {
                // Unlike the spinner, a showing message dialog is replaced, so the new text always
                // appears. The nested lock is reentrant.
                if (isProgressMessageDialogShowing()) {
                    hideProgressMessageDialog();
                }
                progressMessageDialog = new AppCompatDialog(ionActivityWeakReference.get());
                progressMessageDialog.setOnShowListener(di -> onShowGlobalListener(DIALOG_TYPE_PROGRESS, di));
                progressMessageDialog.setOnDismissListener(di -> onDismissGlobalListener(DIALOG_TYPE_PROGRESS, di));
                // Content and text are set before makeModal shows the dialog, unlike the spinner.
                progressMessageDialog.setContentView(R.layout.progress_with_text);
                EditText textView = progressMessageDialog.findViewById(R.id.progressText);
                // If the layout has no progressText view, or the message is null, the layout's own
                // text stays.
                if (progressMessage != null && textView != null) {
                    textView.setText(progressMessage);
                }
                makeModal(progressMessageDialog);
            }
            return progressMessageDialog;
        }
    }

    /**
     * @return True if the progress dialog is showing
     */
    public boolean isProgressDialogShowing() {
        // False once the field is null or the dialog was dismissed.
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * @return True if the progress message dialog is showing
     */
    public boolean isProgressMessageDialogShowing() {
        // False once the field is null or the dialog was dismissed.
        return progressMessageDialog != null && progressMessageDialog.isShowing();
    }

    /**
     * Show the provided view in a full screen dialog
     * <p>
     * This can be dismissed by a hideFullScreenDialog method call.
     *
     */
    public AppCompatDialog showFullScreenDialog(View view) {
        // The dialog is built and returned even with no live activity, but it is shown only when
        // the activity is alive and not finishing.
        IonActivity ionActivity = ionActivityWeakReference.get();
        // A showing full-screen dialog is dismissed before it is replaced, so the tracked one is
        // the only one left to hide.
        hideFullScreenDialog();
        fullScreenDialog = new IonDialog(ionActivity, com.ixravio.ion.ui.R.style.IxravioThemeNoActionBar);
        // Listeners are set before showSafely so the show event is reported.
        fullScreenDialog.setOnShowListener(di -> onShowGlobalListener(DIALOG_TYPE_FULLSCREEN, di));
        fullScreenDialog.setOnDismissListener(di -> onDismissGlobalListener(DIALOG_TYPE_FULLSCREEN, di));
        Window window = fullScreenDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(com.ixravio.ion.ui.R.style.DialogNoAnimation);
        }
        fullScreenDialog.setContentView(view);
        // Not cancelable by back or touch outside, so hideFullScreenDialog or cleanup must close
        // it.
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setCanceledOnTouchOutside(false);
        if (ionActivity != null && !ionActivity.isFinishing()) {
            showSafely(fullScreenDialog);
        }
        return fullScreenDialog;
    }

    public static void showNotConnectedToast(IonActivity ionActivity) {
        // Throttle: shown at t, a call at t+600 ms is skipped, and one at t+1200 ms shows. The
        // time is updated only when a toast is shown.
        if (ionActivity != null && !ionActivity.isFinishing() && (lastNotConnectedToastTime == 0
                || (System.currentTimeMillis() - lastNotConnectedToastTime) > 1000)) {
            lastNotConnectedToastTime = System.currentTimeMillis();
            LayoutInflater inflater = ionActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.not_connected_toast,
                    ionActivity.findViewById(R.id.toast_layout_not_connected));

            TextView text = layout.findViewById(R.id.textNotConnected);
            text.setText(ionActivity.getString(R.string.server_error_not_connected));

            // Built with a custom view rather than makeText, so it spans the bottom of the screen.
            Toast toast = new Toast(ionActivity);
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    public AlertDialog showChromeMissingError(final DialogInterface.OnClickListener onRetry) {
        // cleanup runs first, so no other tracked dialog or toast stays under this one. Unlike the
        // other methods, this one needs a live activity, as getString is called on it without a
        // check.
        cleanup();
        IonActivity ionActivity = ionActivityWeakReference.get();
        String message = ionActivity.getString(R.string.system_error_message);
        String detail = ionActivity.getString(R.string.system_chrome_detail);
        String closeButton = ionActivity.getString(R.string.close);
        // Retry is added only when onRetry is given, because a null label skips the positive
        // button.
        String retryButton = onRetry != null ? ionActivity.getString(R.string.error_retry) : null;
        // Close is in the negative slot with a listener, so a back press also takes the close
        // path.
        return showError(message, detail, null, null, closeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is read again at click time, because the one read above may since
                // have been collected.
                final IonActivity ionActivity = ionActivityWeakReference.get();
                if (ionActivity != null) {
                    ionActivity.finishAffinity();
                }
                // Ends the process right after the activity stack is finished, so nothing after
                // the click runs.
                System.exit(0);
            }
        }, retryButton, onRetry);
    }

    /**
     * @param id
     * @param detail
     * @param okayButton
     * @param onOkay
     * @param cancelButton
     * @param onCancel
     * @param retryButton
     * @param onRetry
     * @param dismiss
     * @return AlertDialog
     */
    protected AlertDialog showConfirmationDialog(int id, int detail, int okayButton,
                                                 final DialogInterface.OnClickListener onOkay, int cancelButton,
                                                 final DialogInterface.OnClickListener onCancel, int retryButton,
                                                 final DialogInterface.OnClickListener onRetry,
                                                 final DialogInterface.OnDismissListener dismiss) {
        // Arguments are resource ids: okayButton becomes the neutral button with onOkay,
        // cancelButton the negative with onCancel, retryButton the positive with onRetry.
        // NO_BUTTON omits one. These dialogs are not kept in errorDialogs or the cancel/retry
        // slot, so cleanup does not dismiss them. Back dismisses without a button callback.
        AlertDialog dialog = null;
        final IonActivity ionActivity = ionActivityWeakReference.get();
        if (ionActivity != null && !ionActivity.isFinishing()) {
            // The title and message ids must be real resources; there is no NO_BUTTON check for
            // them.
            String title = ionActivity.getString(id);
            String message = ionActivity.getString(detail);
            String cancel = nullOrString(okayButton);
            String confirm = nullOrString(cancelButton);
            String settings = nullOrString(retryButton);

            AlertDialog.Builder builder = new AlertDialog.Builder(ionActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            if (cancel != null) {
                builder.setNeutralButton(cancel, onOkay);
            }
            if (confirm != null) {
                builder.setNegativeButton(confirm, onCancel);
            }
            if (settings != null) {
                builder.setPositiveButton(settings, onRetry);
            }
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(shownDialog -> onShowGlobalListener(DIALOG_TYPE_CONFIRMATION, shownDialog));
            // The global listeners get the CONFIRMATION type, then the caller's dismiss listener
            // runs.
            alertDialog.setOnDismissListener(dismissedDialog -> {
                onDismissGlobalListener(DIALOG_TYPE_CONFIRMATION, dismissedDialog);
                if (dismiss != null) {
                    dismiss.onDismiss(dismissedDialog);
                }
            });
            dialog = alertDialog;
            showSafely(alertDialog);
        }
        return dialog;
    }


    /**
     * @param id
     * @param detail
     * @param okayButton
     * @param onOkay
     * @param cancelButton
     * @param onCancel
     * @param retryButton
     * @param onRetry
     * @return AlertDialog
     */
    protected AlertDialog showConfirmationDialog(int id, int detail, int okayButton,
                                                 final DialogInterface.OnClickListener onOkay,
                                                 int cancelButton,
                                                 final DialogInterface.OnClickListener onCancel,
                                                 int retryButton,
                                                 final DialogInterface.OnClickListener onRetry) {
        // Same dialog with no caller dismiss listener.
        return showConfirmationDialog(id, detail, okayButton, onOkay, cancelButton, onCancel, retryButton, onRetry, null);
    }


    /**
     * If the parameter is NO_BUTTON return null, otherwise return the string
     *
     * @param id
     * @return
     */
    private String nullOrString(int id) {
        // Also returns null when the activity is gone, which leaves that button off too.
        if (id == NO_BUTTON) {
            return null;
        } else {
            IonActivity ionActivity = ionActivityWeakReference.get();
            return ionActivity != null ? ionActivity.getString(id) : null;
        }
    }

    private String appendErrorMessage(@Nullable VolleyError error, String errorMessage) {
        // errorMessage must be non-null. The callers pass either resource text or the blank
        // default.
        final StringBuilder builder = new StringBuilder(errorMessage);
        if (error != null) {
            String message = error.getMessage();
            if (message != null) {
                builder.append(" : ");
                builder.append(message);
            }
        }
        return builder.toString();
    }

    /**
     * Static, so dialogs from every controller reach the same listeners. The event is reported
     * first, then listeners run under the set's lock.
     */
    private static void onShowGlobalListener(@DialogType int type, DialogInterface dialog) {
        String checkpointName = getDialogCheckpointName(type, true);
        OrionEventReporterFactory.getInstance().reportEvent(checkpointName, "GENERAL", null);
        synchronized (globalDialogListeners) {
            for (OnDialogListener listener : globalDialogListeners) {
                listener.onShow(type, dialog);
            }
        }
    }

    /**
     * Mirrors onShowGlobalListener with the _DISMISS event name.
     */
    private static void onDismissGlobalListener(@DialogType int type, DialogInterface dialog) {
        String checkpointName = getDialogCheckpointName(type, false);
        OrionEventReporterFactory.getInstance().reportEvent(checkpointName, "GENERAL", null);
        synchronized (globalDialogListeners) {
            for (OnDialogListener listener : globalDialogListeners) {
                listener.onDismiss(type, dialog);
            }
        }
    }

    /**
     * Examples: ERROR with isOnShow true gives ALERT_VIEW_SHOW; PROGRESS with false gives
     * PROGRESS_DIALOG_DISMISS; an int outside the four constants gives DIALOG_SHOW or
     * DIALOG_DISMISS.
     */
    private static String getDialogCheckpointName(@DialogType int type, boolean isOnShow) {
        String dialogCheckPoint = "";
        switch (type) {
            case DIALOG_TYPE_ERROR:
                dialogCheckPoint = "ALERT_VIEW";
                break;
            case DIALOG_TYPE_PROGRESS:
                dialogCheckPoint = "PROGRESS_DIALOG";
                break;
            case DIALOG_TYPE_FULLSCREEN:
                dialogCheckPoint = "FULLSCREEN_DIALOG";
                break;
            case DIALOG_TYPE_CONFIRMATION:
                dialogCheckPoint = "CONFIRMATION_DIALOG";
                break;
            default:
                dialogCheckPoint = "DIALOG";
                break;
        }
        return dialogCheckPoint.concat(isOnShow ? "_SHOW" : "_DISMISS");
    }

    /**
     * Dialog listener interface to help track lifecycle of standard dialogs like progress dialog, fullscreen dialog and error dialog
     */
    public interface OnDialogListener {
        /**
         * Called when a dialog gets shown
         *
         * @param dialogType - Type of dialog
         * @param dialog     - Instance of dialog which is being shown
         */
        void onShow(@DialogController.DialogType int dialogType, DialogInterface dialog);

        /**
         * Called when a dialog gets dismissed
         *
         * @param dialogType - Type of dialog
         * @param dialog     - Instance of dialog which is being dismissed
         */
        void onDismiss(@DialogController.DialogType int dialogType, DialogInterface dialog);
    }
}
