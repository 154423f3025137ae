/*
 * Callback contract receiving a news id string together with an int read count.
 */
package team.uplink.app.mqtt.handler.news;

public interface NewsReadHandler {
    void handleNewsRead(String newsId, int readCount);
}
