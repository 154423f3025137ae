package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetSpecificNewsMessage extends BaseIdMessage {
    @SerializedName("p")
    private List<String> mTopics;

    public GetSpecificNewsMessage(List<String> topics, long id) {
        super(id);
        mTopics = topics;
    }
}
