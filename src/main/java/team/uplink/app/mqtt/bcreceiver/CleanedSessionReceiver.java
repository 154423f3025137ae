/*
 * Fans a local broadcast out to registered handlers, calling each handler's cleaned-session
 * callback in the order the handlers were registered. No data is read from the broadcast.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.CleanedSessionHandler;

public class CleanedSessionReceiver extends LocalBroadcastReceiver {

  private List<CleanedSessionHandler> cleanedSessionHandlers = new ArrayList<>();

  /**
   * Handlers are compared with equals, so registering the same handler again does nothing and each
   * handler is called at most once per broadcast.
   */
  public void registerHandler(CleanedSessionHandler handler) {
    if(! cleanedSessionHandlers.contains(handler)) {
      cleanedSessionHandlers.add(handler);
    }
  }

  public void unregisterHandler(CleanedSessionHandler handler) {
    cleanedSessionHandlers.remove(handler);
  }


  public void clearHandlers() {
    cleanedSessionHandlers.clear();
  }

  public boolean hasHandlers() {
    return cleanedSessionHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    consumeBroadcast();
    // Handlers must not register or unregister on this receiver from inside the callback, because
    // changing the ArrayList during this loop makes its iterator throw
    // ConcurrentModificationException.
    for(CleanedSessionHandler handler: cleanedSessionHandlers) {
      handler.handleCleanedSession();
    }
  }
}
