/*
 * Reply announcing a deleted tag: it is typed MessageType.TAG_DELETED, keeps the status code and
 * originalId in the parent class, and adds the deleted tag's id.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class TagDeleted extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Only the tag id is sent here, under key "i", unlike TagCreated and TagUpdated, which nest a
     * full Tag under "t".
     */
    @SerializedName("i")
    private String mTagId;

    public TagDeleted(StatusCode statusCode, String tagId, long originalId) {
        super(MessageType.TAG_DELETED, statusCode, originalId);
        mTagId = tagId;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }

}
