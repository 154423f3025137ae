/*
 * Receives connection loss, incoming messages and delivery notices, which the Paho wrapper
 * forwards from its own callback.
 */
package team.uplink.app.mqtt.interfaces;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public interface IMqttCallback {
    void connectionLost(Throwable throwable);

    public void messageArrived(String t, IMqttMessage m) throws Exception;

    void deliveryComplete(IMqttDeliveryToken token);
}
