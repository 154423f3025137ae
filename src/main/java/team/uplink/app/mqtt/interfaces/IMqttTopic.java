/*
 * Topic name and QoS; subscribe reads both, publish only the name.
 */
package team.uplink.app.mqtt.interfaces;

public interface IMqttTopic {
    String getName();

    void setName(String name);

    int getQoS();

    void setQoS(int QoS);
}
