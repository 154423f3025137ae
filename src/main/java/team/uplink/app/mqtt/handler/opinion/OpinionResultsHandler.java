package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.OpinionResult;

/**
 * @desc handles message with publisher's opinion and stats (votes and comments count)
 */
public interface OpinionResultsHandler {

    void handleOpinionResults(List<OpinionResult> results);
}
