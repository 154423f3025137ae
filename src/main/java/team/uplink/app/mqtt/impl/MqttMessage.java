/*
 * Carries an MQTT payload as raw bytes together with its QoS level and retained flag, exposed
 * through IMqttMessage.
 */
package team.uplink.app.mqtt.impl;

import team.uplink.app.mqtt.interfaces.IMqttMessage;

/**
 * Implementation of a MQTT Message
 */
public class MqttMessage implements IMqttMessage {
    private byte[] payload;

    /**
     * The two-argument constructors leave QoS at 0. Only the three-argument constructor or setQoS
     * change it.
     */
    private int qos = 0;

    private boolean isRetained;

    public MqttMessage(byte[] payload, boolean retained) {
        this.payload = payload;
        isRetained = retained;
    }

    public MqttMessage(String payload, boolean retained) {
        // getBytes() encodes the string with the platform default charset. A null string throws
        // NullPointerException here.
        this(payload.getBytes(), retained);
    }

    public MqttMessage(byte[] payload, int qos, boolean retained) {
        this.payload = payload;
        this.qos = qos;
        this.isRetained = retained;
    }

    @Override
    public int getQoS() {
        return qos;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public boolean isRetained() {
        return isRetained;
    }

    public void setQoS(int qos) {
        this.qos = qos;
    }

    @Override
    public boolean isDuplicate() {
        // Always returns false, since no constructor or setter records a duplicate flag.
        return false;
    }
}
