/*
 * Stores MQTT client state in files through Paho's MqttDefaultFilePersistence, rooted at the
 * directory passed to the constructor.
 */
package team.uplink.app.mqtt.impl;

import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Custom implementation of a MqttFilePersistence
 */
public class MqttFilePersistence extends MqttDefaultFilePersistence {
    public MqttFilePersistence(String directory) {
        super(directory);
    }
}
