package com.ixravio.staff.manager.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.staff.manager.R;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.staff.manager.application.StaffManagerApplication;
import com.ixravio.staff.manager.constants.StaffManagerConstants;
import com.ixravio.staff.manager.models.NotificationMessage;

import java.util.Timer;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Class to handle notifications
 */
public class StaffManagerNotificationManager {

	/**
	 * Notification types supported by this application.
	 */
	public enum NotificationType {
		MESSAGES;

		private int notificationCnt;

		public int getId() {
			return this.ordinal();
		}

		public int getNotificationCount() {
			return notificationCnt;
		}

		public void setNotificationCount(int notificationCnt) {
			this.notificationCnt = notificationCnt;
		}
	}

	private static final String TAG = StaffManagerNotificationManager.class.getSimpleName();
	private static StaffManagerNotificationManager instance;
	private static final String CHANNEL_ID = "com.ixravio.staff.manager";
	private static final CharSequence CHANNEL_NAME = "StaffManager";
	private Timer locTimer = null;
	private final NotificationManager notificationManager;

	/**
	 * LED blink timing in milliseconds: 1000 ms on, then 500 ms off.
	 */
	private static final int ON_MS = 1000;
	private static final int OFF_MS = 500;

	private StaffManagerNotificationManager() {
		super();
		notificationManager = (NotificationManager) StaffManagerApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Gets the instance of Staff Manager Notification
	 *
	 * @return instance of Staff Manager Notification Manager
	 */
	public static StaffManagerNotificationManager getInstance() {
		if (instance == null) {
			instance = new StaffManagerNotificationManager();
		}
		return instance;
	}

	/**
	 * Creates the notification channel from system notification manager
	 */
	private void createNotificationChannel() {
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
		channel.setDescription("CareAware Staff Manager");
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Creates a new Messaging notification and plays the message sound
	 *
	 * @param notification notification to be displayed
	 */
	public void generateMessageNotification(NotificationMessage notification) {

		Log.d(TAG, "Generating message notification for Message ID = " + notification.getId());

		// Called for every message. Creating a channel that already exists only updates its name
		// and description, so repeating it is harmless.
		createNotificationChannel();
		Context context = StaffManagerApplication.getInstance();
		Intent intent = new Intent(context, StaffManagerActivity.class );
		intent.setAction(notification.getClickAction());

		//For existing StaffManagerActivity, reuse it and clear any activities on top of it
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The notification id is the request code, so each notification has a PendingIntent of its
		// own. FLAG_ONE_SHOT means only the first tap on it launches it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.getId().hashCode(), intent,
			PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(notification.getTitle())
			.setSmallIcon(R.mipmap.ic_launcher)
			.setColor(ContextCompat.getColor(context, com.ixravio.android.ux.R.color.BackgroundActive))
			.setContentText(notification.getBody())
			.setWhen(System.currentTimeMillis())
			.setContentIntent(pendingIntent)
			.setLights(Color.BLUE, ON_MS, OFF_MS)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setAutoCancel(true);

		// The hash of the message id is the notification id, so a repeated id replaces the earlier
		// notification. A null id throws here.
		notificationManager.notify(notification.getId().hashCode(), builder.build());

		// Pattern {0, 500} means no delay, then a 500 ms vibration. The beep is used instead when
		// a call is in progress.
		PeripheralManager.getInstance().playSoundFile(R.raw.new_message_default,
			new long[] {0L, StaffManagerConstants.DEFAULT_VIBRATION_TIME}, ToneGenerator.TONE_PROP_BEEP);
	}

	/**
	 * Updates the badge count for CareAware Staff Manager
	 */
	public void updateBadge() {
		int notificationCount = NotificationType.MESSAGES.getNotificationCount();
		Logger.d(TAG, "Updating badge " + notificationCount);
		// The count is never changed in this class. It comes from whatever called
		// setNotificationCount last.
		ShortcutBadger.applyCount(StaffManagerApplication.getInstance(), NotificationType.MESSAGES.getNotificationCount());
	}

	/**
	 * Removes all of the notifications in Staff Manager application
	 */
	public synchronized void removeAllNotifications() {
		Log.d(TAG, "Removing all notifications and timers.");
		notificationManager.cancelAll();
		cancelDisconnectionTimer();
	}

	/**
	 * Cancels the disconnection timer
	 */
	private void cancelDisconnectionTimer() {
		Log.d(TAG, "Canceling disconnection timer.");
		// locTimer is private and never assigned, so it is always null here.
		if (locTimer != null) {
			locTimer.cancel();
			locTimer = null;
		}
	}

	/**
	 * Returns the system notification manager
	 * @return the system notification manager
	 */
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

}
