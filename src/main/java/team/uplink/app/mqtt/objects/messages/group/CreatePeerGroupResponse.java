/*
 * Extends the group creation response with a peer group id under key j and tags it as
 * CREATE_PEER_GROUP. Every other field, including the null-safe custom fields getter, comes from
 * CreateGroupResponse.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

public class CreatePeerGroupResponse extends CreateGroupResponse {

    @SerializedName("j")
    private String mPeerGroupId;

    public CreatePeerGroupResponse(String peerGroupId, String topic, String title, String imgSrc, List<String> members,
                                   String ownerId, GroupType groupType, String tag, JsonObject customFields,
                                   StatusCode statusCode, long id) {
        // Fixed members are passed as null here, so getFixedMembers returns null unless
        // setFixedMembers is called later.
        super(MessageType.CREATE_PEER_GROUP, topic, title, imgSrc, members, ownerId, groupType, tag, null,
                customFields, statusCode, id);
        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }
}
