package team.uplink.app.model.listeners;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Told when the user clicks a news item; the type tells which kind of news the topic belongs to.
 */
public interface BaseNewsClickedListener {

    void onClickedOnNews(String topic, MessageType type);
}
