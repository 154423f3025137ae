/*
 * Message of type PEER_GROUP_IMAGE that names one group by its topic, stored under JSON key p. The
 * parent receives only the type, with no status code or id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class ChangePeerGroupImage extends BaseResponseMessage {

    @SerializedName("p")
    private String mTopic;

    public ChangePeerGroupImage(String topic) {
        super(MessageType.PEER_GROUP_IMAGE);
        mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }
}
