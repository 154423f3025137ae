/*
 * Sends the app's suggestion requests over HTTP: creating a suggestion, listing the user's own
 * suggestions, posting a message to a suggestion, fetching a suggestion's messages, and getting
 * the suggestions token that each of these requests sends as "t". The public methods check their
 * preconditions, build a multipart form or query with OkHttp and enqueue the call. Where content
 * is sent, it is encrypted with AES-CFB under the company secret key, and the IV from CryptoHelper
 * goes with it as "i". Responses arrive on OkHttp callback threads and become MessageBroadcaster
 * broadcasts, either directly or through a handle method that parses and decrypts the body. The
 * token held in MyUserManager is the shared state: when it is missing, a method requests one, and
 * handleSuggestionsToken later stores it and broadcasts the original caller's type.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.enums.SuggestionType;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.suggestion.CreateSuggestionResponse;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * All members are static, so the class keeps no state of its own; the token and secret key are
 * read from the user and company singletons each time they are needed.
 */
public class SuggestionsManager {

    /**
     * Creates a new suggestion.
     *
     * @param title The suggestion title.
     * @param body The suggestion body.
     * @param suggestionType The type of suggestion.
     */
    public static void createSuggestion(String title, String body, SuggestionType suggestionType) {
        // Connectivity is checked first, so an offline call sends nothing and does not request a
        // token either.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_SUGGESTION);
        } else if (MyUserManager.getInstance().getSuggestionsToken() == null) {
            // Without a token, a token request is enqueued and this call fails at once with
            // INVALID_PARAMS; the suggestion is not queued or resent here, and the later token
            // broadcast carries CREATE_SUGGESTION.
            getSuggestionsToken(MessageType.CREATE_SUGGESTION);
            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.CREATE_SUGGESTION);
        } else {
            // One IV serves both encrypted parts and is sent as "i", so "z" and "x" can only be
            // decrypted together with it.
            String iv = CryptoHelper.getIV();
            // The token goes unencrypted, and the type goes as decimal text of getValue(); a type
            // whose value is 2 is sent as "2".
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("t", MyUserManager.getInstance().getSuggestionsToken())
                    .addFormDataPart("z", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), title))
                    .addFormDataPart("x", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), body))
                    .addFormDataPart("i", iv)
                    .addFormDataPart("ty", String.valueOf(suggestionType.getValue()))
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.example:8041/v1/sg")
                    .post(requestBody)
                    .build();
            // enqueue returns at once; the callbacks below run later on an OkHttp worker thread,
            // not on the calling thread.
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // This path covers transport failures where no HTTP response came back, tagged
                    // with this request's type.
                    MyMessageManager.handleError(MessageType.CREATE_SUGGESTION, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    switch (response.code()) {
                        case 200:
                            // string() reads and consumes the whole body, which can be read only
                            // once, before the handler parses the suggestion id from it.
                            handleSuggestionCreated(response.body().string());
                            break;

                        // A 404 is reported as INVALID_PARAMS, the same status used above when no
                        // token is held.
                        case 404:
                            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.CREATE_SUGGESTION);
                            break;

                        // Any other status, for example 500, becomes UNKNOWN_ERROR.
                        default:
                            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_SUGGESTION);
                            break;
                    }
                    // Closing the response releases its connection once the body has been read or
                    // ignored.
                    response.close();
                }
            });
        }
    }

    /**
     * Gets the sender's suggestions if any.
     */
    public static void getMySuggestions() {
        // This request has no connectivity check and sends no encrypted data; only the token
        // travels, as query parameter "t".
        if (MyUserManager.getInstance().getSuggestionsToken() != null) {
            HttpUrl.Builder httpBuilder = HttpUrl.parse("https://api.example:8041/v1/sg")
                    .newBuilder();
            // addQueryParameter percent-encodes the value, so characters such as + or = in the
            // token stay intact in the URL.
            httpBuilder.addQueryParameter("t", MyUserManager.getInstance().getSuggestionsToken());
            String url = httpBuilder.build().toString();
            Request request = new Request.Builder().url(url).build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyMessageManager.handleError(MessageType.MY_SUGGESTIONS, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    switch (response.code()) {
                        case 200:
                            // handleMySuggestions decrypts the payload and broadcasts it only
                            // while suggestions are enabled.
                            handleMySuggestions(response.body().string());
                            break;

                        case 404:
                            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.MY_SUGGESTIONS);
                            break;
                    }
                    response.close();
                }
            });
        } else {
            // With no token, nothing is fetched and no error is broadcast here; the later token
            // broadcast carries MY_SUGGESTIONS.
            getSuggestionsToken(MessageType.MY_SUGGESTIONS);
        }
    }

    /**
     * Sends a message to a suggestion.
     *
     * @param message The message.
     * @param resourceId The suggestion id.
     */
    public static void sendSuggestionMessage(String message, String resourceId) {
        // Same guard order as createSuggestion: offline first, then a missing token, each reported
        // as an error for SUGGESTION_MESSAGE.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.SUGGESTION_MESSAGE);
        } else if (MyUserManager.getInstance().getSuggestionsToken() == null) {
            getSuggestionsToken(MessageType.SUGGESTION_MESSAGE);
            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGE);
        } else {
            String iv = CryptoHelper.getIV();
            // The message text goes encrypted in "s" and the target suggestion id encrypted in
            // "x", both under the IV sent as "i".
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("t", MyUserManager.getInstance().getSuggestionsToken())
                    .addFormDataPart("s", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), message))
                    .addFormDataPart("x", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), resourceId))
                    .addFormDataPart("i", iv)
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.example:8041/v1/sm")
                    .post(body)
                    .build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyMessageManager.handleError(MessageType.SUGGESTION_MESSAGE, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    switch (response.code()) {
                        case 200:
                            // A successful post has no body to parse; a plain response broadcast
                            // for SUGGESTION_MESSAGE is sent.
                            MessageBroadcaster.broadcastMinionResponse(MessageType.SUGGESTION_MESSAGE);
                            break;

                        case 404:
                            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGE);
                            break;
                    }
                    response.close();
                }
            });
        }
    }

    /**
     * Gets the suggestion messages.
     *
     * @param suggestionId The suggestion id.
     * @param lastMessageId The last message id.
     */
    public static void allocateSuggestionMessages(String suggestionId, long lastMessageId) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.SUGGESTION_MESSAGES);
        } else if (MyUserManager.getInstance().getSuggestionsToken() == null) {
            getSuggestionsToken(MessageType.SUGGESTION_MESSAGES);
            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGES);
        } else {
            String iv = CryptoHelper.getIV();
            HttpUrl.Builder httpBuilder = HttpUrl.parse("https://api.example:8041/v1/sm")
                    .newBuilder();
            httpBuilder.addQueryParameter("t", MyUserManager.getInstance().getSuggestionsToken());
            // The suggestion id and the paging marker are both encrypted before they go into the
            // query; lastMessageId is turned into decimal text first, so 42 is encrypted as "42".
            httpBuilder.addQueryParameter("s", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), suggestionId));
            httpBuilder.addQueryParameter("x", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), String.valueOf(lastMessageId)));
            // Both encrypted parameters use this one IV, sent in the same query.
            httpBuilder.addQueryParameter("i", iv);
            String url = httpBuilder.build().toString();
            Request request = new Request.Builder().url(url).build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyMessageManager.handleError(MessageType.SUGGESTION_MESSAGES, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    switch (response.code()) {
                        case 200:
                            // suggestionId is captured in plain form from the enclosing call, so
                            // the handler can tag its broadcast without decrypting anything.
                            handleSuggestionMessages(suggestionId, response.body().string());
                            break;

                        case 404:
                            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGES);
                            break;
                    }
                    response.close();
                }
            });
        }
    }

    /**
     * Gets a token to make suggestion requests.
     *
     * @param caller The caller.
     */
    static void getSuggestionsToken(MessageType caller) {
        // The salt is sent as "s" and also hashed with the login token into "a", so the receiver
        // can recompute that hash.
        String salt = CryptoHelper.getSalt();
        // "p" hashes the anonymity PIN together with the user id, and "c" is the lowercased
        // company name, so names that differ only in case send the same value.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("s", salt)
                .addFormDataPart("a", CryptoHelper.getBase64EncodedSha512(MyUserManager.getInstance().getToken(), salt))
                .addFormDataPart("p", CryptoHelper.getBase64EncodedSha512(MyUserManager.getInstance().getAnonymityPin(), MyUserManager.getInstance().getUserId()))
                .addFormDataPart("c", MyCompanyManager.getInstance().getName().toLowerCase())
                .build();
        Request request = new Request.Builder()
                .url("https://api.example:8041/v1/tm")
                .post(body)
                .build();
        // No connectivity check here; createSuggestion, sendSuggestionMessage and
        // allocateSuggestionMessages do theirs before calling this.
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures here are tagged SUGGESTIONS_TOKEN, not the caller's type; caller is
                // used only once a token arrives.
                MyMessageManager.handleError(MessageType.SUGGESTIONS_TOKEN, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                switch (response.code()) {
                    case 200:
                        // caller is passed on so the token broadcast names the request that needed
                        // the token.
                        handleSuggestionsToken(response.body().string(), caller);
                        break;

                    case 404:
                        MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTIONS_TOKEN);
                        break;
                }
                response.close();
            }
        });
    }

    /**
     * Handles the callback from the server following a request to get my suggestions.
     *
     * @param response The server response.
     */
    static void handleMySuggestions(String response) {
        // When suggestions are disabled, the response is dropped with no broadcast and no error.
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            try {
                // The body is a JSON object holding the IV in "i" and the ciphertext in "s"; if a
                // key is missing, get() returns null and the next call throws into the catch
                // below.
                String iv = JsonParser.parseString(response).getAsJsonObject().get("i").getAsString();
                String json = CryptoHelper.decryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), JsonParser.parseString(response).getAsJsonObject().get("s").getAsString());
                // A null result from decryption means nothing is broadcast and no error is
                // reported.
                if (json != null) {
                    // The decrypted JSON is broadcast as text; parsing it is left to whoever
                    // receives the broadcast.
                    MessageBroadcaster.broadcastSuggestions(json);
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.MY_SUGGESTIONS, e);
            }
        }
    }

    /**
     * Handles the callback from the server following the creation of a new suggestion.
     *
     * @param response The server response.
     */
    static void handleSuggestionCreated(String response) {
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            try {
                // This body maps straight onto CreateSuggestionResponse and, unlike the list
                // responses, is not decrypted first.
                CreateSuggestionResponse suggestionResponse = gson.fromJson(response, CreateSuggestionResponse.class);
                // An empty body makes Gson return null, which is skipped without a broadcast.
                if (suggestionResponse != null) {
                    MessageBroadcaster.broadcastSuggestionCreated(suggestionResponse.getSuggestionId());
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.CREATE_SUGGESTION, e);
            }
        }
    }

    /**
     * Handles the callback from the server following the request to get the suggestion's messages.
     *
     * @param suggestionId The suggestion id.
     * @param response The server response.
     */
    static void handleSuggestionMessages(String suggestionId, String response) {
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            try {
                // The messages come encrypted under "m", with the IV under "i".
                String iv = JsonParser.parseString(response).getAsJsonObject().get("i").getAsString();
                String json = CryptoHelper.decryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), JsonParser.parseString(response).getAsJsonObject().get("m").getAsString());
                if (json != null) {
                    // The anonymous TypeToken subclass keeps the List element type at runtime, so
                    // Gson builds CommMessageWrapper objects rather than generic maps.
                    List<CommMessageWrapper> wrapperList = gson.fromJson(json, new TypeToken<List<CommMessageWrapper>>() {
                    }.getType());
                    List<CommMessage> commMessages = new ArrayList<>();
                    // If the decrypted JSON is the literal null, wrapperList is null and size()
                    // throws into the catch below.
                    for (int i = 0; i < wrapperList.size(); i++) {
                        // instanceof is false for null, so null array entries are skipped; for
                        // example [w1, null, w2] yields two messages.
                        if (wrapperList.get(i) instanceof CommMessageWrapper) {
                            // Each message is filled in from its wrapper's fields (timestamp,
                            // client, user, name, topic, id) before it is stored.
                            CommMessage commMessage = wrapperList.get(i).getMessage();
                            commMessage.setTimestamp(wrapperList.get(i).getTimestamp());
                            commMessage.setClientId(wrapperList.get(i).getClientId());
                            commMessage.setUserId(wrapperList.get(i).getUserId());
                            // A missing username becomes an empty string on the wrapper, so the
                            // display name set below is never null.
                            if (wrapperList.get(i).getUsername() == null) {
                                wrapperList.get(i).setUsername("");
                            }
                            commMessage.setDisplayName(wrapperList.get(i).getUsername());
                            commMessage.setTopic(wrapperList.get(i).getTopic());
                            commMessage.setId(wrapperList.get(i).getId());
                            commMessages.add(commMessage);
                        }
                    }
                    // The database is touched only for a non-empty batch, but the allocation
                    // broadcast below is sent even with a count of 0.
                    if (commMessages.size() > 0) {
                        DbChatsManager.insertMessages(commMessages);
                    }
                    MessageBroadcaster.broadcastChatAllocation(suggestionId, commMessages.size());
                } else {
                    // Here a null decryption result is reported as UNKNOWN_ERROR, while
                    // handleMySuggestions reports nothing in that case.
                    MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SUGGESTION_MESSAGES);
                }
            } catch (Exception e) {
                MyMessageManager.handleError(MessageType.SUGGESTION_MESSAGES, e);
            }
        }
    }

    /**
     * Handles the callback from the server following the request to get a suggestions token.
     *
     * @param response The server response.
     * @param caller The original caller.
     */
    static void handleSuggestionsToken(String response, MessageType caller) {
        // The whole body text is stored as the token, with no JSON parsing; nothing is stored or
        // broadcast while suggestions are disabled.
        if (MyUserManager.getInstance().areSuggestionsEnabled() && response != null) {
            // The token is stored before the broadcast, so a listener that resends the original
            // request will find it set.
            MyUserManager.getInstance().setSuggestionsToken(response);
            MessageBroadcaster.broadcastSuggestionsToken(caller);
        }
    }
}
