/*
 * Represents a chat group keyed by its topic. Title, member and fixed-member id lists, owner,
 * group type, tag, the latest message wrapper and free-form custom fields cross the wire under
 * one-letter JSON keys. Image timestamp, mute state and the last-message summary are transient and
 * exist only locally. addMember and removeMember edit the member list in place. Ordering, equality
 * and hashing all use the topic, so sorting is alphabetical by topic and agrees with equals.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class GroupIf implements Comparable<GroupIf> {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("m")
    private List<String> mMembers;

    @SerializedName("o")
    private String mOwnerId;

    /**
     * Protected rather than private, so subclasses and classes in this package can read and set it
     * directly.
     */
    @SerializedName("x")
    protected GroupType mGroupType;

    @SerializedName("z")
    private String mTag;

    /**
     * Transient fields are skipped by Gson. They are never written to JSON and keep the values the
     * constructor gave them when an instance is parsed.
     */
    private transient long mImageTimestamp;

    @SerializedName("f")
    private List<String> mFixedMembers;

    private transient boolean mMuted;

    @SerializedName("l")
    private CommMessageWrapper mLatestMessage;

    @SerializedName("c")
    private JsonObject mCustomFields;

    private transient String mLastMessage;
    private transient String mLastMessageUsername;
    private transient long mLastMessageTimestamp;

    private transient long mMessageCount;

    /**
     * Delegates to the ten-argument constructor with an empty topic, null title and tag, TAG as
     * the type, image timestamp 0, not muted, empty member lists and an empty custom-field object.
     */
    public  GroupIf() {
        this("", null, new ArrayList<>(), "", GroupType.TAG, null, 0, new ArrayList<>(), false, new JsonObject());

    }

    /**
     * Sets the latest message to null and leaves the transient last-message text, sender,
     * timestamp and count at their defaults.
     */
    public GroupIf(String topic, String title, List<String> members, String ownerId, GroupType groupType, String tag, long imageTimestamp, List<String> fixedMembers, boolean muted, JsonObject customFields) {
        this.mTopic = topic;
        this.mTitle = title;
        this.mMembers = members;
        this.mOwnerId = ownerId;
        this.mGroupType = groupType;
        this.mTag = tag;
        this.mImageTimestamp = imageTimestamp;
        this.mFixedMembers = fixedMembers;
        this.mMuted = muted;
        this.mLatestMessage = null;
        this.mCustomFields = customFields;
    }

    /**
     * Also fills the last-message summary, and the int message count widens into the long field.
     * The latest message is not assigned here and stays null.
     */
    public GroupIf(String topic, String title, List<String> members, String ownerId, GroupType groupType, String tag, String lastMessage, String lastMessageUsername, long lastMessageTimestamp, int messageCount, long imageTimestamp, List<String> fixedMembers, boolean muted, JsonObject customFields) {
        this.mTopic = topic;
        this.mTitle = title;
        this.mMembers = members;
        this.mOwnerId = ownerId;
        this.mGroupType = groupType;
        this.mTag = tag;
        this.mLastMessage = lastMessage;
        this.mLastMessageUsername = lastMessageUsername;
        this.mLastMessageTimestamp = lastMessageTimestamp;
        this.mMessageCount = messageCount;
        this.mImageTimestamp = imageTimestamp;
        this.mFixedMembers = fixedMembers;
        this.mMuted = muted;
        this.mCustomFields = customFields;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    public void setMembers(List<String> members) {
        this.mMembers = members;
    }

    /**
     * Adds to the list this group holds, which is the same list the caller passed in, so the
     * caller sees the change. Duplicates are not checked.
     */
    public boolean addMember(String member) {
        return mMembers.add(member);
    }

    /**
     * Resolves to List.remove(Object), which drops only the first equal id and returns false when
     * none matches.
     */
    public boolean removeMember(String member) {
        return mMembers.remove(member);
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        this.mOwnerId = ownerId;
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

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.mLastMessage = lastMessage;
    }

    public String getLastMessageUsername() {
        return mLastMessageUsername;
    }

    public void setLastMessageUsername(String lastMessageUsername) {
        this.mLastMessageUsername = lastMessageUsername;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        this.mLastMessageTimestamp = lastMessageTimestamp;
    }

    public long getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(long messageCount) {
        this.mMessageCount = messageCount;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        this.mImageTimestamp = imageTimestamp;
    }

    public List<String> getFixedMembers() {
        return mFixedMembers;
    }

    public void setFixedMembers(List<String> fixedMembers) {
        this.mFixedMembers = fixedMembers;
    }

    public CommMessageWrapper getLatestMessage() {
        return mLatestMessage;
    }

    public void setLatestMessage(CommMessageWrapper latestMessage) {
        this.mLatestMessage = latestMessage;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean muted) {
        this.mMuted = muted;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        this.mCustomFields = customFields;
    }

    @Override
    public int compareTo(GroupIf comparegi) {
        return this.mTopic.compareTo(comparegi.getTopic());
    }

    @Override
    public boolean equals(Object aObj) {
        return mTopic.equals(((GroupIf) aObj).getTopic());
    }

    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }
}
