/*
 * Abstract envelope for the metadata that travels with one communication message: timestamp,
 * client id, user id, username, topic and id, each written by Gson under a one-letter key. Each
 * subclass keeps the message itself in its own field under key "m", with a concrete type. The
 * subclass narrows the return type of getMessage and casts in setMessage. Gson picks the concrete
 * message type from the subclass's declared field.
 */
package team.uplink.app.mqtt.objects.wrapper;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public abstract class CommMessageWrapper {
    @SerializedName("t")
    private long mTimestamp;

    @SerializedName("c")
    private String mClientId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("b")
    private String mUsername;

    @SerializedName("p")
    private String mTopic;

    @SerializedName("i")
    private String mId;

    /**
     * All six values are stored as given, with no null checks.
     */
    public CommMessageWrapper(long timestamp, String cId, String uId, String name, String topic, String id) {
        mTimestamp = timestamp;
        mClientId = cId;
        mUserId = uId;
        mUsername = name;
        mTopic = topic;
        mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String cId) {
        mClientId = cId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String uId) {
        mUserId = uId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Overrides return the subclass's concrete message type, so callers holding the subclass need
     * no cast.
     */
    public abstract CommMessage getMessage();
    public abstract void setMessage(CommMessage m);
}
