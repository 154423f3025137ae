package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * @desc handles message when the user eavesdrops an opinion
 */
public interface SpecificOpinionsHandler {

    void handleSpecificOpinions(List<BaseOpinion> opinions);
}
