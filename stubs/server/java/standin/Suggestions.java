// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Suggestions: the suggestions API on api.example:8041 (SuggestionsManager), no auth header:
//   POST /v1/tm  form {s: salt, a: b64(hex(sha512(MQTT token + salt))), p: b64(hex(sha512(PIN + user id))), c: company}
//                -> the suggestions token (text). The token names only p, the sender's pseudonym: the API
//                never learns who writes (his messages come back as user "anonymous").
//   GET  /v1/sg?t           -> {i: iv, s: enc([Suggestion {p, t, x, y: µs, z: p|o|c, ty}])}
//   POST /v1/sg  form {t, z: enc(title), x: enc(text), i: iv, ty} -> {i: suggestion id}
//   GET  /v1/sm?t&s=enc(suggestion id)&x=enc(before, µs)&i -> {i: iv, m: enc([CommMessageWrapper])}, newest first
//   POST /v1/sm  form {t, s: enc(suggestion id), x: enc(text), i} -> 200
// enc = AES/CFB/PKCS5Padding, key = the broker secret's UTF-8 bytes (the one c/m/v1/broker_secret hands
// out), iv = the 16 characters sent as i, Base64 (CryptoHelper). A wrong token or a request that does not
// decrypt is refused with 404, the one refusal the app reads.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Suggestions {

    public static final String COMPANY = "northwind";
    /** The user id the app gives the sender's own messages in a suggestion's conversation. */
    public static final String ANONYMOUS = "anonymous";

    private static volatile Suggestions sLatest;

    static final class Message {
        String id;
        long time;
        String userId;
        String name;
        String text;
    }

    static final class Suggestion {
        String id;
        String sender;     // pseudonym (p)
        String title;
        String text;
        long time;
        String state = "p";
        int type;
        final List<Message> messages = new ArrayList<>();
    }

    private final State mState;
    private final Map<String, String> mTokens = new HashMap<>();            // suggestions token -> pseudonym
    private final Map<String, Suggestion> mSuggestions = new LinkedHashMap<>();

    Suggestions(WebServers web, State state) {
        mState = state;
        web.route(WebServers.SUGGESTIONS_PORT, "/v1/tm", this::token);
        web.route(WebServers.SUGGESTIONS_PORT, "/v1/sg", this::suggestions);
        web.route(WebServers.SUGGESTIONS_PORT, "/v1/sm", this::messages);
        sLatest = this;
    }

    /** The suggestions API of the running server. */
    public static Suggestions of(StandInServer server) {
        return sLatest;
    }

    // ---------------------------------------------------------------- routes

    private void token(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        String salt = f.get("s");
        String user = salt == null || !COMPANY.equalsIgnoreCase(f.get("c")) ? null : tokenOwner(salt, f.get("a"));
        if (user == null || f.get("p") == null) {
            WebServers.send(x, 404, "unknown");
            return;
        }
        String token = State.random(40);
        synchronized (this) {
            mTokens.put(token, f.get("p"));
        }
        WebServers.send(x, 200, token);
    }

    private void suggestions(HttpExchange x) throws IOException {
        boolean post = "POST".equals(x.getRequestMethod());
        Map<String, String> f = post ? form(x) : query(x);
        String sender = sender(f.get("t"));
        if (sender == null) {
            WebServers.send(x, 404, "unknown token");
            return;
        }
        if (post) {
            String title = decrypt(f.get("i"), f.get("z"));
            String text = decrypt(f.get("i"), f.get("x"));
            if (title == null || text == null || title.isEmpty() || text.isEmpty()) {
                WebServers.send(x, 404, "invalid");
                return;
            }
            Suggestion s = new Suggestion();
            s.id = UUID.randomUUID().toString().replace("-", "");
            s.sender = sender;
            s.title = title;
            s.text = text;
            s.time = mState.nowMicros();
            s.type = "1".equals(f.get("ty")) ? 1 : 0;
            synchronized (this) {
                mSuggestions.put(s.id, s);
            }
            JsonObject o = new JsonObject();
            o.addProperty("i", s.id);
            WebServers.send(x, 200, o.toString());
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Suggestion s : mSuggestions.values()) {
                if (!s.sender.equals(sender)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("p", s.id);
                o.addProperty("t", s.title);
                o.addProperty("x", s.text);
                o.addProperty("y", s.time);
                o.addProperty("z", s.state);
                o.addProperty("ty", s.type);
                list.add(o);
            }
        }
        sendEncrypted(x, "s", list.toString());
    }

    private void messages(HttpExchange x) throws IOException {
        boolean post = "POST".equals(x.getRequestMethod());
        Map<String, String> f = post ? form(x) : query(x);
        String sender = sender(f.get("t"));
        String id = sender == null ? null : decrypt(f.get("i"), f.get("s"));
        String other = id == null ? null : decrypt(f.get("i"), f.get("x"));
        Suggestion s;
        synchronized (this) {
            s = id == null ? null : mSuggestions.get(id);
        }
        if (s == null || !s.sender.equals(sender) || other == null) {
            WebServers.send(x, 404, "unknown");
            return;
        }
        if (post) {
            if (other.isEmpty()) {
                WebServers.send(x, 404, "empty");
                return;
            }
            add(s, ANONYMOUS, "", other);
            WebServers.send(x, 200, "");
            return;
        }
        long before;
        try {
            before = Long.parseLong(other);
        } catch (NumberFormatException e) {
            WebServers.send(x, 404, "invalid");
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (int i = s.messages.size() - 1; i >= 0 && list.size() < 50; i--) {
                Message m = s.messages.get(i);
                if (m.time >= before) continue;
                JsonObject inner = new JsonObject();
                inner.addProperty("ty", "t");
                inner.addProperty("t", m.text);
                JsonObject w = new JsonObject();
                w.addProperty("t", m.time);
                w.addProperty("c", m.userId);
                w.addProperty("u", m.userId);
                w.addProperty("b", m.name);
                w.addProperty("p", s.id);
                w.addProperty("i", m.id);
                w.add("m", inner);
                list.add(w);
            }
        }
        sendEncrypted(x, "m", list.toString());
    }

    // ---------------------------------------------------------------- the company's side

    /** The company's suggestion team answers in a suggestion's conversation; the suggestion is then open. */
    public void answer(String suggestionId, String text) {
        Suggestion s;
        synchronized (this) {
            s = mSuggestions.get(suggestionId);
            s.state = "o";
        }
        add(s, "suggestions-team", "Suggestions team", text);
    }

    /** The texts of a suggestion's conversation, oldest first. */
    public synchronized List<String> conversation(String suggestionId) {
        List<String> texts = new ArrayList<>();
        for (Message m : mSuggestions.get(suggestionId).messages) texts.add(m.text);
        return texts;
    }

    /** Suggestion ids by title, in the order they came in. */
    public synchronized Map<String, String> titles() {
        Map<String, String> ids = new LinkedHashMap<>();
        for (Suggestion s : mSuggestions.values()) ids.put(s.title, s.id);
        return ids;
    }

    /** A suggestion's type: 0 suggestion, 1 whistleblowing report. */
    public synchronized int type(String suggestionId) {
        return mSuggestions.get(suggestionId).type;
    }

    // ---------------------------------------------------------------- helpers

    private void add(Suggestion s, String userId, String name, String text) {
        Message m = new Message();
        m.id = UUID.randomUUID().toString().replace("-", "");
        m.time = mState.nowMicros();
        m.userId = userId;
        m.name = name;
        m.text = text;
        synchronized (this) {
            s.messages.add(m);
        }
    }

    private synchronized String sender(String token) {
        return token == null ? null : mTokens.get(token);
    }

    /** The user one of whose MQTT tokens hashes with the salt to a, or null. */
    private String tokenOwner(String salt, String a) {
        if (a == null) return null;
        synchronized (mState) {
            for (State.Account account : mState.accounts.values()) {
                for (String token : account.tokens) {
                    if (a.equals(hash(token, salt))) return account.id;
                }
            }
        }
        return null;
    }

    /** As CryptoHelper.getBase64EncodedSha512: Base64 of the lower-case hex of sha512(value + salt). */
    static String hash(String value, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(value.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(salt.getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return Base64.getEncoder().encodeToString(hex.toString().getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, String iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CFB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(mState.brokerSecret().getBytes(UTF_8), "AES"), new IvParameterSpec(iv.getBytes(UTF_8)));
        return c;
    }

    String encrypt(String iv, String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when it does not decrypt with the broker secret. */
    String decrypt(String iv, String data) {
        if (iv == null || data == null || iv.getBytes(UTF_8).length != 16) return null;
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(Base64.getDecoder().decode(data)), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void sendEncrypted(HttpExchange x, String key, String json) throws IOException {
        String iv = State.random(16);
        JsonObject o = new JsonObject();
        o.addProperty("i", iv);
        o.addProperty(key, encrypt(iv, json));
        WebServers.send(x, 200, o.toString());
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> values = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return values;
    }

    /** The text fields of a multipart/form-data body (OkHttp's MultipartBody). */
    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> values = new HashMap<>();
        String type = x.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return values;
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            values.put(key, new String(value.getBytes(ISO_8859_1), UTF_8));
        }
        return values;
    }
}
