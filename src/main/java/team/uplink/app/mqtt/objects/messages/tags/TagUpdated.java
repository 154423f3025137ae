/*
 * Reply announcing an updated tag, typed MessageType.TAG_UPDATED, with status code and originalId
 * held by the parent. The class is package-private, so code outside the tags package cannot
 * construct it directly.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

class TagUpdated extends ResponseWithStatusCodeAndIdMessage {

    /**
     * The full updated Tag is nested under JSON key "t", the same key TagCreated uses.
     */
    @SerializedName("t")
    private Tag mTag;

    public TagUpdated(StatusCode statusCode, Tag tag, long originalId) {
        super(MessageType.TAG_UPDATED, statusCode, originalId);
        mTag = tag;
    }

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag tag) {
        mTag = tag;
    }

}
