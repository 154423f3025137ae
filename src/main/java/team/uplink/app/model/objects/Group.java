/*
 * Models a chat group keyed by its topic. Its title, member list, owner id, group type, tag and
 * fixed-members string are serialized by Gson under short keys. Last-message text, sender name,
 * timestamp, message count, image timestamp, mute flag and custom fields are transient, so Gson
 * skips them and they exist only in memory. The shorter constructors fill defaults and delegate to
 * the full one, and a copy constructor duplicates a group. compareTo orders groups newest message
 * first with a title fallback, while equality and hashing use only the topic.
 */
package team.uplink.app.model.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.mqtt.objects.enums.GroupType;

public class Group implements Comparable<Group> {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("m")
    private List<User> mMembers;
    @SerializedName("o")
    private String mOwnerId;
    @SerializedName("x")
    GroupType mGroupType;
    @SerializedName("z")
    private Tag mTag;
    @SerializedName("f")
    private String mFixedMembers;

    /**
     * Gson skips transient fields and builds a Group through the public no-arg constructor, so
     * after deserialization these keep its defaults: null message and sender, -1 timestamps, zero
     * count, not muted and an empty custom-fields object.
     */
    private transient String mLastMessage;
    private transient String mLastMessageUsername;
    private transient long mLastMessageTimestamp;
    private transient int mMessageCount;
    private transient long mImageTimestamp;
    private transient boolean mMuted;
    private transient JsonObject mCustomFields;

    /**
     * Delegates with no last message and no sender name, a last-message timestamp of -1 and a
     * message count of 0.
     */
    public Group(String topic, String title, List<User> members, String ownerId, GroupType groupType, Tag tag, long imageTimestamp, String fixedMembers, boolean muted, JsonObject customFields) {
        this(topic, title, members, ownerId, groupType, tag, null, null, -1, 0, imageTimestamp, fixedMembers, muted, customFields);
    }

    /**
     * Builds a group with an empty mutable member list, empty owner and fixed-members strings, no
     * tag, an image timestamp of -1, not muted and an empty custom-fields object.
     */
    public Group(String topic, String title, GroupType groupType) {
        this(topic, title, new ArrayList<>(), "", groupType, null, -1, "", false, new JsonObject());
    }

    /**
     * Uses the same defaults as the three-argument form, but with an empty topic, a null title and
     * GroupType.USER.
     */
    public Group() {
        this("", null, new ArrayList<>(), "", GroupType.USER, null, -1,"", false, new JsonObject());
    }

    public Group(String topic, String title, List<User> members, String ownerId, GroupType groupType, Tag tag, String lastMessage, String lastMessageUsername, long lastMessageTimestamp, int messageCount, long imageTimestamp, String fixedMembers, boolean muted, JsonObject customFields) {
        mTopic = topic;
        mTitle = title;
        mMembers = members;
        mOwnerId = ownerId;
        mGroupType = groupType;
        mTag = tag;
        mLastMessage = lastMessage;
        mLastMessageUsername = lastMessageUsername;
        mLastMessageTimestamp = lastMessageTimestamp;
        mMessageCount = messageCount;
        mImageTimestamp = imageTimestamp;
        mFixedMembers = fixedMembers;
        mMuted = muted;
        mCustomFields = customFields;
    }

    /**
     * The member list becomes a new ArrayList holding the same User objects, so adding or removing
     * members on the copy leaves the source's list untouched, while the User and Tag objects
     * themselves are shared. Custom fields are deep-copied with JsonObject.deepCopy, so edits to
     * them do not reach the source.
     */
    public Group(Group groupToCopy) {
        mTopic = groupToCopy.getTopic();
        mTitle = groupToCopy.getTitle();
        mMembers = groupToCopy.getMembers() == null ? null : new ArrayList<>(groupToCopy.getMembers());
        mOwnerId = groupToCopy.getOwnerId();
        mGroupType = groupToCopy.getGroupType();
        mTag = groupToCopy.getTag();
        mLastMessage = groupToCopy.getLastMessage();
        mLastMessageUsername = groupToCopy.getLastMessageUsername();
        mLastMessageTimestamp = groupToCopy.getLastMessageTimestamp();
        mMessageCount = groupToCopy.getMessageCount();
        mImageTimestamp = groupToCopy.getImageTimestamp();
        mFixedMembers = groupToCopy.getFixedMembers();
        mMuted = groupToCopy.isMuted();
        mCustomFields = groupToCopy.getCustomFields() == null ? null : groupToCopy.getCustomFields().deepCopy();
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) { mTitle = title; }

    public List<User> getMembers() {
        return mMembers;
    }

    public void setMembers(List<User> members) {
        mMembers = members;
    }

    /**
     * Adds to the current list in place, so mMembers must be a non-null, mutable list; the
     * convenience constructors supply an ArrayList.
     */
    public boolean addMember(User memberToAdd) {
        return mMembers.add(memberToAdd);
    }

    /**
     * List.remove(Object) drops the first member equal under User.equals and returns whether one
     * was found.
     */
    public boolean removeMember(User memberToRemove) {
        return mMembers.remove(memberToRemove);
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

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag tag) {
        mTag = tag;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        mLastMessage = lastMessage;
    }

    public String getLastMessageUsername() {
        return mLastMessageUsername;
    }

    public void setLastMessageUsername(String lastMessageUsername) {
        mLastMessageUsername = lastMessageUsername;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        mLastMessageTimestamp = lastMessageTimestamp;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }

    public String getFixedMembers() {
        return mFixedMembers;
    }

    public void setFixedMembers(String fixedMembers) {
        mFixedMembers = fixedMembers;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }

    /**
     * When neither group has a positive last-message timestamp, or both timestamps are equal,
     * titles from GroupsHelper decide, compared case-insensitively, with null titles placed last.
     */
    @Override
    public int compareTo(Group another) {
        if (mLastMessageTimestamp <= 0 && another.mLastMessageTimestamp <= 0 || another.getLastMessageTimestamp() - mLastMessageTimestamp == 0) {
            String title1 = GroupsHelper.getGroupTitle(this);
            String title2 = GroupsHelper.getGroupTitle(another);
            if (title1 == null && title2 == null)
                return 0;
            if (title1 == null)
                return 1;
            if (title2 == null)
                return -1;
            return title1.toLowerCase().compareTo(title2.toLowerCase());
        }
        // Otherwise the newer message sorts first. With this group at 2000 and the other at 1000
        // the difference is -1000, so -1 puts this one first. A group at 0 against one at 500
        // returns 1 and goes after it.
        if (mLastMessageTimestamp <= 0 || another.getLastMessageTimestamp() - mLastMessageTimestamp > 0)
            return 1;
        return -1;
    }

    @Override
    public boolean equals(Object anotherObject) {
        return this.mTopic.equals(((Group) anotherObject).getTopic());
    }

    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }
}
