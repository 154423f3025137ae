/*
 * Deletes a site by its tag id and travels as a DELETE_SITE message, with a status code and id
 * held by the base class. The key "g" matches CreateSite and UpdateSite.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class DeleteSite extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("g")
    private String mTagId;

    public DeleteSite(String tagId, StatusCode statusCode, long id) {
        super(MessageType.DELETE_SITE, statusCode, id);
        mTagId = tagId;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }
}
