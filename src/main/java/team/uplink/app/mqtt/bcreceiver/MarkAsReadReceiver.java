/*
 * Handles a mark-as-read action for a topic: it sets that topic's group notification value to 0
 * and cancels the topic's notification.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.NotificationsManager;

public class MarkAsReadReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    String topic = bundle.getString("topic", null);
    if(topic != null) {
      NotificationsManager.getInstance().setGroupNotification(topic, 0);
      // The notification id is the topic's hashCode, so this cancels only a notification that was
      // posted with that same id.
      NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(topic.hashCode());
    }
  }

}
