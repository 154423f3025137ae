/*
 * Base type for every chat message, holding the fields shared by text, media, admin and typing
 * messages and mapping them to one-letter JSON keys for Gson. Subclasses pass a fixed MessageType
 * and these fields to one of two constructors. The longer constructor chains to the shorter one,
 * then adds the update time and done marks. Transient fields (status, user image timestamp,
 * download progress) are skipped by Gson and exist only locally. Messages sort newest first by
 * timestamp and count as equal when their ids match.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

/**
 * compareTo orders by timestamp, while equals and hashCode use only the id. A TreeSet or TreeMap
 * therefore treats two messages with equal timestamps as duplicates even when their ids differ.
 */
public class CommMessage extends BaseResponseMessage implements Comparable<CommMessage> {

    /**
     * Message id, the only input to equals and hashCode, so it must be non-null before a message
     * is compared or hashed.
     */
    @SerializedName("i")
    private String mId;

    @SerializedName("c")
    private String mClientId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("b")
    private String mDisplayName;

    @SerializedName("p")
    private String mTopic;

    /**
     * Ordering key for compareTo. The AdminCommMessage factories store millis times 1000 here, and
     * -1 is used for typing and group-created messages.
     */
    @SerializedName("x")
    private long mTimestamp;

    @SerializedName("t")
    @Expose
    private String mText;

    /**
     * Transient, so Gson skips it and a deserialized message has a null status until setStatus is
     * called.
     */
    private transient MessageStatus mStatus;

    /**
     * Neither constructor sets this; only setSenderId assigns it, so it starts as null.
     */
    @SerializedName("s")
    @Expose
    private String mSenderId;

    /**
     * Transient, so it is 0 after deserialization.
     */
    private transient long mUserImgTimestamp;

    /**
     * Stays 0 unless the longer constructor or setUpdateTimestamp assigns it.
     */
    @SerializedName("a")
    private long mUpdateTimestamp;

    @SerializedName("q")
    private List<DoneMark> mDoneMarks;

    @SerializedName("f")
    private String mForwardedFrom;

    /**
     * Transient local progress value, reset to 0 by the constructor and never serialized.
     */
    private transient int mDownloadProgress;

    @SerializedName("z")
    @Expose
    private String mQuotedMessageId;

    @SerializedName("r")
    private ChatReactions mReactions;

    @SerializedName("e")
    private boolean mEmphasize;

    @SerializedName("y")
    private List<String> mFavorites;

    /**
     * Leaves mUpdateTimestamp at 0 and mDoneMarks and mSenderId at null; callers that need them
     * use the longer constructor or the setters.
     */
    public CommMessage(MessageType messageType,
                       String id,
                       String clientId,
                       String userId,
                       String displayName,
                       String topic,
                       long timestamp,
                       String text,
                       MessageStatus status,
                       long userImgTimestamp,
                       String forwardedFrom,
                       String quotedMessageId,
                       ChatReactions reactions,
                       boolean emphasize, List<String> favorites) {
        super(messageType);

        mId = id;
        mClientId = clientId;
        mUserId = userId;
        mDisplayName = displayName;
        mTopic = topic;
        mTimestamp = timestamp;
        mText = text;
        mStatus = status;
        mUserImgTimestamp = userImgTimestamp;
        mForwardedFrom = forwardedFrom;
        mDownloadProgress = 0;
        mQuotedMessageId = quotedMessageId;
        mReactions = reactions;
        mEmphasize = emphasize;
        mFavorites = favorites;
    }

    public CommMessage(MessageType messageType,
                       String id,
                       String clientId,
                       String userId,
                       String displayName,
                       String topic,
                       long timestamp,
                       String text,
                       MessageStatus status,
                       long userImgTimestamp,
                       long updateTimestamp,
                       List<DoneMark> doneMarks,
                       String forwardedFrom,
                       String quotedMessageId,
                       ChatReactions reactions,
                       boolean emphasize, List<String> favorites) {
        // Delegates every shared field to the shorter constructor, so assignment of those fields
        // lives in one place; only the two extra fields are set afterwards.
        this(
                messageType,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                status,
                userImgTimestamp,
                forwardedFrom,
                quotedMessageId,
                reactions,
                emphasize, favorites);
        mUpdateTimestamp = updateTimestamp;
        mDoneMarks = doneMarks;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    public long getUserImgTimestamp() {
        return mUserImgTimestamp;
    }

    public void setUserImgTimestamp(long userImgTimestamp) {
        mUserImgTimestamp = userImgTimestamp;
    }

    public long getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }

    public List<DoneMark> getDoneMarks() {
        return mDoneMarks;
    }

    public void setDoneMarks(List<DoneMark> doneMarks) {
        mDoneMarks = doneMarks;
    }

    public String getForwardedFrom() {
        return mForwardedFrom;
    }

    /**
     * Despite the parameter name, this writes mForwardedFrom, not mSenderId.
     */
    public void setForwardedFrom(String senderId) {
        mForwardedFrom = senderId;
    }

    public String getQuotedMessageId() {
        return mQuotedMessageId;
    }

    public void setQuotedMessageId(String quotedMessageId) {
        mQuotedMessageId = quotedMessageId;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    public ChatReactions getReactions() {
        return mReactions;
    }

    public void setReactions(ChatReactions reactions) {
        mReactions = reactions;
    }

    public boolean isEmphasize() {
        return mEmphasize;
    }

    public void setEmphasize(boolean emphasize) {
        mEmphasize = emphasize;
    }

    public List<String> getFavorites() {
        return mFavorites;
    }

    public void setFavorites(List<String> favorites) {
        mFavorites = favorites;
    }

    /**
     * Reversing the operands gives newest-first order. With a.timestamp 5 and b.timestamp 3,
     * a.compareTo(b) is Long(3).compareTo(5), which is -1, so a sorts before b.
     */
    @Override
    public int compareTo(CommMessage commMessage) {
        return Long.valueOf(commMessage.getTimestamp()).compareTo(getTimestamp());
    }

    /**
     * Equality rests on the id alone, after casting the argument to CommMessage. Keep hashCode on
     * the same field.
     */
    @Override
    public boolean equals(Object obj) {
        return mId.equals(((CommMessage) obj).getId());
    }

    /**
     * Derived from mId so that equal messages hash alike, as HashMap and HashSet require.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }

}
