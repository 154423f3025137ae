// The stand-in server (stubs/server), written from the app's callers: not the real server.
// WebServers: HTTPS on 127.0.0.1:8042 (media, northwind.example) and 127.0.0.1:8041 (suggestions,
// api.example) with the broker's keystore. MediaUtils sends "Authorization: Basic base64(clientId:token)";
// authorizedUser() checks it against the tokens the server issued. For now every path answers 401
// without a good authorization, else 404; routes for media and suggestions are added with route().
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServers {

    public static final int MEDIA_PORT = 8042;
    public static final int SUGGESTIONS_PORT = 8041;

    private final State mState;
    private final Map<Integer, Map<String, HttpHandler>> mRoutes = new ConcurrentHashMap<>();
    private final List<HttpsServer> mServers = new ArrayList<>();
    private ExecutorService mExecutor;

    WebServers(State state) {
        mState = state;
        mRoutes.put(MEDIA_PORT, new ConcurrentHashMap<>());
        mRoutes.put(SUGGESTIONS_PORT, new ConcurrentHashMap<>());
        new Suggestions(this, state);
        route(MEDIA_PORT, "/v1/d", exchange -> Documents.web(this, mState, exchange)); // documents
    }

    /** Adds a handler for a path prefix (e.g. "/v1/m") on one port; the longest prefix wins. */
    public void route(int port, String pathPrefix, HttpHandler handler) {
        mRoutes.get(port).put(pathPrefix, handler);
    }

    void start(Path keystore, String password) {
        SSLContext ssl = sslContext(keystore, password);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in https");
            t.setDaemon(true);
            return t;
        });
        for (int port : new int[]{MEDIA_PORT, SUGGESTIONS_PORT}) {
            StandInServer.requireFree(port);
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(StandInServer.HOST, port), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(mExecutor);
                server.createContext("/", exchange -> dispatch(port, exchange));
                server.start();
                mServers.add(server);
            } catch (IOException e) {
                stop();
                throw new IllegalStateException("stand-in server: HTTPS on " + port + " did not start", e);
            }
        }
    }

    void stop() {
        for (HttpsServer server : mServers) server.stop(0);
        mServers.clear();
        if (mExecutor != null) mExecutor.shutdownNow();
    }

    private void dispatch(int port, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            HttpHandler best = null;
            String bestPrefix = "";
            for (Map.Entry<String, HttpHandler> e : mRoutes.get(port).entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestPrefix.length()) {
                    best = e.getValue();
                    bestPrefix = e.getKey();
                }
            }
            if (best != null) {
                best.handle(exchange);
            } else if (authorizedUser(exchange) == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
                send(exchange, 401, "unauthorized");
            } else {
                send(exchange, 404, "no such resource: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * The user id behind "Authorization: Basic base64(clientId:token)" when the token is one the
     * server issued and the client id belongs to that user (clientId = userId + device id); else null.
     */
    public String authorizedUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String clientId = decoded.substring(0, colon);
        String userId = mState.userForToken(decoded.substring(colon + 1));
        return userId != null && clientId.startsWith(userId) ? userId : null;
    }

    public static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static SSLContext sslContext(Path keystore, String password) {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server: cannot load keystore " + keystore, e);
        }
    }
}
