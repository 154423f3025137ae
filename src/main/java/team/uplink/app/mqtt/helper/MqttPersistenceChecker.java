/*
 * Replays MQTT messages left in a Paho file persistence store and turns them into app updates.
 * checkInboundMessages walks every stored key, restores each entry through restoreMessage, and for
 * received publish entries passes topic and payload text to handlePersistenceMessage before
 * deleting the entry. handlePersistenceMessage either hands chat content straight to the managers
 * or only sets one of the update flags; once the scan ends, each set flag triggers one refresh
 * request. The flags are instance state shared between the two methods, so calling
 * handlePersistenceMessage on its own records work without sending any request.
 */
package team.uplink.app.mqtt.helper;

import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.EOFException;
import java.util.Enumeration;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttPersistenceChecker {
    /**
     * Key prefix of entries for messages the client received; entries under any other prefix are
     * left in the store.
     */
    private static final String PERSISTENCE_RECEIVED_PREFIX = "r-";

    /**
     * Set by handlePersistenceMessage and read after the scan; nothing in this class sets them
     * back to false.
     */
    boolean updateTags, updateUsers, updateGroups, updateNews, updateOpinions, updatePinboards;

    /**
     * A null store is ignored. The first restore or remove failure is kept and rethrown only after
     * all keys are handled and the refreshes are sent, and is then caught and printed below.
     */
    public void checkInboundMessages(MqttDefaultFilePersistence persistence) {
        if (persistence == null) {
            return;
        }
        try {
            Enumeration<?> keys = null;
            try {
                keys = persistence.keys();
            } catch (MqttPersistenceException e) {
                e.printStackTrace();
                // If the key list cannot be read the app process is restarted and keys stays null,
                // so the scan and refreshes are skipped.
                ProcessPhoenix.triggerRebirth(MyApplication.Companion.getContext());
            }
            if (keys != null) {
                MqttException failure = null;
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    MqttPersistable persistable = null;
                    try {
                        // A failed read is printed and that entry skipped without being recorded
                        // as a failure.
                        persistable = persistence.get(key);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    if (persistable != null) {
                        MqttWireMessage msg = null;
                        try {
                            msg = restoreMessage(persistence, key, persistable);
                        } catch (MqttException e) {
                            // Only the first failure is kept for rethrowing; later ones are just
                            // printed.
                            if (failure == null) failure = e; else e.printStackTrace();
                        }
                        if (msg != null) {
                            // only received publish messages are handled and removed
                            if (key.startsWith(PERSISTENCE_RECEIVED_PREFIX)) {
                                // Stored messages of other types stay in the store even under the
                                // received prefix.
                                if (msg.getType() == MqttWireMessage.MESSAGE_TYPE_PUBLISH) {
                                    MqttPublish msgPub = (MqttPublish) msg;
                                    Log.i("publish header", "header: " + msgPub.getTopicName());
                                    Log.i("publish payload", "payload: " + new String(msgPub.getMessage().getPayload()));
                                    // Payload bytes are decoded with the platform default charset.
                                    // The entry is removed only after handling, so an exception
                                    // thrown by the handler leaves it for the next run.
                                    handlePersistenceMessage(msgPub.getTopicName(), new String(msgPub.getMessage().getPayload()));
                                    Log.i("persistence checker", "remove key: " + key);
                                    try {
                                        persistence.remove(key);
                                    } catch (MqttPersistenceException e) {
                                        if (failure == null) failure = e; else e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // Refreshes run after the loop, so many matching messages still cause one request
                // per kind in a call; the groups flag refreshes both own groups and admin peer
                // groups.
                if (updateTags)
                    TagsManager.getAllTags(null);
                if (updateUsers)
                    UserMessagesManager.getUsers(null, null);
                if (updateGroups) {
                    GroupsManager.getMyGroups(null);
                    GroupsManager.getMyAdminPeerGroups(null);
                }
                if (updateNews) {
                    // Same fixed time value and null id list as the news and opinion requests in
                    // MqttJobPublisher.updateBasicInfo.
                    NewsManager.getNews(null, 4102358400000000L, null);
                }
                if (updateOpinions) {
                    OpinionsManager.getOpinions(null, 4102358400000000L, null);
                }
                if (updatePinboards) {
                    PinboardsManager.getMyPinboards(null);
                }
                if (failure != null)
                    throw failure;
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when parsing fails with an EOFException cause, after
     * deleting that entry; any other parse error is rethrown, and a failing delete throws as well.
     */
    private MqttWireMessage restoreMessage(MqttDefaultFilePersistence persistence, String key, MqttPersistable persistable) throws MqttException {
        MqttWireMessage message = null;
        try {
            message = MqttWireMessage.createWireMessage(persistable);
        } catch (MqttException ex) {
            if (ex.getCause() instanceof EOFException) {
                // truncated persisted data: drop the entry and return null
                if (key != null) {
                    Log.i("persistence checker res", "remove key: " + key);
                    persistence.remove(key);
                }
                message = null;
            } else {
                throw ex;
            }
        }
        return message;
    }

    /**
     * User-topic messages from the minion only set flags, except message deletions, which are
     * applied at once; other user-topic messages are ignored. Messages on any other topic are
     * treated as chat traffic and handled immediately with their topic.
     */
    public void handlePersistenceMessage(String topic, String msgString) {
        if (MyMessageManager.isUserTopic(topic)) {
            if (MyMessageManager.isFromMinion(msgString)) {
                switch (MyMessageManager.getMessageType(msgString)) {
                    case USERS:
                    case USER_IMAGE:
                    case USER_CREATED_ADMIN:
                    case USER_UPDATED_ADMIN:
                    case USER_DELETED_ADMIN:
                        updateUsers = true;
                        break;
                    case MY_TAGS:
                    case ALL_TAGS:
                    case TAG_CREATED:
                    case TAG_UPDATED:
                    case TAG_DELETED:
                        updateTags = true;
                        break;
                    // Tag membership changes also affect groups and pinboards, so all three are
                    // refreshed.
                    case ADDED_TO_TAG:
                    case REMOVED_FROM_TAG:
                        updateTags = true;
                        updateGroups = true;
                        updatePinboards = true;
                        break;
                    case CREATE_GROUP:
                    case CREATE_GROUP_ADMIN:
                    case GROUPS:
                    case DELETE_GROUP:
                    case DELETE_GROUP_ADMIN:
                    case REMOVE_ME_FROM_GROUP:
                    case UPDATE_GROUP:
                    case UPDATE_GROUP_ADMIN:
                    case CREATE_PEER_GROUP:
                    case ADMIN_PEER_GROUPS:
                    case CREATE_PEER_GROUP_ADMIN:
                    case DELETE_PEER_GROUP_ADMIN:
                    case UPDATE_PEER_GROUP:
                    case UPDATE_PEER_GROUP_ADMIN:
                        updateGroups = true;
                        break;
                    case MESSAGE_DELETED:
                        // Deletions are applied directly from the message text rather than through
                        // a later refresh.
                        ChatMessageManager.handleMessageDeleted(msgString);
                        break;
                    case MESSAGES_DELETED:
                        ChatMessageManager.handleMessagesDeleted(msgString);
                        break;
                    case NEWS_EAVESDROPPER:
                    case GET_NEWS:
                    case NEWS_LIKE:
                    case NEWS_LIKES:
                    case NEWS_READ:
                    case NEWS_TEXT:
                    case NEWS_PDF:
                    case NEWS_LINK:
                    case NEWS_UPDATE:
                    case NEWS_DELETE:
                        updateNews = true;
                        break;
                    case MY_OPINIONS:
                    case OPINION_VOTE:
                    case OPINIONS:
                    case OPINION_RESULTS:
                    case OPINION:
                    case OPINION_EAVESDROPPER:
                    case OPINION_DELETE:
                        updateOpinions = true;
                        break;
                    case MY_PINBOARDS:
                    case CREATE_PINBOARD:
                    case UPDATE_PINBOARD:
                    case DELETE_PINBOARD:
                        updatePinboards = true;
                        break;
                }
            } else {
                // Every type, CONNECT and TOKEN included, ends without any action.
                switch (MyMessageManager.getMessageType(msgString)) {
                    case CONNECT:
                    case TOKEN:
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Types not listed in this switch are ignored.
            switch (MyMessageManager.getMessageType(msgString)) {
                case TEXT:
                    ChatMessageManager.handlePersistenceTextMessage(msgString, topic);
                    break;
                case IMAGE:
                case VIDEO:
                case FILE:
                    ChatMessageManager.handlePersistenceMediaMessage(msgString, topic);
                    break;
                case USER_IMAGE:
                    // no need to handle image in groups
                    break;
                case GROUP_IMAGE:
                    GroupsManager.handleGroupImageUpdated(topic);
                    break;
            }
        }
    }
}
