/*
 * Callback contract receiving a news id, an int like count and a liked flag.
 */
package team.uplink.app.mqtt.handler.news;

public interface NewsLikedHandler {
    void handleNewsLiked(String newsId, int likeCount, boolean liked);
}
