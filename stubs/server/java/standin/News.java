// The stand-in server (stubs/server), written from the app's callers: not the real server.
// News: the news a user's tags reach, likes, read marks, confirmations, specific news and queries
// (NewsManager), the comments published on a news item's topic (BoardMessagingActivity), and news the
// server publishes (handleNewsPublished). News times are in seconds (NewsIf "y").
package standin;

import com.google.gson.JsonArray;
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

public final class News {

    private final Requests mRequests;
    private final StandInServer mServer;
    private final State mState;

    News(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mServer = server;
        mState = state;
        requests.on("b/m/v1/news_request", this::news);
        requests.on("b/m/v1/news_likes", this::newsLikes);
        requests.on("t/m/v1/news_read", this::read);
        requests.on("t/m/v1/news_like", this::like);
        requests.on("b/m/v1/news_confirm", this::confirm);
        requests.on("b/m/v1/news_specific", this::specific);
        requests.on("b/m/v1/news_query", this::query);
        requests.on("t/n/#", this::comment);
    }

    /** GetNewsMessage {y: until (s), t: tags or absent} -> n_r NewsResponse {n: [NewsIf]}, newest first. */
    private void news(Requests.Request r) {
        long until = r.num("y", Long.MAX_VALUE);
        List<String> wanted = r.strings("t");
        List<State.NewsItem> found = new ArrayList<>();
        for (State.NewsItem n : mState.news.values()) {
            if (n.time < until && mState.hasAnyTag(r.account, n.tags) && (wanted == null || intersects(wanted, n.tags))) {
                found.add(n);
            }
        }
        reply(r, "n_r", found);
    }

    private void reply(Requests.Request r, String type, List<State.NewsItem> found) {
        found.sort(Comparator.comparingLong((State.NewsItem n) -> n.time).reversed());
        JsonObject m = answer(type, OK);
        JsonArray list = new JsonArray();
        for (State.NewsItem n : found) list.add(newsJson(mState, n, r.userId));
        m.add("n", list);
        mRequests.reply(r, m);
    }

    /** NewsIf as the app reads it; "cs" is the NewsConfirmationState value. */
    static JsonObject newsJson(State state, State.NewsItem n, String userId) {
        JsonObject o = new JsonObject();
        State.Account creator = state.account(n.creator);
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
        o.addProperty("c", state.messages(n.topic).size());
        o.addProperty("u", n.push);
        o.addProperty("b", n.board);
        o.addProperty("o", n.confirmation);
        o.addProperty("cs", n.confirmedBy.contains(userId) ? 1 : 0);
        if (!n.opinions.isEmpty()) o.add("op", strings(n.opinions));
        if (n.media != null) o.add("m", n.media.json());
        if (!n.files.isEmpty()) {
            JsonArray files = new JsonArray();
            for (State.MediaRef f : n.files) files.add(f.json());
            o.add("f", files);
        }
        return o;
    }

    /** bare "n_k" -> n_k NewsLikesResponse {t: topics the user liked}. */
    private void newsLikes(Requests.Request r) {
        JsonObject m = answer("n_k", OK);
        JsonArray topics = new JsonArray();
        for (State.NewsItem n : mState.news.values()) if (n.likedBy.contains(r.userId)) topics.add(n.topic);
        m.add("t", topics);
        mRequests.reply(r, m);
    }

    /** The news item a request names in "p", if the user's tags reach it; else answers with the status. */
    private State.NewsItem item(Requests.Request r, String type) {
        State.NewsItem n = r.str("p") == null ? null : mState.news.get(r.str("p"));
        int status = r.str("p") == null ? INVALID_PARAMS : n == null ? NOT_EXISTING
                : !mState.hasAnyTag(r.account, n.tags) ? FORBIDDEN : OK;
        if (status == OK) return n;
        JsonObject m = answer(type, status);
        if (r.str("p") != null) m.addProperty("p", r.str("p"));
        mRequests.reply(r, m);
        return null;
    }

    /**
     * NewsReadMessage {p, d} -> n_x NewsReadResponse {p, c: readers}. handleNewsRead applies d < 0 only,
     * so the requester gets its answer and every reader (requester included) the new count as a push.
     */
    private void read(Requests.Request r) {
        State.NewsItem n = item(r, "n_x");
        if (n == null) return;
        n.readBy.add(r.userId);
        mRequests.reply(r, count("n_x", n.topic, n.readBy.size()));
        for (String reader : mState.audience(n.topic)) mRequests.pushTo(reader, count("n_x", n.topic, n.readBy.size()));
    }

    /**
     * NewsLikeMessage {p, l, d} -> n_l {p, c: likes}. The requester's answer (d >= 0) toggles its like;
     * the other readers get the count with d = -1.
     */
    private void like(Requests.Request r) {
        State.NewsItem n = item(r, "n_l");
        if (n == null) return;
        boolean like = r.obj().has("l") && r.obj().get("l").getAsBoolean();
        boolean changed = like ? n.likedBy.add(r.userId) : n.likedBy.remove(r.userId);
        if (!changed) {
            JsonObject m = count("n_l", n.topic, n.likedBy.size());
            m.addProperty("s", INVALID_PARAMS);
            mRequests.reply(r, m);
            return;
        }
        mRequests.reply(r, count("n_l", n.topic, n.likedBy.size()));
        for (String reader : mState.audience(n.topic)) {
            if (!reader.equals(r.userId)) mRequests.pushTo(reader, count("n_l", n.topic, n.likedBy.size()));
        }
    }

    private static JsonObject count(String type, String topic, int count) {
        JsonObject m = answer(type, OK);
        m.addProperty("p", topic);
        m.addProperty("c", count);
        return m;
    }

    /** NewsConfirmMessage {p, c, d} -> n_b NewsConfirmResponse {p, c}; only news asking for it ("o" c or r). */
    private void confirm(Requests.Request r) {
        State.NewsItem n = item(r, "n_b");
        if (n == null) return;
        boolean confirm = r.obj().has("c") && r.obj().get("c").getAsBoolean();
        JsonObject m = answer("n_b", "n".equals(n.confirmation) || (!confirm && "c".equals(n.confirmation)) ? INVALID_PARAMS : OK);
        m.addProperty("p", n.topic);
        if (m.get("s").getAsInt() == OK) {
            if (confirm) n.confirmedBy.add(r.userId);
            else n.confirmedBy.remove(r.userId);
        }
        m.addProperty("c", n.confirmedBy.contains(r.userId));
        mRequests.reply(r, m);
    }

    /** GetSpecificNewsMessage {p: [topics], d} -> n_s SpecificNewsResponse {n}: those the user's tags reach. */
    private void specific(Requests.Request r) {
        List<String> topics = r.strings("p");
        if (topics == null) {
            mRequests.reply(r, answer("n_s", INVALID_PARAMS));
            return;
        }
        List<State.NewsItem> found = new ArrayList<>();
        for (String topic : topics) {
            State.NewsItem n = mState.news.get(topic);
            if (n != null && mState.hasAnyTag(r.account, n.tags)) found.add(n);
        }
        reply(r, "n_s", found);
    }

    /**
     * QueryNewsMessage {t: until (s), q: text or absent, o: how many (0 = all), g: tags (a category) or absent}
     * -> n_q QueryNewsResponse {n}: the user's news older than t, of one of the tags, whose title or text holds q.
     */
    private void query(Requests.Request r) {
        long until = r.num("t", Long.MAX_VALUE);
        String q = r.str("q") == null ? "" : r.str("q").toLowerCase(Locale.ROOT);
        long count = r.num("o", 0);
        List<String> tags = r.strings("g");
        List<State.NewsItem> found = new ArrayList<>();
        for (State.NewsItem n : mState.news.values()) {
            if (n.time >= until || !mState.hasAnyTag(r.account, n.tags) || (tags != null && !intersects(tags, n.tags))) continue;
            if (n.title.toLowerCase(Locale.ROOT).contains(q) || (n.text != null && n.text.toLowerCase(Locale.ROOT).contains(q))) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparingLong((State.NewsItem n) -> n.time).reversed());
        reply(r, "n_q", new ArrayList<>(found.subList(0, (int) (count <= 0 ? found.size() : Math.min(count, found.size())))));
    }

    /**
     * A reader's publish on a news or poll topic (the comments board): stored and published wrapped to
     * the topic's readers, as on a chat topic (Chat); typing notices are relayed only. Boards that are
     * off take nothing.
     */
    static void comment(StandInServer server, State state, Requests.Request r, boolean boardActive) {
        if (!boardActive || !state.audience(r.topic).contains(r.userId) || !r.body.isJsonObject() || !r.obj().has("ty")) {
            state.unhandled.add(r.userId + " " + r.topic + " " + r.payload);
            return;
        }
        JsonObject inner = r.obj();
        if ("c_t".equals(inner.get("ty").getAsString())) {
            inner.addProperty("u", r.userId);
            JsonObject typing = new JsonObject();
            typing.addProperty("t", state.nowMicros());
            typing.addProperty("c", r.clientId);
            typing.addProperty("u", r.userId);
            typing.addProperty("b", state.account(r.userId).name);
            typing.addProperty("p", r.topic);
            typing.add("m", inner);
            List<String> others = state.audience(r.topic);
            others.remove(r.userId);
            server.publishTo(r.topic, typing.toString(), 0, others);
            return;
        }
        State.ChatMessage message = state.addMessage(r.topic, r.clientId, r.userId, inner);
        server.publishTo(r.topic, Chat.wrap(message).toString(), 1, state.audience(r.topic));
    }

    private void comment(Requests.Request r) {
        State.NewsItem n = mState.news.get(r.topic);
        comment(mServer, mState, r, n != null && n.board);
    }

    // ---------------------------------------------------------------- server pushes

    /**
     * The server publishes a news item (or an update of one it had): stored, and pushed to every
     * account its tags reach as the news type (d_n, d_np, d_nl) for handleNewsPublished, or n_u.
     */
    public static void publish(StandInServer server, State.NewsItem n) {
        State state = server.state();
        boolean update;
        synchronized (state) {
            update = state.news.containsKey(n.topic);
            state.news.put(n.topic, n);
        }
        for (String reader : state.audience(n.topic)) {
            JsonObject m = newsJson(state, n, reader);
            if (update) { // handleNewsUpdated reads the item from "n"
                JsonObject u = answer("n_u", OK);
                u.add("n", m);
                m = u;
            }
            server.pushToUser(reader, m);
        }
    }

    /** The server deletes a news item: n_d {p} to its readers. */
    public static void delete(StandInServer server, String topic) {
        State state = server.state();
        List<String> readers = state.audience(topic);
        synchronized (state) {
            state.news.remove(topic);
        }
        for (String reader : readers) {
            JsonObject m = answer("n_d", OK);
            m.addProperty("p", topic);
            m.addProperty("d", -1);
            server.pushToUser(reader, m);
        }
    }
}
