package team.uplink.app.mqtt.handler.opinion;

/**
 * @desc handles message with information after creating the opinion
 */
public interface OpinionCreatedHandler {

    void handleCreateOpinion(String opinionId);
}
