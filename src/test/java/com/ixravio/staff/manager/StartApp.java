package com.ixravio.staff.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixravio.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric against the stand-in, doing only Android's part: Robolectric
 * creates the application, this launches StaffManagerActivity and then starts each activity the
 * app starts, in turn, printing every screen reached. Not a test of the suite (no "Test" suffix):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.server();
        StandIn.firebase();
        StandIn.androidId();
        Application app = RuntimeEnvironment.getApplication();
        // The app's own launcher intent starts the chain of screens.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each started intent's class is built and set up in turn; the loop ends when nextStarted
        // returns null.
        for (Activity screen; next != null; next = nextStarted(screen)) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        }
    }

    /** What the app starts next, waiting while its requests are answered; null once it starts nothing more. */
    private static Intent nextStarted(Activity screen) throws InterruptedException {
        // Polls for 5 seconds in 20 ms steps, about 250 polls, idling the main looper each time so
        // posted work and request answers get processed.
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // reported only once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }
}
