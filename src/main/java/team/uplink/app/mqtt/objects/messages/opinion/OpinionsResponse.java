/*
 * Reply holding a list of opinions under "o", with the type fixed to OPINIONS and a status code
 * but no id. Apart from the message type, it has the same shape as the query and my-opinions
 * replies.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class OpinionsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("o")
    private List<BaseOpinionIf> mOpinions;

    public OpinionsResponse(List<BaseOpinionIf> opinions, StatusCode statusCode) {
        super(MessageType.OPINIONS, statusCode);
        // The list is kept as passed, not copied.
        mOpinions = opinions;
    }

    public List<BaseOpinionIf> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<BaseOpinionIf> opinions) {
        this.mOpinions = opinions;
    }
}
