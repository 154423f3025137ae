package team.uplink.app.model.listeners;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Told when the user clicks the comments of a news item, to open its discussion.
 */
public interface NewsCommentClickedListener {

    void onClickedOnNewsComment(String topic, MessageType type);
}
