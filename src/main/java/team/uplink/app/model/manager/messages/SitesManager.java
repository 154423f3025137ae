/*
 * Requests the list of sites over MQTT and forwards the server's reply to listeners. getSites
 * draws a new MQTT message id from DbManager and sends a GetSites request. When sites are enabled,
 * handleSites parses the "m" object of a reply, drops null or non-OK responses, and broadcasts
 * only the sites list, re-serialized with the shared Gson.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.site.GetSites;
import team.uplink.app.mqtt.objects.messages.site.GetSitesResponse;

public class SitesManager {

    public static void getSites(IMqttClient mqttClient, String seeOnlyOwned) {
        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        // seeOnlyOwned is passed through as a string unchanged.
        GetSites getSites = new GetSites(mqttMessageId, seeOnlyOwned);
        MyMessageManager.send(mqttClient, "b/m/v1/sites_get_all", MessagePayloadCreator.getBytes(getSites), false, 2);
    }

    static void handleSites(String payload) {

        if (!MyUserManager.getInstance().areSitesEnabled()) {
            return;
        }

        Gson gson = MyMessageManager.getInstance().getGson();
        // This parse happens before the try block, so malformed payload text does not reach
        // handleError under GET_SITES.
        JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
        try {
            GetSitesResponse response = gson.fromJson(mElement, GetSitesResponse.class);
            if(response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            MessageBroadcaster.broadcastSites(gson.toJson(response.getSites()));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.GET_SITES, e);
        }
    }
}
