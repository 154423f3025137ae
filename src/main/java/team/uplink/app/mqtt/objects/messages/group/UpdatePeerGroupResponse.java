/*
 * Reply to a peer group update that carries both the peer group id (key j) and the topic (key p),
 * along with the title, admin ids and custom fields. The status code and id are passed to the
 * parent. The constructor tags it UPDATE_GROUP_ADMIN, the same type UpdateGroupResponse uses, and
 * this class adds the j and m keys.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdatePeerGroupResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("j")
    private String mPeerGroupId;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    /**
     * Admin ids travel under key m, the key CreateGroupResponse uses for members.
     */
    @SerializedName("m")
    private List<String> mAdminIds;
    @SerializedName("c")
    private JsonObject mCustomFields;

    /**
     * The peer group id comes before the topic. Both are strings, so swapping them still compiles.
     */
    public UpdatePeerGroupResponse(String peerGroupId, String topic, String title,
                                   List<String> adminIds, JsonObject customFields, StatusCode statusCode, long id) {
        super(MessageType.UPDATE_GROUP_ADMIN, statusCode, id);
        mPeerGroupId = peerGroupId;
        mTopic = topic;
        mTitle = title;
        mAdminIds = adminIds;
        mCustomFields = customFields;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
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

    public List<String> getAdminIds() {
        return mAdminIds;
    }

    public void setAdminIds(List<String> adminIds) {
        mAdminIds = adminIds;
    }

    /**
     * There is no empty-object fallback, so this returns null when unset.
     */
    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }
}
