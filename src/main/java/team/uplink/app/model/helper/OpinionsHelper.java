/*
 * Static poll helpers: one adds up the votes across all options, the other looks users up by name
 * through DbManager.
 */
package team.uplink.app.model.helper;

import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.User;

public class OpinionsHelper {

    public static int getVotesSum(List<PollOption> pollOptions) {
        int votes = 0;
        for (PollOption option : pollOptions) {
            votes += option.getVotes();
        }

        return votes;
    }

    public static List<User> getUsers(List<String> usernames) {
        return DbManager.getInstance().getUsers(usernames);
    }
}
