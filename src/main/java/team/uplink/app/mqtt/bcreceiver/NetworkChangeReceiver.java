/*
 * Each broadcast it receives leads to a check of ConnectionDetector. Only while the device is
 * connected does it start the service through MqttServiceDelegate; broadcasts while offline are
 * ignored.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/* Starts the MQTT service again once the device is back online. */
public class NetworkChangeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (ConnectionDetector.isConnected()) {
      Log.i("Network", "connected");
      // Called for every broadcast seen while connected.
      MqttServiceDelegate.startService(context);
    }
  }
}
