package com.ixravio.staff.manager.services;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ixravio.ion.log.Logger;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.staff.manager.models.NotificationMessage;
import com.ixravio.staff.manager.utils.StaffManagerNotificationManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud messaging
 */
public class FCMListener extends FirebaseMessagingService {

	private static final String TAG = FCMListener.class.getName();
	private static final Uri NOTIFICATION_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	/**
	 * Read from the activity for each message; false when there is no activity instance.
	 */
	private Boolean isForeground = false;

	/**
	 * Processes the message and generates the notification based on the application state
	 * @param message notification message from CareAware
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (message != null) {
			Logger.i(TAG, "FCM Message received");
			if (null != message.getNotification()) {
				if (StaffManagerActivity.getInstance() != null) {
					isForeground = StaffManagerActivity.getInstance().getIsForeground();
				} else {
					isForeground = false;
				}
				if (isForeground) {
					// isForeground was set from the activity instance above, so it is non-null here.
					Vibrator vibrate = (Vibrator) StaffManagerActivity.getInstance().getSystemService(VIBRATOR_SERVICE);
					vibrate.vibrate(1000L);
					Ringtone screenLockRingtone = RingtoneManager.getRingtone(getApplicationContext(), NOTIFICATION_SOUND);
					screenLockRingtone.play();
				}
				else {
					processMessageNotification(message.getMessageId(), message.getNotification(), message.getData());
				}
			}
			else {
				Logger.e(TAG, "Received message that has no notification data.");
			}
		}
		else {
			Logger.e(TAG, "Received message that is null.");
		}
	}

	/**
	 * Processes the message and generates the notification
	 * @param messageId Message ID for the incoming notification
	 * @param notification Notification from CareAware
	 * @param messageData Message Data from CareAware
	 */
	private void processMessageNotification(String messageId, RemoteMessage.Notification notification, Map<String, String> messageData) {
		NotificationMessage notificationMessage = new NotificationMessage(
				messageId,
				notification.getBody(),
				notification.getTitle(),
				notification.getClickAction(),
				notification.getSound()
		);
		StaffManagerNotificationManager.getInstance().generateMessageNotification(notificationMessage);
	}

	/**
	 * Called when a new token is issued
	 * @param refreshedToken the new token
	 */
	@Override
	public void onNewToken(@NonNull String refreshedToken) {
		Log.d(TAG, "Entering onNewToken");
	}
}
