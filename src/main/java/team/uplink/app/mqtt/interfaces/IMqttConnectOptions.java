/*
 * Holds connection settings as plain getters and setters. The Paho wrapper copies clean session,
 * keep-alive, user name, password and an optional last will into Paho's options.
 */
package team.uplink.app.mqtt.interfaces;

import team.uplink.app.mqtt.objects.LastWill;

public interface IMqttConnectOptions {
    void setCleanSession(boolean clean);

    boolean getCleanSession();

    void setKeepAliveInterval(int keepAlive);

    int getKeepAliveInterval();

    void setUserName(String name);

    String getUserName();

    void setPassword(char[] password);

    char[] getPassword();

    void setLastWill(LastWill will);

    LastWill getLastWill();
}
