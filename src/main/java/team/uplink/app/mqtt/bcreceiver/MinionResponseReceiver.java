/*
 * Turns an integer type code from a local broadcast into a MessageType and passes it to every
 * registered minion-response handler, in registration order. The handler list holds each handler
 * only once.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class MinionResponseReceiver extends LocalBroadcastReceiver {

  private List<MinionResponseHandler> mMinionResponseHandlers = new ArrayList<>();

  public void registerHandler(MinionResponseHandler handler) {
    if(! mMinionResponseHandlers.contains(handler)) {
      mMinionResponseHandlers.add(handler);
    }
  }

  public void unregisterHandler(MinionResponseHandler handler) {
    mMinionResponseHandlers.remove(handler);
  }


  public void clearHandlers() {
    mMinionResponseHandlers.clear();
  }

  public boolean hasHandlers() {
    return mMinionResponseHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    consumeBroadcast();
    Bundle bundle = intent.getExtras();
    // A missing MINION_TYPE key reads as 0, which still goes through fromInteger. If the intent
    // has no extras at all, bundle is null and this line throws NullPointerException.
    MessageType minion = MessageType.fromInteger(bundle.getInt("MINION_TYPE"));
    for(MinionResponseHandler handler: mMinionResponseHandlers) {
      handler.handleMinionResponse(minion);
    }
  }
}
