// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Requests: one handler per request topic (b/m/v1/..., t/m/v1/..., c/m/v1/...). Each answer is built
// from the request and the State, in the keys the app's response classes read
// (mqtt/objects/messages/**), and pushed to u/p/<userId> as {"u":"/minion","m":{"ty","s","d",...}}.
// To add a request type: one on(topic, handler) line and one method.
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
        on("b/m/v1/news_request", this::news);
        on("b/m/v1/news_likes", this::newsLikes);
        on("b/m/v1/opinion_get", this::opinions);
        on("b/m/v1/pinboard_get", this::pinboards);
        on("c/m/v1/broker_secret", this::brokerSecret);
        on("b/m/v1/messages_set_device_token", this::deviceToken);
        on("t/m/v1/user_active", this::userActive);
        // user (UserMessagesManager)
        on("b/m/v1/user_config", this::userConfig);
        on("b/m/v1/user_password", this::changePassword);
        on("b/m/v1/user_report", this::reportUser);
        on("b/m/v1/user_update", this::updateUser);
    }

    void on(String topic, Handler handler) {
        mHandlers.put(topic, handler);
    }

    /** Runs the handler for the topic; false when no handler takes it. */
    boolean handle(String topic, String userId, String clientId, String payload) {
        Handler h = mHandlers.get(topic);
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
    private void reply(Request r, JsonObject m) {
        m.addProperty("d", r.id);
        mServer.pushToUser(r.userId, m);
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
     * no request id (the response class has none).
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
        r.account.lastActive = System.currentTimeMillis();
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

    // ---------------------------------------------------------------- news

    /** GetNewsMessage {y: until (µs), t: tags or absent} -> n_r NewsResponse {n: [NewsIf]}, newest first. */
    private void news(Request r) {
        long until = r.num("y", Long.MAX_VALUE);
        List<String> wanted = r.strings("t");
        List<State.NewsItem> found = new ArrayList<>();
        for (State.NewsItem n : mState.news.values()) {
            if (n.time < until && mState.hasAnyTag(r.account, n.tags) && (wanted == null || intersects(wanted, n.tags))) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparingLong((State.NewsItem n) -> n.time).reversed());
        JsonObject m = answer("n_r", OK);
        JsonArray list = new JsonArray();
        for (State.NewsItem n : found) list.add(newsJson(n, r.userId));
        m.add("n", list);
        reply(r, m);
    }

    JsonObject newsJson(State.NewsItem n, String userId) {
        JsonObject o = new JsonObject();
        State.Account creator = mState.account(n.creator);
        o.addProperty("p", n.topic);
        o.addProperty("t", n.title);
        o.addProperty("x", n.text);
        o.addProperty("y", n.time);
        o.addProperty("s", n.creator);
        o.addProperty("d", creator != null ? creator.name : n.creator);
        o.add("g", strings(n.tags));
        o.addProperty("ty", n.type);
        o.addProperty("r", n.readBy.size());
        o.addProperty("l", n.likedBy.size());
        o.addProperty("c", mState.messages(n.topic).size());
        o.addProperty("u", n.push);
        o.addProperty("b", n.board);
        o.addProperty("o", n.confirmation);
        o.addProperty("cs", n.confirmedBy.contains(userId) ? 1 : 0);
        return o;
    }

    /** bare "n_k" -> n_k NewsLikesResponse {t: topics the user liked}. */
    private void newsLikes(Request r) {
        JsonObject m = answer("n_k", OK);
        JsonArray topics = new JsonArray();
        for (State.NewsItem n : mState.news.values()) if (n.likedBy.contains(r.userId)) topics.add(n.topic);
        m.add("t", topics);
        reply(r, m);
    }

    // ---------------------------------------------------------------- polls

    /** GetOpinionsMessage {t: until (µs), g: tags or absent} -> o_r OpinionsResponse {o: [BaseOpinionIf]}. */
    private void opinions(Request r) {
        long until = r.num("t", Long.MAX_VALUE);
        List<String> wanted = r.strings("g");
        List<State.Poll> found = new ArrayList<>();
        for (State.Poll p : mState.polls.values()) {
            if (p.time < until && mState.hasAnyTag(r.account, p.tags) && (wanted == null || intersects(wanted, p.tags))) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingLong((State.Poll p) -> p.time).reversed());
        JsonObject m = answer("o_r", OK);
        JsonArray list = new JsonArray();
        for (State.Poll p : found) list.add(pollJson(p, r.userId));
        m.add("o", list);
        reply(r, m);
    }

    JsonObject pollJson(State.Poll p, String userId) {
        JsonObject o = new JsonObject();
        State.Account creator = mState.account(p.creator);
        o.addProperty("p", p.topic);
        o.addProperty("t", p.title);
        o.addProperty("x", p.text);
        o.addProperty("q", p.type);
        o.add("g", strings(p.tags));
        JsonArray options = new JsonArray();
        for (int i = 0; i < p.options.size(); i++) {
            int votes = 0;
            for (List<Integer> v : p.votes.values()) if (v.contains(i)) votes++;
            JsonObject option = new JsonObject();
            option.addProperty("i", i);
            option.addProperty("t", p.options.get(i));
            option.addProperty("v", votes);
            options.add(option);
        }
        o.add("o", options);
        o.addProperty("n", p.creator);
        o.addProperty("d", creator != null ? creator.name : p.creator);
        o.addProperty("y", p.time);
        o.addProperty("c", mState.messages(p.topic).size());
        o.addProperty("u", p.push);
        o.addProperty("b", p.board);
        o.addProperty("a", p.anonymous);
        List<Integer> mine = p.votes.get(userId);
        if (p.type.equals("c")) {
            JsonArray v = new JsonArray();
            if (mine != null) for (Integer i : mine) v.add(i);
            o.add("v", v);
        } else {
            o.addProperty("v", mine == null || mine.isEmpty() ? -1 : mine.get(0));
        }
        return o;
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
