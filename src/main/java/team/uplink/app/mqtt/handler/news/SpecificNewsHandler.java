/*
 * Callback contract receiving a List of News objects, the same shape as NewsQueryHandler.
 */
package team.uplink.app.mqtt.handler.news;

import java.util.List;

import team.uplink.app.model.objects.News;

public interface SpecificNewsHandler {
    void handleSpecificNews(List<News> newsList);
}
