/*
 * Creates a client for a host, port, client id and persistence; the Paho factory picks the URI
 * scheme from the port.
 */
package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

import team.uplink.app.mqtt.impl.MqttException;

public interface IMqttClientFactory {
    IMqttClient create(String host, int port, String clientId, MqttClientPersistence persistence)
            throws MqttException;
}
