package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.PollOption;

/**
 * @desc handles message when a user votes on an existing opinion
 */
public interface VotesHandler {

    void handleVote(String opinionId, List<PollOption> voteResults);

    void setVoted(String opinionId);
}
