/*
 * Callback receiving an upload's full id and destination prefix when the upload fails.
 */
package team.uplink.app.model.handler;

public interface FileUploadErrorHandler {
    void handleFileUploadError(String fullId, String destinationPrefix);
}
