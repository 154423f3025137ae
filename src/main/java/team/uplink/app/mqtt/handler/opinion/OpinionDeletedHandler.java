package team.uplink.app.mqtt.handler.opinion;

/**
 * @desc handles message after deleting the opinion
 */
public interface OpinionDeletedHandler {

    void handleOpinionDeleted(String opinionId);
}
