/*
 * Reply holding a list of opinions under "o", with the type fixed to SPECIFIC_OPINIONS. Unlike the
 * other opinion-list replies, it also passes an id to its superclass, so the serialized reply
 * carries the id supplied by the caller.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class SpecificOpinionsResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("o")
    private List<BaseOpinionIf> mOpinions;

    public SpecificOpinionsResponse(List<BaseOpinionIf> opinions, StatusCode statusCode, long id) {
        super(MessageType.SPECIFIC_OPINIONS, statusCode, id);
        // The list is kept by reference rather than copied.
        mOpinions = opinions;
    }

    public List<BaseOpinionIf> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<BaseOpinionIf> opinions) {
        this.mOpinions = opinions;
    }
}
