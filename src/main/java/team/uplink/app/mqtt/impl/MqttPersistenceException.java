/*
 * Signals MQTT persistence failures. It extends Throwable directly, so catch (Exception) blocks
 * miss it. Unlike MqttException, it has no no-argument constructor.
 */
package team.uplink.app.mqtt.impl;

/**
 * Custom Implementation of a MqttPersistenceException.
 */
public class MqttPersistenceException extends Throwable {

    private static final long serialVersionUID = -1575347886261275716L;

    public MqttPersistenceException(String msg) {
        super(msg);
    }

    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }

    public MqttPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
