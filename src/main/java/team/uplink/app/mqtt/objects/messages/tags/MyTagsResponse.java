package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class MyTagsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("t")
    private List<String> mTags;

    public MyTagsResponse(StatusCode statusCode, List<String> tags) {
        super(MessageType.MY_TAGS, statusCode);
        mTags = tags;
    }

    public List<String> getTags() {
        return mTags;
    }
}
