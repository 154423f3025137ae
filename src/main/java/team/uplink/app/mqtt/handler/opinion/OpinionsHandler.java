package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * @desc handles message with the page of published opinions
 */
public interface OpinionsHandler {

    void handleOpinions(List<BaseOpinion> opinions);
}
