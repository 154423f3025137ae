/*
 * Notifies each registered logged-out handler, in registration order, when a local broadcast
 * arrives. No data from the broadcast reaches the handlers.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.LoggedOutHandler;

public class LoggedOutReceiver  extends LocalBroadcastReceiver {

  private List<LoggedOutHandler> mLoggesOutHandlers = new ArrayList<>();

  public void registerHandler(LoggedOutHandler handler) {
    if(! mLoggesOutHandlers.contains(handler)) {
      mLoggesOutHandlers.add(handler);
    }
  }

  public void unregisterHandler(LoggedOutHandler handler) {
    mLoggesOutHandlers.remove(handler);
  }


  public void clearHandlers() {
    mLoggesOutHandlers.clear();
  }

  public boolean hasHandlers() {
    // Returns true while at least one handler is registered. It becomes false after clearHandlers
    // or after the last handler is unregistered.
    return mLoggesOutHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    consumeBroadcast();
    // The returned extras are discarded, so this call does not change what the handlers receive.
    intent.getExtras();
    for(LoggedOutHandler handler: mLoggesOutHandlers) {
      handler.handleLoggedOut();
    }
  }

}
