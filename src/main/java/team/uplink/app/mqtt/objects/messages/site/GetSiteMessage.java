/*
 * Asks for one site by tag id, written under key "g", with the request id kept by BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetSiteMessage extends BaseIdMessage {

    @SerializedName("g")
    private String mTagId;

    public GetSiteMessage(String tagId, long id) {
        super(id);
        mTagId = tagId;
    }
}
