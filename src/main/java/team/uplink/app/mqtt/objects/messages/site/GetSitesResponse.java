/*
 * Returns a list of sites under key "x" as a GET_SITES reply, with a status code and id held by
 * the base class.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.SiteIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class GetSitesResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Elements are declared as SiteIf, the same type GetSiteResponse uses for its single site, so
     * both replies share one site shape.
     */
    @SerializedName("x")
    private List<SiteIf> mSites;

    public GetSitesResponse(List<SiteIf> sites,
                            boolean locked,
                            StatusCode statusCode,
                            long id) {
        super(MessageType.GET_SITES, statusCode, id);
        mSites = sites;
    }

    public List<SiteIf> getSites() {
        return mSites;
    }

    public void setSites(List<SiteIf> sites) {
        mSites = sites;
    }
}
