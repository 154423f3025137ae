package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * @desc handles message with logged-in user's opinion(s)
 */
public interface MyOpinionsHandler {

    void handleMyOpinions(List<BaseOpinion> opinions);
}
