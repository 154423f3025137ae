/*
 * Implementers receive a List of Data objects delivered together in one call.
 */
package team.uplink.app.mqtt.handler.data;

import java.util.List;

import team.uplink.app.model.objects.Data;

public interface GetDataHandler {
    void handleData(List<Data> data);
}
