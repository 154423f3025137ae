// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Documents: the files kept per tag (DataActivity's folders). Over MQTT the list of a tag's documents
// (DataManager.getData); over HTTPS on :8042 (WebServers routes /v1/d here) the download
// (GetDataTask: GET /v1/d?x=<tag>&i=<name>) and the delete (DataManager.deleteData: DELETE /v1/d with
// the multipart form fields i and x). A created or deleted document is pushed to the holders of its
// tag as f_c / f_d with d = -1. Who may delete: the document's creator or an admin (an account
// holding a SYSTEM tag, type "x", as the app's admin scopes are).
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Documents {

    private final Requests mRequests;
    private final State mState;

    Documents(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mState = state;
        requests.on("b/m/v1/data_get", this::data);
    }

    /**
     * GetDataMessage {g: tag or null, d} -> f_g GetDataResponse {f: [Data {i: name, g: tag, t: µs}], d}:
     * the documents of a tag the user holds (of no tag for null). FORBIDDEN for another tag.
     */
    private void data(Requests.Request r) {
        String tag = r.str("g");
        if (tag != null && !r.account.tags.contains(tag)) {
            mRequests.reply(r, Requests.answer("f_g", Requests.FORBIDDEN));
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.Document doc : mState.documents) {
                if (tag == null ? doc.tag == null : tag.equals(doc.tag)) list.add(dataJson(doc));
            }
        }
        JsonObject m = Requests.answer("f_g", Requests.OK);
        m.add("f", list);
        mRequests.reply(r, m);
    }

    private static JsonObject dataJson(State.Document doc) {
        JsonObject o = new JsonObject();
        o.addProperty("i", doc.id);
        o.addProperty("g", doc.tag);
        o.addProperty("t", doc.time);
        return o;
    }

    // ---------------------------------------------------------------- HTTPS /v1/d

    /** WebServers' route for /v1/d: GET downloads a document, DELETE removes it. */
    static void web(WebServers web, State state, HttpExchange exchange) throws IOException {
        String userId = web.authorizedUser(exchange);
        if (userId == null) {
            WebServers.send(exchange, 401, "unauthorized");
            return;
        }
        State.Account account = state.account(userId);
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
            State.Document doc = find(state, query.get("i"), query.get("x"));
            if (doc == null) {
                WebServers.send(exchange, 404, "no such document");
            } else if (doc.tag != null && !account.tags.contains(doc.tag)) {
                WebServers.send(exchange, 403, "forbidden");
            } else {
                byte[] body = content(doc);
                exchange.getResponseHeaders().set("Content-Type", doc.id.toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            Map<String, String> form = multipart(exchange);
            State.Document doc = find(state, form.get("i"), form.get("x"));
            if (doc == null) {
                WebServers.send(exchange, 404, "no such document");
            } else if (!userId.equals(doc.creator) && !isAdmin(state, account)) {
                WebServers.send(exchange, 403, "forbidden");
            } else {
                synchronized (state) {
                    state.documents.remove(doc);
                }
                WebServers.send(exchange, 200, "deleted");
                JsonObject m = Requests.answer("f_d", Requests.OK);
                m.addProperty("i", doc.id);
                m.addProperty("x", doc.tag);
                m.addProperty("d", -1);
                for (String reader : readers(state, doc)) StandInServer.running().pushToUser(reader, m.deepCopy());
            }
        } else {
            WebServers.send(exchange, 405, "method not allowed");
        }
    }

    /** Adds a document (as the admin tool uploads one) and pushes f_c {i, x, c: creator, d: -1} to the tag's holders. */
    public static void create(StandInServer server, State.Document doc) {
        State state = server.state();
        synchronized (state) {
            if (doc.time == 0) doc.time = state.nowMicros();
            state.documents.add(doc);
        }
        JsonObject m = Requests.answer("f_c", Requests.OK);
        m.addProperty("i", doc.id);
        m.addProperty("x", doc.tag);
        m.addProperty("c", doc.creator);
        m.addProperty("d", -1);
        for (String reader : readers(state, doc)) server.pushToUser(reader, m.deepCopy());
    }

    private static State.Document find(State state, String id, String tag) {
        if (id == null) return null;
        synchronized (state) {
            for (State.Document doc : state.documents) {
                if (id.equals(doc.id) && (tag == null ? doc.tag == null : tag.equals(doc.tag))) return doc;
            }
        }
        return null;
    }

    private static List<String> readers(State state, State.Document doc) {
        List<String> ids = new ArrayList<>();
        synchronized (state) {
            for (State.Account a : state.accounts.values()) if (doc.tag == null || a.tags.contains(doc.tag)) ids.add(a.id);
        }
        return ids;
    }

    static boolean isAdmin(State state, State.Account account) {
        synchronized (state) {
            for (String t : account.tags) {
                State.TagDef def = state.tags.get(t);
                if (def != null && "x".equals(def.type)) return true;
            }
        }
        return false;
    }

    /** The file's bytes: for a .pdf name a one-page PDF showing the text, else the text. */
    static byte[] content(State.Document doc) {
        String text = doc.text != null ? doc.text : doc.id;
        if (!doc.id.toLowerCase().endsWith(".pdf")) return text.getBytes(UTF_8);
        String stream = "BT /F1 12 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(ISO_8859_1);
    }

    private static Map<String, String> fields(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    /** The text fields of a multipart/form-data body (OkHttp's MultipartBody.FORM). */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        if (at < 0) return map;
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        for (String part : out.toString(UTF_8).split(boundary)) {
            int name = part.indexOf("name=\"");
            int body = part.indexOf("\r\n\r\n");
            if (name < 0 || body < 0) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(body + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            map.put(key, value);
        }
        return map;
    }
}
