/*
 * Callback contract receiving a Data object together with a parent id string.
 */
package team.uplink.app.mqtt.handler.data;

import team.uplink.app.model.objects.Data;

public interface DataCreatedHandler {
    void handleDataCreated(Data data, String parentId);
}
