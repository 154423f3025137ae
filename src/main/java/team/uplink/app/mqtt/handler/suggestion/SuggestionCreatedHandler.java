package team.uplink.app.mqtt.handler.suggestion;

/**
 * @desc handles message after creating user suggestions
 */
public interface SuggestionCreatedHandler {

    void handleSuggestionCreated(String id);
}
