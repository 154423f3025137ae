// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Users: the requests of the users area that Requests does not answer itself, answered from the
// State: the user choosing the selectable tags he follows (TagsManager.addTags / removeTags); and the
// pushes that carry their type alone, such as the resubscribe (u_z).
package standin;

import java.util.List;

public final class Users {

    private final Requests mRequests;
    private final State mState;

    Users(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mState = state;
        requests.on("b/m/v1/tag_add", this::addTags);
        requests.on("b/m/v1/tag_remove", this::removeTags);
    }

    /** AddTagsMessage {t: tag ids, d} -> t_b {s, d}: the user follows the selectable tags. */
    private void addTags(Requests.Request r) {
        int status = checkSelectable(r.strings("t"));
        if (status == Requests.OK) {
            for (String tag : r.strings("t")) {
                if (!r.account.tags.contains(tag)) r.account.tags.add(tag);
            }
        }
        mRequests.reply(r, Requests.answer("t_b", status));
    }

    /** RemoveTagsMessage {t: tag ids, d} -> t_t {s, d}: the user no longer follows the selectable tags. */
    private void removeTags(Requests.Request r) {
        int status = checkSelectable(r.strings("t"));
        if (status == Requests.OK) r.account.tags.removeAll(r.strings("t"));
        mRequests.reply(r, Requests.answer("t_t", status));
    }

    /** A push that carries its type alone: u_z (the app loads all its data again), t_u (a tag changed). */
    public static void push(StandInServer server, String userId, String type) {
        server.pushToUser(userId, Requests.answer(type, Requests.OK));
    }

    /** A user chooses only selectable tags (type "s"); departments, sites and the like are the admin's. */
    private int checkSelectable(List<String> tags) {
        if (tags == null || tags.isEmpty()) return Requests.INVALID_PARAMS;
        for (String id : tags) {
            State.TagDef tag = mState.tags.get(id);
            if (tag == null) return Requests.NOT_EXISTING;
            if (!"s".equals(tag.type)) return Requests.FORBIDDEN;
        }
        return Requests.OK;
    }
}
