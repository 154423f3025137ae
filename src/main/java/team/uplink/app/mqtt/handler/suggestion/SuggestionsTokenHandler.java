package team.uplink.app.mqtt.handler.suggestion;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * @desc handles message with user suggestions token
 */
public interface SuggestionsTokenHandler {

    void handleSuggestionsToken(MessageType type);
}
