// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Chat: a member's publish on a group topic (t/h/... user and one-on-one groups, t/g/... tag groups,
// see GroupsHelper.getGroupType) carries the inner message only ({ty, t, s, z, ...}). The server
// stores it with an id and a microsecond timestamp and publishes it to the same topic wrapped as
// ChatMessageManager.handleTextMessage reads it: {"t":µs,"c":clientId,"u":userId,"b":name,"i":id,"p":topic,"m":{inner}}.
// Typing notices (c_t) are wrapped and relayed, not stored. The broker never relays the raw publish.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Chat {

    private final StandInServer mServer;
    private final State mState;

    Chat(StandInServer server, State state) {
        mServer = server;
        mState = state;
    }

    /** Takes a publish on a group topic of which the sender is a member; false otherwise. */
    boolean handle(String topic, String userId, String clientId, String payload, int qos) {
        State.Group group = mState.groups.get(topic);
        if (group == null || !mState.isMember(group, userId)) return false;
        JsonObject inner;
        try {
            JsonElement parsed = JsonParser.parseString(payload);
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("ty")) return false;
            inner = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        if ("c_t".equals(inner.get("ty").getAsString())) {
            JsonObject typing = new JsonObject();
            typing.addProperty("t", mState.nowMicros());
            typing.addProperty("c", clientId);
            typing.addProperty("u", userId);
            typing.addProperty("b", mState.account(userId).name);
            typing.addProperty("p", topic);
            typing.add("m", inner);
            mServer.publish(topic, typing.toString(), 0);
            return true;
        }
        State.ChatMessage message = mState.addMessage(topic, clientId, userId, inner);
        mServer.publish(topic, wrap(message).toString(), Math.max(qos, 1));
        return true;
    }

    /** The wrapper the app reads on group topics (also GroupIf "l", the latest message). */
    static JsonObject wrap(State.ChatMessage m) {
        JsonObject o = new JsonObject();
        o.addProperty("t", m.time);
        o.addProperty("c", m.clientId);
        o.addProperty("u", m.userId);
        o.addProperty("b", m.displayName);
        o.addProperty("i", m.id);
        o.addProperty("p", m.topic);
        o.add("m", m.inner.deepCopy());
        return o;
    }
}
