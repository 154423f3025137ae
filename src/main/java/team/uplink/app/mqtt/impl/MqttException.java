/*
 * Checked exception for MQTT failures. It extends Throwable directly rather than Exception, so
 * catch (Exception e) blocks do not catch it.
 */
package team.uplink.app.mqtt.impl;

/**
 * Custom implementation of a MqttException
 */
public class MqttException extends Throwable {

    private static final long serialVersionUID = 9097334807440223499L;

    public MqttException() {
        super();
    }

    public MqttException(String msg) {
        super(msg);
    }

    public MqttException(Throwable cause) {
        super(cause);
    }

    public MqttException(String message, Throwable cause) {
        super(message, cause);
    }
}
