/*
 * Implementers receive one complete News object, the same shape as NewsPublishedHandler.
 */
package team.uplink.app.mqtt.handler.news;

import team.uplink.app.model.objects.News;

public interface NewsUpdatedHandler {
    void handleNewsUpdated(News news);
}
