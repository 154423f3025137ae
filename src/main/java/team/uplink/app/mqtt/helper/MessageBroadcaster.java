/*
 * Turns app events into Android Intents and sends them out so that receivers elsewhere in the app
 * can react to them. Every method builds a fresh Intent whose action is the prefix from
 * MyCompanyManager followed by a fixed suffix, puts its arguments into named extras, and sends it
 * straight away, so nothing is kept between calls. Most methods hand the Intent to
 * OrderEnabledLocalBroadcastManager's sendOrderedBroadcastSync. Eight of them instead call
 * Context.sendOrderedBroadcast with BROADCAST_PERMISSION, which sends a system ordered broadcast.
 * The action strings and extra keys are the whole contract with receivers, so renaming either
 * means changing every place the Intent is read.
 */
package team.uplink.app.mqtt.helper;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;

/**
 * Holder of static send methods with no instance state. Each call fetches the application context
 * and the action prefix afresh, so the prefix in force when a method runs is the one receivers
 * must have used in their filters.
 */
public class MessageBroadcaster {

    /**
     * Permission passed to Context.sendOrderedBroadcast by the system-path methods. Android
     * delivers those broadcasts only to receivers that hold this permission, so a receiver without
     * it gets nothing and sees no error. The value is two literals joined into one string.
     */
    public static final String BROADCAST_PERMISSION = "team.uplink.app.zwettler" + ".RECEIVE_BROADCAST";

    /**
     * Reports a response of the given MessageType with no other payload: the receiver gets only
     * type.getValue() under MINION_TYPE. A null type throws NullPointerException before anything
     * is sent, as it does in every method here that calls getValue() on an argument.
     */
    public static void broadcastMinionResponse(MessageType type){
        Intent broadcast = new Intent();
        // The action is the prefix plus a fixed suffix. With a prefix of "abc.", a receiver must
        // filter on exactly "abc.MINION_INTENT", so senders and receivers must agree on the same
        // prefix.
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        broadcast.putExtra("MINION_TYPE", type.getValue());
        // This is the default sending path: the Intent goes to OrderEnabledLocalBroadcastManager,
        // obtained with the application context, not to Context.sendOrderedBroadcast, so
        // BROADCAST_PERMISSION plays no part. Most methods below end the same way.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Reports a failure by pairing two enum values: the StatusCode's getValue() under ERROR_ERROR
     * and the MessageType's getValue() under ERROR_TYPE. A receiver can then match the error to
     * the kind of request it belongs to. Both arguments must be non-null.
     */
    public static void broadcastError(StatusCode error, MessageType type){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        broadcast.putExtra("ERROR_ERROR", error.getValue());
        broadcast.putExtra("ERROR_TYPE", type.getValue());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the user strings as a string array list under GET_USERS_USERS. A receiver reads them
     * back with getStringArrayListExtra.
     */
    public static void broadcastUsers(ArrayList<String> users){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        broadcast.putStringArrayListExtra("GET_USERS_USERS", users);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Flattens one UserProfileResponse into separate extras under PROFILE_ and PUBLIC_PROFILE_
     * keys instead of sending the object itself, so each field is read by its own key. The
     * argument must be non-null, since its getters are called right away.
     */
    public static void broadcastUserProfile(UserProfileResponse profileResponse){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        broadcast.putExtra("PROFILE_ID", profileResponse.getUserId());
        broadcast.putExtra("PROFILE_USERNAME", profileResponse.getDisplayName());
        // Gender is optional. When it is null the PROFILE_GENDER extra is left out entirely, and a
        // receiver must supply its own default when reading it.
        if(profileResponse.getGender() != null)
            broadcast.putExtra("PROFILE_GENDER", profileResponse.getGender().getValue());
        // The following fields are put as returned by their getters, with no null checks, so each
        // key is present even when its value is null.
        broadcast.putExtra("PROFILE_DOB", profileResponse.getDateOfBirth());
        broadcast.putExtra("PROFILE_POSITION", profileResponse.getPosition());
        broadcast.putExtra("PROFILE_DEPARTMENT", profileResponse.getDepartmentId());
        broadcast.putExtra("PROFILE_SITE", profileResponse.getSite());
        // Tag ids go as a string array list and are read back with getStringArrayListExtra. The
        // last-active value and the contact fields follow as plain extras.
        broadcast.putStringArrayListExtra("PUBLIC_PROFILE_TAGS", profileResponse.getTagIds());
        broadcast.putExtra("PUBLIC_PROFILE_LAST_ACTIVE", profileResponse.getLastActive());
        broadcast.putExtra("PROFILE_PHONE", profileResponse.getPhoneNumber());
        broadcast.putExtra("PROFILE_MAIL", profileResponse.getMailAddress());
        // Custom fields are sent only when the collection is non-null and has at least one entry,
        // and then only as its toString() text, not as structured data. With zero entries the
        // CUSTOM_FIELDS key is absent, exactly as when the collection is null.
        if(profileResponse.getCustomFields() != null && profileResponse.getCustomFields().size() > 0)
            broadcast.putExtra("CUSTOM_FIELDS", profileResponse.getCustomFields().toString());
        // A missing state is sent as UserState.AVAILABLE, so STATE is always present. A receiver
        // cannot tell an absent state from an explicit AVAILABLE one.
        if(profileResponse.getState() == null){
            broadcast.putExtra("STATE", UserState.AVAILABLE.getValue());
        }else{
            broadcast.putExtra("STATE", profileResponse.getState().getValue());
        }
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a user created on the admin path, carrying only the new user's id under
     * CREATE_USER_ADMIN_ID.
     */
    public static void broadcastUserCreated(String userId){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_USER_ADMIN_INTENT");
        broadcast.putExtra("CREATE_USER_ADMIN_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Same shape as the create notice. The action suffix is UPDATEUSER_ADMIN_INTENT, while the
     * extra key is UPDATE_USER_ADMIN_ID, and receivers must match both strings exactly as written.
     */
    public static void broadcastUserUpdated(String userId){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        broadcast.putExtra("UPDATE_USER_ADMIN_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a deleted user, with only the id under DELETE_USER_ADMIN_ID.
     */
    public static void broadcastUserDeleted(String userId){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_USER_ADMIN_INTENT");
        broadcast.putExtra("DELETE_USER_ADMIN_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Reports a saved profile image. The extras follow parameter order, not names: userId goes
     * under PROFILE_IMAGE_SAVED_NAME, the long timeStamp under PROFILE_IMAGE_SAVED_ID, and
     * isSending under PROFILE_IMAGE_SAVED_SUCCESS. A receiver reading the ID key must therefore
     * use getLongExtra.
     */
    public static void broadcastProfileImgSavedMessage(String userId, long timeStamp, MessageType type, boolean isSending){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "PROFILE_IMAGE_SAVED_INTENT");
        broadcast.putExtra("PROFILE_IMAGE_SAVED_NAME", userId);
        broadcast.putExtra("PROFILE_IMAGE_SAVED_ID", timeStamp);
        broadcast.putExtra("PROFILE_IMAGE_SAVED_TYPE", type.getValue());
        broadcast.putExtra("PROFILE_IMAGE_SAVED_SUCCESS", isSending);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a created group by its topic string under GROUP_CREATE_TOPIC.
     */
    public static void broadcastGroupCreated(String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        broadcast.putExtra("GROUP_CREATE_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces an updated group by its topic string under GROUP_UPDATE_TOPIC.
     */
    public static void broadcastGroupUpdated(String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_UPDATE_INTENT");
        broadcast.putExtra("GROUP_UPDATE_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the title alongside the topic, under GROUP_DELETE_TITLE. A receiver therefore has the
     * title in the Intent itself and need not read it from elsewhere.
     */
    public static void broadcastGroupDeleted(String topic, String title){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_DELETE_INTENT");
        broadcast.putExtra("GROUP_DELETE_TOPIC", topic);
        broadcast.putExtra("GROUP_DELETE_TITLE", title);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the received group topics as a string array list under GROUP_GET_TOPICS.
     */
    public static void broadcastGroupsReceived(ArrayList<String> response){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        broadcast.putStringArrayListExtra("GROUP_GET_TOPICS", response);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Same shape as broadcastGroupsReceived, but with its own action and key
     * (PEER_GROUP_GET_INTENT, PEER_GROUP_GET_TOPICS), so the two lists reach separate receivers.
     */
    public static void broadcastAdminPeerGroupsReceived(ArrayList<String> response){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        broadcast.putStringArrayListExtra("PEER_GROUP_GET_TOPICS", response);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Reports users removed from a group in four extras: the topic, the boolean me under
     * GROUP_REMOVED_USER_SELF, the removed ids as a string array list, and the string id under
     * GROUP_REMOVED_USER_MSG_ID.
     */
    public static void broadcastRemovedUserFromGroup(String topic, boolean me, ArrayList<String> users, String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GROUP_REMOVED_USER_INTENT");
        broadcast.putExtra("GROUP_REMOVED_USER_TOPIC", topic);
        broadcast.putExtra("GROUP_REMOVED_USER_SELF", me);
        broadcast.putStringArrayListExtra("GROUP_REMOVED_USER_USERS", users);
        broadcast.putExtra("GROUP_REMOVED_USER_MSG_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends a topic with an int count. The amount parameter is stored under CHAT_ALLOCATOR_SIZE
     * and is read with getIntExtra.
     */
    public static void broadcastChatAllocation(String topic, int amount){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
        broadcast.putExtra("CHAT_ALLOCATOR_TOPIC", topic);
        broadcast.putExtra("CHAT_ALLOCATOR_SIZE", amount);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Forwards a JSON string unparsed under MESSAGES_ACROSS_PEER_JSON. Parsing is left to the
     * receiver.
     */
    public static void broadcastMessagesAcrossPeer(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGES_ACROSS_PEER_INTENT");
        broadcast.putExtra("MESSAGES_ACROSS_PEER_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Takes the message id first and the topic second, and stores them under MESSAGE_DELETED_ID
     * and MESSAGE_DELETED_TOPIC.
     */
    public static void broadcastMessageDeleted(String messageId, String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_DELETED_INTENT");
        broadcast.putExtra("MESSAGE_DELETED_ID", messageId);
        broadcast.putExtra("MESSAGE_DELETED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Mirrors broadcastMessageDeleted with the UPDATED action and keys.
     */
    public static void broadcastMessageUpdated(String messageId, String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_UPDATED_INTENT");
        broadcast.putExtra("MESSAGE_UPDATED_ID", messageId);
        broadcast.putExtra("MESSAGE_UPDATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Uses the system path: Context.sendOrderedBroadcast with BROADCAST_PERMISSION returns at once
     * and delivers to permitted receivers one at a time in priority order. A receiver may abort
     * it, and then lower-priority receivers do not get it. The topic is stored under MSG_REC_ID.
     */
    public static void broadcastReceivedMessage(String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        broadcast.putExtra("MSG_REC_ID", topic);
        // Logs every call at info level under the tag MessageBroadcaster before sending.
        Log.i("MessageBroadcaster", "broadcastReceivedMessage");
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Carries two identifiers for one message: clientMsgId under MSG_STATUS_SENDER_ID and
     * messageId under MSG_STATUS_ID. mediaViewOpen is stored as a boolean under
     * MSG_STATUS_SHOW_MEDIA.
     */
    public static void broadcastMessageStatusChanged(String topic, String clientMsgId, String messageId, boolean mediaViewOpen){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MSG_STATUS");
        broadcast.putExtra("MSG_STATUS_TOPIC", topic);
        broadcast.putExtra("MSG_STATUS_SENDER_ID", clientMsgId);
        broadcast.putExtra("MSG_STATUS_ID", messageId);
        broadcast.putExtra("MSG_STATUS_SHOW_MEDIA", mediaViewOpen);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Signals that a user is typing in a topic and carries just the topic and the user id. A new
     * Intent is sent on every call, with nothing to collapse repeats.
     */
    public static void broadcastTyping(String topic, String userId){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CHAT_TYPING");
        broadcast.putExtra("CHAT_TYPING_TOPIC", topic);
        broadcast.putExtra("CHAT_TYPING_USER_ID", userId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * The id is a long. A receiver must read it with getLongExtra, because getIntExtra on a long
     * value returns the supplied default instead.
     */
    public static void broadcastMessageForwarded(long id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_FORWARDED");
        broadcast.putExtra("MESSAGE_FORWARDED_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * The id parameter goes under NEWS_READ_TOPIC and the int readCount under NEWS_READ_COUNT.
     */
    public static void broadcastNewsRead(String id, int readCount){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_READ_INTENT");
        broadcast.putExtra("NEWS_READ_TOPIC", id);
        broadcast.putExtra("NEWS_READ_COUNT", readCount);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the id, the int like total and the boolean like under NEWS_LIKE_SELF in one Intent, so
     * the count and the flag arrive together.
     */
    public static void broadcastNewsLike(String id, int likes, boolean like){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKE_INTENT");
        broadcast.putExtra("NEWS_LIKE_TOPIC", id);
        broadcast.putExtra("NEWS_LIKE_COUNT", likes);
        broadcast.putExtra("NEWS_LIKE_SELF", like);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the id and the boolean confirmed under NEWS_CONFIRM_CONFIRMED.
     */
    public static void broadcastNewsConfirm(String id, boolean confirmed){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_CONFIRM_INTENT");
        broadcast.putExtra("NEWS_CONFIRM_TOPIC", id);
        broadcast.putExtra("NEWS_CONFIRM_CONFIRMED", confirmed);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Carries no extras. Receivers act on the action string alone, as they do for
     * broadcastLoggedOut and broadcastEnterPin.
     */
    public static void broadcastGetNews(){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the query result JSON through unparsed under QUERY_NEWS_JSON.
     */
    public static void broadcastNewsQuery(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "QUERY_NEWS_INTENT");
        broadcast.putExtra("QUERY_NEWS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes one news item's JSON unparsed under SPECIFIC_NEWS_JSON.
     */
    public static void broadcastSpecificNews(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_NEWS_INTENT");
        broadcast.putExtra("SPECIFIC_NEWS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Goes out on the system path with BROADCAST_PERMISSION, like broadcastReceivedMessage, not
     * through the local manager. The id is stored under NEWS_PUBLISHED_TOPIC.
     */
    public static void broadcastNewsPublished(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT");
        broadcast.putExtra("NEWS_PUBLISHED_TOPIC", id);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Announces a deleted news item by id under NEWS_DELETED_TOPIC on the default path.
     */
    public static void broadcastNewsDeleted(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_DELETED_INTENT");
        broadcast.putExtra("NEWS_DELETED_TOPIC", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces an updated news item by id under NEWS_UPDATED_TOPIC.
     */
    public static void broadcastNewsUpdated(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        broadcast.putExtra("NEWS_UPDATED_TOPIC", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Reports that media for a news item has finished downloading, keyed by id under
     * NEWS_MEDIA_DOWNLOADED_TOPIC.
     */
    public static void broadcastNewsMediaDownloaded(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_MEDIA_DOWNLOADED_INTENT");
        broadcast.putExtra("NEWS_MEDIA_DOWNLOADED_TOPIC", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the liked ids as a string array list under NEWS_LIKES_TOPICS.
     */
    public static void broadcastNewsLikes(ArrayList<String> likedIds){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKES_INTENT");
        broadcast.putStringArrayListExtra("NEWS_LIKES_TOPICS", likedIds);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Stores the id under NEWS_EAVESDROPPER_ID. The opinion counterpart below stores the same kind
     * of value under a _TOPIC key, so the two receivers read different key names.
     */
    public static void broadcastNewsEavesdropper(String id, int eavesdropperCount){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "NEWS_EAVESDROPPER_INTENT");
        broadcast.putExtra("NEWS_EAVESDROPPER_ID", id);
        broadcast.putExtra("NEWS_EAVESDROPPER_COUNT", eavesdropperCount);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the opinions JSON through unparsed under MY_OPINIONS_JSON.
     */
    public static void broadcastMyOpinions(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_OPINIONS_INTENT");
        broadcast.putExtra("MY_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends a vote as the topic, the unparsed JSON and the long vote_id under
     * OPINION_VOTE_MESSAGE_ID. A receiver must use getLongExtra for that id.
     */
    public static void broadcastVote(String topic, String json, long vote_id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        broadcast.putExtra("OPINION_VOTE_TOPIC", topic);
        broadcast.putExtra("OPINION_VOTE_JSON", json);
        broadcast.putExtra("OPINION_VOTE_MESSAGE_ID", vote_id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);

    }

    /**
     * Shares its action and both keys with the list overload below, but stores a single int under
     * OPINION_ALREADY_VOTED_OPTION. A receiver must know which form it got: getIntExtra on a list
     * value returns the default, and getIntegerArrayListExtra on an int returns null.
     */
    public static void broadcastAlreadyVoted(String topic, int vote_id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        broadcast.putExtra("OPINION_ALREADY_VOTED_TOPIC", topic);
        broadcast.putExtra("OPINION_ALREADY_VOTED_OPTION", vote_id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * List form of the overload above. It stores the chosen options with putIntegerArrayListExtra
     * under the same key and the same action.
     */
    public static void broadcastAlreadyVoted(String topic, ArrayList<Integer> vote_ids){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        broadcast.putExtra("OPINION_ALREADY_VOTED_TOPIC", topic);
        broadcast.putIntegerArrayListExtra("OPINION_ALREADY_VOTED_OPTION", vote_ids);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the opinions JSON unparsed under GET_OPINIONS_JSON. This action has no _INTENT
     * suffix, unlike most here.
     */
    public static void broadcastOpinions(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        broadcast.putExtra("GET_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);

    }

    /**
     * Passes the results JSON unparsed under OPINION_RESULTS_JSON.
     */
    public static void broadcastOpinionResults(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_RESULTS_INTENT");
        broadcast.putExtra("OPINION_RESULTS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the JSON for specific opinions unparsed under SPECIFIC_OPINIONS_JSON.
     */
    public static void broadcastSpecificOpinions(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_OPINIONS_INTENT");
        broadcast.putExtra("SPECIFIC_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the opinion query JSON unparsed under QUERY_OPINIONS_JSON.
     */
    public static void broadcastQueryOpinions(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "QUERY_OPINIONS_INTENT");
        broadcast.putExtra("QUERY_OPINIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Goes out on the system path with BROADCAST_PERMISSION, so only permitted receivers get it,
     * in priority order. The id is stored under OPINION_PUBLISHED_ID.
     */
    public static void broadcastOpinionPublished(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT");
        broadcast.putExtra("OPINION_PUBLISHED_ID", id);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Sends the id under OPINION_EAVESDROPPER_TOPIC and the int count under
     * OPINION_EAVESDROPPER_COUNT.
     */
    public static void broadcastOpinionEavesdropper(String id, int eavesdropperCount){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_EAVESDROPPER_INTENT");
        broadcast.putExtra("OPINION_EAVESDROPPER_TOPIC", id);
        broadcast.putExtra("OPINION_EAVESDROPPER_COUNT", eavesdropperCount);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a created pinboard by topic under PINBOARD_CREATED_TOPIC.
     */
    public static void broadcastPinboardCreated(String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "PINBOARD_CREATED_INTENT");
        broadcast.putExtra("PINBOARD_CREATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces an updated pinboard by topic under PINBOARD_UPDATED_TOPIC.
     */
    public static void broadcastPinboardUpdated(String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "PINBOARD_UPDATED_INTENT");
        broadcast.putExtra("PINBOARD_UPDATED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Like broadcastGroupDeleted, it carries the title as well as the topic, under
     * PINBOARD_DELETED_TITLE.
     */
    public static void broadcastPinboardDeleted(String topic, String title){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "PINBOARD_DELETED_INTENT");
        broadcast.putExtra("PINBOARD_DELETED_TOPIC", topic);
        broadcast.putExtra("PINBOARD_DELETED_TITLE", title);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Pairs the pinboard id with the unparsed notes JSON, so the receiver can tell which pinboard
     * the notes belong to.
     */
    public static void broadcastNotesAllocation(String pinboardId, String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "ALLOCATE_NOTES_INTENT");
        broadcast.putExtra("ALLOCATE_NOTES_PINBOARD_ID", pinboardId);
        broadcast.putExtra("ALLOCATE_NOTES_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the pinboards JSON unparsed under MY_PINBOARDS_JSON.
     */
    public static void broadcastMyPinboards(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        broadcast.putExtra("MY_PINBOARDS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the suggestions JSON unparsed under GET_SUGGESTIONS_JSON.
     */
    public static void broadcastSuggestions(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_SUGGESTIONS_INTENT");
        broadcast.putExtra("GET_SUGGESTIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a created suggestion by id under CREATE_SUGGESTIONS_ID.
     */
    public static void broadcastSuggestionCreated(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_SUGGESTIONS_INTENT");
        broadcast.putExtra("CREATE_SUGGESTIONS_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Carries only the MessageType value under SUGGESTIONS_TOKEN_CALLER_TYPE, which tells the
     * receiver which kind of request this belongs to.
     */
    public static void broadcastSuggestionsToken(MessageType type){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "SUGGESTIONS_TOKEN_INTENT");
        broadcast.putExtra("SUGGESTIONS_TOKEN_CALLER_TYPE", type.getValue());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the applications JSON unparsed under GET_APPLICATIONS_JSON.
     */
    public static void broadcastGetApplications(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_APPLICATIONS_INTENT");
        broadcast.putExtra("GET_APPLICATIONS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * One of the system-path sends: creation goes through Context.sendOrderedBroadcast with
     * BROADCAST_PERMISSION, while the delete and update notices below use the local manager.
     */
    public static void broadcastApplicationCreated(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_APPLICATION_INTENT");
        broadcast.putExtra("CREATE_APPLICATION_TOPIC", id);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Announces a deleted application by id under DELETE_APPLICATION_TOPIC on the default path.
     */
    public static void broadcastApplicationDeleted(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_APPLICATION_INTENT");
        broadcast.putExtra("DELETE_APPLICATION_TOPIC", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces an updated application by id under UPDATE_APPLICATION_TOPIC.
     */
    public static void broadcastApplicationUpdated(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT");
        broadcast.putExtra("UPDATE_APPLICATION_TOPIC", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the data JSON unparsed under GET_DATA_JSON.
     */
    public static void broadcastData(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "GET_DATA_INTENT");
        broadcast.putExtra("GET_DATA_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sent on the system path with BROADCAST_PERMISSION. The applicationId parameter is stored
     * under CREATE_DATA_USER_ID, so receivers read it by that key.
     */
    public static void broadcastDataCreated(String id, String tag, String applicationId){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_DATA_INTENT");
        broadcast.putExtra("CREATE_DATA_ID", id);
        broadcast.putExtra("CREATE_DATA_TAG", tag);
        broadcast.putExtra("CREATE_DATA_USER_ID", applicationId);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Sends the deleted entry's id and tag on the default path, matching the first two extras of
     * broadcastDataCreated.
     */
    public static void broadcastDataDeleted(String id, String tag){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_DATA_INTENT");
        broadcast.putExtra("DELETE_DATA_ID", id);
        broadcast.putExtra("DELETE_DATA_TAG", tag);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the forms JSON unparsed under MY_FORMS_JSON.
     */
    public static void broadcastMyForms(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        broadcast.putExtra("MY_FORMS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the form requests JSON unparsed under MY_FORM_REQUESTS_JSON.
     */
    public static void broadcastMyFormRequests(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MY_FORM_REQUESTS_INTENT");
        broadcast.putExtra("MY_FORM_REQUESTS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a created form request by id under CREATE_FORM_REQUEST_ID.
     */
    public static void broadcastFormRequestCreated(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        broadcast.putExtra("CREATE_FORM_REQUEST_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends the new FormRequestState as its getValue() result, not as the enum itself. newState
     * must be non-null.
     */
    public static void broadcastFormRequestUpdated(String id, FormRequestState newState){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        broadcast.putExtra("UPDATE_FORM_REQUEST_ID", id);
        broadcast.putExtra("UPDATE_FORM_REQUEST_NEW_STATE", newState.getValue());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a deleted form request by id under DELETE_FORM_REQUEST_ID.
     */
    public static void broadcastFormRequestDeleted(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_FORM_REQUEST_INTENT");
        broadcast.putExtra("DELETE_FORM_REQUEST_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the JSON for all forms unparsed under ALL_FORMS_JSON.
     */
    public static void broadcastAllForms(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "ALL_FORMS_INTENT");
        broadcast.putExtra("ALL_FORMS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the JSON for all form requests unparsed under ALL_FORM_REQUESTS_JSON.
     */
    public static void broadcastAllFormRequests(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "ALL_FORM_REQUESTS_INTENT");
        broadcast.putExtra("ALL_FORM_REQUESTS_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Passes the sites JSON unparsed under SITES_JSON.
     */
    public static void broadcastSites(String json){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "SITES_INTENT");
        broadcast.putExtra("SITES_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends a text to be shown to the user. This action suffix and its key are lower case, and
     * receivers must match them exactly as written.
     */
    public static void broadcastSnackbarMessage(String msg){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        broadcast.putExtra("fntn_snackbar_msg", msg);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Resolves the string resource through the application context, then reuses the String
     * overload. An id with no matching resource makes getString throw Resources.NotFoundException,
     * and nothing is sent.
     */
    public static void broadcastSnackbarMessage(int resId){
        broadcastSnackbarMessage(MyApplication.Companion.getContext().getString(resId));
    }

    /**
     * Sends the upload's id and an int progress value as given. No range is enforced here, so
     * receivers see whatever number the caller passes.
     */
    public static void broadcastFileUploadProgress(String id, int progress){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_PROGRESS_INTENT");
        broadcast.putExtra("FILE_UPLOAD_PROGRESS_ID", id);
        broadcast.putExtra("FILE_UPLOAD_PROGRESS_PROGRESS", progress);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * The caller parameter is stored under FILE_UPLOADED_SENDER_ID and messageId under
     * FILE_UPLOADED_ID, beside the topic.
     */
    public static void broadcastFileUploaded(String topic, String caller, String messageId){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOADED_INTENT");
        broadcast.putExtra("FILE_UPLOADED_TOPIC", topic);
        broadcast.putExtra("FILE_UPLOADED_SENDER_ID", caller);
        broadcast.putExtra("FILE_UPLOADED_ID", messageId);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Same keys as the success notice minus the message id, so a receiver can match a failure to
     * its topic and caller.
     */
    public static void broadcastFileUploadError(String topic, String caller){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_ERROR_INTENT");
        broadcast.putExtra("FILE_UPLOAD_ERROR_TOPIC", topic);
        broadcast.putExtra("FILE_UPLOAD_ERROR_SENDER_ID", caller);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Parameters come in as (src, dest), but dest is stored under FILE_STORED_TOPIC and src under
     * FILE_STORED_SRC. Callers must keep that order.
     */
    public static void broadcastFileStored(String src, String dest){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        broadcast.putExtra("FILE_STORED_TOPIC", dest);
        broadcast.putExtra("FILE_STORED_SRC", src);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Mirrors broadcastFileStored with the error action and keys, including dest under the _TOPIC
     * key.
     */
    public static void broadcastFileStoredError(String src, String dest){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        broadcast.putExtra("FILE_STORED_ERROR_TOPIC", dest);
        broadcast.putExtra("FILE_STORED_ERROR_SRC", src);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Action only, with no extras. Receivers act on the action string alone.
     */
    public static void broadcastLoggedOut(){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "LOGGED_OUT_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Announces a deleted opinion by topic under OPINION_DELETED_TOPIC.
     */
    public static void broadcastOpinionDeleted(String topic){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "OPINION_DELETED_INTENT");
        broadcast.putExtra("OPINION_DELETED_TOPIC", topic);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sent on the system path with BROADCAST_PERMISSION. It carries the raw response string under
     * CREATE_NOTE_RESPONSE rather than a parsed id.
     */
    public static void broadcastNoteCreated(String response){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "CREATE_NOTE_INTENT");
        broadcast.putExtra("CREATE_NOTE_RESPONSE", response);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Sends the topic and the note id, so the receiver knows which note changed and where it
     * belongs.
     */
    public static void broadcastNoteUpdated(String topic, String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "UPDATE_NOTE_INTENT");
        broadcast.putExtra("UPDATE_NOTE_TOPIC", topic);
        broadcast.putExtra("UPDATE_NOTE_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sends only the deleted note's id, with no topic, unlike the update notice above.
     */
    public static void broadcastNoteDeleted(String id){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "DELETE_NOTE_INTENT");
        broadcast.putExtra("DELETE_NOTE_ID", id);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Sent on the system path with BROADCAST_PERMISSION. The string type is stored under
     * DEFAULT_NOTIFICATION_TYPE.
     */
    public static void broadcastDefaultNotification(String type){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "DEFAULT_NOTIFICATION_INTENT");
        broadcast.putExtra("DEFAULT_NOTIFICATION_TYPE", type);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Sends the MessageType value, the topic, the id and an int progress value together. type must
     * be non-null.
     */
    public static void broadcastDownloadProgress(MessageType type, String topic, String id, int progress){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "FILE_DOWNLOAD_PROGRESS_INTENT");
        broadcast.putExtra("FILE_DOWNLOAD_PROGRESS_TYPE", type.getValue());
        broadcast.putExtra("FILE_DOWNLOAD_PROGRESS_TOPIC", topic);
        broadcast.putExtra("FILE_DOWNLOAD_PROGRESS_ID", id);
        broadcast.putExtra("FILE_DOWNLOAD_PROGRESS_PROGRESS", progress);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Reuses the MSG_REC action of broadcastReceivedMessage, also on the system path, but with
     * different extras: MESSAGES_BROADCAST_TOPIC and MESSAGES_BROADCAST_USERS instead of
     * MSG_REC_ID. A receiver for that action therefore gets both kinds and must tell them apart by
     * which extras are present.
     */
    public static void broadcastMessageBroadcast(String topic, ArrayList<String> userIds){
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        broadcast.putExtra("MESSAGES_BROADCAST_TOPIC", topic);
        broadcast.putStringArrayListExtra("MESSAGES_BROADCAST_USERS", userIds);
        MyApplication.Companion.getContext().sendOrderedBroadcast(broadcast, BROADCAST_PERMISSION);
    }

    /**
     * Passes the message JSON unparsed under MESSAGE_GET_JSON.
     */
    public static void broadcastCommMessage(String json) {
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_GET_INTENT");
        broadcast.putExtra("MESSAGE_GET_JSON", json);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

    /**
     * Action only, with no extras, sent on the default path.
     */
    public static void broadcastEnterPin() {
        Intent broadcast = new Intent();
        broadcast.setAction(MyCompanyManager.getInstance().getPrefix() + "ENTER_PIN_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).sendOrderedBroadcastSync(broadcast);
    }

}
