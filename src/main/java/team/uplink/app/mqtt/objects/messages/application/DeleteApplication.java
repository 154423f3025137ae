/*
 * Response to deleting an application, which names it by a topic string under "p" rather than by
 * an application object, plus a status code and id, typed DELETE_APPLICATION.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class DeleteApplication extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;

    public DeleteApplication(String mTopic, StatusCode mStatusCode, long mId) {
        super(MessageType.DELETE_APPLICATION, mStatusCode, mId);
        this.mTopic = mTopic;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }
}
