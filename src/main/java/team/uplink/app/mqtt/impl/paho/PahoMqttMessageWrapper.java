package team.uplink.app.mqtt.impl.paho;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

/**
 * Wrapper for a Paho MqttMessage
 */
public class PahoMqttMessageWrapper implements IMqttMessage {

    private final MqttMessage mMessage;

    public PahoMqttMessageWrapper(MqttMessage message) {
        mMessage = message;
    }

    @Override
    public int getQoS() {
        return mMessage.getQos();
    }

    @Override
    public boolean isRetained() {
        return mMessage.isRetained();
    }

    @Override
    public boolean isDuplicate() {
        return mMessage.isDuplicate();
    }

    @Override
    public byte[] getPayload() throws MqttException {
        return mMessage.getPayload();
    }
}
