// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Forms: form definitions and the requests filed with them (model/manager/messages/FormsManager).
// A form belongs to a peer group: its peers (holders of the peer group's tag, admins excluded) may
// file requests, its admins handle them (accept or decline, a sick report accepted with a
// "valid until" date). A form whose title starts with "Krank" is a sick-report form (the app's rule);
// the x flag of the list requests picks sick reports (true) or the other requests (false).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class Forms {

    private static final int PAGE = 50;

    private final Requests mRequests;
    private final State mState;

    Forms(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mState = state;
        requests.on("b/m/v1/form_get", this::myForms);
        requests.on("b/m/v1/form_get_all", this::allForms);
        requests.on("b/m/v1/form_request_get", this::myRequests);
        requests.on("b/m/v1/form_request_get_all", this::allRequests);
        requests.on("b/m/v1/form_request_create", this::create);
        requests.on("b/m/v1/form_request_update", this::update);
        requests.on("b/m/v1/form_request_delete", this::delete);
    }

    /**
     * MyForms {d} -> ft_g GetMyFormsResponse {f: [form id]}: the forms the user files or handles (the
     * overview offers the sick reports to both; the create screens keep the forms with the user's own
     * peer chat).
     */
    private void myForms(Requests.Request r) {
        JsonArray ids = new JsonArray();
        synchronized (mState) {
            for (State.Form f : mState.forms.values()) if (isPeer(f, r.userId) || isHandler(f, r.userId)) ids.add(f.id);
        }
        JsonObject m = Requests.answer("ft_g", Requests.OK);
        m.add("f", ids);
        mRequests.reply(r, m);
    }

    /** AllForms {d} -> ft_a AllFormsResponse {f: [Form]}: the forms the user files or handles. */
    private void allForms(Requests.Request r) {
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.Form f : mState.forms.values()) {
                if (isPeer(f, r.userId) || isHandler(f, r.userId)) list.add(formJson(f));
            }
        }
        JsonObject m = Requests.answer("ft_a", Requests.OK);
        m.add("f", list);
        mRequests.reply(r, m);
    }

    /** MyFormRequests {x: sick reports, d} -> fr_m GetMyFormRequestsResponse {r: [FormRequest]}: the user's own. */
    private void myRequests(Requests.Request r) {
        boolean sick = r.obj().has("x") && r.obj().get("x").getAsBoolean();
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.FormRequest q : mState.formRequests.values()) {
                State.Form f = mState.forms.get(q.form);
                if (f != null && r.userId.equals(q.requester) && isSick(f) == sick) list.add(requestJson(q, f));
            }
        }
        JsonObject m = Requests.answer("fr_m", Requests.OK);
        m.add("r", list);
        mRequests.reply(r, m);
    }

    /**
     * AllFormRequests {s: state or absent, i: form id or absent, c: before (µs), x: sick reports, d}
     * -> fr_a AllFormRequestsResponse {r: [FormRequest]}: the requests the user handles (of forms
     * whose peer group the user administers), newest first, up to 50 changed before c.
     */
    private void allRequests(Requests.Request r) {
        boolean sick = r.obj().has("x") && r.obj().get("x").getAsBoolean();
        long before = r.num("c", Long.MAX_VALUE);
        long state = r.num("s", -1);
        String formId = r.str("i");
        List<State.FormRequest> found = new ArrayList<>();
        synchronized (mState) {
            for (State.FormRequest q : mState.formRequests.values()) {
                State.Form f = mState.forms.get(q.form);
                if (f == null || !isHandler(f, r.userId) || isSick(f) != sick || q.time >= before) continue;
                if ((state < 0 || q.state == state) && (formId == null || formId.equals(q.form))) found.add(q);
            }
        }
        found.sort(Comparator.comparingLong((State.FormRequest q) -> q.time).reversed());
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.FormRequest q : found.subList(0, Math.min(PAGE, found.size()))) list.add(requestJson(q, mState.forms.get(q.form)));
        }
        JsonObject m = Requests.answer("fr_a", Requests.OK);
        m.add("r", list);
        mRequests.reply(r, m);
    }

    /**
     * CreateFormRequest {i: form id, v: values by field name, u: user id, d} -> fr_c {r: new id, d}.
     * NOT_EXISTING for an unknown form, FORBIDDEN for a user who is not a peer of its peer group,
     * INVALID_PARAMS when a required field has no value.
     */
    private void create(Requests.Request r) {
        State.Form f;
        int status;
        JsonElement values = r.obj().get("v");
        synchronized (mState) {
            f = r.str("i") == null ? null : mState.forms.get(r.str("i"));
            status = f == null ? Requests.NOT_EXISTING : !isPeer(f, r.userId) ? Requests.FORBIDDEN
                    : values == null || !values.isJsonObject() || !filled(f, values.getAsJsonObject()) ? Requests.INVALID_PARAMS
                    : Requests.OK;
        }
        JsonObject m = Requests.answer("fr_c", status);
        if (status == Requests.OK) {
            State.FormRequest q = new State.FormRequest();
            q.id = UUID.randomUUID().toString();
            q.form = f.id;
            q.requester = r.userId;
            q.changedBy = r.userId;
            q.time = mState.nowMicros();
            q.values = values.getAsJsonObject().deepCopy();
            synchronized (mState) {
                mState.formRequests.put(q.id, q);
            }
            m.addProperty("r", q.id);
        }
        mRequests.reply(r, m);
    }

    /**
     * UpdateFormRequest {r: request id, s: new state, y: reason, e: valid until (s) or -1, d} -> fr_u
     * {r, x: new state, d}, by a handler of the request's form. Accepting with e > 0 records the end
     * as the value "discharge_date" (dd.MM.yyyy, the app's date format). The requester gets fr_u
     * pushed (d = -1).
     */
    private void update(Requests.Request r) {
        State.FormRequest q;
        int status;
        long newState = r.num("s", -1);
        synchronized (mState) {
            q = r.str("r") == null ? null : mState.formRequests.get(r.str("r"));
            State.Form f = q == null ? null : mState.forms.get(q.form);
            status = f == null ? Requests.NOT_EXISTING : !isHandler(f, r.userId) ? Requests.FORBIDDEN
                    : newState < 0 || newState > 2 ? Requests.INVALID_PARAMS : Requests.OK;
            if (status == Requests.OK) {
                q.state = (int) newState;
                q.reason = r.str("y");
                q.changedBy = r.userId;
                q.time = mState.nowMicros();
                long until = r.num("e", -1);
                if (q.state == 1 && until > 0) {
                    q.validUntil = until;
                    q.values.addProperty("discharge_date", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(until * 1000)));
                }
            }
        }
        JsonObject m = Requests.answer("fr_u", status);
        if (r.str("r") != null) m.addProperty("r", r.str("r"));
        if (status == Requests.OK) m.addProperty("x", q.state);
        mRequests.reply(r, m.deepCopy());
        if (status == Requests.OK && !q.requester.equals(r.userId)) mRequests.pushTo(q.requester, m);
    }

    /** DeleteFormRequest {r, d} -> fr_d {r, d}: the requester takes back a request in progress, or a handler removes it. */
    private void delete(Requests.Request r) {
        int status;
        synchronized (mState) {
            State.FormRequest q = r.str("r") == null ? null : mState.formRequests.get(r.str("r"));
            State.Form f = q == null ? null : mState.forms.get(q.form);
            status = f == null ? Requests.NOT_EXISTING
                    : isHandler(f, r.userId) || (r.userId.equals(q.requester) && q.state == 0) ? Requests.OK : Requests.FORBIDDEN;
            if (status == Requests.OK) mState.formRequests.remove(q.id);
        }
        JsonObject m = Requests.answer("fr_d", status);
        if (r.str("r") != null) m.addProperty("r", r.str("r"));
        mRequests.reply(r, m);
    }

    // ---------------------------------------------------------------- helpers

    private boolean isPeer(State.Form f, String userId) {
        State.PeerGroup p = mState.peerGroups.get(f.peerGroup);
        State.Account a = mState.accounts.get(userId);
        return p != null && a != null && !p.admins.contains(userId) && a.tags.contains(p.tag);
    }

    private boolean isHandler(State.Form f, String userId) {
        State.PeerGroup p = mState.peerGroups.get(f.peerGroup);
        return p != null && p.admins.contains(userId);
    }

    private static boolean isSick(State.Form f) {
        return f.title != null && f.title.startsWith("Krank");
    }

    private static boolean filled(State.Form f, JsonObject values) {
        for (State.FormField field : f.fields) {
            JsonElement v = values.get(field.name);
            if (field.required && (v == null || v.isJsonNull() || (v.isJsonPrimitive() && v.getAsString().isEmpty()))) return false;
        }
        return true;
    }

    /** Form {i, t, v: [FormValue {n, p, t, r, m, d, mo}], g, f, p, x}. */
    private static JsonObject formJson(State.Form f) {
        JsonObject o = new JsonObject();
        o.addProperty("i", f.id);
        o.addProperty("t", f.title);
        JsonArray values = new JsonArray();
        for (int i = 0; i < f.fields.size(); i++) {
            State.FormField field = f.fields.get(i);
            JsonObject v = new JsonObject();
            v.addProperty("n", field.name);
            v.addProperty("p", i);
            v.addProperty("t", field.type);
            v.addProperty("r", field.required);
            v.addProperty("m", false);
            v.add("d", new JsonArray());
            v.addProperty("do", -1);
            v.add("mo", new JsonArray());
            values.add(v);
        }
        o.add("v", values);
        if (f.tag != null) o.addProperty("g", f.tag);
        o.addProperty("f", f.format != null ? f.format : "");
        o.addProperty("p", f.peerGroup);
        if (f.info != null) o.addProperty("x", f.info);
        return o;
    }

    /** FormRequest {r, i, q, c, t, v, s, x: sick report}. */
    private static JsonObject requestJson(State.FormRequest q, State.Form f) {
        JsonObject o = new JsonObject();
        o.addProperty("r", q.id);
        o.addProperty("i", q.form);
        o.addProperty("q", q.requester);
        o.addProperty("c", q.changedBy);
        o.addProperty("t", q.time);
        o.add("v", q.values.deepCopy());
        o.addProperty("s", q.state);
        o.addProperty("x", isSick(f));
        return o;
    }
}
