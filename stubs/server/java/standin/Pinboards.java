// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Pinboards (PinboardsManager): the notes of a pinboard (pinboard_allocate), a new note (pinboard_note),
// deleting one's own note (pinboard_delete); "my pinboards" (pinboard_get) stays in Requests. A pinboard
// belongs to the holders of one of its tags. New and deleted notes reach every member as pushes
// (d = -1: handleNoteCreated acts on nothing else); the sender's answer carries its request id.
// Pinboards created, changed or removed (an administrator's work, no app sender) are pushed to the
// members with createPinboard / updatePinboard / deletePinboard.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class Pinboards {

    private static volatile Pinboards sLatest;

    private final Requests mRequests;
    private final State mState;

    Pinboards(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mState = state;
        requests.on("b/m/v1/pinboard_allocate", this::allocate);
        requests.on("t/m/v1/pinboard_note", this::createNote);
        requests.on("b/m/v1/pinboard_delete", this::deleteNote);
        sLatest = this;
    }

    /** The pinboards part of the running server. */
    public static Pinboards of(StandInServer server) {
        return sLatest;
    }

    /** AllocateNotes {i: pinboard, t: µs} -> p_a AllocateNotesResponse {n: [Note] older than t, not expired; i}. */
    private void allocate(Requests.Request r) {
        State.Pinboard p = mState.pinboards.get(r.str("i"));
        if (p == null || !mState.hasAnyTag(r.account, p.tags)) {
            mRequests.reply(r, Requests.answer("p_a", p == null ? Requests.NOT_EXISTING : Requests.FORBIDDEN));
            return;
        }
        long before = r.num("t", Long.MAX_VALUE);
        long now = System.currentTimeMillis() * 1000L;
        JsonObject m = Requests.answer("p_a", Requests.OK);
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.Note n : p.notes) {
                if (n.time < before && (n.expires == 0 || n.expires > now)) list.add(noteJson(p, n));
            }
        }
        m.add("n", list);
        m.addProperty("i", p.id);
        mRequests.reply(r, m);
    }

    /** CreateNote {m: {t: text, s, z}, x: pinboard, e: valid until (µs), d} -> p_n CreateNoteResponse {m, x, u, t}. */
    private void createNote(Requests.Request r) {
        State.Pinboard p = mState.pinboards.get(r.str("x"));
        JsonElement msg = r.obj().get("m");
        String text = msg != null && msg.isJsonObject() && msg.getAsJsonObject().has("t")
                ? msg.getAsJsonObject().get("t").getAsString() : null;
        long expires = r.num("e", 0);
        int status = Requests.OK;
        if (p == null) status = Requests.NOT_EXISTING;
        else if (!mState.hasAnyTag(r.account, p.tags)) status = Requests.FORBIDDEN;
        else if (text == null || text.trim().isEmpty() || (expires != 0 && expires <= System.currentTimeMillis() * 1000L)) {
            status = Requests.INVALID_PARAMS;
        }
        if (status != Requests.OK) {
            mRequests.reply(r, Requests.answer("p_n", status));
            return;
        }
        State.Note n = new State.Note();
        n.id = UUID.randomUUID().toString().replace("-", "");
        n.text = text;
        n.creator = r.userId;
        n.time = mState.nowMicros();
        n.expires = expires;
        synchronized (mState) {
            p.notes.add(n);
        }
        mRequests.reply(r, noteCreated(p, n));
        for (String member : members(p.tags)) mRequests.pushTo(member, noteCreated(p, n));
    }

    /** DeleteNote {i} -> p_e {i}: only the note's author deletes it; the members are told. */
    private void deleteNote(Requests.Request r) {
        String id = r.str("i");
        State.Pinboard board = null;
        State.Note note = null;
        synchronized (mState) {
            for (State.Pinboard p : mState.pinboards.values()) {
                for (State.Note n : p.notes) {
                    if (n.id.equals(id)) {
                        board = p;
                        note = n;
                    }
                }
            }
            if (note != null && note.creator.equals(r.userId)) board.notes.remove(note);
        }
        int status = note == null ? Requests.NOT_EXISTING : note.creator.equals(r.userId) ? Requests.OK : Requests.FORBIDDEN;
        JsonObject m = Requests.answer("p_e", status);
        m.addProperty("i", id);
        mRequests.reply(r, m);
        if (status != Requests.OK) return;
        for (String member : members(board.tags)) {
            if (member.equals(r.userId)) continue;
            JsonObject push = Requests.answer("p_e", Requests.OK);
            push.addProperty("i", id);
            mRequests.pushTo(member, push);
        }
    }

    // ---------------------------------------------------------------- pinboards (administration)

    /** A new pinboard for the holders of the tags: p_c {i, t, g} pushed to them. */
    public void createPinboard(String id, String title, List<String> tags) {
        State.Pinboard p = new State.Pinboard();
        p.id = id;
        p.title = title;
        p.tags = new ArrayList<>(tags);
        synchronized (mState) {
            mState.pinboards.put(id, p);
        }
        for (String member : members(p.tags)) mRequests.pushTo(member, pinboardJson("p_c", p));
    }

    /** A pinboard's new title or tags: p_u {i, t, g} pushed to its members, old and new. */
    public void updatePinboard(String id, String title, List<String> tags) {
        State.Pinboard p = mState.pinboards.get(id);
        Set<String> audience = new LinkedHashSet<>(members(p.tags));
        synchronized (mState) {
            p.title = title;
            p.tags = new ArrayList<>(tags);
        }
        audience.addAll(members(p.tags));
        for (String member : audience) mRequests.pushTo(member, pinboardJson("p_u", p));
    }

    /** A pinboard removed with its notes: p_d {i} pushed to its members. */
    public void deletePinboard(String id) {
        State.Pinboard p;
        synchronized (mState) {
            p = mState.pinboards.remove(id);
        }
        if (p == null) return;
        for (String member : members(p.tags)) {
            JsonObject m = Requests.answer("p_d", Requests.OK);
            m.addProperty("i", id);
            mRequests.pushTo(member, m);
        }
    }

    // ---------------------------------------------------------------- helpers

    private List<String> members(Collection<String> tags) {
        List<String> ids = new ArrayList<>();
        synchronized (mState) {
            for (State.Account a : mState.accounts.values()) if (mState.hasAnyTag(a, tags)) ids.add(a.id);
        }
        return ids;
    }

    private JsonObject pinboardJson(String type, State.Pinboard p) {
        JsonObject m = Requests.answer(type, Requests.OK);
        m.addProperty("i", p.id);
        m.addProperty("t", p.title);
        m.add("g", Requests.strings(p.tags));
        return m;
    }

    /** The note's text as a TextMessage {ty, t, i, u, b, x}. */
    private JsonObject message(State.Pinboard p, State.Note n) {
        JsonObject msg = new JsonObject();
        msg.addProperty("ty", "t");
        msg.addProperty("t", n.text);
        msg.addProperty("i", n.id);
        msg.addProperty("u", n.creator);
        msg.addProperty("b", mState.account(n.creator).name);
        msg.addProperty("p", p.id);
        msg.addProperty("x", n.time);
        return msg;
    }

    /** Note {m, i, t, e, x, u, b}. */
    private JsonObject noteJson(State.Pinboard p, State.Note n) {
        JsonObject o = new JsonObject();
        o.add("m", message(p, n));
        o.addProperty("i", n.id);
        o.addProperty("t", n.time);
        o.addProperty("e", n.expires);
        o.addProperty("x", p.id);
        o.addProperty("u", n.creator);
        o.addProperty("b", mState.account(n.creator).name);
        return o;
    }

    private JsonObject noteCreated(State.Pinboard p, State.Note n) {
        JsonObject m = Requests.answer("p_n", Requests.OK);
        m.add("m", message(p, n));
        m.addProperty("x", p.id);
        m.addProperty("u", n.creator);
        m.addProperty("t", n.time);
        return m;
    }
}
