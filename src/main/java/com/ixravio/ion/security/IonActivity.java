package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.android.volley.RequestQueue;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Base activity of every Ion screen. It owns the screen's dialogs, tags the requests it issues so
 * they are cancelled with it, launches activities for a result that keeps its request code, and
 * tracks the Ion activity in front.
 */
public abstract class IonActivity extends AppCompatActivity implements IonRequestContext {

    private static final String REQUEST_CODE = "REQUEST_CODE";

    /**
     * Weak, so this static reference does not keep a destroyed activity alive.
     */
    private static WeakReference<IonActivity> currentActivity;

    /**
     * Set from the server capability; when true the window may be captured.
     */
    public static boolean allowInsecureWindowCapability;

    /**
     * Set once device storage initialisation has run for this launch; false re-arms it.
     */
    public static boolean isFirstActivityAccessSet;

    /**
     * Log tag naming the class and this instance.
     */
    final String instanceTag = getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));

    // The random UUID keeps two instances of the same activity class from sharing a tag.
    private final String queueTag = getClass().getCanonicalName() + UUID.randomUUID();

    protected final DialogController dialogs = new DialogController(this);

    /**
     * The REQUEST_CODE extra of the last launch, put back on a result that carries none.
     */
    private Integer launchRequestCode;

    /**
     * Registered as a field initialiser, before the activity is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::deliverResult);

    public static IonActivity getCurrentIONBaseActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Returns true once, until isFirstActivityAccessSet is cleared again.
     */
    public static boolean isFirstActivityAccess() {
        boolean first = !isFirstActivityAccessSet;
        isFirstActivityAccessSet = true;
        return first;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate, so the listener also sees fragments restored during
        // it.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentAttachListener(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the permission screen, or re-requests from it, while permissions are missing.
        PermissionActivity.checkPermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so it holds the most recently resumed Ion activity.
        currentActivity = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels every request this instance tagged in addRequest, so no response reaches a
        // destroyed screen.
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.cancelAll(queueTag);
        }
        // Also drops failed requests parked under this tag for a later retry.
        RequestHelper.cancelPendingFailedRequests(queueTag);
        // Cleared only if it still points here, since another activity may have resumed since.
        if (getCurrentIONBaseActivity() == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    public DialogController getDialogs() {
        return dialogs;
    }

    public void startActivityWithResult(Intent intent) {
        startActivityWithResult(intent, null);
    }

    public void startActivityWithResult(Intent intent, @Nullable ActivityOptionsCompat options) {
        // One value per activity. A later launch overwrites it, and a launch without the extra
        // clears it, so that result passes unchanged.
        launchRequestCode = intent.hasExtra(REQUEST_CODE) ? intent.getIntExtra(REQUEST_CODE, 0) : null;
        resultLauncher.launch(intent, options);
    }

    private void deliverResult(ActivityResult result) {
        Intent data = result.getData();
        // A result that already carries REQUEST_CODE is left as is. A result with no data gets a
        // new Intent holding only the code.
        if (launchRequestCode != null && (data == null || !data.hasExtra(REQUEST_CODE))) {
            data = data == null ? new Intent() : data;
            data.putExtra(REQUEST_CODE, launchRequestCode.intValue());
            // Rebuilt so that a newly made Intent can replace null data.
            result = new ActivityResult(result.getResultCode(), data);
        }
        onActivityWithResult(result);
    }

    /**
     * Receives the result of startActivityWithResult; its data carries the launch's REQUEST_CODE.
     */
    public void onActivityWithResult(ActivityResult result) {
    }

    /**
     * Covers the screen with the splash; a splash already showing is kept.
     */
    public void showSplash() {
        // A dialog that exists but is hidden is replaced with a new splash. Repeated calls while
        // one is showing do nothing.
        if (dialogs.fullScreenDialog == null || !dialogs.fullScreenDialog.isShowing()) {
            View splash = new View(this);
            splash.setBackgroundResource(com.ixravio.ion.ui.R.drawable.splash_screen);
            dialogs.showFullScreenDialog(splash);
        }
    }

    public void hideSplash() {
        dialogs.hideFullScreenDialog();
    }

    protected void enableSecureWindow() {
        // The capability is checked on each call, so a change applies only when this runs again.
        if (allowInsecureWindowCapability) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Shows the overflow menu as a popup even on devices with a menu key. Safe before onCreate.
     */
    protected void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Private platform field set through reflection. If it is missing or inaccessible, the
            // failure is only logged and the menu stays as it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.d(instanceTag, "Unable to force the overflow menu");
        }
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        // The tag ties the request to this instance, so onDestroy cancels it.
        request.setTag(queueTag);
        RequestQueue queue = IonApplication.getInstance().getQueue();
        // Without a queue, the request is returned unsent and none of its callbacks ever run.
        if (queue != null) {
            queue.add(request);
        }
        return request;
    }

    @Override
    public String getBaseUrl() {
        // Delegated, so every screen uses the base URL the application holds at the time of the
        // call.
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public Context getIonContext() {
        return this;
    }
}
