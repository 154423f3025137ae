/*
 * Exchanges news data with the server over MQTT and keeps the local news store in step with it.
 * Each send method builds a message object, serializes it with MessagePayloadCreator and hands it
 * to MyMessageManager.send on a fixed topic; a null client means the buffered client. Each handle
 * method takes an incoming JSON payload, reads its "m" member, deserializes it with the shared
 * Gson, updates rows through DbNewsManager and then announces the change through
 * MessageBroadcaster. The class holds no state of its own; the database and the user's news
 * setting are the only shared state. handleGetNews calls getLikes and getNewsConfirmed itself, so
 * like and confirmed lists are requested after every bulk news load.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.news.GetNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.GetSpecificNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsConfirmMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsConfirmResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsEavesdropperMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsGetConfirmedMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsGetConfirmedResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsLikeMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsLikesResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsReadMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsReadResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsResponse;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsResponse;
import team.uplink.app.mqtt.objects.messages.news.SpecificNewsResponse;

/**
 * Every handler first checks MyUserManager.areNewsEnabled and does nothing at all when news are
 * off, so no news rows are read or written then. The outer payload is parsed before each try
 * block, so malformed text or a payload that isn't a JSON object throws out of the handler instead
 * of reaching MyMessageManager.handleError. Failures after that point go to handleError with the
 * handler's own MessageType.
 */
public class NewsManager {

    /**
     * Sends news read to server
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param topic News topic
     */
    public static void sendNewsRead(IMqttClient client, String topic) {
        // The message carries a fresh id from DbManager.getNewMqttMessageId, so every call uses a
        // new id, unlike getNews, queryNews and getSpecificNews.
        byte[] payload = MessagePayloadCreator.getBytes(new NewsReadMessage(topic, DbManager.getInstance().getNewMqttMessageId()));

        // Every sender here passes false and 2 as the last two arguments except getLikes, which
        // passes 1.
        MyMessageManager.send(client, "t/m/v1/news_read", payload, false, 2);
    }

    /**
     * Sends news like to server
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param topic News topic
     * @param like If true then the news will be liked otherwise will be disliked
     */
    public static void sendNewsLike(IMqttClient client, String topic, boolean like) {
        // The like argument is the wanted state, true to like and false to dislike; the stored
        // like flag is not touched here but only when handleNewsLike processes a response.
        byte[] payload = MessagePayloadCreator.getBytes(new NewsLikeMessage(topic, like, DbManager.getInstance().getNewMqttMessageId()));

        MyMessageManager.send(client, "t/m/v1/news_like", payload, false, 2);
    }

    /**
     * Sends news confirm to server
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param topic News topic
     * @param confirm If true then the news will be confirmed otherwise will be checked out
     */
    public static void sendNewsConfirm(IMqttClient client, String topic, boolean confirm) {
        // Local confirmed and sticky flags are not changed here; handleNewsConfirm updates them
        // once a response arrives.
        byte[] payload = MessagePayloadCreator.getBytes(new NewsConfirmMessage(topic, confirm, DbManager.getInstance().getNewMqttMessageId()));

        MyMessageManager.send(client, "b/m/v1/news_confirm", payload, false, 2);
    }

    /**
     * Gets news which current user confirmed
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param checkoutTopics News topics which the user checked out
     */
    public static void getNewsConfirmed(IMqttClient client, List<String> checkoutTopics) {
        // checkoutTopics may be null; handleGetNews calls this with a null list.
        byte[] payload = MessagePayloadCreator.getBytes(new NewsGetConfirmedMessage(checkoutTopics, DbManager.getInstance().getNewMqttMessageId()));

        MyMessageManager.send(client, "b/m/v1/news_confirmed", payload, false, 2);
    }

    /**
     * Gets news
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param fromTimestamp Minimal timestamp of the news that want to receive
     * @param topics News topics that have been already received
     */
    public static void getNews(IMqttClient client, long fromTimestamp, List<String> topics) {
        // No MQTT message id is taken from DbManager here; the message holds only the lower
        // timestamp bound and the topics the caller already has.
        byte[] payload = MessagePayloadCreator.getBytes(new GetNewsMessage(fromTimestamp, topics));

        MyMessageManager.send(client, "b/m/v1/news_request", payload, false, 2);
    }

    /**
     * Queries news
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param untilTimestamp Timestamp limit of the news that want to receive
     * @param query Search query
     * @param count How many news want to query
     * @param ignoreTopics News topics that have been already received
     */
    public static void queryNews(IMqttClient client, long untilTimestamp, String query, int count, List<String> ignoreTopics) {
        // No message id here either; count caps how many results are asked for and ignoreTopics
        // lists topics to leave out.
        byte[] payload = MessagePayloadCreator.getBytes(new QueryNewsMessage(untilTimestamp, query, count, ignoreTopics));

        MyMessageManager.send(client, "b/m/v1/news_query", payload, false, 2);
    }

    /**
     * Gets specific news
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     * @param topics Topics of the news which want to receive
     */
    public static void getSpecificNews(IMqttClient client, List<String> topics) {
        // The id is fixed at -1 instead of a fresh id from DbManager.
        byte[] payload = MessagePayloadCreator.getBytes(new GetSpecificNewsMessage(topics, -1L));

        MyMessageManager.send(client, "b/m/v1/news_specific", payload, false, 2);
    }

    /**
     * Gets news like
     *
     * @param client Connected MQTT client or null for sending it to buffered MQTT client
     */
    public static void getLikes(IMqttClient client) {
        // The payload is a fixed literal turned into bytes with the platform default charset, not
        // a serialized message object, and the last argument is 1 where every other sender in this
        // class passes 2.
        MyMessageManager.send(client, "b/m/v1/news_likes", "n_k".getBytes(), false, 1);
    }

    /**
     * Handles news read response
     *
     * @param payload The payload
     */
    public static void handleNewsRead(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            // Responses arrive wrapped in an outer object; only its "m" member is deserialized.
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsReadResponse newsReadResponse = gson.fromJson(jsonElement, NewsReadResponse.class);

                if (newsReadResponse != null) {
                    MessageType type = newsReadResponse.getType();

                    // isStatusCodeOk takes the response type along with the status code; only an
                    // accepted status leads to any database change.
                    if (MyMessageManager.isStatusCodeOk(newsReadResponse.getStatusCode(), type)) {
                        // Only responses with a negative id update the stored read count; a
                        // response with id 0 or above is ignored after the status check. Example:
                        // id -1 and count 7 for a stored topic set its read count to 7 and
                        // broadcast 7.
                        if (newsReadResponse.getId() < 0) {
                            News news = DbNewsManager.getNewsWithTopic(newsReadResponse.getTopic());

                            // Topics that are not stored locally are skipped, so a read count
                            // never creates a news row.
                            if (news != null) {
                                news.setReadCount(newsReadResponse.getCount());
                                // The changed row is written back with insertNews; the second
                                // argument is false in every insertNews call in this class.
                                DbNewsManager.insertNews(news, false);

                                MessageBroadcaster.broadcastNewsRead(newsReadResponse.getTopic(), newsReadResponse.getCount());
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Deserialization or database errors are reported as NEWS_READ regardless of the
                // type inside the response.
                MyMessageManager.handleError(MessageType.NEWS_READ, e);
            }
        }
    }

    /**
     * Handles news like response
     *
     * @param payload The payload
     */
    public static void handleNewsLike(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                // Like responses are read with the same NewsReadResponse class as read responses,
                // taking topic, count and id from it.
                NewsReadResponse newsReadResponse = gson.fromJson(jsonElement, NewsReadResponse.class);

                if (newsReadResponse != null) {
                    MessageType type = newsReadResponse.getType();

                    if (MyMessageManager.isStatusCodeOk(newsReadResponse.getStatusCode(), type)) {
                        News news = DbNewsManager.getNewsWithTopic(newsReadResponse.getTopic());

                        if (news != null) {
                            // Branches on the sign of the id. With id >= 0 the stored like flag is
                            // flipped and the count replaced; with a negative id only the count
                            // changes. Example: stored like false, id 4, count 12 gives like true,
                            // likes count 12 and a broadcast of (topic, 12, true); the same
                            // response with id -1 keeps like false and broadcasts (topic, 12,
                            // false).
                            if (newsReadResponse.getId() >= 0) {
                                // The flag is toggled from its stored value, not set from the
                                // response, so applying the same response twice flips it back.
                                news.setLike(!news.isLike());
                                news.setLikesCount(newsReadResponse.getCount());
                                DbNewsManager.insertNews(news, false);

                                MessageBroadcaster.broadcastNewsLike(newsReadResponse.getTopic(), newsReadResponse.getCount(), true);
                            }
                            else {
                                news.setLikesCount(newsReadResponse.getCount());
                                DbNewsManager.insertNews(news, false);

                                MessageBroadcaster.broadcastNewsLike(newsReadResponse.getTopic(), newsReadResponse.getCount(), false);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_LIKE, e);
            }
        }
    }

    /**
     * Handles get news response
     *
     * @param payload The payload
     */
    public static void handleGetNews(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsResponse newsResponse = gson.fromJson(jsonElement, NewsResponse.class);

                if (newsResponse != null) {
                    MessageType type = newsResponse.getType();

                    if (MyMessageManager.isStatusCodeOk(newsResponse.getStatusCode(), type)) {
                        // Before the bulk insert, items already stored locally take over the
                        // stored media download status and confirmed flag, so the server copy does
                        // not reset them; new items keep whatever the payload holds. Null entries
                        // are skipped here but stay in the list passed on.
                        for (NewsIf newsIf : newsResponse.getNews()) {
                            if (newsIf != null) {
                                News news = DbNewsManager.getNewsWithTopic(newsIf.getTopic());

                                if (news != null) {
                                    newsIf.setMediaDownloadStatus(news.getMediaDownloadStatus());
                                    newsIf.setConfirmed(news.isConfirmed());
                                }
                            }
                        }

                        // New and existing items are all written in one call.
                        DbNewsManager.insertNewsListIf(newsResponse.getNews());

                        // Both follow-up requests use the null client and so go to the buffered
                        // client; the confirmed request passes null check-out topics.
                        getLikes(null);
                        getNewsConfirmed(null, null);

                        // The broadcast carries no data; listeners only get the signal after the
                        // insert and both follow-up sends.
                        MessageBroadcaster.broadcastGetNews();
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.GET_NEWS, e);
            }
        }
    }

    /**
     * Handles query news response
     *
     * @param payload The payload
     */
    public static void handleQueryNews(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                QueryNewsResponse queryNewsResponse = gson.fromJson(jsonElement, QueryNewsResponse.class);

                if (queryNewsResponse != null) {
                    MessageType type = queryNewsResponse.getType();

                    if (MyMessageManager.isStatusCodeOk(queryNewsResponse.getStatusCode(), type)) {
                        // Query results are built for display only and never written to the
                        // database.
                        List<News> news = new ArrayList<>();
                        News savedNews;

                        for (NewsIf newsIf : queryNewsResponse.getNews()) {
                            // A stored row wins over the payload, so local like, confirmed and
                            // media state show in the results for topics already known.
                            savedNews = DbNewsManager.getNewsWithTopic(newsIf.getTopic());

                            // An unknown topic becomes a new News built from the payload, with the
                            // current time, NOT_DOWNLOADED media status, tags passed through
                            // TagsHelper.getTags with true, and a flag after isConfirmed that is
                            // true only for CONFIRM-type items not yet confirmed. Example: CONFIRM
                            // with confirmed false gives true; CONFIRM with confirmed true, or any
                            // other type, gives false.
                            if (savedNews == null) {
                                savedNews = new News(newsIf.getTopic(),
                                        newsIf.getTitle(),
                                        newsIf.getText(),
                                        newsIf.getMedia(),
                                        newsIf.getTimestamp(),
                                        newsIf.getCreator(),
                                        newsIf.getCreatorName(),
                                        TagsHelper.getTags(newsIf.getTags(), true),
                                        newsIf.getType(),
                                        newsIf.getReadCount(),
                                        newsIf.getLikesCount(),
                                        newsIf.getCommentsCount(),
                                        newsIf.isPush(),
                                        newsIf.isBoardActive(),
                                        System.currentTimeMillis(),
                                        newsIf.getConfirmationType(),
                                        newsIf.isConfirmed(),
                                        newsIf.getConfirmationType() == NewsConfirmationType.CONFIRM && !newsIf.isConfirmed(),
                                        MediaDownloadStatus.NOT_DOWNLOADED,
                                        newsIf.getAttachments(),
                                        newsIf.getOpinions(),
                                        newsIf.getConfirmationState());
                            }

                            news.add(savedNews);
                        }

                        // Sorting uses the natural ordering of News, so News must implement
                        // Comparable; the server's order is not kept.
                        Collections.sort(news);

                        // The sorted list goes out as a JSON string built by the same Gson.
                        MessageBroadcaster.broadcastNewsQuery(gson.toJson(news));
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.QUERY_NEWS, e);
            }
        }
    }

    /**
     * Handles specific news response
     *
     * @param payload The payload
     */
    public static void handleSpecificNews(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                SpecificNewsResponse specificNewsResponse = gson.fromJson(jsonElement, SpecificNewsResponse.class);

                if (specificNewsResponse != null) {
                    MessageType type = specificNewsResponse.getType();

                    if (MyMessageManager.isStatusCodeOk(specificNewsResponse.getStatusCode(), type)) {
                        // Stored rows are not looked up here, unlike in handleQueryNews: every
                        // item is rebuilt from the payload, so local like, confirmed and media
                        // state are not reflected, and the list is neither sorted nor saved.
                        List<News> news = new ArrayList<>();

                        for (NewsIf newsIf : specificNewsResponse.getNews()) {
                            // Built the same way as unknown topics in handleQueryNews, including
                            // the confirmation-derived flag and NOT_DOWNLOADED status.
                            news.add(new News(newsIf.getTopic(),
                                    newsIf.getTitle(),
                                    newsIf.getText(),
                                    newsIf.getMedia(),
                                    newsIf.getTimestamp(),
                                    newsIf.getCreator(),
                                    newsIf.getCreatorName(),
                                    TagsHelper.getTags(newsIf.getTags(), true),
                                    newsIf.getType(),
                                    newsIf.getReadCount(),
                                    newsIf.getLikesCount(),
                                    newsIf.getCommentsCount(),
                                    newsIf.isPush(),
                                    newsIf.isBoardActive(),
                                    System.currentTimeMillis(),
                                    newsIf.getConfirmationType(),
                                    newsIf.isConfirmed(),
                                    newsIf.getConfirmationType() == NewsConfirmationType.CONFIRM && !newsIf.isConfirmed(),
                                    MediaDownloadStatus.NOT_DOWNLOADED,
                                    newsIf.getAttachments(),
                                    newsIf.getOpinions(),
                                    newsIf.getConfirmationState()));
                        }

                        MessageBroadcaster.broadcastSpecificNews(gson.toJson(news));
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.SPECIFIC_NEWS, e);
            }
        }
    }

    /**
     * Handles news likes response
     *
     * @param payload The payload
     */
    public static void handleNewsLikes(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsLikesResponse newsLikesResponse = gson.fromJson(jsonElement, NewsLikesResponse.class);

                if (newsLikesResponse != null) {
                    MessageType type = newsLikesResponse.getType();

                    if (MyMessageManager.isStatusCodeOk(newsLikesResponse.getStatusCode(), type)) {
                        // Only stored news whose topics are listed are loaded; listed topics
                        // missing locally are dropped.
                        List<News> news = DbNewsManager.getNews(newsLikesResponse.getTopics());

                        // Listed news are set liked, while news not listed keep their current
                        // flag, so this handler never clears a like.
                        for (News n : news) {
                            n.setLike(true);
                        }

                        DbNewsManager.insertNews(news, false);

                        // Only the response type is broadcast, no topics.
                        MessageBroadcaster.broadcastMinionResponse(newsLikesResponse.getType());
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_LIKES, e);
            }
        }
    }

    /**
     * Handles news published message
     *
     * @param payload The payload
     */
    public static void handleNewsPublished(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsIf newsIf = gson.fromJson(jsonElement, NewsIf.class);

                if (newsIf != null) {
                    News news = DbNewsManager.getNewsWithTopic(newsIf.getTopic());

                    // A topic seen for the first time is inserted, raises a notification with the
                    // argument 2 and is broadcast as published.
                    if (news == null) {
                        DbNewsManager.insertNewsIf(newsIf);

                        NotificationsManager.getInstance().addNotification(2);

                        MessageBroadcaster.broadcastNewsPublished(newsIf.getTopic());
                    }
                    else {
                        // A repeat delivery of a known topic keeps the stored media status and
                        // confirmed flag, takes the rest from the payload, and raises neither a
                        // notification nor a broadcast.
                        newsIf.setMediaDownloadStatus(news.getMediaDownloadStatus());
                        newsIf.setConfirmed(news.isConfirmed());

                        DbNewsManager.insertNewsIf(newsIf);
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_TEXT, e);
            }
        }
    }

    /**
     * Handles news eavesdropper message
     *
     * @param payload The payload
     */
    public static void handleNewsEavesdropper(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsEavesdropperMessage newsEavesdropperMessage = gson.fromJson(jsonElement, NewsEavesdropperMessage.class);

                if (newsEavesdropperMessage != null) {
                    News news = DbNewsManager.getNewsWithTopic(newsEavesdropperMessage.getTopic());

                    // Comment counts for topics not stored locally are ignored; the count replaces
                    // the stored value instead of adding to it.
                    if (news != null) {
                        news.setCommentsCount(newsEavesdropperMessage.getCount());
                        DbNewsManager.insertNews(news, false);

                        MessageBroadcaster.broadcastNewsEavesdropper(newsEavesdropperMessage.getTopic(), newsEavesdropperMessage.getCount());
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_EAVESDROPPER, e);
            }
        }
    }

    /**
     * Handles news deleted message
     *
     * @param payload The payload
     */
    public static void handleNewsDeleted(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                // The "m" member must be a JSON object with a field "p" holding the topic; if "p"
                // is absent, get returns null, the next call throws, and the error goes to
                // handleError as NEWS_DELETE.
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                String topic = jsonObject.get("p").getAsString();

                if (topic != null) {
                    // The row is deleted before listeners are told, so a listener that reloads no
                    // longer sees it.
                    DbNewsManager.deleteNews(topic);

                    MessageBroadcaster.broadcastNewsDeleted(topic);
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_DELETE, e);
            }
        }
    }

    /**
     * Handles news updated message
     *
     * @param payload The payload
     */
    public static void handleNewsUpdated(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                // The updated item sits under "n" inside the "m" object, whereas
                // handleNewsPublished reads the item straight from "m".
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                NewsIf newsIf = gson.fromJson(jsonObject.get("n"), NewsIf.class);

                if (newsIf != null) {
                    News news = DbNewsManager.getNewsWithTopic(newsIf.getTopic());

                    // For a stored topic, counters and local state come from the database, so an
                    // update changes content fields but never the read, like or comment counts,
                    // media status or confirmed flag.
                    if (news != null) {
                        newsIf.setReadCount(news.getReadCount());
                        newsIf.setLikesCount(news.getLikesCount());
                        newsIf.setCommentsCount(news.getCommentsCount());
                        newsIf.setMediaDownloadStatus(news.getMediaDownloadStatus());
                        newsIf.setConfirmed(news.isConfirmed());
                    }

                    // Passed to insertNewsIf whether or not the topic was stored, so an update for
                    // an unknown topic is saved as the payload holds it, and the broadcast follows
                    // in both cases.
                    DbNewsManager.insertNewsIf(newsIf);

                    MessageBroadcaster.broadcastNewsUpdated(newsIf.getTopic());
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_UPDATE, e);
            }
        }
    }

    /**
     * Handles news confirm response
     *
     * @param payload The payload
     */
    public static void handleNewsConfirm(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsConfirmResponse newsConfirmResponse = gson.fromJson(jsonElement, NewsConfirmResponse.class);

                if (newsConfirmResponse != null) {
                    // The status code is switched on directly here instead of going through
                    // isStatusCodeOk; only OK leads to local changes.
                    switch (newsConfirmResponse.getStatusCode()) {
                        case OK:
                            // A negative id causes no change and no broadcast, in either branch.
                            if (newsConfirmResponse.getId() >= 0) {
                                News news = DbNewsManager.getNewsWithTopic(newsConfirmResponse.getTopic());

                                if (news != null) {
                                    news.setConfirmed(newsConfirmResponse.isConfirmed());

                                    // Sticky is changed only for CONFIRM-type news in state
                                    // NOT_CONFIRMED or CONFIRMED, and becomes the inverse of the
                                    // response's confirmed flag: confirmed true gives sticky
                                    // false, false gives true. Other states and types keep sticky
                                    // as stored.
                                    if (news.getConfirmationType() == NewsConfirmationType.CONFIRM) {
                                        switch (news.getConfirmationState()) {
                                            case NOT_CONFIRMED:
                                            case CONFIRMED:
                                                news.setSticky(!newsConfirmResponse.isConfirmed());
                                                break;
                                        }
                                    }

                                    DbNewsManager.insertNews(news, false);
                                }

                                // The broadcast goes out even when the topic isn't stored locally,
                                // as long as the id is not negative.
                                MessageBroadcaster.broadcastNewsConfirm(newsConfirmResponse.getTopic(), newsConfirmResponse.isConfirmed());
                            }

                            break;

                        default:
                            // Failed responses with id >= 0 are reported with their status and
                            // type; those with a negative id are dropped silently.
                            if (newsConfirmResponse.getId() >= 0) {
                                MessageBroadcaster.broadcastError(newsConfirmResponse.getStatusCode(), newsConfirmResponse.getType());
                            }

                            break;
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_CONFIRM, e);
            }
        }
    }

    /**
     * Handles news confirmed response
     *
     * @param payload The payload
     */
    public static void handleNewsConfirmed(String payload) {
        MyUserManager myUserManager = MyUserManager.getInstance();

        if (myUserManager.areNewsEnabled()) {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");

            try {
                NewsGetConfirmedResponse newsGetConfirmedResponse = gson.fromJson(jsonElement, NewsGetConfirmedResponse.class);

                if (newsGetConfirmedResponse != null) {
                    MessageType type = newsGetConfirmedResponse.getType();

                    if (MyMessageManager.isStatusCodeOk(newsGetConfirmedResponse.getStatusCode(), type)) {
                        // Confirmed topics become confirmed and non-sticky; check-out topics are
                        // then loaded and set unconfirmed and non-sticky, and both sets are
                        // written with a single insertNews call.
                        List<News> confirmedNews = DbNewsManager.getNews(newsGetConfirmedResponse.getConfirmedTopics());

                        for (News news : confirmedNews) {
                            news.setConfirmed(true);
                            news.setSticky(false);
                        }

                        // The check-out lookup is skipped when that list is null or empty.
                        if (newsGetConfirmedResponse.getCheckoutTopics() != null && newsGetConfirmedResponse.getCheckoutTopics().size() > 0) {
                            List<News> checkedOutNews = DbNewsManager.getNews(newsGetConfirmedResponse.getCheckoutTopics());

                            if (checkedOutNews != null) {
                                for (News news : checkedOutNews) {
                                    news.setConfirmed(false);
                                    news.setSticky(false);

                                    // Check-out news are appended to the list loaded for confirmed
                                    // topics, so that list must accept additions.
                                    confirmedNews.add(news);
                                }
                            }
                        }

                        DbNewsManager.insertNews(confirmedNews, false);

                        // Only the response type is broadcast, no topics.
                        MessageBroadcaster.broadcastMinionResponse(newsGetConfirmedResponse.getType());
                    }
                }
            }
            catch (Exception e) {
                MyMessageManager.handleError(MessageType.NEWS_CONFIRMED, e);
            }
        }
    }
}
