package team.uplink.app.mqtt.handler.opinion;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * @desc handles message with information about a newly created opinion
 */
public interface OpinionPublishedHandler {

    void handleOpinionPublished(BaseOpinion opinion);
}
