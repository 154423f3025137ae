/*
 * Holds one pinboard note: a CommMessage, an id, creation and expiration timestamps, the pinboard
 * and user it belongs to, and the display name, with short Gson keys. Notes sort newest first, and
 * equality and hashing use the id alone.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Model object class for a {@link Note} object.
 */
@SuppressWarnings("unused")
public class Note implements Comparable<Note> {
    @SerializedName("m")
    private CommMessage mMsg;

    @SerializedName("i")
    private String mId;

    @SerializedName("t")
    private Long mTimestamp;

    @SerializedName("e")
    private Long mExpirationTimestamp;

    @SerializedName("x")
    private String mPinboardId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("b")
    private String mDisplayName;

    /**
     * Transient, so Gson skips it. It only comes from the constructor or the setter.
     */
    private transient long mUserImgTimestamp;

    public Note(CommMessage msg, String id, Long timestamp, Long expiration, String pinboardId, String userId,
                String displayName, long userImgTimestamp) {
        mMsg = msg;
        mId = id;
        mTimestamp = timestamp;
        mExpirationTimestamp = expiration;
        mPinboardId = pinboardId;
        mUserId = userId;
        mDisplayName = displayName;
        mUserImgTimestamp = userImgTimestamp;
    }

    public CommMessage getMsg() {
        return mMsg;
    }

    public void setMsg(CommMessage msg) {
        mMsg = msg;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public Long getExpirationTimestamp() {
        return mExpirationTimestamp;
    }

    public void setExpirationTimestamp(Long expirationTimestamp) {
        mExpirationTimestamp = expirationTimestamp;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public void setPinboardId(String pinboardId) {
        mPinboardId = pinboardId;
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

    public long getUserImgTimestamp() {
        return mUserImgTimestamp;
    }

    public void setUserImgTimestamp(long userImgTimestamp) {
        mUserImgTimestamp = userImgTimestamp;
    }

    /**
     * Reverses the arguments to sort newest first: this note at 100 against o at 200 gives
     * 200.compareTo(100) > 0, so this note sorts later. Both timestamps must be non-null.
     */
    @Override
    public int compareTo(Note o) {
        return o.getTimestamp().compareTo(getTimestamp());
    }

    /**
     * Equality depends only on mId, which must be non-null; the argument is cast to Note without a
     * type check.
     */
    @Override
    public boolean equals(Object o) {
        return mId.equals(((Note)o).getId());
    }

    /**
     * Consistent with equals because it hashes the same id.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
