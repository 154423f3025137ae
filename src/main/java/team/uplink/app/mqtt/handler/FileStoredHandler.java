/*
 * Callback contract receiving a file id together with a file path string.
 */
package team.uplink.app.mqtt.handler;

public interface FileStoredHandler {
    void handleFileStoredMessage(String fileId, String filePath);
}
