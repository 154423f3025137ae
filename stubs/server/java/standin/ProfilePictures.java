// The stand-in server (stubs/server), written from the app's callers: not the real server.
// ProfilePictures: https://northwind.example:8042/v1/pp?<userId> (MediaManager.uploadUserProfileImg,
// MediaUtils.getUserProfileUrl). POST: multipart with the picture as file part "ppic"; a user sets
// only his own picture; the server keeps it and tells every account that the picture changed
// (r_p {u}: handleUserImageUpdated). GET: the picture as image/jpeg, 404 while there is none.
// Both need the Basic authorization the app sends (WebServers.authorizedUser).
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;

final class ProfilePictures implements HttpHandler {

    private final State mState;
    private final WebServers mWeb;

    ProfilePictures(State state, WebServers web) {
        mState = state;
        mWeb = web;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String userId = mWeb.authorizedUser(exchange);
        String id = exchange.getRequestURI().getRawQuery();
        State.Account account = id == null ? null : mState.account(id);
        if (userId == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
            WebServers.send(exchange, 401, "unauthorized");
        } else if (account == null) {
            WebServers.send(exchange, 404, "no such user: " + id);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            if (account.picture == null) {
                WebServers.send(exchange, 404, "no picture");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, account.picture.length);
            exchange.getResponseBody().write(account.picture);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            if (!userId.equals(account.id)) {
                WebServers.send(exchange, 403, "only the own picture");
                return;
            }
            byte[] picture = part(exchange, "ppic");
            if (picture == null || picture.length == 0) {
                WebServers.send(exchange, 400, "no ppic part");
                return;
            }
            account.picture = picture;
            WebServers.send(exchange, 200, "");
            StandInServer server = StandInServer.running();
            for (State.Account other : mState.accounts.values()) {
                JsonObject m = Requests.answer("r_p", Requests.OK);
                m.addProperty("u", account.id);
                m.addProperty("d", -1);
                if (server != null) server.pushToUser(other.id, m);
            }
        } else {
            WebServers.send(exchange, 405, "method not allowed");
        }
    }

    /** The content of the multipart/form-data part with the given name, or null. */
    static byte[] part(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = exchange.getRequestBody().readAllBytes();
        // ISO-8859-1 keeps one char per byte, so indexes in the string are indexes in the body
        String text = new String(body, ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headersEnd + 4);
            if (headersEnd < 0 || next < 0) return null;
            String headers = text.substring(start, headersEnd);
            if (headers.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, headersEnd + 4, next);
            start = next + 2;
        }
        return null;
    }
}
