/*
 * Broadcast result typed MESSAGE_BROADCAST, holding the topic under "p", the user ids under "u"
 * and the message as a CommMessageWrapper under "m", plus a status code and id.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class CommMessageBroadcastResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;
    /**
     * Declared as ArrayList rather than List, so a plain List, such as the one from
     * CommMessageBroadcastMessage.getUserIds(), must first be copied, for example with new
     * ArrayList<>(list).
     */
    @SerializedName("u")
    private ArrayList<String> mUserIds;
    @SerializedName("m")
    private CommMessageWrapper mMessage;

    /**
     * The order is topic, users, message, status, id; the message is stored under the field that
     * Gson writes as "m".
     */
    public CommMessageBroadcastResponse(String mTopic, ArrayList<String> mUserIds, CommMessageWrapper message, StatusCode statusCode, long id) {
        super(MessageType.MESSAGE_BROADCAST, statusCode, id);
        this.mTopic = mTopic;
        this.mUserIds = mUserIds;
        this.mMessage = message;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public ArrayList<String> getUserIds() {
        return mUserIds;
    }

    public void setUserIds(ArrayList<String> mUserIds) {
        this.mUserIds = mUserIds;
    }

    /**
     * The getter and setter pair is named for the wrapper, while the JSON key is "m".
     */
    public CommMessageWrapper getMessageWrapper() {
        return mMessage;
    }

    public void setMessageWrapper(CommMessageWrapper message) {
        this.mMessage = message;
    }
}
