/*
 * Receives connection status broadcasts and hands each one to every registered StatusHandler, in
 * registration order. A handler is added only once.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.util.MqttUtils;

public class StatusReceiver extends LocalBroadcastReceiver {

  private List<StatusHandler> mStatusHandlers = new ArrayList<>();

  public void registerHandler(StatusHandler handler) {
    if (!mStatusHandlers.contains(handler)) {
      mStatusHandlers.add(handler);
    }
  }

  public void unregisterHandler(StatusHandler handler) {
    mStatusHandlers.remove(handler);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Consumed at once, so under OrderEnabledLocalBroadcastManager no lower-priority receiver gets
    // this status.
    consumeBroadcast();
    Bundle extras = intent.getExtras();
    // The int is an ordinal index into ConnectionStatus; a missing STATUS_CODE reads as 0, the
    // first constant.
    MqttUtils.ConnectionStatus status = MqttUtils.ConnectionStatus.values()[extras.getInt("STATUS_CODE")];
    String message = extras.getString("STATUS_MSG");
    for (StatusHandler handler : mStatusHandlers) {
      handler.handleStatus(status, message);
    }
  }
}
