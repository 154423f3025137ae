/*
 * Holds the id of a newly created suggestion, which Gson writes under the JSON key "i"; it extends
 * no message base class, so it carries no message type or status code.
 */
package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

public class CreateSuggestionResponse {

    @SerializedName("i")
    private String mSuggestionId;

    public CreateSuggestionResponse(String id){
        this.mSuggestionId = id;
    }

    public String getSuggestionId(){
        return mSuggestionId;
    }

    public void setSuggestionId(String id){
        this.mSuggestionId = id;
    }
}
