/*
 * Request to remove tags, carrying a list of tag ids under JSON key "t" plus the message id that
 * is passed up to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class RemoveTagsMessage extends BaseIdMessage {

    /**
     * The list is kept by reference, so later changes to the caller's list appear in the
     * serialized message.
     */
    @SerializedName("t")
    private List<String> mTagIds;

    public RemoveTagsMessage(List<String> tagIds, long messageId) {
        super(messageId);
        mTagIds = tagIds;
    }

    public List<String> getTagIds() {
        return mTagIds;
    }

    public void setTagIds(List<String> tagIds) {
        mTagIds = tagIds;
    }

}
