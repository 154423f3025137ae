/*
 * Single void callback method that takes no arguments and returns no value.
 */
package team.uplink.app.mqtt.handler;

public interface LoggedOutHandler {
    void handleLoggedOut();
}
