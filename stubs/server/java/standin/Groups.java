// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Groups: creating a group (one-on-one or private), changing its title and members, the messages across a
// peer group, and the group changes the server pushes to the members (GroupsManager's handlers).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Groups {

    private static final int ACROSS_PAGE = 50;

    private final Requests mRequests;
    private final StandInServer mServer;
    private final State mState;

    Groups(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mServer = server;
        mState = state;
        requests.on("b/m/v1/group_create", this::createGroup);
        requests.on("b/m/v1/group_update", this::updateGroup);
        requests.on("b/m/v1/messages_across_peer", this::messagesAcrossPeer);
    }

    /**
     * CreateGroupMessage {t, m, x, d}: a one-on-one chat (x 4, m the two users) or a private group (x 1, m the
     * chosen members; the requester joins as owner). g_b CreateGroupResponse to the requester, then g_c with
     * d = -1 to every member: handleCreateGroup takes the requester's own answer for an old client's, so the
     * group reaches all devices, the requester's included, on the g_c. A title the topic rules refuse
     * ("/" or a line break; empty for a private group) or an unknown member is refused with INVALID_PARAMS.
     */
    private void createGroup(Requests.Request r) {
        String title = r.str("t") == null ? "" : r.str("t");
        int type = (int) r.num("x", -1);
        Set<String> members = new LinkedHashSet<>();
        if (r.strings("m") != null) members.addAll(r.strings("m"));
        members.add(r.userId);
        boolean known = true;
        for (String id : members) known &= mState.account(id) != null;
        boolean valid = known && !title.contains("/") && !title.contains("\n")
                && (type == 4 ? members.size() == 2 : type == 1 && !title.isEmpty() && members.size() > 1);
        if (!valid) {
            mRequests.reply(r, Requests.answer("g_b", Requests.INVALID_PARAMS));
            return;
        }
        State.Group g = new State.Group();
        g.topic = "t/h/" + State.random(16);
        g.title = type == 4 ? "" : title;
        g.type = type;
        g.owner = r.userId;
        g.members = new ArrayList<>(members);
        synchronized (mState) {
            mState.groups.put(g.topic, g);
        }
        JsonObject answer = groupJson(mState, g, "g_b");
        mRequests.reply(r, answer);
        push(mServer, g, "g_c");
    }

    /**
     * UpdateGroupMessage {p, t, o, m, d}: the owner changes a private group's title and members; a member of a
     * one-on-one chat may add the other member back. g_v UpdateGroupResponse {p, t, c} to the requester; g_c
     * with d = -1 to the members (handleCreateGroup updates a group it holds: title, members, "added/removed"
     * lines, GROUP_UPDATE_INTENT), g_d to the members taken out.
     */
    private void updateGroup(Requests.Request r) {
        String topic = r.str("p");
        State.Group g = topic == null ? null : mState.groups.get(topic);
        List<String> requested = r.strings("m");
        String title = r.str("t");
        int status = g == null ? Requests.NOT_EXISTING
                : !(r.userId.equals(g.owner) || (g.type == 4 && mState.isMember(g, r.userId))) || g.tag != null ? Requests.FORBIDDEN
                : requested == null || title == null || title.contains("/") || title.contains("\n") ? Requests.INVALID_PARAMS
                : Requests.OK;
        JsonObject answer = Requests.answer("g_v", status);
        if (topic != null) answer.addProperty("p", topic);
        if (status != Requests.OK) {
            mRequests.reply(r, answer);
            return;
        }
        Set<String> members = new LinkedHashSet<>(requested);
        members.add(r.userId);
        if (g.type == 4) members.addAll(g.members);
        List<String> removed = new ArrayList<>(g.members);
        removed.removeAll(members);
        synchronized (mState) {
            if (g.type != 4) g.title = title;
            g.members = new ArrayList<>(members);
        }
        answer.addProperty("t", g.title);
        answer.add("c", new JsonObject());
        mRequests.reply(r, answer);
        push(mServer, g, "g_c");
        for (String id : removed) {
            JsonObject d = Requests.answer("g_d", Requests.OK);
            d.addProperty("p", g.topic);
            d.addProperty("d", -1);
            mServer.pushToUser(id, d);
        }
    }

    /**
     * MessagesAcrossPeerMessage {j, x}: an admin of the peer group reads the messages of all its peer topics
     * older than x (µs), newest first, a page at a time. m_c MessagesAcrossPeerResponse {m: [wrapper]}.
     */
    private void messagesAcrossPeer(Requests.Request r) {
        State.PeerGroup p = mState.peerGroups.get(r.str("j"));
        long before = r.num("x", Long.MAX_VALUE);
        int status = p == null ? Requests.NOT_EXISTING : !p.admins.contains(r.userId) ? Requests.FORBIDDEN : Requests.OK;
        JsonObject m = Requests.answer("m_c", status);
        JsonArray list = new JsonArray();
        if (status == Requests.OK) {
            List<State.ChatMessage> across = new ArrayList<>();
            synchronized (mState) {
                for (List<State.ChatMessage> messages : mState.messages.values()) {
                    for (State.ChatMessage c : messages) {
                        if (c.time < before && p == mState.peerGroupOf(c.topic)) across.add(c);
                    }
                }
            }
            across.sort((a, b) -> Long.compare(b.time, a.time));
            for (State.ChatMessage c : across.subList(0, Math.min(ACROSS_PAGE, across.size()))) {
                list.add(Chat.wrap(c, r.userId));
            }
        }
        m.add("m", list);
        mRequests.reply(r, m);
    }

    /** CreateGroupResponse keys {p, t, m, o, x, z, f, c} of a group. */
    static JsonObject groupJson(State state, State.Group g, String type) {
        JsonObject o = Requests.answer(type, Requests.OK);
        List<String> members = state.members(g);
        o.addProperty("p", g.topic);
        o.addProperty("t", g.title);
        o.add("m", Requests.strings(members));
        o.addProperty("o", g.owner);
        o.addProperty("x", g.type);
        if (g.tag != null) o.addProperty("z", g.tag);
        if (g.type == 4) o.add("f", Requests.strings(members));
        o.add("c", new JsonObject());
        return o;
    }

    /**
     * A group change the server makes (or an admin makes on it) pushed to the group's members with d = -1:
     * g_c a new or changed group, g_u a new title, g_d a deleted group. Takes a group added to or kept in the
     * state; for g_d the caller has removed it and names the former members.
     */
    public static void push(StandInServer server, State.Group g, String type) {
        List<String> members = server.state().members(g);
        JsonObject m;
        if ("g_d".equals(type)) {
            m = Requests.answer(type, Requests.OK);
            m.addProperty("p", g.topic);
        } else if ("g_u".equals(type)) {
            m = Requests.answer(type, Requests.OK);
            m.addProperty("p", g.topic);
            m.addProperty("t", g.title);
            m.add("c", new JsonObject());
        } else {
            m = groupJson(server.state(), g, type);
        }
        for (String id : members) {
            JsonObject copy = m.deepCopy();
            copy.addProperty("d", -1);
            server.pushToUser(id, copy);
        }
    }
}
