package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class AllTagsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("t")
    private List<Tag> mTags;

    public AllTagsResponse(StatusCode statusCode, List<Tag> tags) {
        super(MessageType.ALL_TAGS, statusCode);
        mTags = tags;
    }

    public List<Tag> getTags() {
        return mTags;
    }
}
