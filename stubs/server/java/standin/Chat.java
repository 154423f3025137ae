// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Chat: a member's publish on a group topic (t/h/... user and one-on-one groups, t/g/... tag groups,
// see GroupsHelper.getGroupType) carries the inner message only ({ty, t, s, z, ...}). The server
// stores it with an id and a microsecond timestamp and publishes it to the same topic wrapped as
// ChatMessageManager.handleTextMessage reads it: {"t":µs,"c":clientId,"u":userId,"b":name,"i":id,"p":topic,"m":{inner}}.
// Typing notices (c_t) are wrapped and relayed, not stored. The broker never relays the raw publish.
// Publishes on a group topic reach only the clients of the group's members (StandInServer.publishTo), so a
// user who left still subscribed gets nothing; a typing notice skips the typist's own clients, because
// ChatMessageManager.handleTyping compares the notice's user id with its own client id and would show it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chat {

    private final StandInServer mServer;
    private final State mState;

    Chat(StandInServer server, State state) {
        mServer = server;
        mState = state;
    }

    /** Takes a publish on a group or peer topic of which the sender is a reader; false otherwise. */
    boolean handle(String topic, String userId, String clientId, String payload, int qos) {
        if (!mState.isChatTopic(topic) || !mState.audience(topic).contains(userId)) return false;
        JsonObject inner;
        try {
            JsonElement parsed = JsonParser.parseString(payload);
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("ty")) return false;
            inner = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        if ("c_t".equals(inner.get("ty").getAsString())) {
            // TypingMessage {ty, u}: handleTyping shows m.u as the typist, on the topic it came in on
            inner.addProperty("u", userId);
            JsonObject typing = new JsonObject();
            typing.addProperty("t", mState.nowMicros());
            typing.addProperty("c", clientId);
            typing.addProperty("u", userId);
            typing.addProperty("b", mState.account(userId).name);
            typing.addProperty("p", topic);
            typing.add("m", inner);
            List<String> others = mState.audience(topic);
            others.remove(userId);
            mServer.publishTo(topic, typing.toString(), 0, others);
            return true;
        }
        State.ChatMessage message = mState.addMessage(topic, clientId, userId, inner);
        publish(message, Math.max(qos, 1));
        return true;
    }

    /** Publishes a stored message on its topic, wrapped, to the topic's readers. */
    void publish(State.ChatMessage message, int qos) {
        mServer.publishTo(message.topic, wrap(message).toString(), qos, mState.audience(message.topic));
    }

    /** The wrapper the app reads on group topics (also GroupIf "l", the latest message); favourites of nobody. */
    static JsonObject wrap(State.ChatMessage m) {
        return wrap(m, null);
    }

    /**
     * The wrapper {t, c, u, b, i, p, m} with the message's current state in m (CommMessage keys:
     * a edited at, q done marks, r reactions, e emphasised, y favourites, the last of the viewer only).
     */
    static JsonObject wrap(State.ChatMessage m, String viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("t", m.time);
        o.addProperty("c", m.clientId);
        o.addProperty("u", m.userId);
        o.addProperty("b", m.displayName);
        o.addProperty("i", m.id);
        o.addProperty("p", m.topic);
        JsonObject inner = m.inner.deepCopy();
        if (m.updated > 0) inner.addProperty("a", m.updated);
        if (!m.doneMarks.isEmpty()) inner.add("q", doneMarks(m));
        if (!m.reactions.isEmpty()) inner.add("r", reactions(m));
        if (m.emphasized) inner.addProperty("e", true);
        if (viewerId != null && m.favorites.contains(viewerId)) inner.add("y", favorites(m, viewerId));
        o.add("m", inner);
        return o;
    }

    /** DoneMark list [{t: µs, u: user id}]. */
    static JsonArray doneMarks(State.ChatMessage m) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> e : m.doneMarks.entrySet()) {
            JsonObject mark = new JsonObject();
            mark.addProperty("t", e.getValue());
            mark.addProperty("u", e.getKey());
            list.add(mark);
        }
        return list;
    }

    /** ChatReactions {l, t, c}: user ids per reaction kind, every list present. */
    static JsonObject reactions(State.ChatMessage m) {
        JsonObject r = new JsonObject();
        for (String kind : REACTION_KINDS) {
            Set<String> users = m.reactions.get(kind);
            r.add(kind, Requests.strings(users != null ? users : List.of()));
        }
        return r;
    }

    /** The favourites one user may see: just their own mark. */
    static JsonArray favorites(State.ChatMessage m, String viewerId) {
        JsonArray y = new JsonArray();
        if (viewerId != null && m.favorites.contains(viewerId)) y.add(viewerId);
        return y;
    }

    /** ReactionType's wire names: love, thumb, check. */
    static final List<String> REACTION_KINDS = List.of("l", "t", "c");
}
