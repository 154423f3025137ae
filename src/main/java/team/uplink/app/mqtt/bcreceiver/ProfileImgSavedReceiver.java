/*
 * Reports the result of saving a profile image. A name, a user id, a message type and a success
 * flag are read from a local broadcast and passed to every registered handler, in registration
 * order.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.media.ProfileImgSavedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class ProfileImgSavedReceiver extends LocalBroadcastReceiver {

  /**
   * Registered profile-image-saved handlers, each held once and called in the order it was added.
   */
  private List<ProfileImgSavedHandler> mGroupCreatedHandlers = new ArrayList<>();

  public void registerHandler(ProfileImgSavedHandler handler) {
    if(! mGroupCreatedHandlers.contains(handler)) {
      mGroupCreatedHandlers.add(handler);
    }
  }

  public void unregisterHandler(ProfileImgSavedHandler handler) {
    mGroupCreatedHandlers.remove(handler);
  }


  public void clearHandlers() {
      mGroupCreatedHandlers.clear();
  }

  public boolean hasHandlers() {
      return mGroupCreatedHandlers.size() > 0;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    consumeBroadcast();
    Bundle bundle = intent.getExtras();
    String name = bundle.getString("PROFILE_IMAGE_SAVED_NAME");
    // Missing keys fall back to 0 for the id and the type code, and to false for success, so a
    // broadcast without them reads as a failed save.
    long userId = bundle.getLong("PROFILE_IMAGE_SAVED_ID");
    MessageType type = MessageType.fromInteger(bundle.getInt("PROFILE_IMAGE_SAVED_TYPE"));
    boolean success = bundle.getBoolean("PROFILE_IMAGE_SAVED_SUCCESS");
    for(ProfileImgSavedHandler handler: mGroupCreatedHandlers) {
      handler.handleProfileImgSaved(name, userId, type, success);
    }
  }
}
