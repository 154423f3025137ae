// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Polls: the polls a user's tags reach, the user's own polls, specific polls (those inside a news item),
// votes with their results and the already-voted answer (OpinionsManager), the comments on a poll's topic,
// and polls the server publishes or deletes. Poll times are in seconds (BaseOpinionIf "y").
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static standin.Requests.FORBIDDEN;
import static standin.Requests.INVALID_PARAMS;
import static standin.Requests.NOT_EXISTING;
import static standin.Requests.OK;
import static standin.Requests.answer;
import static standin.Requests.intersects;
import static standin.Requests.strings;

public final class Polls {

    private final Requests mRequests;
    private final StandInServer mServer;
    private final State mState;

    Polls(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mServer = server;
        mState = state;
        requests.on("b/m/v1/opinion_get", this::opinions);
        requests.on("b/m/v1/opinion_mine", this::mine);
        requests.on("b/m/v1/opinion_specific", this::specific);
        requests.on("b/m/v1/opinion_query", this::query);
        requests.on("b/m/v1/opinion_results", this::results);
        requests.on("b/m/v1/opinion_vote", this::vote);
        requests.on("t/o/#", this::comment);
    }

    /** GetOpinionsMessage {t: until (s), g: tags or absent} -> o_r OpinionsResponse {o: [BaseOpinionIf]}. */
    private void opinions(Requests.Request r) {
        long until = r.num("t", Long.MAX_VALUE);
        List<String> wanted = r.strings("g");
        List<State.Poll> found = new ArrayList<>();
        for (State.Poll p : mState.polls.values()) {
            if (p.time < until && mState.hasAnyTag(r.account, p.tags) && (wanted == null || intersects(wanted, p.tags))) {
                found.add(p);
            }
        }
        reply(r, "o_r", found);
    }

    private void reply(Requests.Request r, String type, List<State.Poll> found) {
        found.sort(Comparator.comparingLong((State.Poll p) -> p.time).reversed());
        JsonObject m = answer(type, OK);
        JsonArray list = new JsonArray();
        for (State.Poll p : found) list.add(pollJson(mState, p, r.userId));
        m.add("o", list);
        mRequests.reply(r, m);
    }

    /** GetMyOpinionsMessage {t: until (s)} -> o_x GetMyOpinionsResponse {o}: the polls the user created. */
    private void mine(Requests.Request r) {
        long until = r.num("t", Long.MAX_VALUE);
        if (until <= 0) until = Long.MAX_VALUE;
        List<State.Poll> found = new ArrayList<>();
        for (State.Poll p : mState.polls.values()) if (r.userId.equals(p.creator) && p.time < until) found.add(p);
        reply(r, "o_x", found);
    }

    /** GetSpecificOpinionsMessage {p: [topics], d} -> o_t SpecificOpinionsResponse {o}: those the user's tags reach. */
    private void specific(Requests.Request r) {
        List<String> topics = r.strings("p");
        if (topics == null) {
            mRequests.reply(r, answer("o_t", INVALID_PARAMS));
            return;
        }
        List<State.Poll> found = new ArrayList<>();
        for (String topic : topics) {
            State.Poll p = mState.polls.get(topic);
            if (p != null && mState.hasAnyTag(r.account, p.tags)) found.add(p);
        }
        reply(r, "o_t", found);
    }

    /** QueryOpinionsMessage {t: until (s), q: text, o: count} -> o_q QueryOpinionsResponse {o}. */
    private void query(Requests.Request r) {
        long until = r.num("t", Long.MAX_VALUE);
        String q = r.str("q") == null ? "" : r.str("q").toLowerCase(Locale.ROOT);
        long count = r.num("o", 20);
        List<State.Poll> found = new ArrayList<>();
        for (State.Poll p : mState.polls.values()) {
            if (p.time < until && mState.hasAnyTag(r.account, p.tags) && (p.title.toLowerCase(Locale.ROOT).contains(q)
                    || (p.text != null && p.text.toLowerCase(Locale.ROOT).contains(q)))) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingLong((State.Poll p) -> p.time).reversed());
        reply(r, "o_q", new ArrayList<>(found.subList(0, (int) Math.min(count <= 0 ? found.size() : count, found.size()))));
    }

    /** GetOpinionResultsMessage {p: [topics]} -> o_s OpinionResultsResponse {r: [{p, o: [PollOption]}]}. */
    private void results(Requests.Request r) {
        List<String> topics = r.strings("p");
        JsonObject m = answer("o_s", topics == null ? INVALID_PARAMS : OK);
        JsonArray list = new JsonArray();
        if (topics != null) {
            for (String topic : topics) {
                State.Poll p = mState.polls.get(topic);
                if (p == null || !mState.hasAnyTag(r.account, p.tags)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("p", p.topic);
                o.add("o", options(p));
                list.add(o);
            }
        }
        m.add("r", list);
        mRequests.reply(r, m);
    }

    /**
     * VoteMessage {p, o: option, d} or VotesMessage {p, o: [options], d} (multiple choice) -> o_v VoteResponse
     * {o: [PollOption], p}. handleVote stores the results only from d < 0, so the requester gets its answer and
     * every reader (requester included) the new results as a push. A second vote is answered o_m AlreadyVoted
     * {p, v: the vote held} with the request id.
     */
    private void vote(Requests.Request r) {
        State.Poll p = r.str("p") == null ? null : mState.polls.get(r.str("p"));
        int status = p == null ? NOT_EXISTING : !mState.hasAnyTag(r.account, p.tags) ? FORBIDDEN : OK;
        List<Integer> chosen = new ArrayList<>();
        JsonElement o = r.obj().get("o");
        if (o != null && o.isJsonArray()) for (JsonElement e : o.getAsJsonArray()) chosen.add(e.getAsInt());
        else if (o != null && o.isJsonPrimitive()) chosen.add(o.getAsInt());
        if (status == OK) {
            for (Integer i : chosen) if (i < 0 || i >= p.options.size()) status = INVALID_PARAMS;
            if (chosen.isEmpty() || (!p.type.equals("c") && chosen.size() > 1)) status = INVALID_PARAMS;
        }
        if (status != OK) {
            JsonObject m = answer("o_v", status);
            if (r.str("p") != null) m.addProperty("p", r.str("p"));
            mRequests.reply(r, m);
            return;
        }
        List<Integer> held = p.votes.get(r.userId);
        if (held != null && !held.isEmpty()) {
            JsonObject m = answer("o_m", OK);
            m.addProperty("p", p.topic);
            m.add("v", voteJson(p, held));
            mRequests.reply(r, m);
            return;
        }
        p.votes.put(r.userId, chosen);
        JsonObject m = answer("o_v", OK);
        m.addProperty("p", p.topic);
        m.add("o", options(p));
        mRequests.reply(r, m);
        for (String reader : mState.audience(p.topic)) {
            JsonObject push = answer("o_v", OK);
            push.addProperty("p", p.topic);
            push.add("o", options(p));
            mRequests.pushTo(reader, push);
        }
    }

    private static JsonElement voteJson(State.Poll p, List<Integer> votes) {
        if (p.type.equals("c")) {
            JsonArray v = new JsonArray();
            if (votes != null) for (Integer i : votes) v.add(i);
            return v;
        }
        return new com.google.gson.JsonPrimitive(votes == null || votes.isEmpty() ? -1 : votes.get(0));
    }

    private static JsonArray options(State.Poll p) {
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
        return options;
    }

    /** BaseOpinionIf as the app reads it ("q" the poll type; "v" the user's vote, a list for multiple choice). */
    static JsonObject pollJson(State state, State.Poll p, String userId) {
        JsonObject o = new JsonObject();
        State.Account creator = state.account(p.creator);
        o.addProperty("p", p.topic);
        o.addProperty("t", p.title);
        o.addProperty("x", p.text);
        o.addProperty("q", p.type);
        o.add("g", strings(p.tags));
        o.add("o", options(p));
        o.addProperty("n", p.creator);
        o.addProperty("d", creator != null ? creator.name : p.creator);
        o.addProperty("y", p.time);
        o.addProperty("c", state.messages(p.topic).size());
        o.addProperty("u", p.push);
        o.addProperty("b", p.board);
        o.addProperty("a", p.anonymous);
        o.add("v", voteJson(p, p.votes.get(userId)));
        if (p.media != null) o.add("m", p.media.json());
        return o;
    }

    private void comment(Requests.Request r) {
        State.Poll p = mState.polls.get(r.topic);
        News.comment(mServer, mState, r, p != null && p.board);
    }

    // ---------------------------------------------------------------- server pushes

    /** The server publishes a poll: stored, and pushed to every account its tags reach as d_o (handleOpinionPublished). */
    public static void publish(StandInServer server, State.Poll p) {
        State state = server.state();
        synchronized (state) {
            state.polls.put(p.topic, p);
        }
        for (String reader : state.audience(p.topic)) {
            JsonObject m = pollJson(state, p, reader);
            m.addProperty("ty", "d_o");
            server.pushToUser(reader, m);
        }
    }

    /** The server deletes a poll: o_d {p} to its readers. */
    public static void delete(StandInServer server, String topic) {
        State state = server.state();
        List<String> readers = state.audience(topic);
        synchronized (state) {
            state.polls.remove(topic);
        }
        for (String reader : readers) {
            JsonObject m = answer("o_d", OK);
            m.addProperty("p", topic);
            m.addProperty("d", -1);
            server.pushToUser(reader, m);
        }
    }
}
