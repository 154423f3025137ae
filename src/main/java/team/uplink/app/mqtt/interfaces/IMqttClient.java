/*
 * Abstracts an MQTT client behind project topic, message and option types, reporting failures as
 * the project's MqttException. Delivery tokens remain Paho types. In the Paho implementation,
 * connect replaces any live connection, and disconnect on an unconnected client does nothing.
 */
package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttPersistenceException;

public interface IMqttClient {
    void setCallback(IMqttCallback callback) throws MqttException;

    void subscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException;

    public void subscribe(IMqttTopic[] topics) throws IllegalArgumentException, MqttException;

    void unsubscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException;

    public void unsubscribe(IMqttTopic[] topics) throws IllegalArgumentException, MqttException;

    void publish(IMqttTopic topic, IMqttMessage message) throws MqttException;

    /**
     * Publishes with per-sender token tracking, and may skip sending when a token already exists
     * for that sender id.
     */
    void publish(IMqttTopic topic, IMqttMessage message, String senderId) throws MqttException;

    String getClientId();

    boolean isConnected();

    void connect(IMqttConnectOptions connectOptions) throws MqttException;

    void disconnect() throws MqttException, MqttPersistenceException;

    void ping() throws MqttException;

    IMqttDeliveryToken[] getPendingDeliveryTokens();

}
