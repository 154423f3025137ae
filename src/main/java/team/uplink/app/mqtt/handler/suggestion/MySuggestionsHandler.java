package team.uplink.app.mqtt.handler.suggestion;

import java.util.List;

import team.uplink.app.model.objects.Suggestion;

/**
 * @desc handles message with user suggestions
 */
public interface MySuggestionsHandler {

    void handleMySuggestions(List<Suggestion> suggestions);
}
