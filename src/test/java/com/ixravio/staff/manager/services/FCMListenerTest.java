package com.ixravio.staff.manager.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.testing.FreshProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(FreshProcess.class)
public class FCMListenerTest {

    /** A notification message as Firebase hands it to the service. */
    private static RemoteMessage message(String id, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", id);
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        bundle.putString("gcm.notification.click_action", "OPEN_MESSAGE");
        return new RemoteMessage(bundle);
    }

    private static void receive(RemoteMessage message) {
        Robolectric.buildService(FCMListener.class).create().get().onMessageReceived(message);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager shade() {
        return shadowOf(notificationManager());
    }

    @Test
    public void messageWhileAwayPostsNotificationThatOpensTheApp() {
        ActivityController<StaffManagerActivity> app = Robolectric.buildActivity(StaffManagerActivity.class).setup();
        app.pause().stop();

        receive(message("m-1", "New message", "Room 4 needs help"));

        assertEquals("StaffManager", notificationManager().getNotificationChannel("com.ixravio.staff.manager").getName());
        Notification notification = shade().getNotification("m-1".hashCode());
        assertEquals("com.ixravio.staff.manager", notification.getChannelId());
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 4 needs help", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StaffManagerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("OPEN_MESSAGE", tap.getAction());
    }

    @Test
    public void messageWhileInFrontVibratesInsteadOfNotifying() {
        // The device's part: its default notification sound is a playable file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.buildActivity(StaffManagerActivity.class).setup();
        int before = shade().size();

        receive(message("m-2", "New message", "Room 5 needs help"));

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1000L, shadowOf(vibrator).getMilliseconds());
        assertEquals(before, shade().size());
    }
}
