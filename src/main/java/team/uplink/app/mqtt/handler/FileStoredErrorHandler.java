/*
 * Callback contract receiving a file id together with an error message string.
 */
package team.uplink.app.mqtt.handler;

public interface FileStoredErrorHandler {
    void handleFileStoredErrorMessage(String fileId, String errorMessage);
}
