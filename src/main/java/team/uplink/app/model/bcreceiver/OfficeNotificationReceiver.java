/*
 * Handles the office start alarm. On each alarm it posts a summary notification of pending items
 * if the current time is within office time, then asks OfficeTimeHelper to schedule the next
 * alarm. The summary text is built from the per-category counts held by NotificationsManager. The
 * notification's sound, light and vibration follow the user's preferences.
 */
package team.uplink.app.model.bcreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.ui.controller.activities.MainActivity;

public class OfficeNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The next alarm is scheduled whether or not a notification was shown, so the alarms keep
		// coming outside office time as well.
		if (OfficeTimeHelper.getInstance().currentlyInOfficeTime()) {
			createOfficeStartNotification();
		}

		//schedule the next office start alarm
		OfficeTimeHelper.getInstance().scheduleOfficeStartAlarm();
	}

	private void createOfficeStartNotification(){
		StringBuilder notificationBody = new StringBuilder();
		// Tracks whether any part has been written. This puts a ", " separator only between parts,
		// and no notification is posted when no category has entries.
		boolean somethingAdded = false;

		// 3 = chat messages, 1 = opinions, 2 = news
		if (NotificationsManager.getInstance().doNotificationsExist(3)) {
			notificationBody.append(NotificationsManager.getInstance().getNotifications(3))
					.append(" ").append(MyApplication.Companion.getContext().getString(R.string.chat_messages));
			somethingAdded = true;
		}

		if (NotificationsManager.getInstance().doNotificationsExist(1)) {
			if(somethingAdded){
				notificationBody.append(", ");
			}
			notificationBody.append(NotificationsManager.getInstance().getNotifications(1)).append(" ").append(MyApplication.Companion.getContext().getString(R.string.opinions));
			somethingAdded = true;
		}
		if (NotificationsManager.getInstance().doNotificationsExist(2)) {
			if(somethingAdded){
				notificationBody.append(", ");
			}
			notificationBody.append(NotificationsManager.getInstance().getNotifications(2)).append(" ").append(MyApplication.Companion.getContext().getString(R.string.news));
			somethingAdded = true;
		}

		if(somethingAdded){
			// Example: with 4 chat messages, no opinions and 2 news items, the body reads 4, the
			// chat_messages string, a comma, 2, the news string, then the received string.
			notificationBody.append(" ").append(MyApplication.Companion.getContext().getString(R.string.received));

			//Get notification preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());

			//Set the intent to open when Notification is clicked
			Intent resultIntent = new Intent(MyApplication.Companion.getContext(), MainActivity.class);

			// The sound, light and vibration preferences below default to true, so each is on
			// until the user turns it off. Lights blink green 500 ms on and 2000 ms off. Vibration
			// waits 0 ms, then runs 100 ms on, 10 ms off, 50 ms on.
			String title = MyApplication.Companion.getContext().getString(R.string.office_time_starts);

			//Setup the actual notification
			NotificationCompat.Builder notification = new NotificationCompat.Builder(MyApplication.Companion.getContext(), "uplink_chat_messages_id")
					.setSmallIcon(R.drawable.ic_status_bar)
					.setContentTitle(title)
					.setContentText(notificationBody.toString())
					.setTicker(notificationBody.toString())
					.setAutoCancel(true);

			//Set ringtone if allowed
			if (prefs.getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_sound), true))
				notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			//Set flashing light if enabled
			if (prefs.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_flash_light), true))
				notification.setLights(Color.GREEN, 500, 2000);

			//Set vibration if enabled
			if (prefs.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_vibrate), true))
				notification.setVibrate(new long[]{0, 100, 10, 50});

			//Setup the stack builder to manage the android navigation stack and for reopening the app with the previous stack
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
			//Add the intent with the specific activity
			stackBuilder.addNextIntent(resultIntent);
			//Set the PendingIntent and content intent for the notification
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);
			// The request code is fixed at 0 and FLAG_CANCEL_CURRENT is set, so each new
			// notification cancels the previous pending intent. FLAG_ONE_SHOT allows the intent to
			// be sent only once.
			notification.setContentIntent(resultPendingIntent);

			//Send notification with the NotificationManager
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());
			// The notification ID is fixed at 0, so a new office start notification replaces the
			// previous one instead of stacking.
			notificationManager.notify(0, notification.build());
		}
	}

}
