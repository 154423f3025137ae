package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreatePinboard extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("i")
    private String mTopicId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("g")
    private List<String> mTags;

    public CreatePinboard(String topicId, String title, List<String> tags, StatusCode statusCode, long id) {
        super(MessageType.CREATE_PINBOARD, statusCode, id);
        mTopicId = topicId;
        mTitle = title;
        mTags = tags;
    }

    public String getTopicId() {
        return mTopicId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getTags() {
        return mTags;
    }
}
