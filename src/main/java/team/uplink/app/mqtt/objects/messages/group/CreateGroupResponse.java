/*
 * Describes a created group, with title, image source, members, owner, group type, tag, fixed
 * members and free-form custom fields, plus a status code and request id. The short constructor
 * fixes the type to CREATE_GROUP and delegates to the full one. The full one lets subclasses
 * supply their own message type while sharing this field set. Gson annotations map each field to a
 * one-letter JSON key.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreateGroupResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * The single-letter keys are the wire names. Renaming a Java field has no effect on the JSON,
     * but changing a key changes what is written and which incoming key fills the field.
     */
    @SerializedName("t")
    private String mTitle;
    @SerializedName("i")
    private String mImgSrc;
    @SerializedName("m")
    private List<String> mMembers;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("o")
    private String mOwnerId;
    @SerializedName("x")
    private GroupType mGroupType;
    @SerializedName("z")
    private String mTag;
    @SerializedName("f")
    private List<String> mFixedMembers;
    @SerializedName("c")
    private JsonObject mCustomFields;

    /**
     * Stamps the message as CREATE_GROUP. The remaining arguments keep the same order as in the
     * full constructor.
     */
    public CreateGroupResponse(String topic, String title, String imgSrc, List<String> members,
                               String ownerId, GroupType groupType, String tag,
                               List<String> fixedMembersId, JsonObject customFields, StatusCode statusCode, long id) {
        this(MessageType.CREATE_GROUP, topic, title, imgSrc, members, ownerId, groupType, tag,
                fixedMembersId, customFields, statusCode, id);
    }

    /**
     * Takes the message type explicitly so that subclasses such as CreatePeerGroupResponse can
     * reuse this field set under another type. The lists and the JsonObject are stored as passed,
     * not copied.
     */
    public CreateGroupResponse(MessageType type, String topic, String title, String imgSrc, List<String> members,
                               String ownerId, GroupType groupType, String tag,
                               List<String> fixedMembersId, JsonObject customFields, StatusCode statusCode, long id) {
        super(type, statusCode, id);
        mTopic = topic;
        mTitle = title;
        mImgSrc = imgSrc;
        mMembers = members;
        mOwnerId = ownerId;
        mGroupType = groupType;
        mTag = tag;
        mFixedMembers = fixedMembersId;
        mCustomFields = customFields;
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

    public List<String> getMembers() {
        return mMembers;
    }

    public void setMembers(List<String> members) {
        mMembers = members;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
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

    public List<String> getFixedMembers() {
        return mFixedMembers;
    }

    public void setFixedMembers(List<String> fixedMembers) {
        mFixedMembers = fixedMembers;
    }

    /**
     * Never returns null: when no custom fields were set or received, it returns a fresh empty
     * JsonObject. Entries added to that object are not kept in this message unless it is passed to
     * setCustomFields.
     */
    public JsonObject getCustomFields() {
        return mCustomFields == null ? new JsonObject() : mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }
}
