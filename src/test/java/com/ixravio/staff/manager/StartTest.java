package com.ixravio.staff.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.staff.manager.activities.StaffManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsGettingStarted() {
        StaffManagerActivity activity = Robolectric.buildActivity(StaffManagerActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GettingStartedActivity.class.getName(), next.getComponent().getClassName());
    }
}
