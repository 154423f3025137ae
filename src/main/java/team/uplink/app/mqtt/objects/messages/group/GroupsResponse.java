/*
 * Returns a list of GroupIf entries with a status code under the GROUPS message type. It has the
 * same shape as AdminPeerGroupsResponse, including key g, and carries no id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class GroupsResponse extends ResponseWithStatusCodeMessage {

    @SerializedName("g")
    private List<GroupIf> mGroups;

    /**
     * The list is kept by reference, so a null list stays null.
     */
    public GroupsResponse(List<GroupIf> groups, StatusCode statusCode) {
        super(MessageType.GROUPS, statusCode);
        mGroups = groups;
    }

    public List<GroupIf> getGroups() {
        return mGroups;
    }

    public void setGroups(List<GroupIf> groups) {
        mGroups = groups;
    }
}
