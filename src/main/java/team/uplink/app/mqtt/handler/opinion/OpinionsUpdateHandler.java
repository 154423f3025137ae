package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * @desc handles message when the user votes of an opinion
 * @desc and subscribes to the opinion improvement topic
 */
public interface OpinionsUpdateHandler {

    public void handleOpinionsUpdate(List<BaseOpinion> opinions);
}
