package team.uplink.app.model.listeners;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * Told when the user clicks an opinion (poll) in a list.
 */
public interface BaseOpinionsClickedListener {

    void onClickedOnOpinion(BaseOpinion opinion);
}
