package team.uplink.app.mqtt.handler.site;

import java.util.List;

import team.uplink.app.mqtt.objects.SiteIf;

/**
 * @desc handles message with Sites
 */
public interface SitesHandler {

    void handleSites(List<SiteIf> sites);
}
