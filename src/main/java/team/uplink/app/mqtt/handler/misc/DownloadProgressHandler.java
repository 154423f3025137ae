/*
 * Callback contract receiving a MessageType, topic, id and an int progress value.
 */
package team.uplink.app.mqtt.handler.misc;

import team.uplink.app.mqtt.objects.enums.MessageType;

public interface DownloadProgressHandler {
    void handleDownloadProgress(MessageType messageType, String topic, String id, int progress);
}
