/*
 * Names an MQTT topic together with the QoS level to use for it. Both stay mutable after
 * construction.
 */
package team.uplink.app.mqtt.impl;

import team.uplink.app.mqtt.interfaces.IMqttTopic;

/**
 * Custom implementation of a MqttTopic
 */
public class MqttTopic implements IMqttTopic {

    private String name;
    private int qos;

    public MqttTopic(String name) {
        // A topic built from a name alone gets QoS 1.
        this(name, 1);
    }

    public MqttTopic(String name, int qos) {
        this.name = name;
        this.qos = qos;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getQoS() {
        return qos;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setQoS(int qos) {
        this.qos = qos;
    }
}
