/*
 * Request naming one news topic under key p, with the id passed to the id-message base class. The
 * value = form of the annotation sets the same key as the plain form.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class NewsReadMessage extends BaseIdMessage {

    @SerializedName(value = "p")
    private String mTopic;

    public NewsReadMessage(String topic, long id) {
        super(id);
        mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

}
