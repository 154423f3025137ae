/*
 * Callback contract receiving a news id string and a boolean confirmed flag.
 */
package team.uplink.app.mqtt.handler.news;

public interface NewsConfirmHandler {
    void handleNewsConfirm(String newsId, boolean confirmed);
}
