/*
 * Request to change a group's title, owner and member list, addressed by topic. BaseIdMessage
 * keeps the id, and no message type is set here. Fields use keys p, t, o and m, the same keys
 * CreateGroupResponse uses for these values.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateGroupMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("o")
    private String mOwnerId;
    /**
     * The member list is stored by reference, so later changes to the caller's list show up in
     * this message.
     */
    @SerializedName("m")
    private List<String> mMembers;

    /**
     * Arguments come in the order topic, title, owner, members, then id.
     */
    public UpdateGroupMessage(String topic, String title, String ownerId, List<String> members, long id) {
        super(id);
        mTopic = topic;
        mTitle = title;
        mOwnerId = ownerId;
        mMembers = members;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    public void setMembers(List<String> members) {
        mMembers = members;
    }
}
