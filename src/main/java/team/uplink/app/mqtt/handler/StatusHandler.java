/*
 * Callback contract receiving a MqttUtils.ConnectionStatus value plus an accompanying message
 * string.
 */
package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.util.MqttUtils;

public interface StatusHandler {
    void handleStatus(MqttUtils.ConnectionStatus status, String message);
}
