// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Applications (ApplicationsManager): entries on t/a/... topics shown to the holders of their tags,
// each in one of the company's application states. The app does not create them (the server pushes
// a_c); a reader moves one to another state, which every reader gets pushed as a_v with d = -1
// (handleApplicationStateUpdated applies only that push).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Applications {

    private static final int PAGE = 50;

    private final Requests mRequests;
    private final State mState;

    Applications(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mState = state;
        requests.on("b/m/v1/application_states", this::states);
        requests.on("b/m/v1/application_get", this::applications);
        requests.on("b/m/v1/application_update", this::updateState);
    }

    /** bare "a_r" -> a_s ApplicationStates {z: [ApplicationState {i, t}]}. */
    private void states(Requests.Request r) {
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.ApplicationStateDef s : mState.applicationStates.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("i", s.id);
                o.addProperty("t", s.text);
                list.add(o);
            }
        }
        JsonObject m = Requests.answer("a_s", Requests.OK);
        m.add("z", list);
        mRequests.reply(r, m);
    }

    /**
     * GetApplicationsMessage {y: before (µs), t: tags or absent, q: state id or absent} -> a_r
     * GetApplicationsResponse {a: [ApplicationIf], f: filtered}: the user's applications changed
     * before y, newest first, up to 50; f when a tag or state filter was given.
     */
    private void applications(Requests.Request r) {
        long before = r.num("y", Long.MAX_VALUE);
        List<String> tags = r.strings("t");
        String state = r.str("q");
        List<State.Application> found = new ArrayList<>();
        synchronized (mState) {
            for (State.Application a : mState.applications.values()) {
                if (a.time < before && mState.hasAnyTag(r.account, a.tags) && (tags == null || Requests.intersects(tags, a.tags))
                        && (state == null || state.equals(a.state))) {
                    found.add(a);
                }
            }
        }
        found.sort(Comparator.comparingLong((State.Application a) -> a.time).reversed());
        JsonArray list = new JsonArray();
        for (State.Application a : found.subList(0, Math.min(PAGE, found.size()))) list.add(applicationJson(a));
        JsonObject m = Requests.answer("a_r", Requests.OK);
        m.add("a", list);
        m.addProperty("f", tags != null || state != null);
        mRequests.reply(r, m);
    }

    /**
     * UpdateApplicationStateMessage {p: topic, z: state id, d} -> a_v UpdateApplicationStateResponse
     * {p, z, d} to the requester, then the same with d = -1 to every reader (the requester too).
     */
    private void updateState(Requests.Request r) {
        String topic = r.str("p");
        String state = r.str("z");
        State.Application a;
        int status;
        List<String> readers = new ArrayList<>();
        synchronized (mState) {
            a = topic == null ? null : mState.applications.get(topic);
            status = a == null ? Requests.NOT_EXISTING : !mState.hasAnyTag(r.account, a.tags) ? Requests.FORBIDDEN
                    : state == null || !mState.applicationStates.containsKey(state) ? Requests.INVALID_PARAMS : Requests.OK;
            if (status == Requests.OK) {
                a.state = state;
                for (State.Account reader : mState.accounts.values()) if (mState.hasAnyTag(reader, a.tags)) readers.add(reader.id);
            }
        }
        JsonObject m = Requests.answer("a_v", status);
        if (topic != null) m.addProperty("p", topic);
        if (state != null) m.addProperty("z", state);
        mRequests.reply(r, m.deepCopy());
        for (String reader : readers) mRequests.pushTo(reader, m.deepCopy());
    }

    /** ApplicationIf {p, t, x, y, s, d: creator's name, g, z}. */
    private JsonObject applicationJson(State.Application a) {
        JsonObject o = new JsonObject();
        State.Account creator = mState.account(a.creator);
        o.addProperty("p", a.topic);
        o.addProperty("t", a.title);
        o.addProperty("x", a.text);
        o.addProperty("y", a.time);
        o.addProperty("s", a.creator);
        o.addProperty("d", creator != null ? creator.name : a.creator);
        o.add("g", Requests.strings(a.tags));
        if (a.state != null) o.addProperty("z", a.state);
        return o;
    }
}
