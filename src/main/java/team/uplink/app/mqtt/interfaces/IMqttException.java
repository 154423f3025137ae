/*
 * Declares no members, so implementing it adds no methods.
 */
package team.uplink.app.mqtt.interfaces;

public interface IMqttException {
}
