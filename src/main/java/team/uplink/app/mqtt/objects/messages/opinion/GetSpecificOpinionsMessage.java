package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetSpecificOpinionsMessage extends BaseIdMessage {
    @SerializedName("p")
    private List<String> mTopics;

    public GetSpecificOpinionsMessage(List<String> topics, long id) {
        super(id);
        mTopics = topics;
    }
}
