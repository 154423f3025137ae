/*
 * Wraps a list of Suggestion objects in a status-coded reply whose type the constructor always
 * sets to MessageType.MY_SUGGESTIONS. The class is package-private, so only code in the suggestion
 * package can construct it directly.
 */
package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

class SuggestionsResponse extends ResponseWithStatusCodeMessage {

    /**
     * Gson writes the list under key "s"; the constructor and setter store the caller's list
     * reference without copying it.
     */
    @SerializedName("s")
    private List<Suggestion> mSuggestions;

    public SuggestionsResponse(List<Suggestion> suggestions, StatusCode statusCode) {
        super(MessageType.MY_SUGGESTIONS, statusCode);
        mSuggestions = suggestions;
    }

    public List<Suggestion> getSuggestions() {
        return mSuggestions;
    }

    public void setSuggestions(List<Suggestion> suggestions) {
        mSuggestions = suggestions;
    }
}
