/*
 * Returns one site as a GET_SITE reply, with the site declared as SiteIf and written under key
 * "x". The status code and id go to ResponseWithStatusCodeAndIdMessage, so the reply carries the
 * id next to the site.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.SiteIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class GetSiteResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("x")
    private SiteIf mSite;

    public GetSiteResponse(SiteIf site, StatusCode statusCode, long id) {
        super(MessageType.GET_SITE, statusCode, id);
        mSite = site;
    }

    public SiteIf getSite() {
        return mSite;
    }

    public void setSite(SiteIf site) {
        mSite = site;
    }
}
