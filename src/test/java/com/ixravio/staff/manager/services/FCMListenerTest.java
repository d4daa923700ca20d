/*
 * Feeds Firebase notification messages to `FCMListener` directly, then checks the result depending
 * on whether `StaffManagerActivity` is resumed, stopped or destroyed. The result can be a posted
 * notification, a vibration or a sound. `message` builds each `RemoteMessage` from the bundle keys
 * that Firebase uses for notification messages. Each notification is looked up by the `hashCode`
 * of its message id. Sound and vibration are read from Robolectric's `MediaPlayer` and `Vibrator`
 * shadows.
 */
package com.ixravio.staff.manager.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.io.IOException;

@RunWith(FreshProcess.class)
public class FCMListenerTest {

    /** A notification message as Firebase hands it to the service. */
    private static RemoteMessage message(String id, String title, String body) {
        Bundle bundle = new Bundle();
        // The message id matters because the tests find each posted notification by the `hashCode`
        // of this id.
        bundle.putString("google.message_id", id);
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        bundle.putString("gcm.notification.click_action", "OPEN_MESSAGE");
        return new RemoteMessage(bundle);
    }

    private static void receive(RemoteMessage message) {
        // Each call builds and creates a new service instance, then calls `onMessageReceived` on
        // it directly.
        Robolectric.buildService(FCMListener.class).create().get().onMessageReceived(message);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager shade() {
        return shadowOf(notificationManager());
    }

    @Test
    public void messageWhileAwayPostsNotificationThatOpensTheApp() throws Exception {
        ActivityController<StaffManagerActivity> app = Robolectric.buildActivity(StaffManagerActivity.class).setup();
        // Pausing and stopping puts the app in the background before the message arrives.
        app.pause().stop();

        receive(message("m-1", "New message", "Room 4 needs help"));

        assertEquals("StaffManager", notificationManager().getNotificationChannel("com.ixravio.staff.manager").getName());
        // For example, message `m-1` is posted under the id `"m-1".hashCode()`.
        Notification notification = shade().getNotification("m-1".hashCode());
        assertEquals("com.ixravio.staff.manager", notification.getChannelId());
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 4 needs help", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent must target `StaffManagerActivity` and carry the message's click action
        // as its action.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StaffManagerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("OPEN_MESSAGE", tap.getAction());

        // A second message with the same click action: each notification opens the app once.
        receive(message("m-1b", "New message", "Room 6 needs help"));
        // `PendingIntent.send()` throws `CanceledException` for a cancelled intent. So both sends
        // succeeding shows that the second notification did not cancel the first one's intent.
        notification.contentIntent.send();
        shade().getNotification("m-1b".hashCode()).contentIntent.send();
    }

    @Test
    public void messageAfterTheAppClosedIsNotified() {
        // Registers the default notification sound as playable media with a duration of 500 ms and
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<StaffManagerActivity> app = Robolectric.buildActivity(StaffManagerActivity.class).setup();
        // One listener instance is kept and used both before and after the activity is destroyed.
        FCMListener listener = Robolectric.buildService(FCMListener.class).create().get();
        listener.onMessageReceived(message("m-3", "New message", "Room 7 needs help"));
        app.pause().stop().destroy();

        listener.onMessageReceived(message("m-4", "New message", "Room 8 needs help"));

        // The message that arrives after `destroy` still gets a notification.
        assertNotNull(shade().getNotification("m-4".hashCode()));
    }

    @Test
    public void aSoundThatCannotBePreparedLetsTheNextMessageSound() throws Exception {
        // Every file-descriptor source maps to the same key, so the exception on the next line
        // applies to any sound opened from a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "new_message_default");
        ShadowMediaPlayer.addException(DataSource.toDataSource("new_message_default"), new IOException("unplayable"));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        receive(message("m-5", "New message", "Room 9 needs help"));
        // The vibration happens even though the sound could not be prepared.
        assertTrue(shadowOf(vibrator).isVibrating());

        // The next message queues the sound again, and vibrates, once the player gave up on it.
        long end = System.currentTimeMillis() + 5000;
        for (int i = 0; ; i++) {
            // Cancelling first means `isVibrating` reflects only the message sent in this round.
            // The index keeps every message id unique.
            vibrator.cancel();
            receive(message("m-6-" + i, "New message", "Room 9 needs help"));
            if (shadowOf(vibrator).isVibrating()) {
                break;
            }
            // Gives up after 5 seconds of 50 ms rounds.
            assertTrue("no sound after a failed one", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void messageWhileInFrontVibratesInsteadOfNotifying() {
        // The device's part: its default notification sound is a playable file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The activity is left resumed, which is the app in front.
        Robolectric.buildActivity(StaffManagerActivity.class).setup();
        int before = shade().size();

        receive(message("m-2", "New message", "Room 5 needs help"));

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration lasts 1000 ms.
        assertEquals(1000L, shadowOf(vibrator).getMilliseconds());
        // No notification was added while the app was in front.
        assertEquals(before, shade().size());
    }
}
