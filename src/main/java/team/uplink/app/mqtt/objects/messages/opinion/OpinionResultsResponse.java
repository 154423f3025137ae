/*
 * Reply holding a list of opinion results under the key "r", with the type fixed to
 * OPINION_RESULTS. Its superclass takes a status code but no id, unlike the replies in this
 * package that extend the id-carrying base.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class OpinionResultsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("r")
    private List<OpinionResult> mResults;

    public OpinionResultsResponse(List<OpinionResult> results, StatusCode statusCode) {
        super(MessageType.OPINION_RESULTS, statusCode);
        // The list is stored by reference; under Gson's default settings a null list leaves "r"
        // out of the JSON.
        mResults = results;
    }

    public List<OpinionResult> getResults() {
        return mResults;
    }

    public void setResults(List<OpinionResult> results) {
        this.mResults = results;
    }
}
