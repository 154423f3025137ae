package team.uplink.app.mqtt.handler.register;

import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * @desc handles messages with registration status
 */
public interface RegisterHandler {

    void onPositiveRegisterMessageReceived();

    void onNegativeRegisterMessageReceived(StatusCode code);
}
