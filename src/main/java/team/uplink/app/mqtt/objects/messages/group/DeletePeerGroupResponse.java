/*
 * Reply to a peer group deletion that identifies the group by peer group id under key j, with a
 * status code and id kept by the parent.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class DeletePeerGroupResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("j")
    private String mPeerGroupId;

    public DeletePeerGroupResponse(String peerGroupId, StatusCode code, long id) {
        // The type set here is DELETE_PEER_GROUP_ADMIN.
        super(MessageType.DELETE_PEER_GROUP_ADMIN, code, id);
        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }
}
