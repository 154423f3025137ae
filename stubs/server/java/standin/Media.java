// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Media: the HTTPS media routes on :8042 (MediaUtils' URLs), each answering 401 without a good
// "Authorization: Basic base64(clientId:token)" (WebServers.authorizedUser):
// - POST /v1/m, multipart (MediaManager.send*Message): x topic, t type (i, v, f), s the sender's local id,
//   q quoted id, y caption, h sha256 (images), file m. The sender must be a member of the topic. The file is
//   stored under a new media id (keeping the file's extension: the app tells voice messages by it), then the
//   message {ty:t, t:y, s, z:q, m:{t, s:media id, h}} is stored and published on the topic as Chat does
//   with texts (ChatMessageManager.handleMediaMessage reads m.m as BaseMedia {t, s, p, h}).
// - GET /v1/m?x=<topic>&i=<media id> (GetChatMediaTask, Glide): the file, for the topic's readers.
// - POST /v1/pp?<userId> (ppic, only the user himself) and GET /v1/pp?<userId>: profile pictures.
// - POST /v1/gp?<topic> (gpic and topic, a member) and GET /v1/gp?<topic>: group pictures; an upload is
//   announced on the topic as a group-image message (r_g, GroupsManager.handleGroupImageUpdated).
// - GET /v1/n?x=&i=<src>, /v1/o?x=&i=<src> (news and poll media), GET /v1/l?i=<domain>&d=android (custom-link
//   icons): files put in by put(kind, key, bytes) (areas that publish news or polls; the seeded news and polls'
//   media are made at start), else 404. Documents
//   (/v1/d) are served by Documents.
// failUploads(n) makes the next n chat uploads answer 500; holdUploads() keeps them waiting until
// releaseUploads() (a test sees the upload running); a held upload not released is dropped (503), and one
// whose client called it off (its connection reset) is not taken.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MultipartReader;
import okio.Buffer;

public final class Media {

    /** A multipart upload: its string fields, and the file part's name, file name and bytes. */
    static final class Upload {
        final Map<String, String> fields = new LinkedHashMap<>();
        String fileField;
        String fileName;
        byte[] file;
    }

    private final StandInServer mServer;
    private final State mState;
    private final WebServers mWeb;
    /** kind ("m", "pp", "gp", "n", "o", "d", "l") -> key -> bytes; chat media keyed "topic|id". */
    private final Map<String, Map<String, byte[]>> mFiles = new ConcurrentHashMap<>();
    private final AtomicInteger mFailing = new AtomicInteger();
    private volatile CountDownLatch mHold;

    Media(Requests requests, StandInServer server, State state) {
        mServer = server;
        mState = state;
        mWeb = server.web();
        route("/v1/m", this::chatMedia);
        route("/v1/pp", (ex, user) -> picture(ex, user, "pp"));
        route("/v1/gp", (ex, user) -> picture(ex, user, "gp"));
        route("/v1/n", (ex, user) -> stored(ex, "n"));
        route("/v1/o", (ex, user) -> stored(ex, "o"));
        route("/v1/l", (ex, user) -> stored(ex, "l"));
        // the seeded news and polls' media, made here: a small picture, or a one-page PDF
        for (State.NewsItem n : state.news.values()) {
            if (n.media != null) put("n", n.media.src, sample(n.media.src));
            for (State.MediaRef f : n.files) put("n", f.src, sample(f.src));
        }
        for (State.Poll p : state.polls.values()) {
            if (p.media != null) put("o", p.media.src, sample(p.media.src));
        }
    }

    /** A small file of the kind the name tells: a PDF for ".pdf", else a PNG picture. */
    static byte[] sample(String name) {
        if (name.endsWith(".pdf")) {
            return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(UTF_8);
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, name.hashCode() | x << 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private interface Route {
        void handle(HttpExchange exchange, String userId) throws IOException;
    }

    private void route(String path, Route route) {
        mWeb.route(WebServers.MEDIA_PORT, path, exchange -> {
            String userId = mWeb.authorizedUser(exchange);
            if (userId == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
                WebServers.send(exchange, 401, "unauthorized");
                return;
            }
            route.handle(exchange, userId);
        });
    }

    /** Files that news, polls, documents or links show: kind "n", "o", "d" or "l", key the "i" they are asked by. */
    public void put(String kind, String key, byte[] bytes) {
        files(kind).put(key, bytes);
    }

    /** A stored chat file, or null. */
    public byte[] chatFile(String topic, String mediaId) {
        return files("m").get(topic + "|" + mediaId);
    }

    public byte[] picture(String kind, String id) {
        return files(kind).get(id);
    }

    public void failUploads(int count) {
        mFailing.set(count);
    }

    public void holdUploads() {
        mHold = new CountDownLatch(1);
    }

    public void releaseUploads() {
        CountDownLatch hold = mHold;
        mHold = null;
        if (hold != null) hold.countDown();
    }

    private Map<String, byte[]> files(String kind) {
        return mFiles.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
    }

    // ---------------------------------------------------------------- chat media

    private void chatMedia(HttpExchange exchange, String userId) throws IOException {
        Map<String, String> query = query(exchange);
        if ("GET".equals(exchange.getRequestMethod())) {
            String topic = query.get("x");
            byte[] file = topic != null && mState.audience(topic).contains(userId) ? chatFile(topic, query.get("i")) : null;
            sendFile(exchange, file);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebServers.send(exchange, 405, "method not allowed");
            return;
        }
        CountDownLatch hold = mHold;
        if (hold != null) {
            // a held upload is not taken until released; one never released is dropped
            boolean released = false;
            try {
                released = hold.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!released) {
                WebServers.send(exchange, 503, "upload not taken");
                return;
            }
        }
        Upload upload = multipart(exchange);
        if (mFailing.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            WebServers.send(exchange, 500, "upload failed");
            return;
        }
        String topic = upload.fields.get("x");
        String type = upload.fields.get("t");
        String clientId = clientId(exchange);
        if (upload.file == null || topic == null || !("i".equals(type) || "v".equals(type) || "f".equals(type))) {
            WebServers.send(exchange, 400, "x, t and file m expected");
            return;
        }
        State.Group group = mState.groups.get(topic);
        if (group == null ? !mState.audience(topic).contains(userId) : !mState.isMember(group, userId)) {
            WebServers.send(exchange, 403, "not a member of " + topic);
            return;
        }
        String hash = upload.fields.get("h");
        if (hash != null && !hash.equalsIgnoreCase(sha256(upload.file))) {
            WebServers.send(exchange, 400, "hash does not match the file");
            return;
        }
        String name = upload.fileName != null ? upload.fileName : "";
        int dot = name.lastIndexOf('.');
        String mediaId = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? name.substring(dot) : "");
        files("m").put(topic + "|" + mediaId, upload.file);

        JsonObject media = new JsonObject();
        media.addProperty("t", type);
        media.addProperty("s", mediaId);
        if (hash != null) media.addProperty("h", hash);
        JsonObject inner = new JsonObject();
        inner.addProperty("ty", type);
        if (upload.fields.containsKey("y")) inner.addProperty("t", upload.fields.get("y"));
        if (upload.fields.containsKey("s")) inner.addProperty("s", upload.fields.get("s"));
        if (upload.fields.containsKey("q")) inner.addProperty("z", upload.fields.get("q"));
        inner.add("m", media);
        State.ChatMessage message = mState.addMessage(topic, clientId, userId, inner);
        try {
            WebServers.send(exchange, 200, message.id);
            exchange.getResponseBody().flush();
        } catch (IOException gone) { // the client called the upload off (a reset connection): it is not taken
            mState.removeMessage(message);
            files("m").remove(topic + "|" + mediaId);
            throw gone;
        }
        new Chat(mServer, mState).publish(message, 1);
    }

    // ---------------------------------------------------------------- pictures and stored media

    /** /v1/pp?<userId> and /v1/gp?<topic>: the id is the whole query. */
    private void picture(HttpExchange exchange, String userId, String kind) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        String id = raw == null ? null : URLDecoder.decode(raw, UTF_8);
        if ("GET".equals(exchange.getRequestMethod())) {
            sendFile(exchange, id == null ? null : files(kind).get(id));
            return;
        }
        Upload upload = multipart(exchange);
        boolean user = "pp".equals(kind);
        String field = user ? "ppic" : "gpic";
        if (user && !userId.equals(id) || !user && (id == null || mState.groups.get(id) == null || !mState.isMember(mState.groups.get(id), userId))) {
            WebServers.send(exchange, 403, "forbidden");
            return;
        }
        if (upload.file == null || !field.equals(upload.fileField)) {
            WebServers.send(exchange, 400, field + " expected");
            return;
        }
        files(kind).put(id, upload.file);
        WebServers.send(exchange, 200, "");
        if (user) {
            // every account hears that the picture changed (r_p {u}: handleUserImageUpdated)
            for (State.Account other : mState.accounts.values()) {
                JsonObject m = Requests.answer("r_p", Requests.OK);
                m.addProperty("u", userId);
                m.addProperty("d", -1);
                mServer.pushToUser(other.id, m);
            }
        } else {
            JsonObject image = new JsonObject();
            image.addProperty("ty", "r_g");
            JsonObject o = new JsonObject();
            o.addProperty("t", mState.nowMicros());
            o.addProperty("c", clientId(exchange));
            o.addProperty("u", userId);
            o.addProperty("b", mState.account(userId).name);
            o.addProperty("p", id);
            o.add("m", image);
            mServer.publishTo(id, o.toString(), 1, mState.audience(id));
        }
    }

    /** News, poll, document and link media: GET by "i"; DELETE /v1/d with form i (and x). */
    private void stored(HttpExchange exchange, String kind) throws IOException {
        if ("DELETE".equals(exchange.getRequestMethod()) && "d".equals(kind)) {
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), UTF_8));
            String id = form.get("i");
            WebServers.send(exchange, id != null && files(kind).remove(id) != null ? 200 : 404, "");
            return;
        }
        sendFile(exchange, files(kind).get(String.valueOf(query(exchange).get("i"))));
    }

    // ---------------------------------------------------------------- HTTP helpers

    private String clientId(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
        return decoded.substring(0, decoded.indexOf(':'));
    }

    private static void sendFile(HttpExchange exchange, byte[] file) throws IOException {
        if (file == null) {
            WebServers.send(exchange, 404, "no such media");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length == 0 ? -1 : file.length);
        if (file.length > 0) exchange.getResponseBody().write(file);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return parse(raw == null ? "" : raw);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    /** Reads a multipart/form-data body: string fields, and the (one) file part. */
    private static Upload multipart(HttpExchange exchange) throws IOException {
        Upload upload = new Upload();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return upload;
        String boundary = type.substring(b + 9).replace("\"", "");
        Buffer body = new Buffer().write(readAll(exchange.getRequestBody()));
        try (MultipartReader reader = new MultipartReader(body, boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = attribute(disposition, "name");
                String fileName = attribute(disposition, "filename");
                byte[] bytes = part.body().readByteArray();
                if (fileName != null) {
                    upload.fileField = name;
                    upload.fileName = fileName;
                    upload.file = bytes;
                } else if (name != null) {
                    upload.fields.put(name, new String(bytes, UTF_8));
                }
            }
        }
        return upload;
    }

    private static String attribute(String disposition, String key) {
        if (disposition == null) return null;
        for (String piece : disposition.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
