/*
 * Extends Group with a peer group id stored under the Gson key "j". All three constructors set the
 * id and delegate the rest to the matching Group constructor.
 */
package team.uplink.app.model.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Model object class for a {@link PeerGroup} object.
 */
@SuppressWarnings("unused")
public class PeerGroup extends Group {

    @SerializedName("j")
    private String mPeerGroupId;

    public PeerGroup() {
        super();
        mPeerGroupId = "";
        // mGroupType is inherited from Group. Only this no-argument constructor forces PEER; the
        // other two use whatever type the caller passes.
        mGroupType = GroupType.PEER;
    }

    public PeerGroup(String peerGroupId, String name, String description, List<User> users,
                     String imageUrl, GroupType type, Tag tag, long imageTimestamp, boolean isActive,
                     JsonObject json) {
        // Passes null for the base argument between imageTimestamp and isActive.
        super(name, description, users, imageUrl, type, tag, imageTimestamp, null, isActive, json);
        mPeerGroupId = peerGroupId;
    }

    public PeerGroup(String peerGroupId, String name, String description, List<User> users,
                     String imageUrl, GroupType type, Tag tag, String startDate, String endDate,
                     long creationTimestamp, int memberCount, long imageTimestamp, boolean isActive,
                     JsonObject json) {
        // Longer form with dates, creation time and member count. It also passes null in the same
        // base slot.
        super(name, description, users, imageUrl, type, tag, startDate, endDate, creationTimestamp,
                memberCount, imageTimestamp, null, isActive, json);
        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }
}
