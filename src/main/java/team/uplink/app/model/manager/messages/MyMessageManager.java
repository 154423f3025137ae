/*
 * Routes incoming MQTT payloads to feature handlers and publishes a few outgoing control messages.
 * handleMessage first checks the topic against the user's two receive topics. Messages on those
 * topics whose "u" or "c" field starts with a slash go through a large switch on the type read
 * from "m.ty". Other messages on those topics handle only one type. Messages on any other topic
 * are dispatched by enum ordinal, and only while no login is in progress. The singleton also holds
 * a shared GsonBuilder with custom adapters, a resubscribing flag, and the resend logic for
 * messages stored as PENDING.
 */
package team.uplink.app.model.manager.messages;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.NewsConfirmationState;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.helper.gson.BaseOpinionAdapter;
import team.uplink.app.mqtt.helper.gson.BaseOpinionIfAdapter;
import team.uplink.app.mqtt.helper.gson.CommMessageWrapperAdapter;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.helper.gson.GroupTypeDeserializer;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.MediaDownloadStatusDeserializer;
import team.uplink.app.mqtt.helper.gson.NewsConfirmationStateDeserializer;
import team.uplink.app.mqtt.helper.gson.RequestMethodDeserializer;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.helper.gson.UserRoleDeserializer;
import team.uplink.app.mqtt.helper.gson.UserStateDeserializer;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.RequestMethod;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.misc.BrokerSecretMessage;
import team.uplink.app.mqtt.objects.messages.misc.FCMTokenMessage;
import team.uplink.app.mqtt.objects.messages.misc.TokenResponseMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Lazily created singleton that parses message envelopes, dispatches them to the per-feature
 * managers, and sends small control and pending messages; most helpers are static and only the
 * Gson builder and resubscribing flag are instance state.
 */
public class MyMessageManager {

    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static MyMessageManager sHandler;

    /**
     * Holds every custom adapter registration, so each Gson built from it, in getGson or the
     * private handlers, decodes the same interface and enum types.
     */
    private final GsonBuilder mGsonBuilder;

    /**
     * Turned on when a RESUBSCRIBE message is handled and otherwise changed only through
     * setResubscribing; nothing in this class resets it.
     */
    private boolean mIsResubscribing = false;

    /**
     * Private so that instances come only from getInstance.
     */
    private MyMessageManager() {
        mGsonBuilder = new GsonBuilder();

        // Interface-style message types get a generic interface adapter so Gson can pick a
        // concrete class while decoding; without these, deserializing fields of these declared
        // types would fail.
        mGsonBuilder.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<>());
        mGsonBuilder.registerTypeAdapter(BaseIdMessage.class, new GsonInterfaceAdapter<>());
        mGsonBuilder.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<>());
        mGsonBuilder.registerTypeAdapter(CommMessageWrapper.class, new CommMessageWrapperAdapter<>());
        mGsonBuilder.registerTypeAdapter(BaseOpinionIf.class, new BaseOpinionIfAdapter<>());
        mGsonBuilder.registerTypeAdapter(BaseOpinion.class, new BaseOpinionAdapter<>());
        // Enum types get dedicated deserializers so wire values are mapped through them rather
        // than by Gson's default enum-name matching.
        mGsonBuilder.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());
        mGsonBuilder.registerTypeAdapter(GroupType.class, new GroupTypeDeserializer());
        mGsonBuilder.registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer());
        mGsonBuilder.registerTypeAdapter(UserRole.class, new UserRoleDeserializer());
        mGsonBuilder.registerTypeAdapter(RequestMethod.class, new RequestMethodDeserializer());
        mGsonBuilder.registerTypeAdapter(UserState.class, new UserStateDeserializer());
        mGsonBuilder.registerTypeAdapter(MediaDownloadStatus.class, new MediaDownloadStatusDeserializer());
        mGsonBuilder.registerTypeAdapter(NewsConfirmationState.class, new NewsConfirmationStateDeserializer());
    }

    /**
     * Returns the shared instance, building it on first use; later calls return the same object
     * and its adapter setup is done once.
     */
    public static MyMessageManager getInstance() {
        if (sHandler == null) {
            sHandler = new MyMessageManager();
        }
        return sHandler;
    }

    /**
     * Reads "u" from the top-level JSON object and falls back to "c" when "u" is absent. For
     * example, {"c":"/core"} passes because "/core" starts with a slash, and {"u":"alice"} fails.
     * Malformed JSON or a non-object body throws out of this method, and a non-primitive value
     * makes getAsString throw.
     */
    public static boolean isFromMinion(String message) {
        JsonElement userElem = JsonParser.parseString(message).getAsJsonObject().get("u");
        if (userElem == null) {
            userElem = JsonParser.parseString(message).getAsJsonObject().get("c");
        }
        // A body with neither key counts as not from a minion, so handleMessage takes the
        // non-minion branch for it.
        return userElem != null && isUserAMinion(userElem.getAsString());
    }

    /**
     * Precondition: user is non-null, because startsWith is called on it directly.
     */
    public static boolean isUserAMinion(String user) {
        // minion ids start with a slash
        return user.startsWith("/");
    }

    /**
     * Uses prefix matching against both the user and client receive topics, so any subtopic below
     * either of them also counts as a user topic.
     */
    public static boolean isUserTopic(String topic) {
        return topic.startsWith(MyUserManager.getInstance().getMyUserReceiveTopic())
                || topic.startsWith(MyUserManager.getInstance().getMyClientReceiveTopic());
    }

    /**
     * Reads the nested path m.ty. If "m" is missing, getAsJsonObject returns null and the
     * following get throws NullPointerException. If "ty" is missing, getAsString is called on
     * null. Bad JSON or wrong element kinds throw the other caught exceptions. Every one of these
     * cases yields UNKNOWN instead of propagating. For example, {"m":{"ty":"abc"}} returns
     * MessageType.fromString("abc").
     */
    public static MessageType getMessageType(String message) {
        String messageTypeString;
        try {
            messageTypeString = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("m").get("ty").getAsString();
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            return MessageType.UNKNOWN;
        }

        if (messageTypeString != null)
            return MessageType.fromString(messageTypeString);
        else
            return MessageType.UNKNOWN;
    }

    /**
     * Only OK returns true. Every other status code is broadcast as an error tagged with the given
     * message type before false is returned, so callers do not need to report the failure again.
     */
    public static boolean isStatusCodeOk(StatusCode statusCode, MessageType messageType) {
        switch (statusCode) {
            case OK:
                return true;
            default:
                MessageBroadcaster.broadcastError(statusCode, messageType);
                return false;
        }
    }

    /**
     * A null client routes the publish through the service delegate using the application context.
     * A non-null client publishes directly through the job publisher on that client. message must
     * be non-null because its length is logged first.
     */
    public static void send(IMqttClient client, String topic, byte[] message, boolean retained, int qos) {
        Log.i("mqttMessage send", "topic: " + topic + ", bytes: " + message.length);

        if (client == null) {
            MqttServiceDelegate.publish(MyApplication.Companion.getContext(), topic, message, retained, qos);
        } else {
            MqttJobPublisher.publish(client, topic, message, retained, qos);
        }
    }

    /**
     * Builds a fresh Gson from the shared builder on every call, with all the adapters registered
     * in the constructor.
     */
    public Gson getGson() {
        return mGsonBuilder.create();
    }

    public void setResubscribing(boolean resubscribing) {
        this.mIsResubscribing = resubscribing;
    }

    public boolean isResubscribing() {
        return this.mIsResubscribing;
    }

    /**
     * Entry point for every received message. The topic decides the branch: user-topic messages
     * from a minion go to the big type switch; other user-topic messages only handle
     * PEER_GROUP_IMAGE. Any other topic is treated as a group topic, and its messages are ignored
     * entirely while logging in.
     */
    public void handleMessage(IMqttClient client, String topic, String body) {
        Log.i("mqttMessage receive", topic);

        if (isUserTopic(topic)) {
            // Within user topics, only minion-originated bodies reach the full switch. Types
            // without a case, including UNKNOWN, fall out of the switch and do nothing.
            if (isFromMinion(body)) {
                MessageType messageType = getMessageType(body);
                switch (messageType) {
                    case USER_PROFILE:
                        // Profile messages are processed even during login, unlike most cases
                        // below, which are skipped while isCurrentlyLoggingIn is true.
                        UserMessagesManager.handleUserProfile(client, body);
                        break;
                    case REPORT_USER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleReportUser(body);
                        break;
                    case MESSAGE_UPDATED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleMessageUpdated(body);
                        break;
                    case USERS:
                        // Java binds && tighter than ||, so this reads as (not logging in AND not
                        // updating info) OR tags loaded. Example: logging in with tags loaded
                        // still runs handleUsers, while logging in with tags not loaded skips it.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo()
                                || LoginHelper.getInstance().areTagsLoaded()) {
                            UserMessagesManager.handleUsers(body);
                        }
                        break;
                    case RESUBSCRIBE:
                        // The flag is set before the tables are cleared and all tags are requested
                        // again, so it is already true while those steps and any responses they
                        // trigger run.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            mIsResubscribing = true;
                            DbManager.getInstance().deleteAllDataTables();
                            TagsManager.getAllTags(client);
                        }
                        break;
                    case USER_IMAGE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleUserImageUpdated(body);
                        break;
                    case USER_CONFIG:
                        UserMessagesManager.handleUserConfig(body);
                        break;
                    case ALL_FORMS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleAllForms(body);
                        break;
                    case ALL_FORM_REQUESTS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleAllFormRequests(body);
                        break;
                    case GET_SITES:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            SitesManager.handleSites(body);
                        break;
                    case ALL_TAGS:
                        // Handled even during login, since the tag list is requested as part of
                        // the resubscribe path above.
                        TagsManager.handleAllTags(client, body);
                        break;
                    case ADD_TAGS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            TagsManager.handleTagsAdded(client, body);
                        break;
                    case REMOVE_TAGS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            TagsManager.handleTagsRemoved(client, body);
                        break;
                    // With no break here, a created tag also runs the TAG_UPDATED handler below.
                    // While logging in, both guarded calls are skipped.
                    case TAG_CREATED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            TagsManager.handleTagCreated(body);
                        // fall through
                    case TAG_UPDATED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            TagsManager.handleTagUpdated(client);
                        break;
                    case TAG_DELETED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            TagsManager.handleTagDeleted(client, body);
                        break;
                    case ADDED_TO_TAG:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleAddedToTag(client);
                        break;
                    case REMOVED_FROM_TAG:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleRemovedFromTag(client);
                        break;
                    // Token, broker secret and FCM token replies are handled by private methods of
                    // this class, with no login guard.
                    case TOKEN:
                        handleToken(body);
                        break;
                    case BROKER_SECRET:
                        handleBrokerSecret(body);
                        break;
                    // The plain and admin variants of group create, delete and update share one
                    // handler each. Delete runs even during login.
                    case CREATE_GROUP:
                    case CREATE_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleCreateGroup(body);
                        break;
                    case DELETE_GROUP:
                    case DELETE_GROUP_ADMIN:
                        GroupsManager.handleDeleteGroup(body);
                        break;
                    case UPDATE_GROUP:
                    case UPDATE_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleUpdateGroup(body);
                        break;
                    case MY_TAGS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() ||
                                LoginHelper.getInstance().areTagsLoaded())
                            TagsManager.handleMyTags(body);
                        break;
                    case ADMIN_PEER_GROUPS:
                        // Evaluates as (not logging in AND not updating info) OR (tags loaded AND
                        // users loaded). Once login is under way, both tags and users must be
                        // loaded before admin peer groups are processed.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() ||
                                LoginHelper.getInstance().areTagsLoaded() && LoginHelper.getInstance().areUsersLoaded())
                            GroupsManager.handleAdminPeerGroups(client, body);
                        break;
                    case GROUPS:
                        // Same condition as for admin peer groups: during login or info updates,
                        // groups wait for both tags and users to be loaded.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() ||
                                LoginHelper.getInstance().areTagsLoaded() && LoginHelper.getInstance().areUsersLoaded())
                            GroupsManager.handleGroups(client, body);
                        break;
                    case REMOVE_ME_FROM_GROUP:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleRemoveMeFromGroup(body);
                        break;
                    case CREATE_PEER_GROUP:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleCreatePeerGroup(body);
                        break;
                    case CREATE_PEER_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleCreatePeerGroupAdmin(body);
                        break;
                    case DELETE_PEER_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleDeletePeerGroupAdmin(body);
                        break;
                    case UPDATE_PEER_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleUpdatePeerGroupAdmin(body);
                        break;
                    case UPDATE_PEER_GROUP:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handleUpdatePeerGroup(body);
                        break;
                    case CREATE_FORM_REQUEST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleFormRequestCreated(body);
                        break;
                    case UPDATE_FORM_REQUEST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleFormRequestUpdated(body);
                        break;
                    case DELETE_FORM_REQUEST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleFormRequestDeleted(body);
                        break;
                    // Password change responses are processed without the login guard.
                    case CHANGE_PASSWORD:
                        UserMessagesManager.handleChangePassword(body);
                        break;
                    case USER_CREATED_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleUserCreated(body);
                        break;
                    case USER_UPDATED_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleUserUpdated(client, body);
                        break;
                    case USER_DELETED_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            UserMessagesManager.handleUserDeleted(body);
                        break;
                    case MY_FORMS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleMyForms(body);
                        break;
                    case MY_FORM_REQUESTS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            FormsManager.handleMyFormRequests(body);
                        break;
                    case CREATE_DATA:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            DataManager.handleDataCreated(body);
                        break;
                    case DATA:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            DataManager.handleData(body);
                        break;
                    case DELETE_DATA:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            DataManager.handleDataDeleted(body);
                        break;
                    // Application lists and application states are processed without the login
                    // guard; the create, update and delete events below are guarded.
                    case APPLICATIONS:
                        ApplicationsManager.handleApplications(body);
                        break;
                    case GET_APPLICATION_STATES:
                        ApplicationsManager.handleApplicationStates(body);
                        break;
                    case CREATE_APPLICATION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ApplicationsManager.handleApplicationCreated(body);
                        break;
                    case UPDATE_APPLICATION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ApplicationsManager.handleApplicationUpdated(body);
                        break;
                    case DELETE_APPLICATION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ApplicationsManager.handleApplicationDeleted(body);
                        break;
                    case CREATE_APPLICATION_STATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ApplicationsManager.handleApplicationStateCreated(body);
                        break;
                    case DELETE_APPLICATION_STATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ApplicationsManager.handleApplicationStateDeleted(body);
                        break;
                    case UPDATE_APPLICATION_STATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ApplicationsManager.handleApplicationStateUpdated(body);
                        break;
                    case CREATE_PINBOARD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleCreatePinboard(body);
                        break;
                    case UPDATE_PINBOARD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleUpdatePinboard(body);
                        break;
                    case DELETE_PINBOARD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleDeletePinboard(body);
                        break;
                    case CREATE_NOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleNoteCreated(body);
                        break;
                    case DELETE_NOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleNoteDeleted(body);
                        break;
                    case UPDATE_NOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleNoteUpdated(body);
                        break;
                    case MY_PINBOARDS:
                        // Pinboards, opinions and news lists use the same rule as users and tags:
                        // they are allowed during login only once tags are loaded.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() ||
                                LoginHelper.getInstance().areTagsLoaded())
                            PinboardsManager.handleMyPinboards(body);
                        break;
                    case ALLOCATE_NOTES:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            PinboardsManager.handleNotesAllocator(body);
                        break;
                    case OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() ||
                                LoginHelper.getInstance().areTagsLoaded())
                            OpinionsManager.handleOpinions(body);
                        break;
                    case OPINION_RESULTS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleOpinionResults(body);
                        break;
                    case SPECIFIC_OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleSpecificOpinions(body);
                        break;
                    case QUERY_OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleQueryOpinions(body);
                        break;
                    case OPINION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleOpinionPublished(body);
                        break;
                    case OPINION_EAVESDROPPER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleOpinionEavesdropper(body);
                        break;
                    case MY_OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleMyOpinions(body);
                        break;
                    case OPINION_VOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleVote(body);
                        break;
                    case ALREADY_VOTED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleAlreadyVoted(body);
                        break;
                    case OPINION_DELETE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            OpinionsManager.handleOpinionDeleted(body);
                        break;
                    // News confirmations and likes counts run even during login; the other news
                    // events are skipped while logging in.
                    case NEWS_CONFIRMED:
                        NewsManager.handleNewsConfirmed(body);
                        break;
                    case NEWS_CONFIRM:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsConfirm(body);
                        break;
                    case NEWS_DELETE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsDeleted(body);
                        break;
                    case NEWS_UPDATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsUpdated(body);
                        break;
                    case NEWS_EAVESDROPPER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsEavesdropper(body);
                        break;
                    // Text, PDF and link news are all published through one handler.
                    case NEWS_TEXT:
                    case NEWS_PDF:
                    case NEWS_LINK:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsPublished(body);
                        break;
                    case NEWS_LIKES:
                        NewsManager.handleNewsLikes(body);
                        break;
                    case SPECIFIC_NEWS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleSpecificNews(body);
                        break;
                    case QUERY_NEWS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleQueryNews(body);
                        break;
                    case GET_NEWS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()
                                && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() ||
                                LoginHelper.getInstance().areTagsLoaded())
                            NewsManager.handleGetNews(body);
                        break;
                    case NEWS_LIKE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsLike(body);
                        break;
                    case NEWS_READ:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            NewsManager.handleNewsRead(body);
                        break;
                    case MESSAGE_BROADCAST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleMessageBroadcast(body);
                        break;
                    case MESSAGE_FORWARDED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleForwardMessage(body);
                        break;
                    case MESSAGES_ACROSS_PEER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleMessagesAcrossPeer(body);
                        break;
                    case MESSAGES_DELETED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleMessagesDeleted(body);
                        break;
                    // Deletions by an admin and by the user share one handler.
                    case MESSAGE_DELETED:
                    case MESSAGE_DELETED_USER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleMessageDeleted(body);
                        break;
                    case CHAT_ALLOCATOR:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            ChatMessageManager.handleChatAllocator(body);
                        break;
                    case FCM_TOKEN:
                        handleFCMToken(body);
                        break;
                }
            } else {
                // Bodies on a user topic without a slash-prefixed sender only handle
                // PEER_GROUP_IMAGE; every other type is ignored here.
                switch (getMessageType(body)) {
                    case PEER_GROUP_IMAGE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            GroupsManager.handlePeerGroupImageUpdated(body);
                        break;
                }
            }
        } else {
            // handle a message received in group. Group topic is used instead of user topics
            if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                // dispatch on the MessageType ordinal
                int typeOrdinal = getMessageType(body).ordinal();
                // The switch uses the numeric position of the type in the MessageType enum, not
                // named constants. Reordering or inserting enum values changes which handler runs
                // for which type. The group image case passes only the topic, while the text,
                // media, update and typing handlers also receive the body.
                switch (typeOrdinal) {
                    case 24:
                        GroupsManager.handleGroupImageUpdated(topic);
                        break;
                    case 37:
                    // Three adjacent ordinals share the media handler, which receives both the
                    // body and the group topic.
                    case 38:
                    case 39:
                        ChatMessageManager.handleMediaMessage(body, topic);
                        break;
                    case 36:
                        ChatMessageManager.handleTextMessage(body, topic);
                        break;
                    case 46:
                        ChatMessageManager.handleMessageUpdated(body);
                        break;
                    case 45:
                        ChatMessageManager.handleTyping(body, topic);
                        break;
                }
            }
        }
    }

    /**
     * Sends a fixed one-character payload with QoS 0 and no retain flag, so delivery is at most
     * once.
     */
    public void sendActive(IMqttClient client) {
        String topic = "t/m/v1/user_active";
        String message = "x";
        byte[] messageBytes = message.getBytes();
        send(client, topic, messageBytes, false, 0);
    }

    /**
     * Requests the broker secret with a fixed short payload at QoS 1. The reply arrives as a
     * BROKER_SECRET message and is handled by handleBrokerSecret.
     */
    public void getBrokerSecret(IMqttClient client) {
        String topic = "c/m/v1/broker_secret";
        String message = "b_s";
        byte[] messageBytes = message.getBytes();
        send(client, topic, messageBytes, false, 1);
    }

    /**
     * The token is published only when a connection is detected. Otherwise a NO_CONNECTION error
     * is broadcast for FCM_TOKEN, and the token is neither queued nor retried here. The server's
     * reply is handled in handleFCMToken.
     */
    public void sendFCMToken(IMqttClient client, String token) {
        if (ConnectionDetector.isConnected()) {
            String topic = "b/m/v1/messages_set_device_token";
            FCMTokenMessage message = new FCMTokenMessage(token);
            byte[] messageBytes = MessagePayloadCreator.getBytes(message);
            send(client, topic, messageBytes, false, 1);
        } else {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.FCM_TOKEN);
        }
    }

    /**
     * Resends one stored message, setting its sender id to its own id first. Text is sent only
     * while connected; otherwise nothing happens. Media types must be MediaMessage instances
     * because of the cast.
     */
    public void sendPendingMessage(IMqttClient client, CommMessage message) {
        Log.i("mqtt", "send signed message "+message.getId());
        message.setSenderId(message.getId());
        switch (message.getType()) {
            case TEXT:
                if (ConnectionDetector.isConnected())
                    ChatMessageManager.sendCommMessage(client, message);
                break;
            case IMAGE:
            case VIDEO:
            case FILE:
                MediaMessage mediaMessage = (MediaMessage) message;
                // Only media whose upload never started or previously failed is retried. Messages
                // already uploading or uploaded are left alone, which keeps a second call from
                // starting a duplicate upload.
                if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.NOT_UPLOADED
                        || mediaMessage.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) {
                    // The old message token is removed and the UPLOADING status is stored and
                    // broadcast before the upload starts, so the database and listeners show the
                    // new state first. The upload is started with a null second argument.
                    DbChatsManager.deleteMessageTokenWithMessageId(message.getId());
                    mediaMessage.setDownloadStatus(MediaDownloadStatus.UPLOADING);
                    DbChatsManager.updateMessage(message);
                    MessageBroadcaster.broadcastMessageStatusChanged(message.getTopic(), message.getId(), message.getId(), false);
                    MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
                }
                break;
        }
    }

    /**
     * Processes every message stored as PENDING, in the reverse of the order the database call
     * returned. Text is sent when a connection is detected, checked again for each message. Media
     * is not uploaded here.
     */
    public void sendPendingMessages(IMqttClient client) {
        Log.i("mqtt", "send signed messages");
        List<CommMessage> messages = DbChatsManager.getMessagesWithStatus(MessageStatus.PENDING);
        // An empty result skips the loop entirely.
        if (messages.size() > 0) {
            Collections.reverse(messages);
            for (CommMessage message : messages) {
                message.setSenderId(message.getId());
                switch (message.getType()) {
                    case TEXT:
                        if (ConnectionDetector.isConnected())
                            ChatMessageManager.sendCommMessage(client, message);
                        break;
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        MediaMessage mediaMessage = (MediaMessage) message;
                        // Media still marked NOT_UPLOADED is downgraded to TRANSMISSION_FAILED,
                        // its token is dropped, and the change is saved. sendPendingMessage
                        // accepts that status, so these messages can be retried later one at a
                        // time.
                        if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.NOT_UPLOADED) {
                            mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.deleteMessageTokenWithMessageId(message.getId());
                            DbChatsManager.updateMessage(message);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reports a failure in two ways: a broadcast error with the given status and type for
     * listeners, and a Crashlytics record of the exception.
     */
    static void handleError(MessageType messageType, Exception ex, StatusCode statusCode) {
        MessageBroadcaster.broadcastError(statusCode, messageType);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Convenience overload that reports with UNKNOWN_ERROR.
     */
    public static void handleError(MessageType messageType, Exception ex) {
        handleError(messageType, ex, StatusCode.UNKNOWN_ERROR);
    }

    /**
     * Reads the "m" object and decodes it into a TokenResponseMessage. Parsing the payload happens
     * outside the try, so malformed JSON propagates to handleMessage. Decoding errors are reported
     * through handleError.
     */
    private void handleToken(String payload) {
        Gson gson = mGsonBuilder.create();
        JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
        try {
            TokenResponseMessage tokenResponseMessageResponse = gson.fromJson(jsonElement, TokenResponseMessage.class);
            // A missing response or null token is ignored silently, with no error broadcast. The
            // token is stored before the minion response is broadcast, so listeners reacting to
            // the broadcast can read it.
            if (tokenResponseMessageResponse != null && tokenResponseMessageResponse.getToken() != null) {

                MyUserManager.getInstance().setToken(tokenResponseMessageResponse.getToken());

                MessageBroadcaster.broadcastMinionResponse(tokenResponseMessageResponse.getType());
            }
        } catch (Exception ex) {
            handleError(MessageType.TOKEN, ex);
        }
    }

    /**
     * Does nothing unless suggestions are enabled for the user; in that case the payload is not
     * even parsed.
     */
    private void handleBrokerSecret(String payload) {

        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            Gson gson = mGsonBuilder.create();
            JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
            try {
                BrokerSecretMessage brokerSecretMessage = gson.fromJson(jsonElement, BrokerSecretMessage.class);
                // Only a non-null key overwrites the company's stored secret key; a response
                // without one leaves the previous key in place.
                if (brokerSecretMessage != null && brokerSecretMessage.getKey() != null) {

                    MyCompanyManager.getInstance().setSecretKey(brokerSecretMessage.getKey());
                }
            } catch (Exception ex) {
                handleError(MessageType.BROKER_SECRET, ex);
            }
        }
    }

    /**
     * Reads the integer status from m.s and maps it through StatusCode.fromInteger. OK needs no
     * action; other codes are broadcast as FCM_TOKEN errors. A missing "m" or "s" throws inside
     * the try and is reported through handleError.
     */
    private void handleFCMToken(String payload) {
        JsonElement jsonElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
        try {
            StatusCode statusCode = StatusCode.fromInteger(jsonElement.getAsJsonObject().get("s").getAsInt());
            switch (statusCode) {
                case OK:
                    break;
                default:
                    MessageBroadcaster.broadcastError(statusCode, MessageType.FCM_TOKEN);
                    break;
            }
        } catch (Exception ex) {
            handleError(MessageType.FCM_TOKEN, ex);
        }
    }
}
