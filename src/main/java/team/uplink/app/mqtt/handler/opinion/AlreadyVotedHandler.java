package team.uplink.app.mqtt.handler.opinion;

import java.util.ArrayList;

/**
 * @desc handles message when the user has already voted on a given opinion
 */
public interface AlreadyVotedHandler {

    void handleAlreadyVoted(String opinionId, int vote);

    void handleAlreadyVoted(String opinionId, ArrayList<Integer> votes);
}
