/*
 * Callback contract receiving a user id, a long timestamp, a MessageType and an own flag.
 */
package team.uplink.app.mqtt.handler.media;

import team.uplink.app.mqtt.objects.enums.MessageType;

public interface ProfileImgSavedHandler {
    void handleProfileImgSaved(String userId, long timestamp, MessageType messageType, boolean own);
}
