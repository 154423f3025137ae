/*
 * Restores scheduled background work when the device boots by setting up the three MQTT workers
 * and the office-start alarm again. The intent's action is not checked, so any broadcast delivered
 * here triggers the same rescheduling.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.mqtt.MqttDailyWorker;
import team.uplink.app.mqtt.MqttPeriodicWorker;
import team.uplink.app.mqtt.MqttSyncWorker;

public class OnBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // reschedule background work after boot
    Log.i("OnBootReceiver", "received");
    MqttSyncWorker.scheduleJob();
    MqttDailyWorker.schedule();
    MqttPeriodicWorker.schedule();
    OfficeTimeHelper.getInstance().scheduleOfficeStartAlarm();
  }

}
