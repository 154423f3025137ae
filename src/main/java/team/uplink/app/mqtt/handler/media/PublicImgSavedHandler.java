/*
 * Callback contract receiving an image id string together with a long timestamp.
 */
package team.uplink.app.mqtt.handler.media;

public interface PublicImgSavedHandler {
    void handlePublicImgSaved(String imageId, long timestamp);
}
