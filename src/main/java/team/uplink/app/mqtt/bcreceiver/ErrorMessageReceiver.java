/*
 * Reads a status code and a message type from a local broadcast's extras and hands both to every
 * registered error handler, in registration order. Handlers are kept in a list that ignores
 * duplicates.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

public class ErrorMessageReceiver extends LocalBroadcastReceiver {

  private List<ErrorMessageHandler> mErrorMessageHandlers = new ArrayList<>();

  public void registerHandler(ErrorMessageHandler handler) {
    if(! mErrorMessageHandlers.contains(handler)) {
      mErrorMessageHandlers.add(handler);
    }
  }

  public void unregisterHandler(ErrorMessageHandler handler) {
    mErrorMessageHandlers.remove(handler);
  }


  public void clearHandlers() {
    mErrorMessageHandlers.clear();
  }

  public boolean hasHandlers() {
    return mErrorMessageHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    consumeBroadcast();
    // getExtras returns null when the intent carries no extras, so the sender must attach a
    // bundle. Bundle.getInt returns 0 for a missing key, and that 0 is still passed through
    // fromInteger.
    Bundle bundle = intent.getExtras();
    StatusCode status = StatusCode.fromInteger(bundle.getInt("ERROR_ERROR"));
    MessageType type = MessageType.fromInteger(bundle.getInt("ERROR_TYPE"));
    for(ErrorMessageHandler handler: mErrorMessageHandlers) {
      handler.handleErrorMessage(status, type);
    }
  }
}
