/*
 * Describes a group that adds a peer group id, serialized under key "j", to the fields it inherits
 * from GroupIf. Each constructor first calls a GroupIf constructor and then stores the id.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

public class PeerGroupIf extends GroupIf {
    @SerializedName("j") private String mPeerGroupId;

    /**
     * The no-arg form sets the id to an empty string and sets the inherited mGroupType to PEER.
     * The other constructors take the group type from the caller instead.
     */
    public PeerGroupIf() {
        mPeerGroupId = "";
        mGroupType = GroupType.PEER;
    }

    public PeerGroupIf(final String peerGroupId, final String gid, final String title, List<String> tags, String creator,
                       GroupType groupType, String ownerName, long timestamp, final boolean isActive, final JsonObject customFieldsJson) {

        // Passes null for the GroupIf argument that sits between timestamp and isActive.
        super(gid, title, tags, creator, groupType, ownerName, timestamp, null, isActive, customFieldsJson);

        mPeerGroupId = peerGroupId;
    }

    public PeerGroupIf(final String peerGroupId, final String gid, final String title, List<String> tags, String creator,
                       GroupType groupType, String ownerName, String color, String image, final long timestamp, final int unreadCount,
                       long lastUpdateTime, final boolean isActive, final JsonObject customFieldsJson) {
        // Longer form that also passes color, image, unread count and last update time to the
        // base, again with null in the slot before isActive.
        super(gid, title, tags, creator, groupType, ownerName, color, image, timestamp, unreadCount, lastUpdateTime, null, isActive, customFieldsJson);

        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    };
}
