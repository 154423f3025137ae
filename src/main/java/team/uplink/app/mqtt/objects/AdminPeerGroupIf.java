/*
 * Carries one admin peer group as Gson reads and writes it. Each value sits under a one-letter
 * JSON key: the id, title, image source, group type, tag, admin ids and a list of per-topic
 * AdminPeerGroupDetail entries. It has no behaviour beyond getters and setters. Lists and the
 * custom-field object are stored and returned by reference, so changes a caller makes to them show
 * through here.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

public class AdminPeerGroupIf {
    @SerializedName("j")
    private String mPeerGroupId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("i")
    private String mImgSrc;
    @SerializedName("g")
    private List<AdminPeerGroupDetail> mDetails;
    @SerializedName("x")
    private GroupType mGroupType;
    @SerializedName("z")
    private String mTag;
    @SerializedName("m")
    private List<String> mAdmins;
    /**
     * Kept as a raw Gson JsonObject tree, so extra fields of any shape pass through without a
     * fixed Java type.
     */
    @SerializedName("c")
    private JsonObject mCustomFields;

    /**
     * Takes every field at once. There is no no-arg constructor, so each value must be supplied
     * here or set afterwards through a setter.
     */
    public AdminPeerGroupIf(String peerGroupId, String title, String imgSrc, List<AdminPeerGroupDetail> details, GroupType groupType, String tag, List<String> admins, JsonObject customFields) {
        this.mPeerGroupId = peerGroupId;
        this.mTitle = title;
        this.mImgSrc = imgSrc;
        this.mDetails = details;
        this.mGroupType = groupType;
        this.mTag = tag;
        this.mAdmins = admins;
        this.mCustomFields = customFields;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        this.mPeerGroupId = peerGroupId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImgSrc() {
        return mImgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.mImgSrc = imgSrc;
    }

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }

    public void setDetails(List<AdminPeerGroupDetail> details) {
        this.mDetails = details;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public void setGroupType(GroupType groupType) {
        this.mGroupType = groupType;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public List<String> getAdmins() {
        return mAdmins;
    }

    public void setAdmins(List<String> admins) {
        this.mAdmins = admins;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        this.mCustomFields = customFields;
    }

}
