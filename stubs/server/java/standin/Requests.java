// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Requests: one handler per request topic (b/m/v1/..., t/m/v1/..., c/m/v1/...). Each answer is built
// from the request and the State, in the keys the app's response classes read
// (mqtt/objects/messages/**), and pushed to u/p/<userId> as {"u":"/minion","m":{"ty","s","d",...}}.
// To add a request type: one on(topic, handler) line and one method; a larger area (news, polls ...)
// keeps its handlers in its own class whose constructor takes (Requests, StandInServer, State) and calls on(...).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Requests {

    // StatusCode values as the app reads them
    static final int OK = 42;
    static final int INVALID_PARAMS = 0x2c;
    static final int NOT_EXISTING = 0x45;
    static final int FORBIDDEN = 0x193;

    interface Handler {
        void handle(Request r);
    }

    /** One client publish on a request topic. */
    static final class Request {
        final String topic;
        final String userId;
        final String clientId;
        final String payload;
        final JsonElement body;   // the parsed payload; a bare string such as "t_g" is a JsonPrimitive
        final long id;            // the request's "d", else -1
        final State.Account account;

        Request(String topic, String userId, String clientId, String payload, State.Account account) {
            this.topic = topic;
            this.userId = userId;
            this.clientId = clientId;
            this.payload = payload;
            this.account = account;
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(payload);
            } catch (RuntimeException e) {
                parsed = JsonNull.INSTANCE;
            }
            body = parsed;
            JsonElement d = obj().get("d");
            id = d != null && d.isJsonPrimitive() && d.getAsJsonPrimitive().isNumber() ? d.getAsLong() : -1;
        }

        JsonObject obj() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        String str(String key) {
            JsonElement e = obj().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        long num(String key, long fallback) {
            JsonElement e = obj().get(key);
            return e == null || e.isJsonNull() ? fallback : e.getAsLong();
        }

        List<String> strings(String key) {
            JsonElement e = obj().get(key);
            if (e == null || !e.isJsonArray()) return null;
            List<String> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) list.add(x.getAsString());
            return list;
        }
    }

    private final StandInServer mServer;
    private final State mState;
    private final Map<String, Handler> mHandlers = new LinkedHashMap<>();
    /** The HTTPS media routes (StandInServer.media()). */
    Media media;

    Requests(StandInServer server, State state) {
        mServer = server;
        mState = state;
        // login chain
        on("b/m/v1/tag_request_all", this::allTags);
        on("b/m/v1/tag_request_mine", this::myTags);
        on("b/m/v1/user_get", this::users);
        on("b/m/v1/user_profile", this::userProfile);
        on("b/m/v1/group_get", this::groups);
        on("b/m/v1/group_get_peer", this::adminPeerGroups);
        on("b/m/v1/pinboard_get", this::pinboards);
        on("c/m/v1/broker_secret", this::brokerSecret);
        on("b/m/v1/messages_set_device_token", this::deviceToken);
        on("t/m/v1/user_active", this::userActive);
        // user (UserMessagesManager)
        on("b/m/v1/user_config", this::userConfig);
        on("b/m/v1/user_password", this::changePassword);
        on("b/m/v1/user_report", this::reportUser);
        on("b/m/v1/user_update", this::updateUser);
        // groups (GroupsManager)
        on("b/m/v1/group_remove_me", this::removeMeFromGroup);
        on("b/m/v1/group_delete", this::deleteGroup);
        // chat messages (ChatMessageManager)
        on("b/m/v1/messages_allocator", this::allocateMessages);
        on("t/m/v1/messages_update", this::updateMessage);
        on("b/m/v1/messages_delete", this::deleteMessage);
        on("b/m/v1/messages_forward", this::forwardMessage);
        new Pinboards(this, server, state);
        media = new Media(this, server, state);
        new Groups(this, server, state);
        new Users(this, server, state);
        new Documents(this, server, state); new Forms(this, server, state); new Applications(this, server, state); new Sites(this, server, state);
        // news and polls, with the comments on their topics
        new News(this, server, state);
        new Polls(this, server, state);
    }

    void on(String topic, Handler handler) {
        mHandlers.put(topic, handler);
    }

    /** Runs the handler for the topic; false when no handler takes it. */
    boolean handle(String topic, String userId, String clientId, String payload) {
        Handler h = mHandlers.get(topic);
        if (h == null && topic.lastIndexOf('/') > 0) h = mHandlers.get(topic.substring(0, topic.lastIndexOf('/') + 1) + "#"); // e.g. t/n/#
        State.Account account = mState.account(userId);
        if (h == null || account == null) return false;
        h.handle(new Request(topic, userId, clientId, payload, account));
        return true;
    }

    // ---------------------------------------------------------------- answers

    static JsonObject answer(String type, int status) {
        JsonObject m = new JsonObject();
        m.addProperty("ty", type);
        m.addProperty("s", status);
        return m;
    }

    /** Sends m to the requester, with the request id as "d". */
    void reply(Request r, JsonObject m) {
        m.addProperty("d", r.id);
        mServer.pushToUser(r.userId, m);
    }

    /** Sends m to a user as a server push ("d" = -1), not as an answer. */
    void pushTo(String userId, JsonObject m) {
        m.addProperty("d", -1);
        mServer.pushToUser(userId, m);
    }

    // ---------------------------------------------------------------- tags

    private void allTags(Request r) {
        JsonObject m = answer("t_g", OK);
        JsonArray list = new JsonArray();
        for (State.TagDef t : mState.tags.values()) list.add(tagJson(t));
        m.add("t", list);
        reply(r, m);
    }

    private void myTags(Request r) {
        JsonObject m = answer("t_r", OK);
        m.add("t", strings(r.account.tags));
        reply(r, m);
    }

    static JsonObject tagJson(State.TagDef t) {
        JsonObject o = new JsonObject();
        o.addProperty("i", t.id);
        o.addProperty("t", t.name);
        if (t.parent != null) o.addProperty("p", t.parent);
        o.addProperty("ty", t.type);
        return o;
    }

    // ---------------------------------------------------------------- users

    /** UsersMessage {t: tag id or absent} -> u_g UsersResponse {t, u: [UserIf]}. */
    private void users(Request r) {
        String tag = r.str("t");
        JsonObject m = answer("u_g", OK);
        JsonArray list = new JsonArray();
        for (State.Account a : mState.accounts.values()) {
            if (tag == null || a.tags.contains(tag)) list.add(userJson(a));
        }
        if (tag != null) m.addProperty("t", tag);
        m.add("u", list);
        reply(r, m);
    }

    static JsonObject userJson(State.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("i", a.id);
        o.addProperty("n", a.name);
        o.addProperty("f", a.forename);
        o.addProperty("s", a.surname);
        if (a.gender != null) o.addProperty("g", a.gender);
        o.addProperty("b", a.birth);
        o.add("t", strings(a.tags));
        o.addProperty("p", a.position);
        o.addProperty("d", a.department);
        o.addProperty("x", a.site);
        o.addProperty("r", a.role);
        o.add("z", new JsonObject());
        o.addProperty("y", a.state);
        o.addProperty("h", a.phone);
        o.addProperty("m", a.mail);
        return o;
    }

    /**
     * {i: user id} -> u_x UserProfileResponse. Its "d" is the department, so this answer carries
     * no request id (the response class has none). The user's own profile (asked for after login and
     * after a resubscribe, once the app has cleared its data) is followed by the links config.
     */
    private void userProfile(Request r) {
        String userId = r.str("i") != null ? r.str("i") : r.userId;
        State.Account a = mState.account(userId);
        if (a == null) {
            JsonObject m = answer("u_x", NOT_EXISTING);
            m.addProperty("i", userId);
            mServer.pushToUser(r.userId, m);
            return;
        }
        JsonObject m = answer("u_x", OK);
        m.addProperty("i", a.id);
        m.addProperty("n", a.name);
        if (a.gender != null) m.addProperty("g", a.gender);
        m.addProperty("b", a.birth);
        m.addProperty("p", a.position);
        m.addProperty("d", a.department);
        m.addProperty("x", a.site);
        m.add("t", strings(a.tags));
        m.addProperty("r", a.role);
        m.addProperty("a", a.lastActive);
        m.addProperty("h", a.phone);
        m.addProperty("m", a.mail);
        m.add("z", new JsonObject());
        m.addProperty("y", a.state);
        mServer.pushToUser(r.userId, m);
        if (a.id.equals(r.userId)) pushTo(r.userId, links());
    }

    /** u_o flagged "l": the company's custom links (CustomLink {i, ty, t, p, g}); the app shows those its user may see. */
    private JsonObject links() {
        JsonArray list = new JsonArray();
        for (State.Link l : mState.links) {
            JsonObject o = new JsonObject();
            o.addProperty("i", l.id);
            o.addProperty("ty", l.type);
            o.addProperty("t", l.title);
            o.addProperty("p", l.param);
            if (l.tags != null) o.addProperty("g", strings(l.tags).toString()); // the app keeps them as JSON text
            list.add(o);
        }
        JsonObject m = answer("u_o", OK);
        m.addProperty("f", "l");
        m.add("v", list);
        return m;
    }

    /** UserConfigMessage {k, v, p, f, t, s, c, l, d} -> one u_o {f: flag, v: stored value, d} per flag set. */
    private void userConfig(Request r) {
        List<String> keys = new ArrayList<>();
        for (String flag : new String[]{"p", "f", "t", "s", "c", "l"}) {
            JsonElement e = r.obj().get(flag);
            if (e != null && e.isJsonPrimitive() && e.getAsBoolean()) keys.add(flag);
        }
        if (keys.isEmpty() && r.str("k") != null) keys.add(r.str("k"));
        if (keys.isEmpty()) {
            reply(r, answer("u_o", INVALID_PARAMS));
            return;
        }
        JsonElement value = r.obj().get("v");
        for (String key : keys) {
            if (value != null && !value.isJsonNull()) r.account.config.put(key, value.deepCopy());
            JsonElement stored = r.account.config.get(key);
            if (stored == null) {
                stored = new JsonObject();
                if (key.equals("t")) stored.getAsJsonObject().addProperty("activated", false); // office time off
            }
            JsonObject m = answer("u_o", OK);
            m.addProperty("f", key);
            m.add("v", stored.deepCopy());
            reply(r, m);
        }
    }

    /** ChangePasswordMessage {o: old, p: new, d} -> u_p; old = the password or a current token. */
    private void changePassword(Request r) {
        String oldPassword = r.str("o");
        String newPassword = r.str("p");
        int status;
        if (newPassword == null || newPassword.isEmpty()) {
            status = INVALID_PARAMS;
        } else if (oldPassword != null && (oldPassword.equals(r.account.password) || r.account.tokens.contains(oldPassword))) {
            r.account.password = newPassword;
            mState.revokeTokens(r.userId); // the app logs in again with the new password and gets a new token
            status = OK;
        } else {
            status = FORBIDDEN;
        }
        reply(r, answer("u_p", status));
    }

    /** ReportUserMessage {i: user, p: topic, c: crime "s"/"i", d} -> u_r. */
    private void reportUser(Request r) {
        String reported = r.str("i");
        if (reported == null || mState.account(reported) == null) {
            reply(r, answer("u_r", NOT_EXISTING));
            return;
        }
        JsonObject report = r.obj().deepCopy();
        report.addProperty("by", r.userId);
        report.addProperty("time", System.currentTimeMillis());
        mState.reports.add(report);
        reply(r, answer("u_r", OK));
    }

    /**
     * UpdateUserMessage {i: user, y: state, d} -> u_u {u: UserIf} to the requester (with its id);
     * the other accounts get the same change pushed with d = -1.
     */
    private void updateUser(Request r) {
        String userId = r.str("i") != null ? r.str("i") : r.userId;
        if (!userId.equals(r.userId)) {
            reply(r, answer("u_u", FORBIDDEN));
            return;
        }
        r.account.state = (int) r.num("y", r.account.state);
        for (State.Account other : mState.accounts.values()) {
            JsonObject m = answer("u_u", OK);
            m.add("u", userJson(r.account));
            m.addProperty("d", other.id.equals(r.userId) ? r.id : -1);
            mServer.pushToUser(other.id, m);
        }
    }

    /** bare "x": records the last active time (profile "a"); no answer. */
    private void userActive(Request r) {
        r.account.lastActive = mState.nowMicros();
    }

    // ---------------------------------------------------------------- groups

    /** bare "g_g" -> g_g GroupsResponse {g: [GroupIf]}: the groups the user is a member of. */
    private void groups(Request r) {
        JsonObject m = answer("g_g", OK);
        JsonArray list = new JsonArray();
        for (State.Group g : mState.groupsOf(r.userId)) list.add(groupJson(g));
        m.add("g", list);
        reply(r, m);
    }

    JsonObject groupJson(State.Group g) {
        JsonObject o = new JsonObject();
        List<String> members = mState.members(g);
        o.addProperty("p", g.topic);
        o.addProperty("t", g.title);
        o.add("m", strings(members));
        o.addProperty("o", g.owner);
        o.addProperty("x", g.type);
        if (g.tag != null) o.addProperty("z", g.tag);
        if (g.type == 4) o.add("f", strings(members)); // one-on-one: the app titles it after the other member
        State.ChatMessage latest = mState.latestMessage(g.topic);
        if (latest != null) o.add("l", Chat.wrap(latest));
        return o;
    }

    /** bare "g_h" -> g_h AdminPeerGroupsResponse {g: [AdminPeerGroupIf]}: peer groups the user administers. */
    private void adminPeerGroups(Request r) {
        JsonObject m = answer("g_h", OK);
        JsonArray list = new JsonArray();
        for (State.PeerGroup p : mState.peerGroups.values()) {
            if (!p.admins.contains(r.userId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("j", p.id);
            o.addProperty("t", p.title);
            o.addProperty("x", 2);
            if (p.tag != null) o.addProperty("z", p.tag);
            o.add("m", strings(p.admins));
            JsonArray details = new JsonArray();
            for (State.Account a : mState.accounts.values()) {
                if (p.admins.contains(a.id) || !a.tags.contains(p.tag)) continue;
                JsonObject detail = new JsonObject();
                String topic = p.id + "/" + a.id;
                detail.addProperty("p", topic);
                detail.addProperty("o", a.id);
                State.ChatMessage latest = mState.latestMessage(topic);
                if (latest != null) detail.add("l", Chat.wrap(latest));
                details.add(detail);
            }
            o.add("g", details);
            list.add(o);
        }
        m.add("g", list);
        reply(r, m);
    }

    /**
     * RemoveMeFromGroup {p, d} -> g_s RemoveMeFromGroupResponse {p, m: the leaver, d} to the leaver
     * (handleRemoveMeFromGroup then deletes the group on the leaver's devices) and, with d = -1, to
     * the remaining members (they drop the member and add a "left the group" line). Tag groups
     * record the leaver in "left"; a user group or one-on-one chat left by its last member is removed.
     */
    private void removeMeFromGroup(Request r) {
        String topic = r.str("p");
        State.Group g = topic == null ? null : mState.groups.get(topic);
        int status = g == null ? NOT_EXISTING : !mState.isMember(g, r.userId) ? FORBIDDEN : OK;
        JsonObject m = answer("g_s", status);
        if (topic != null) m.addProperty("p", topic);
        m.addProperty("m", r.userId);
        if (status != OK) {
            reply(r, m);
            return;
        }
        g.members.remove(r.userId);
        if (g.tag != null) g.left.add(r.userId);
        List<String> remaining = mState.members(g);
        if (g.tag == null && remaining.isEmpty()) mState.removeGroup(topic);
        reply(r, m.deepCopy());
        for (String member : remaining) pushTo(member, m.deepCopy());
    }

    /**
     * DeleteGroupMessage {p, d}: the owner, or either member of a one-on-one chat, removes the group
     * and its messages. g_e DeleteGroupResponse {p, d} to the requester, then g_d {p, d: -1} to every
     * former member, the requester included: handleDeleteGroup skips an answer with an id when the
     * reader owns the group, so the owner's devices drop the group on the g_d.
     */
    private void deleteGroup(Request r) {
        String topic = r.str("p");
        State.Group g = topic == null ? null : mState.groups.get(topic);
        int status = g == null ? NOT_EXISTING
                : r.userId.equals(g.owner) || (g.type == 4 && mState.isMember(g, r.userId)) ? OK : FORBIDDEN;
        JsonObject m = answer("g_e", status);
        if (topic != null) m.addProperty("p", topic);
        if (status != OK) {
            reply(r, m);
            return;
        }
        List<String> members = mState.members(g);
        if (!members.contains(r.userId)) members.add(r.userId);
        mState.removeGroup(topic);
        reply(r, m);
        for (String member : members) {
            JsonObject d = answer("g_d", OK);
            d.addProperty("p", topic);
            pushTo(member, d);
        }
    }

    // ---------------------------------------------------------------- chat messages

    /** Message types the app's CommMessageWrapperAdapter can read: text, image, video, file, admin. */
    private static final Set<String> WRAPPED_TYPES = Set.of("t", "i", "v", "f", "a");
    private static final int ALLOCATE_PAGE = 50;

    /**
     * ChatAllocatorMessage {p: topic or null, t: µs, x: since} -> m_a ChatAllocatorResponse {m: [wrapper], p, x},
     * newest first (handleChatAllocator takes m[0] as a user group's latest message and walks a since
     * answer from the end). x false: the up to 50 messages of p older than t. x true: the messages of p
     * newer than t, or with p null (MqttPeriodicJob's catch-up) those of every chat of the user.
     */
    private void allocateMessages(Request r) {
        String topic = r.str("p");
        long t = r.num("t", Long.MAX_VALUE);
        boolean since = r.obj().has("x") && r.obj().get("x").getAsBoolean();
        JsonObject m;
        List<State.ChatMessage> found = new ArrayList<>();
        if (topic == null && !since) {
            m = answer("m_a", INVALID_PARAMS);
        } else if (topic != null && !mState.topicExists(topic)) {
            m = answer("m_a", NOT_EXISTING);
        } else if (topic != null && !mState.audience(topic).contains(r.userId)) {
            m = answer("m_a", FORBIDDEN);
        } else {
            m = answer("m_a", OK);
            List<String> topics = new ArrayList<>();
            if (topic != null) {
                topics.add(topic);
            } else {
                for (String x : mState.messages.keySet()) {
                    if (mState.isChatTopic(x) && mState.audience(x).contains(r.userId)) topics.add(x);
                }
            }
            for (String x : topics) {
                for (State.ChatMessage c : mState.messages(x)) {
                    if (WRAPPED_TYPES.contains(type(c)) && (since ? c.time > t : c.time < t)) found.add(c);
                }
            }
            found.sort(Comparator.comparingLong((State.ChatMessage c) -> c.time).reversed());
            if (!since && found.size() > ALLOCATE_PAGE) found = new ArrayList<>(found.subList(0, ALLOCATE_PAGE));
        }
        JsonArray list = new JsonArray();
        for (State.ChatMessage c : found) list.add(Chat.wrap(c, r.userId));
        m.add("m", list);
        if (topic != null) m.addProperty("p", topic);
        m.addProperty("x", since);
        reply(r, m);
    }

    /**
     * t/m/v1/messages_update, one of UpdateCommMessageReaction {i, r: l/t/c, s: remove},
     * UpdateCommMessageText {i, t} (the sender only), UpdateCommMessageMark {i, q: done},
     * UpdateCommMessageEmphasize {i, e}, UpdateCommMessageFavorize {i, y}; each with d.
     * -> m_u UpdateCommMessageResponse {i, q, a, t, r, e, y}: the message's whole state, since
     * handleMessageUpdated overwrites done marks, reactions, emphasis and favourites from it and the
     * text when a is newer. The requester gets it with its id; handleMessageUpdated applies only
     * d < 0, so every reader (requester included) gets it again with d = -1 on u/p/<userId>, where y
     * holds the reader's own favourite only. A favourite goes to the requester alone.
     */
    private void updateMessage(Request r) {
        JsonObject o = r.obj();
        State.ChatMessage c = mState.findMessage(r.str("i"));
        int status;
        boolean forAll = true;
        if (c == null) {
            status = NOT_EXISTING;
        } else if (!mState.audience(c.topic).contains(r.userId)) {
            status = FORBIDDEN;
        } else if (o.has("r")) {
            String kind = reactionKind(r.str("r"));
            if (kind == null) {
                status = INVALID_PARAMS;
            } else {
                boolean remove = o.has("s") && o.get("s").getAsBoolean();
                Set<String> users = c.reactions.computeIfAbsent(kind, k -> new LinkedHashSet<>());
                if (remove) users.remove(r.userId);
                else users.add(r.userId);
                status = OK;
            }
        } else if (o.has("t")) {
            if (!r.userId.equals(c.userId)) {
                status = FORBIDDEN;
            } else {
                c.inner.addProperty("t", r.str("t"));
                c.updated = mState.nowMicros();
                status = OK;
            }
        } else if (o.has("q")) {
            if (o.get("q").getAsBoolean()) c.doneMarks.putIfAbsent(r.userId, mState.nowMicros());
            else c.doneMarks.remove(r.userId);
            status = OK;
        } else if (o.has("e")) {
            c.emphasized = o.get("e").getAsBoolean();
            status = OK;
        } else if (o.has("y")) {
            if (o.get("y").getAsBoolean()) c.favorites.add(r.userId);
            else c.favorites.remove(r.userId);
            forAll = false;
            status = OK;
        } else {
            status = INVALID_PARAMS;
        }
        if (status != OK) {
            JsonObject m = answer("m_u", status);
            if (r.str("i") != null) m.addProperty("i", r.str("i"));
            reply(r, m);
            return;
        }
        reply(r, messageState(c, r.userId));
        List<String> readers = forAll ? mState.audience(c.topic) : List.of(r.userId);
        for (String reader : readers) pushTo(reader, messageState(c, reader));
    }

    /** m_u with the message's state as one reader sees it. */
    private static JsonObject messageState(State.ChatMessage c, String readerId) {
        JsonObject m = answer("m_u", OK);
        m.addProperty("i", c.id);
        m.add("q", Chat.doneMarks(c));
        m.addProperty("a", c.updated);
        JsonElement text = c.inner.get("t");
        if (text != null && !text.isJsonNull()) m.add("t", text.deepCopy());
        m.add("r", Chat.reactions(c));
        m.addProperty("e", c.emphasized);
        m.add("y", Chat.favorites(c, readerId));
        return m;
    }

    /** ReactionType as sent: its wire name (l, t, c), its name (LOVE, THUMB, CHECK) or its ordinal. */
    private static String reactionKind(String value) {
        if (value == null) return null;
        switch (value.toLowerCase()) {
            case "l": case "love": case "0": return "l";
            case "t": case "thumb": case "1": return "t";
            case "c": case "check": case "2": return "c";
            default: return null;
        }
    }

    /**
     * DeleteMessage {i, d}: the sender removes the message. m_g MessageDeleted {i, d} to the sender
     * (MESSAGE_DELETED_USER, the answer) and m_d {i, d: -1} to the topic's other readers; both go to
     * handleMessageDeleted, which swaps the message for a "message deleted" line.
     */
    private void deleteMessage(Request r) {
        String id = r.str("i");
        State.ChatMessage c = mState.findMessage(id);
        int status = c == null ? NOT_EXISTING : !r.userId.equals(c.userId) ? FORBIDDEN : OK;
        JsonObject m = answer("m_g", status);
        if (id != null) m.addProperty("i", id);
        if (status != OK) {
            reply(r, m);
            return;
        }
        mState.removeMessage(c);
        reply(r, m);
        for (String reader : mState.audience(c.topic)) {
            if (reader.equals(r.userId)) continue;
            JsonObject d = answer("m_d", OK);
            d.addProperty("i", id);
            pushTo(reader, d);
        }
    }

    /**
     * ForwardMessageMessage {f: from topic, i: message id, p: target topic (or a list), d}: a reader of
     * the message posts a copy on each target chat (group or peer topic) the requester is in, as a new message from
     * the requester whose inner f (CommMessage forwardedFrom, shown as "forwarded from <name>") names the
     * original author; state, the local sender id s and the quote z are not copied. The copy is
     * published on the target like any chat message. -> m_f ForwardMessageResponse {d}.
     */
    private void forwardMessage(Request r) {
        State.ChatMessage c = mState.findMessage(r.str("i"));
        List<String> targets = r.strings("p");
        if (targets == null && r.str("p") != null) targets = List.of(r.str("p"));
        int status;
        if (c == null || (r.str("f") != null && !r.str("f").equals(c.topic))) {
            status = NOT_EXISTING;
        } else if (!mState.audience(c.topic).contains(r.userId)) {
            status = FORBIDDEN;
        } else if (targets == null || targets.isEmpty()) {
            status = INVALID_PARAMS;
        } else {
            List<String> allowed = new ArrayList<>();
            for (String target : targets) {
                if (mState.isChatTopic(target) && mState.audience(target).contains(r.userId)) allowed.add(target);
            }
            for (String target : allowed) {
                JsonObject inner = c.inner.deepCopy();
                for (String key : new String[]{"s", "z", "a", "q", "r", "e", "y"}) inner.remove(key);
                JsonElement from = c.inner.get("f");
                inner.addProperty("f", from != null && !from.isJsonNull() ? from.getAsString() : c.userId);
                State.ChatMessage copy = mState.addMessage(target, r.clientId, r.userId, inner);
                mServer.publishTo(target, Chat.wrap(copy).toString(), 1, mState.audience(target));
            }
            status = allowed.isEmpty() ? FORBIDDEN : OK;
        }
        reply(r, answer("m_f", status));
    }

    private static String type(State.ChatMessage c) {
        JsonElement ty = c.inner.get("ty");
        return ty == null || ty.isJsonNull() ? "" : ty.getAsString();
    }

    // ---------------------------------------------------------------- pinboards

    /** bare "p_a" -> p_g MyPinboardsResponse {p: [PinboardIf]}: pinboards for the user's tags. */
    private void pinboards(Request r) {
        JsonObject m = answer("p_g", OK);
        JsonArray list = new JsonArray();
        for (State.Pinboard p : mState.pinboards.values()) {
            if (!mState.hasAnyTag(r.account, p.tags)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("i", p.id);
            o.addProperty("t", p.title);
            o.add("g", strings(p.tags));
            list.add(o);
        }
        m.add("p", list);
        reply(r, m);
    }

    // ---------------------------------------------------------------- misc

    /** bare "b_s" -> b_s BrokerSecretMessage {k}: the AES key (32 characters) shared with the suggestions API. */
    private void brokerSecret(Request r) {
        JsonObject m = answer("b_s", OK);
        m.addProperty("k", mState.brokerSecret());
        reply(r, m);
    }

    /** FCMTokenMessage {t: token, m: data message} -> m_t {s}. */
    private void deviceToken(Request r) {
        String token = r.str("t");
        if (token == null || token.isEmpty()) {
            reply(r, answer("m_t", INVALID_PARAMS));
            return;
        }
        r.account.deviceToken = token;
        reply(r, answer("m_t", OK));
    }

    // ---------------------------------------------------------------- helpers

    static JsonArray strings(Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    static boolean intersects(Collection<String> a, Collection<String> b) {
        Set<String> set = new HashSet<>(a);
        for (String x : b) if (set.contains(x)) return true;
        return false;
    }
}
