/*
 * Sends an MQTT ping about once a minute while the app is in the foreground and the user is logged
 * in. Each alarm delivery sends a ping and then arms the next one-shot alarm. The chain stops at
 * the first delivery where either condition fails.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

public class PingReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i("mqtt", "Ping sender");
    if(MyApplication.Companion.isInForeground() && MyUserManager.getInstance().isLoggedIn()) {
      MqttServiceDelegate.ping(MyApplication.Companion.getContext());
      PingReceiver.scheduleNextPing();
    }
  }

  public static void scheduleNextPing() {
    if(MyUserManager.getInstance().isLoggedIn()) {
      Intent intent = new Intent(MyApplication.Companion.getContext(), PingReceiver.class);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent every time, so
      // setting the alarm replaces any pending ping instead of adding a second one.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, 60);
      AlarmManager alarmManager = (AlarmManager) MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
      // AlarmManager.set is inexact on newer Android versions, so the 60-second delay is a lower
      // bound rather than a fixed period.
      alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }
  }
}
