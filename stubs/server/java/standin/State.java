// The stand-in server (stubs/server), written from the app's callers: not the real server.
// State: everything the server knows, in memory, seeded from stubs/server/seed.json.
// Field names here are the seed's names; the wire keys (one or two letters) are written in Requests/Chat.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class State {

    // ---------------------------------------------------------------- seed objects

    public static final class Account {
        public String id;
        public String password;
        public String name;
        public String forename;
        public String surname;
        public String gender;          // "f", "m", "o" (Gender)
        public long birth;
        public String position;
        public String department;      // tag id
        public String site;            // tag id
        public int role;               // UserRole: 0 user, 1 lite, 2 guest
        public List<String> tags = new ArrayList<>();
        public long lastActive;        // "a", microseconds: 0 = never logged in (first login)
        public String phone;
        public String mail;
        public int state = 1;          // UserState: 0 absent, 1 available
        // runtime
        public transient Set<String> tokens = new LinkedHashSet<>();
        public transient String deviceToken;
        public transient Map<String, JsonElement> config = new HashMap<>();
    }

    public static final class TagDef {
        public String id;
        public String name;
        public String parent;
        public String type = "d";      // TagType: d, s, h, x, i
    }

    public static final class Group {
        public String topic;           // t/h/... user and one-on-one, t/g/... tag groups
        public String title = "";
        public int type;               // GroupType: 0 tag, 1 user, 2 peer, 4 one-on-one
        public String owner = "";
        public String tag;             // tag groups: the members are the accounts holding it
        public List<String> members = new ArrayList<>();
        public Set<String> left = new LinkedHashSet<>();  // tag groups: holders of the tag who left
    }

    public static final class PeerGroup {
        public String id;
        public String title;
        public String tag;             // the peers: accounts holding the tag, admins excluded
        public List<String> admins = new ArrayList<>();
    }

    public static final class ChatMessage {
        public String id;
        public String topic;
        public long time;              // microseconds
        public String clientId;
        public String userId;
        public String displayName;
        public JsonObject inner;       // what the app published: {ty, t, s, z, ...}; an edit replaces "t"
        public long updated;           // microseconds of the last text edit ("a"), 0 = never edited
        public Map<String, Long> doneMarks = new LinkedHashMap<>();          // user id -> µs ("q")
        public Map<String, Set<String>> reactions = new LinkedHashMap<>();   // "l", "t", "c" -> user ids ("r")
        public boolean emphasized;     // "e"
        public Set<String> favorites = new LinkedHashSet<>();                // user ids ("y")
    }

    public static final class NewsItem {
        public String topic;           // t/n/...
        public String title;
        public String text;
        public long time;              // microseconds
        public String creator;
        public String type = "d_n";    // d_n text, d_np pdf, d_nl link
        public List<String> tags = new ArrayList<>();
        public String confirmation = "n";  // NewsConfirmationType: n, c, r
        public boolean push;
        public boolean board = true;
        public Set<String> readBy = new LinkedHashSet<>();
        public Set<String> likedBy = new LinkedHashSet<>();
        public Set<String> confirmedBy = new LinkedHashSet<>();
        public List<String> opinions = new ArrayList<>();   // topics of the polls inside the item ("op")
        public MediaRef media;                               // its picture or video ("m")
        public List<MediaRef> files = new ArrayList<>();     // its attachments ("f")
    }

    /** A news item's or poll's media (BaseMedia {t, s}), served by Media under /v1/n or /v1/o by its src. */
    public static final class MediaRef {
        public String type = "i";      // MediaType: i, v, f
        public String src;

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("t", type);
            o.addProperty("s", src);
            if ("i".equals(type)) { // the picture's preview ("p", bytes), which the app stores with it
                JsonArray preview = new JsonArray();
                for (byte b : Media.sample(src)) preview.add(b);
                o.add("p", preview);
            }
            return o;
        }
    }

    public static final class Poll {
        public String topic;           // t/o/...
        public String title;
        public String text;
        public String type = "y";      // PollType: y, m, r, o, c (multiple choice)
        public List<String> tags = new ArrayList<>();
        public List<String> options = new ArrayList<>();
        public String creator;
        public long time;              // microseconds
        public boolean anonymous;
        public boolean push;
        public boolean board = true;
        public Map<String, List<Integer>> votes = new LinkedHashMap<>();
        public MediaRef media;         // its picture ("m")
    }

    public static final class Pinboard {
        public String id;
        public String title;
        public List<String> tags = new ArrayList<>();
        public List<Note> notes = new ArrayList<>();
    }

    public static final class Note {
        public String id;
        public String text;
        public String creator;
        public long time;              // microseconds
        public long expires;           // valid until, microseconds (0: no end)
    }

    // forms, applications, sites and documents (their requests: Forms, Applications, Sites, Documents)

    public static final class Form {
        public String id;
        public String title;           // a title starting with "Krank" makes it a sick-report form (the app's rule)
        public String peerGroup;       // its admins handle the requests; its peers may submit them
        public String tag;
        public String format;          // the row text, with {field name} placeholders
        public String info;
        public List<FormField> fields = new ArrayList<>();
    }

    public static final class FormField {
        public String name;
        public String type = "s";      // FormValueType: s, b, i, d, t, m, x
        public boolean required;
    }

    public static final class FormRequest {
        public String id;
        public String form;
        public String requester;
        public String changedBy;
        public long time;              // microseconds of the last change
        public JsonObject values = new JsonObject();
        public int state;              // FormRequestState: 0 in progress, 1 accepted, 2 declined
        public String reason;
        public long validUntil;        // seconds; an accepted sick report's end
    }

    public static final class Application {
        public String topic;           // t/a/...
        public String title;
        public String text;
        public String creator;
        public long time;              // microseconds
        public List<String> tags = new ArrayList<>();
        public String state;           // an ApplicationStateDef id, or null
    }

    public static final class ApplicationStateDef {
        public String id;
        public String text;
    }

    public static final class Site {
        public String title;
        public String text;            // html
        public String tag;             // the site's people hold it
        public String link;            // the TAG_COLLECTION custom link listing it, or null
    }

    /** A custom link on the users' overview; the app shows a tag-based one to the holders of its tag. */
    public static final class Link {
        public String id;
        public String type;            // CustomLinkType: d data, c chat, n news, p pinboard, x news category, t tag collection
        public String title;
        public String param;           // the tag, group topic, news topic or pinboard id it opens
        public List<String> tags;      // news links: the tags that see it (null: everyone)
    }

    public static final class Document {
        public String id;              // the file name
        public String tag;
        public long time;              // microseconds
        public String creator;
        public String text;            // the content (a PDF for .pdf names is made from it)
    }

    private static final class Seed {
        String brokerSecret;
        List<TagDef> tags = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<PeerGroup> peerGroups = new ArrayList<>();
        List<NewsItem> news = new ArrayList<>();
        List<Poll> polls = new ArrayList<>();
        List<Pinboard> pinboards = new ArrayList<>();
        List<Form> forms = new ArrayList<>();
        List<FormRequest> formRequests = new ArrayList<>();
        List<Application> applications = new ArrayList<>();
        List<ApplicationStateDef> applicationStates = new ArrayList<>();
        List<Site> sites = new ArrayList<>();
        List<Document> documents = new ArrayList<>();
        List<Link> links = new ArrayList<>();
    }

    // ---------------------------------------------------------------- the state

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public final Map<String, TagDef> tags = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, PeerGroup> peerGroups = new LinkedHashMap<>();
    public final Map<String, NewsItem> news = new LinkedHashMap<>();
    public final Map<String, Poll> polls = new LinkedHashMap<>();
    public final Map<String, Pinboard> pinboards = new LinkedHashMap<>();
    public final Map<String, List<ChatMessage>> messages = new LinkedHashMap<>();
    public final Map<String, Form> forms = new LinkedHashMap<>();
    public final Map<String, FormRequest> formRequests = new LinkedHashMap<>();
    public final Map<String, Application> applications = new LinkedHashMap<>();
    public final Map<String, ApplicationStateDef> applicationStates = new LinkedHashMap<>();
    public final List<Site> sites = new ArrayList<>();
    public final List<Document> documents = new ArrayList<>();
    public final List<Link> links = new ArrayList<>();
    public final List<JsonObject> reports = new ArrayList<>();
    /** Every publish the server took, as "userId topic payload" (requests and chat). */
    public final List<String> log = new ArrayList<>();
    /** Publishes no handler took (unknown topic, or a group the sender is not in). */
    public final List<String> unhandled = new ArrayList<>();
    private final Map<String, String> mTokenOwners = new HashMap<>();
    /** Client id -> user id; read by the broker's subscription lookups, hence not under the State lock. */
    private final Map<String, String> mClientOwners = new ConcurrentHashMap<>();
    private String mBrokerSecret;
    private long mLastMicros;

    public static State load(Path seedFile) {
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return new State(new Gson().fromJson(in, Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: cannot read seed " + seedFile, e);
        }
    }

    private State(Seed seed) {
        for (TagDef t : seed.tags) tags.put(t.id, t);
        for (Account a : seed.accounts) accounts.put(a.id, a);
        for (Group g : seed.groups) groups.put(g.topic, g);
        for (PeerGroup p : seed.peerGroups) peerGroups.put(p.id, p);
        for (NewsItem n : seed.news) news.put(n.topic, n);
        for (Poll p : seed.polls) polls.put(p.topic, p);
        for (Pinboard p : seed.pinboards) pinboards.put(p.id, p);
        for (Form f : seed.forms) forms.put(f.id, f);
        for (FormRequest f : seed.formRequests) formRequests.put(f.id, f);
        for (Application a : seed.applications) applications.put(a.topic, a);
        for (ApplicationStateDef a : seed.applicationStates) applicationStates.put(a.id, a);
        sites.addAll(seed.sites);
        documents.addAll(seed.documents);
        links.addAll(seed.links);
        mBrokerSecret = seed.brokerSecret != null ? seed.brokerSecret : random(32);
    }

    // ---------------------------------------------------------------- login and tokens

    /** MQTT login: the password is the account's password or a token issued to that user. */
    public synchronized boolean checkLogin(String userId, String password) {
        Account a = accounts.get(userId);
        return a != null && password != null && (password.equals(a.password) || a.tokens.contains(password));
    }

    public synchronized String issueToken(String userId) {
        String token = random(40);
        accounts.get(userId).tokens.add(token);
        mTokenOwners.put(token, userId);
        return token;
    }

    /** The user a token was issued to, or null. */
    public synchronized String userForToken(String token) {
        return mTokenOwners.get(token);
    }

    public synchronized void revokeTokens(String userId) {
        Account a = accounts.get(userId);
        for (String t : a.tokens) mTokenOwners.remove(t);
        a.tokens.clear();
    }

    /** Remembers which user a client id logged in as (MQTT login). */
    public void recordClient(String clientId, String userId) {
        mClientOwners.put(clientId, userId);
    }

    /** The user a client id logged in as, or null. */
    public String clientOwner(String clientId) {
        return clientId == null ? null : mClientOwners.get(clientId);
    }

    public synchronized String brokerSecret() {
        return mBrokerSecret;
    }

    // ---------------------------------------------------------------- queries

    public synchronized Account account(String userId) {
        return accounts.get(userId);
    }

    public synchronized boolean hasAnyTag(Account a, Collection<String> tagIds) {
        if (tagIds == null) return false;
        for (String t : tagIds) if (a.tags.contains(t)) return true;
        return false;
    }

    /** Members of a group: the holders of its tag (but those who left) for tag groups, else its member list. */
    public synchronized List<String> members(Group g) {
        if (g.tag == null) return new ArrayList<>(g.members);
        List<String> ids = new ArrayList<>();
        for (Account a : accounts.values()) {
            if ((a.tags.contains(g.tag) || g.members.contains(a.id)) && !g.left.contains(a.id)) ids.add(a.id);
        }
        return ids;
    }

    public synchronized boolean isMember(Group g, String userId) {
        return members(g).contains(userId);
    }

    public synchronized List<Group> groupsOf(String userId) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (isMember(g, userId)) list.add(g);
        return list;
    }

    /** The peer group of a peer topic "<peer group id>/<peer user id>", or null. */
    public synchronized PeerGroup peerGroupOf(String topic) {
        int slash = topic == null ? -1 : topic.lastIndexOf('/');
        if (slash <= 0) return null;
        PeerGroup p = peerGroups.get(topic.substring(0, slash));
        String peer = topic.substring(slash + 1);
        Account a = accounts.get(peer);
        return p != null && a != null && !p.admins.contains(peer) && a.tags.contains(p.tag) ? p : null;
    }

    /** Chat topics: groups and peer topics (not the comments under news and polls). */
    public synchronized boolean isChatTopic(String topic) {
        return groups.containsKey(topic) || peerGroupOf(topic) != null;
    }

    /**
     * Who reads a topic's messages: a group's members; a peer topic's peer and the peer group's
     * admins; for news and polls, the accounts holding one of their tags. Empty for unknown topics.
     */
    public synchronized List<String> audience(String topic) {
        List<String> ids = new ArrayList<>();
        if (topic == null) return ids;
        Group g = groups.get(topic);
        if (g != null) return members(g);
        PeerGroup p = peerGroupOf(topic);
        if (p != null) {
            ids.addAll(p.admins);
            ids.add(topic.substring(topic.lastIndexOf('/') + 1));
            return ids;
        }
        Collection<String> tagIds = null;
        if (news.containsKey(topic)) tagIds = news.get(topic).tags;
        else if (polls.containsKey(topic)) tagIds = polls.get(topic).tags;
        if (tagIds != null) for (Account a : accounts.values()) if (hasAnyTag(a, tagIds)) ids.add(a.id);
        return ids;
    }

    /** True when the topic is a group, peer topic, news item or poll (whether or not it has messages). */
    public synchronized boolean topicExists(String topic) {
        return topic != null && (isChatTopic(topic) || news.containsKey(topic) || polls.containsKey(topic));
    }

    public synchronized List<ChatMessage> messages(String topic) {
        return messages.computeIfAbsent(topic, k -> new ArrayList<>());
    }

    public synchronized ChatMessage latestMessage(String topic) {
        List<ChatMessage> list = messages.get(topic);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** A stored message by id, on any topic, or null. */
    public synchronized ChatMessage findMessage(String id) {
        if (id == null) return null;
        for (List<ChatMessage> list : messages.values()) for (ChatMessage m : list) if (id.equals(m.id)) return m;
        return null;
    }

    public synchronized boolean removeMessage(ChatMessage m) {
        List<ChatMessage> list = messages.get(m.topic);
        return list != null && list.remove(m);
    }

    /** Removes a group and its messages. */
    public synchronized void removeGroup(String topic) {
        groups.remove(topic);
        messages.remove(topic);
    }

    public synchronized ChatMessage addMessage(String topic, String clientId, String userId, JsonObject inner) {
        ChatMessage m = new ChatMessage();
        m.id = UUID.randomUUID().toString().replace("-", "");
        m.topic = topic;
        m.time = nowMicros();
        m.clientId = clientId;
        m.userId = userId;
        m.displayName = accounts.get(userId).name;
        m.inner = inner;
        messages(topic).add(m);
        return m;
    }

    /** Strictly increasing microsecond timestamps. */
    public synchronized long nowMicros() {
        long t = System.currentTimeMillis() * 1000L;
        mLastMicros = Math.max(t, mLastMicros + 1);
        return mLastMicros;
    }

    static String random(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) b.append(ALPHANUM.charAt(RANDOM.nextInt(ALPHANUM.length())));
        return b.toString();
    }
}
