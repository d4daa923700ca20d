/*
 * Tracks which activity is in front by keeping it in the application's currentWeakActivity, and
 * tells the application when the app moves between foreground and background. Created and started
 * activities fill that slot only when it is empty or its activity was collected; resumed
 * activities always take it, and paused ones clear it. A stop reports background only if
 * getCurrentActivity finds no activity. So moving from A to B does not report background, because
 * B is started and resumed before A stops.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;

import java.lang.ref.WeakReference;

public class IonActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = IonActivityLifecycleCallbacks.class.getSimpleName();
    /**
     * Shared with the application; the created, started, resumed and paused callbacks all write
     * its currentWeakActivity field.
     */
    protected IonApplication ionApplication;

    public IonActivityLifecycleCallbacks(IonApplication ionApplication) {
        this.ionApplication = ionApplication;
    }

    private void log(Activity activity, String event) {
        Logger.d(activity.getClass()
                         .getSimpleName(), event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        log(activity, "onActivityCreated");
        if (ionApplication.currentWeakActivity == null || ionApplication.currentWeakActivity.get() == null) {
            ionApplication.currentWeakActivity = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "onActivityStarted");
        if (ionApplication.currentWeakActivity == null || ionApplication.currentWeakActivity.get() == null) {
            ionApplication.currentWeakActivity = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The static flag makes APP_DISPLAYED report only on the first resume while the flag stays
        // true; the foreground change is signaled on every resume.
        if (IonApplication.appDisplayed == false) {
            IonApplication.appDisplayed = true;
            OrionEventReporterFactory.getInstance()
                                     .reportEvent("APP_DISPLAYED",
                                                  "GENERAL",
                                                  null);
        }
        ionApplication.handleAppStateChange(false);
        log(activity, "onActivityResumed");
        ionApplication.currentWeakActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "onActivityPaused");
        // Cleared so that a stop with no newly resumed activity, such as after pressing Home, is
        // treated as going to the background.
        ionApplication.currentWeakActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "onActivityStopped");
        if (ionApplication.getCurrentActivity() == null) {
            Logger.d(TAG, "Activity is currently null, putting the app in background.");
            ionApplication.handleAppStateChange(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        log(activity, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "onActivityDestroyed");
    }
}
