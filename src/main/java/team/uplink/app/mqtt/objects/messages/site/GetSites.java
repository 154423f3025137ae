/*
 * Requests sites for a link id, written under key "i". Unlike every other constructor in these
 * messages, this one takes the numeric id as its first argument.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetSites extends BaseIdMessage {

    @SerializedName("i")
    private String mLinkId;

    public GetSites(long id, String linkId) {
        super(id);
        mLinkId = linkId;
    }

    public String getLinkId() {
        return mLinkId;
    }

    public void setLinkId(String linkId) {
        mLinkId = linkId;
    }
}
