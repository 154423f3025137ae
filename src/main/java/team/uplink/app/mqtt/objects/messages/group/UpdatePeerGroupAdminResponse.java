/*
 * Admin-side reply to a peer group update, tagged UPDATE_PEER_GROUP_ADMIN, with peer group id,
 * title, detail entries, admin ids and custom fields plus status code and id. It matches
 * CreatePeerGroupAdminResponse without the image source, group type and tag, and uses the same
 * JSON keys for the shared fields.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdatePeerGroupAdminResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("j")
    private String mPeerGroupId;
    @SerializedName("t")
    private String mTitle;
    /**
     * Detail entries sit under key g, as in the creation response.
     */
    @SerializedName("g")
    private List<AdminPeerGroupDetail> mDetails;
    @SerializedName("m")
    private List<String> mAdmins;
    @SerializedName("c")
    private JsonObject mCustomFields;

    /**
     * Each argument is stored without copying, and none is checked for null.
     */
    public UpdatePeerGroupAdminResponse(String peerGroupId, String title, List<AdminPeerGroupDetail> details,
                                        List<String> admins, JsonObject customFields, StatusCode statusCode, long id) {
        super(MessageType.UPDATE_PEER_GROUP_ADMIN, statusCode, id);
        mPeerGroupId = peerGroupId;
        mTitle = title;
        mDetails = details;
        mAdmins = admins;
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

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }

    public void setDetails(List<AdminPeerGroupDetail> details) {
        mDetails = details;
    }

    public List<String> getAdmins() {
        return mAdmins;
    }

    public void setAdmins(List<String> admins) {
        mAdmins = admins;
    }

    /**
     * Returns null when no custom fields were set.
     */
    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }
}
