/*
 * Message view whose QoS, retained flag and payload are copied when publishing.
 */
package team.uplink.app.mqtt.interfaces;

import team.uplink.app.mqtt.impl.MqttException;

public interface IMqttMessage {
    int getQoS();
    boolean isRetained();
    boolean isDuplicate();
    public byte[] getPayload() throws MqttException;
}
