/*
 * Callback contract with one void method that takes no arguments and returns nothing.
 */
package team.uplink.app.mqtt.handler;

public interface CleanedSessionHandler {
    void handleCleanedSession();
}
