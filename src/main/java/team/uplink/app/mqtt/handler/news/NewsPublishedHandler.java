/*
 * Implementers receive one complete News object per call and return nothing.
 */
package team.uplink.app.mqtt.handler.news;

import team.uplink.app.model.objects.News;

public interface NewsPublishedHandler {
    void handleNewsPublished(News news);
}
