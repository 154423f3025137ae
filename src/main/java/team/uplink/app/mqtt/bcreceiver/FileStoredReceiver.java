/*
 * Delivers the source and topic of a stored file, taken from a local broadcast, to each registered
 * file-stored handler in the order the handlers were added. A handler registered twice is kept
 * only once.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.FileStoredHandler;

public class FileStoredReceiver extends LocalBroadcastReceiver {

  private List<FileStoredHandler> mFileStoredHandlers = new ArrayList<>();

  public void registerHandler(FileStoredHandler handler) {
    if(! mFileStoredHandlers.contains(handler)) {
      mFileStoredHandlers.add(handler);
    }
  }

  public void unregisterHandler(FileStoredHandler handler) {
    mFileStoredHandlers.remove(handler);
  }


  public void clearHandlers() {
    mFileStoredHandlers.clear();
  }

  public boolean hasHandlers() {
    return mFileStoredHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // This call comes before the extras are read, so it still runs if reading them throws.
    consumeBroadcast();
    Bundle bundle = intent.getExtras();
    // Absent keys give null strings, and these are passed on to the handlers unchanged.
    String src = bundle.getString("FILE_STORED_SRC");
    String topic = bundle.getString("FILE_STORED_TOPIC");
    for(FileStoredHandler handler: mFileStoredHandlers) {
      handler.handleFileStoredMessage(src, topic);
    }
  }

}
