/*
 * Describes a created peer group from the admin side: its peer group id, title, image, per-group
 * detail entries, group type, tag, admin ids and custom fields, plus status code and request id.
 * The constructor fixes the type to CREATE_PEER_GROUP_ADMIN and stores each argument without
 * copying.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreatePeerGroupAdminResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("j")
    private String mPeerGroupId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("i")
    private String mImgSrc;
    /**
     * Detail entries travel under key g, the same key AdminPeerGroupsResponse uses for its group
     * list.
     */
    @SerializedName("g")
    private List<AdminPeerGroupDetail> mDetails;
    @SerializedName("x")
    private GroupType mGroupType;
    @SerializedName("z")
    private String mTag;
    /**
     * Admin ids use key m, which CreateGroupResponse uses for its member list.
     */
    @SerializedName("m")
    private List<String> mAdmins;
    @SerializedName("c")
    private JsonObject mCustomFields;

    /**
     * The adminsId argument fills mAdmins. Unlike CreateGroupResponse, there is no owner, topic or
     * fixed-member list here.
     */
    public CreatePeerGroupAdminResponse(String peerGroupId, String title, String imgSrc, List<AdminPeerGroupDetail> details,
                                        GroupType groupType, String tag, List<String> adminsId,
                                        JsonObject customFields, StatusCode statusCode, long id) {
        super(MessageType.CREATE_PEER_GROUP_ADMIN, statusCode, id);
        mPeerGroupId = peerGroupId;
        mTitle = title;
        mImgSrc = imgSrc;
        mDetails = details;
        mGroupType = groupType;
        mTag = tag;
        mAdmins = adminsId;
        mCustomFields = customFields;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getImgSrc() {
        return mImgSrc;
    }

    public void setImgSrc(String imgSrc) {
        mImgSrc = imgSrc;
    }

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }

    public void setDetails(List<AdminPeerGroupDetail> details) {
        mDetails = details;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public void setGroupType(GroupType groupType) {
        mGroupType = groupType;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public List<String> getAdmins() {
        return mAdmins;
    }

    public void setAdmins(List<String> admins) {
        mAdmins = admins;
    }

    /**
     * Returns the stored object as is, so it is null when none was set.
     * CreateGroupResponse.getCustomFields instead substitutes an empty object.
     */
    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }
}
