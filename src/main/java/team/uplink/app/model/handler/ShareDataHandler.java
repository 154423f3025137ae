/*
 * Callback receiving the shared group id and the MessageType after data is shared.
 */
package team.uplink.app.model.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;

public interface ShareDataHandler {
    void handleDataShared(String sharedGroupId, MessageType type);
}
