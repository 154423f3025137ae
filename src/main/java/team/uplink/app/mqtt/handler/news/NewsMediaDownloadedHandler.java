/*
 * Implementers receive only a news id string, with no media details passed.
 */
package team.uplink.app.mqtt.handler.news;

public interface NewsMediaDownloadedHandler {
    void handleNewsMediaDownloaded(String newsId);
}
