/*
 * Reply to a group update carrying topic, title and custom fields with a status code and id,
 * tagged UPDATE_GROUP_ADMIN. It does not echo back the owner or members carried by
 * UpdateGroupMessage.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateGroupResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    /**
     * Custom fields use key c, as in the creation responses.
     */
    @SerializedName("c")
    private JsonObject mCustomFields;

    public UpdateGroupResponse(String topic, String title, JsonObject customFields,
                               StatusCode statusCode, long id) {
        super(MessageType.UPDATE_GROUP_ADMIN, statusCode, id);
        mTopic = topic;
        mTitle = title;
        mCustomFields = customFields;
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

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * May return null. Unlike CreateGroupResponse, no empty JsonObject is substituted.
     */
    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }
}
