/*
 * Starts or stops the MQTT service as the device leaves or enters airplane mode. It decides which
 * by reading the global setting, not by reading the broadcast's extras.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import team.uplink.app.mqtt.service.MqttServiceDelegate;

public class AirplaneModeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
      Log.e("Airplane Mode", "Airplane mode changed");
      // If the setting is missing, it reads as 0, which counts as airplane mode off, so the
      // service is started.
      boolean isAirplane = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
      if(isAirplane) {
        MqttServiceDelegate.stopService(context);
      } else {
        MqttServiceDelegate.startService(context);
      }
    }
  }
}
