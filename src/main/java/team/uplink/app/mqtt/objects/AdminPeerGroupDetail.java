/*
 * Describes one topic inside an admin peer group. The topic, owner id and newest message wrapper
 * travel in JSON under short keys. The last-message text, sender, timestamp and count are
 * transient and are filled in locally through the six-argument constructor or the setters. Lists
 * of these details are ordered by compareTo, most recent message first. Equality and hashing both
 * rest on the topic alone, so two details with the same topic collapse into one in a set, whatever
 * their other fields hold.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class AdminPeerGroupDetail implements Comparable<AdminPeerGroupDetail> {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("o")
    private String mOwnerId;

    @SerializedName("l")
    private CommMessageWrapper mLatestMessage;

    /**
     * Transient fields are skipped by Gson, so they never appear in or come from the JSON and keep
     * their constructor defaults after parsing.
     */
    private transient String mLastMessage;
    private transient String mLastMessageUsername;
    private transient long mLastMessageTimestamp;

    private transient int mMessageCount;

    /**
     * Topic and owner start as empty strings, not null, so equals and hashCode have a value to
     * work on in a fresh or Gson-built instance.
     */
    public AdminPeerGroupDetail() {
        this.mTopic = "";
        this.mOwnerId = "";
        this.mLatestMessage = null;
    }

    /**
     * Leaves the transient last-message fields at their defaults, so the timestamp is 0 and this
     * detail sorts with the ones that have no recent message.
     */
    public AdminPeerGroupDetail(String topic, String ownerId) {
        this.mTopic = topic;
        this.mOwnerId = ownerId;
    }

    public AdminPeerGroupDetail(String topic, String ownerId, String lastMessage, String lastMessageUsername, long lastMessageTimestamp, int messageCount) {
        this.mTopic = topic;
        this.mOwnerId = ownerId;
        this.mLastMessage = lastMessage;
        this.mLastMessageUsername = lastMessageUsername;
        this.mLastMessageTimestamp = lastMessageTimestamp;
        this.mMessageCount = messageCount;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        this.mOwnerId = ownerId;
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

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        this.mMessageCount = messageCount;
    }

    public CommMessageWrapper getLatestMessage() {
        return mLatestMessage;
    }

    public void setLatestMessage(CommMessageWrapper latestMessage) {
        this.mLatestMessage = latestMessage;
    }

    @Override
    public int compareTo(AdminPeerGroupDetail comparestu) {
        if (mLastMessageTimestamp <= 0 && comparestu.mLastMessageTimestamp <= 0) {
            return 0;
        } else if (mLastMessageTimestamp <= 0) {
            return 1;
        } else if (comparestu.mLastMessageTimestamp <= 0) {
            return -1;
        } else if ((comparestu.getLastMessageTimestamp() - this.mLastMessageTimestamp) == 0) {
            return 0;
        } else if (comparestu.getLastMessageTimestamp() - this.mLastMessageTimestamp > 0) {
            return 1;
        } else {
            return -1;
        }

    }

    @Override
    public boolean equals(Object aObj) {
        return mTopic.equals(((AdminPeerGroupDetail) aObj).getTopic());
    }

    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }
}
