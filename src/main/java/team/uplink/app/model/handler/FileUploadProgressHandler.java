/*
 * Callback receiving an upload's full id and its progress as an integer percentage.
 */
package team.uplink.app.model.handler;

public interface FileUploadProgressHandler {
    void handleFileUploadProgress(String fullId, int percentage);
}
