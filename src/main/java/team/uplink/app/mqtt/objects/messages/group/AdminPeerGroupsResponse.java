/*
 * Carries a list of admin peer groups with a status code under the ADMIN_PEER_GROUPS message type.
 * The constructor hands the type and status to the parent and keeps the list as given.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class AdminPeerGroupsResponse extends ResponseWithStatusCodeMessage {

    /**
     * Gson reads and writes this list under the short JSON key g. The reference is stored and
     * returned as is, so a null list stays null.
     */
    @SerializedName("g")
    private List<AdminPeerGroupIf> mGroups;

    public AdminPeerGroupsResponse(List<AdminPeerGroupIf> groups, StatusCode statusCode) {
        super(MessageType.ADMIN_PEER_GROUPS, statusCode);
        mGroups = groups;
    }

    public List<AdminPeerGroupIf> getGroups() {
        return mGroups;
    }

    public void setGroups(List<AdminPeerGroupIf> groups) {
        mGroups = groups;
    }
}
