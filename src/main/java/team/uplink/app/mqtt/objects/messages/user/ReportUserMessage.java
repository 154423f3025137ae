/*
 * Request to report a user, carrying the reported user's id, a topic string and a UserCrime value,
 * plus the message id that is passed up to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class ReportUserMessage extends BaseIdMessage {

    /**
     * Keys: "i" holds the user id, "p" the topic and "c" the crime; the constructor stores all
     * three as given, with no null checks.
     */
    @SerializedName("i")
    private String mUserId;
    @SerializedName("p")
    private String mTopic;
    /**
     * The UserCrime enum is serialized by Gson, so its wire form depends on how that enum is
     * declared.
     */
    @SerializedName("c")
    private UserCrime mCrime;

    public ReportUserMessage(String userId, String topic, UserCrime crime, long messageId) {
        super(messageId);
        mUserId = userId;
        mTopic = topic;
        mCrime = crime;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public UserCrime getCrime() {
        return mCrime;
    }

    public void setCrime(UserCrime crime) {
        mCrime = crime;
    }

}
