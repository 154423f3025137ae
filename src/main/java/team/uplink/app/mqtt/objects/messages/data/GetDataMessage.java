/*
 * Request carrying a tag identifier, which Gson writes under the JSON key "g" next to whatever
 * BaseIdMessage adds from the id passed to its constructor.
 */
package team.uplink.app.mqtt.objects.messages.data;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message to request various data for the tag
 */

public class GetDataMessage extends BaseIdMessage {

    // tagId
    @SerializedName("g")
    private String mTagId;

    public GetDataMessage(String tagId, long id) {
        super(id);
        this.mTagId = tagId;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        this.mTagId = tagId;
    }
}
