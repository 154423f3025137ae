/*
 * Callback receiving the finished upload's id, file extension and path.
 */
package team.uplink.app.model.handler;

public interface FileUploadedHandler {
    void handleFileUploaded(String finishedUploadsId, String extension, String path);
}
