/*
 * Callback contract receiving a news id string together with an int count.
 */
package team.uplink.app.mqtt.handler.news;

public interface NewsEavesdropperHandler {
    void handleNewsEavesdropper(String newsId, int count);
}
