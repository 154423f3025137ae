/*
 * Builds the Paho-backed client for a host and port. The URI scheme depends only on the port.
 * WS_PORT selects a secure WebSocket URI. Any other port, including MQTT_PORT, gets an SSL URI.
 * The client id and persistence pass through unchanged to the wrapper.
 */
package team.uplink.app.mqtt.impl.paho;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttClientFactory;

public class PahoMqttClientFactory implements IMqttClientFactory {

    // Константы

    /** Порт для подключения к MQTT-серверу по SSL. */
    public static final int MQTT_PORT = 8883;
    /** Порт для WebSocket протокола подключения. */
    public static final int WS_PORT = 8084;

    // Конструкторы

    /** Конструктор для создания экземпляра фабрики */
    public PahoMqttClientFactory() {
    }

    // Методы

    @Override
    public IMqttClient create(
            String host,
            int port,
            String clientId,
            MqttClientPersistence persistence
    ) throws MqttException {
        if (port == WS_PORT)
            return new PahoMqttClientWrapper("wss://" + host + ":" + port, clientId, persistence);
        else
            return new PahoMqttClientWrapper("ssl://" + host + ":" + port, clientId, persistence);
    }

}
