/*
 * Passes a source string and a topic from a local broadcast's extras to every registered
 * file-stored-error handler, in registration order. Registering a handler twice is ignored, and
 * unregistering removes the first equal entry.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;

public class FileStoredErrorReceiver extends LocalBroadcastReceiver {

  private List<FileStoredErrorHandler> mFileStoredErrorHandlers = new ArrayList<>();

  public void registerHandler(FileStoredErrorHandler handler) {
    if(! mFileStoredErrorHandlers.contains(handler)) {
      mFileStoredErrorHandlers.add(handler);
    }
  }

  public void unregisterHandler(FileStoredErrorHandler handler) {
    mFileStoredErrorHandlers.remove(handler);
  }


  public void clearHandlers() {
    mFileStoredErrorHandlers.clear();
  }

  public boolean hasHandlers() {
    return mFileStoredErrorHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    consumeBroadcast();
    Bundle bundle = intent.getExtras();
    // getString returns null for an absent key, so a handler can receive null for either the
    // source or the topic.
    String src = bundle.getString("FILE_STORED_ERROR_SRC");
    String topic = bundle.getString("FILE_STORED_ERROR_TOPIC");
    for(FileStoredErrorHandler handler: mFileStoredErrorHandlers) {
      handler.handleFileStoredErrorMessage(src, topic);
    }
  }

}
