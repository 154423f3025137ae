/*
 * Callback contract receiving a List of News objects delivered in one call.
 */
package team.uplink.app.mqtt.handler.news;

import java.util.List;

import team.uplink.app.model.objects.News;

public interface NewsQueryHandler {
    void handleNewsQuery(List<News> newsList);
}
