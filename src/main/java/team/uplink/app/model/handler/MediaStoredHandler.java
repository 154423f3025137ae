/*
 * Callback receiving a media item's new storage path together with its previous path.
 */
package team.uplink.app.model.handler;

public interface MediaStoredHandler {
    void handleMediaStored(String path, String oldPath);
}
