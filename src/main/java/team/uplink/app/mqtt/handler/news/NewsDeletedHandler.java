/*
 * Implementers receive only the id string of the news item concerned.
 */
package team.uplink.app.mqtt.handler.news;

public interface NewsDeletedHandler {
    void handleNewsDeleted(String newsId);
}
