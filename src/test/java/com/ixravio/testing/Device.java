package com.ixravio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part around the app in a test: the task's activity stack with the lifecycle Android
 * gives it (launch flags, launch modes, results to the caller, translucent screens), the browser
 * for Custom Tabs, and the user's taps on views, menus and dialogs.
 */
public final class Device {

    /** One entry of the task: an app activity, or a browser page (no controller). */
    private static final class Screen {
        /**
         * Null for a browser page.
         */
        ActivityController<? extends Activity> controller;
        Intent intent;
        Screen caller;
        /**
         * -1 means the screen was started without a result. Results are delivered only for codes
         * of 0 or more.
         */
        int requestCode = -1;
        boolean translucent;
        /**
         * A new Screen starts at 0, STOPPED, until push sets it up.
         */
        int state;

        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    private static final int STOPPED = 0, PAUSED = 1, RESUMED = 2;

    private final List<Screen> stack = new ArrayList<>();
    /**
     * Starts seen but not yet opened. Only one is opened per round, so each one sees the stack the
     * previous one left.
     */
    private final List<ShadowActivity.IntentForResult> queued = new ArrayList<>();
    /**
     * Used only to read the activities the app started. It holds the activity most recently set
     * up.
     */
    private Activity anyActivity;

    /** Starts the app from the launcher. */
    public Device launch() {
        Intent intent = pm().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        return settle();
    }

    /** Runs the main looper and follows what the app started and finished, until nothing changes. */
    public Device settle() {
        // Capped at 200 rounds, so an app that keeps starting activities fails instead of hanging.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands out the last start first; the app's starts are taken in their order.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; anyActivity != null
                    && (next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null; ) {
                // Robolectric returns the most recent start first, so starts A then B come out as
                // B, A. Inserting at 0 restores A, B.
                started.add(0, next);
            }
            queued.addAll(started);
            if (!queued.isEmpty()) {
                ShadowActivity.IntentForResult next = queued.remove(0);
                open(next.intent, next.requestCode);
                continue;
            }
            Screen done = null;
            // The topmost finishing screen is closed first, and its result is delivered.
            for (Screen s : stack) {
                if (s.controller != null && s.activity().isFinishing()) {
                    done = s;
                }
            }
            if (done == null) {
                return this;
            }
            close(done, true);
        }
        throw new AssertionError("the app keeps starting activities");
    }

    /** Settles until the condition holds; network answers come on other threads. */
    public Device until(BooleanSupplier condition) {
        return until(10, condition);
    }

    public Device until(int seconds, BooleanSupplier condition) {
        // The long multiplication avoids int overflow: 10 seconds gives 10000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Settling before each check runs what other threads have posted to the main looper.
            settle();
            if (condition.getAsBoolean()) {
                return this;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out with " + describe());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity in front, or null when a browser page or nothing is in front. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " in front, found " + describe());
        }
        return (T) top;
    }

    public boolean inFront(Class<? extends Activity> type) {
        return type.isInstance(top());
    }

    /** The browser page in front, or null. */
    public Intent page() {
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A screen without a controller is a browser page.
        return top != null && top.controller == null ? top.intent : null;
    }

    /** Does the browser's part for the page in front: the sign-in page answers, its redirect goes to the app. */
    public Device browse() {
        Intent page = page();
        if (page == null) {
            throw new AssertionError("no browser page in front, found " + describe());
        }
        Intent redirect = StandIn.browse(page);
        // The redirect is opened without a request code, so the page itself gets no result.
        open(redirect, -1);
        return settle();
    }

    /** The back key. */
    public Device back() {
        // The stack must not be empty.
        Screen top = stack.get(stack.size() - 1);
        if (top.controller == null) {
            // A browser page has no activity. Closing it gives its caller RESULT_CANCELED with no
            // data.
            close(top, true);
        } else {
            // The activity handles back itself. If it finishes, settle closes it.
            top.activity().onBackPressed();
        }
        return settle();
    }

    public Device click(int viewId) {
        return click(top().findViewById(viewId));
    }

    public Device click(View view) {
        view.performClick();
        return settle();
    }

    public Device longClick(View view) {
        if (!view.performLongClick()) {
            throw new AssertionError("nothing handled the long click on " + view);
        }
        return settle();
    }

    public Device menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        return settle();
    }

    /** The dialog showing last, or null. */
    public static AlertDialog dialog() {
        Dialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs still showing count, and the last one shown wins.
            if (d.isShowing() && d instanceof AlertDialog) {
                latest = d;
            }
        }
        return (AlertDialog) latest;
    }

    /** Taps the button with this text on the dialog showing last. */
    public Device dialogButton(CharSequence text) {
        AlertDialog dialog = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            // Only a visible button whose text matches exactly is tapped.
            if (button != null && button.getVisibility() == View.VISIBLE && text.toString().contentEquals(button.getText())) {
                button.performClick();
                return settle();
            }
        }
        throw new AssertionError("no dialog button " + text);
    }

    /** Ends every screen, as when the process goes away. */
    public void close() {
        while (!stack.isEmpty()) {
            // Screens are removed from the top down, with no results delivered.
            remove(stack.get(stack.size() - 1), false);
        }
        // This runs what the destroy callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String describe() {
        StringBuilder b = new StringBuilder("[");
        for (Screen s : stack) {
            b.append(s.controller == null ? "browser " + s.intent.getData() : s.activity().getClass().getSimpleName()).append(' ');
        }
        return b.append(']').toString();
    }

    private void open(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Implicit intents resolve only to activities of the app's own package.
            component = resolve(intent);
        }
        if (component == null) {
            // An unresolved http or https VIEW intent becomes a browser page. Its caller is the
            // nearest activity, skipping pages.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && intent.getData().getScheme().startsWith("http")) {
                Screen page = new Screen();
                page.intent = intent;
                page.caller = front();
                page.requestCode = requestCode;
                push(page);
            }
            // Anything else leaves the app (the home screen, other apps).
            return;
        }
        ActivityInfo info;
        try {
            info = pm().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Every started component must be declared in the manifest.
            throw new AssertionError("not in the manifest: " + component);
        }
        int flags = intent.getFlags();
        // A caller is recorded only when a result was requested.
        Screen caller = requestCode >= 0 ? front() : null;
        // NEW_TASK together with CLEAR_TASK empties the task first, without delivering results.
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                remove(stack.get(stack.size() - 1), false);
            }
        }
        Screen existing = find(component);
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        // For CLEAR_TOP or singleTask, the screens above an existing instance are finished with
        // results. A single-top or singleTask instance then gets the new intent; any other is
        // recreated.
        if (existing != null && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask)) {
            if (singleTop || singleTask) {
                while (stack.get(stack.size() - 1) != existing) {
                    remove(stack.get(stack.size() - 1), true);
                }
                newIntent(existing, intent);
                return;
            }
            while (stack.get(stack.size() - 1) != existing) {
                remove(stack.get(stack.size() - 1), true);
            }
            remove(existing, true);
        } else if (existing != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            stack.remove(existing);
            stack.add(existing);
            newIntent(existing, intent);
            return;
        } else if (singleTop && existing != null && existing == stack.get(stack.size() - 1)) {
            newIntent(existing, intent);
            return;
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.caller = caller;
        screen.requestCode = requestCode;
        // Translucency decides whether the screens below stop or stay paused.
        screen.translucent = translucent(info);
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen.controller = Robolectric.buildActivity(type, intent);
        push(screen);
    }

    /** Puts a screen on top: the one below pauses, the new one comes up, the ones it hides stop. */
    private void push(Screen screen) {
        // Every resumed screen pauses before the new one is set up, as on a device.
        for (Screen s : stack) {
            pause(s);
        }
        stack.add(screen);
        if (screen.controller != null) {
            // Set before setup, so starts made during onCreate are picked up.
            anyActivity = screen.controller.get();
            screen.controller.setup();
            screen.state = RESUMED;
        }
        // Screens are stopped only after the new screen is resumed.
        hide();
    }

    /** A new intent for a screen that is, or is now, on top: delivered while it is not resumed. */
    private void newIntent(Screen screen, Intent intent) {
        for (Screen s : stack) {
            pause(s);
        }
        screen.controller.newIntent(intent);
        // A stopped screen is restarted between onNewIntent and onResume.
        if (screen.state == STOPPED) {
            screen.controller.restart();
        }
        screen.controller.resume();
        screen.state = RESUMED;
        hide();
    }

    /** Takes a screen off the task; its result goes to its caller, and the screen below comes back if it was on top. */
    private void close(Screen screen, boolean deliver) {
        // Only closing the top screen brings back the one below.
        boolean onTop = stack.get(stack.size() - 1) == screen;
        remove(screen, deliver);
        Screen below = onTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
        if (below != null && below.controller != null) {
            if (below.state == STOPPED) {
                below.controller.restart();
                below.state = PAUSED;
            }
            // A screen that finished on the result it got is not resumed.
            if (!below.activity().isFinishing()) {
                below.controller.resume();
                below.state = RESUMED;
            }
        }
    }

    /** Ends a screen and hands its result to its caller, which gets it once it is started. */
    private void remove(Screen screen, boolean deliver) {
        // The screen is taken off the stack first, so the checks below see the stack without it.
        stack.remove(screen);
        Activity activity = screen.activity();
        if (activity != null) {
            pause(screen);
        }
        if (deliver && screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
            // A caller that is now on top is started before it gets the result. A caller lower
            // down gets it while stopped.
            if (stack.get(stack.size() - 1) == screen.caller && screen.caller.state == STOPPED) {
                screen.caller.controller.restart();
                screen.caller.state = PAUSED;
            }
            // A browser page gives RESULT_CANCELED with no data.
            int resultCode = activity == null ? Activity.RESULT_CANCELED : shadowOf(activity).getResultCode();
            Intent data = activity == null ? null : shadowOf(activity).getResultIntent();
            shadowOf(screen.caller.activity()).receiveResult(screen.intent, resultCode, data);
        }
        if (activity != null) {
            // Only a screen that is not already stopped gets onStop; destroy always runs.
            if (screen.state != STOPPED) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
    }

    private static void pause(Screen s) {
        if (s.controller != null && s.state == RESUMED) {
            s.controller.pause();
            s.state = PAUSED;
        }
    }

    /** Stops every activity that an opaque screen above it hides. */
    private void hide() {
        boolean hidden = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (hidden && s.controller != null && s.state != STOPPED) {
                pause(s);
                s.controller.stop();
                s.state = STOPPED;
            }
            // This walks from the top down. Once an opaque screen is passed, everything below
            // stops. A browser page is never translucent, so it stops the activities under it.
            hidden |= !s.translucent;
        }
    }

    private Screen front() {
        // Skips browser pages.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller != null) {
                return stack.get(i);
            }
        }
        return null;
    }

    private Screen find(ComponentName component) {
        for (Screen s : stack) {
            // Matches by class name; the lowest instance in the stack wins.
            if (s.controller != null && s.activity().getClass().getName().equals(component.getClassName())) {
                return s;
            }
        }
        return null;
    }

    private static ComponentName resolve(Intent intent) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (ResolveInfo r : pm().queryIntentActivities(intent, 0)) {
            if (pkg.equals(r.activityInfo.packageName)) {
                return new ComponentName(pkg, r.activityInfo.name);
            }
        }
        return null;
    }

    private static boolean translucent(ActivityInfo info) {
        TypedArray a = RuntimeEnvironment.getApplication().getTheme().getResources().newTheme().obtainStyledAttributes(
                info.getThemeResource(), new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    private static PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }
}
