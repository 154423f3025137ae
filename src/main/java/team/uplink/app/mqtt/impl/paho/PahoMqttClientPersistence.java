/*
 * Adapts Paho's client persistence interface and takes the project's persistence type in its
 * constructor. No method keeps any state: put stores nothing, containsKey reports false, get
 * returns null, and open, close, clear and remove do nothing.
 */
package team.uplink.app.mqtt.impl.paho;

import java.util.Enumeration;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPersistable;

import team.uplink.app.mqtt.interfaces.IMqttPersistence;

class PahoMqttClientPersistence implements MqttClientPersistence {

    // Конструкторы

    public PahoMqttClientPersistence(IMqttPersistence persistence) {

    }

    // Методы

    @Override
    public void clear() {

    }

    @Override
    public boolean containsKey(String key) {
        return false;
    }

    @Override
    public void close() {

    }

    @Override
    public MqttPersistable get(String key) {
        return null;
    }

    /**
     * Returns null, not an empty enumeration, so callers that iterate keys must handle null.
     */
    @Override
    public Enumeration keys() {
        return null;
    }

    @Override
    public void put(String key, MqttPersistable persistable) {

    }

    @Override
    public void open(String clientId, String serverURI) {

    }

    @Override
    public void remove(String key) {

    }

}
