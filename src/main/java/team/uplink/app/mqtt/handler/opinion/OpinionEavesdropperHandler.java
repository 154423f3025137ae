package team.uplink.app.mqtt.handler.opinion;

/**
 * @desc handles message with publishers broadcasting the same message multiple times
 */
public interface OpinionEavesdropperHandler {

    void handleOpinionEavesdropper(String opinionId, int publishers);
}
