/*
 * Builds and publishes outgoing chat requests over MQTT. It also applies incoming chat replies to
 * the local chat database, the unread counters and app broadcasts. User messages go out through
 * sendCommMessage, which records a SIGNED message token first; update, delete, forward and get
 * requests return a job id taken from DbManager. Incoming handlers parse a JSON object whose "m"
 * member holds the typed message, while live text and media payloads carry timestamp, client,
 * user, name and id in the top-level "t", "c", "u", "b" and "i" members. Most handlers check
 * MyUserManager for chat enablement and for the own user and client ids, and the delivery
 * callbacks move tokens and messages from SIGNED or PENDING to SEALED.
 */
package team.uplink.app.model.manager.messages;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorResponse;
import team.uplink.app.mqtt.objects.messages.chat.CommMessageBroadcastResponse;
import team.uplink.app.mqtt.objects.messages.chat.DeleteMessage;
import team.uplink.app.mqtt.objects.messages.chat.ForwardMessageMessage;
import team.uplink.app.mqtt.objects.messages.chat.ForwardMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.GetMessage;
import team.uplink.app.mqtt.objects.messages.chat.GetMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.MessageDeleted;
import team.uplink.app.mqtt.objects.messages.chat.MessagesAcrossPeerMessage;
import team.uplink.app.mqtt.objects.messages.chat.MessagesAcrossPeerResponse;
import team.uplink.app.mqtt.objects.messages.chat.MessagesDeleted;
import team.uplink.app.mqtt.objects.messages.chat.TypingMessage;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageEmphasize;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageFavorize;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageMark;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageReaction;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageText;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Has only static methods and no instance state; the state it reads and writes lives in DbManager,
 * DbChatsManager, MyUserManager and NotificationsManager.
 */
public class ChatMessageManager {
    /**
     * Publishes one user message on its own topic. With a non-null client it publishes directly
     * through MqttJobPublisher; with a null client the bytes go through MqttServiceDelegate using
     * the application context. The payload is built by getBytesWithExcludes once for the log line
     * and again for the publish call.
     */
    public static void sendCommMessage(IMqttClient mqttClient, CommMessage commMessage) {
        Log.i("mqttMessage send", "topic: " + commMessage.getTopic() + ", message: " + new String(MessagePayloadCreator.getBytesWithExcludes(commMessage)));
        // The token is stored before publishing, with -1 in the token slot and status SIGNED;
        // deliveryComplete advances a token to SEALED only while it is still SIGNED.
        DbChatsManager.insertMessageToken(new MessageToken(commMessage.getId(), -1, MessageStatus.SIGNED));

        if (mqttClient == null)
            MqttServiceDelegate.publishCommMessage(MyApplication.Companion.getContext(), commMessage.getTopic(), MessagePayloadCreator.getBytesWithExcludes(commMessage), commMessage.getId());
        else
            MqttJobPublisher.publishCommMessage(mqttClient, commMessage.getTopic(), MessagePayloadCreator.getBytesWithExcludes(commMessage), commMessage.getId());
    }

    /**
     * Delegates to sendCommMessage; nothing here is specific to text.
     */
    public static void sendTextMessage(IMqttClient mqttClient, CommMessage textMessage) {
        sendCommMessage(mqttClient, textMessage);
    }


    /**
     * Sends a ChatAllocatorMessage for one topic, anchored at earliestTimestamp and carrying the
     * since flag; handleChatAllocator reads a since flag from ChatAllocatorResponse to choose its
     * catch-up path.
     */
    public static void allocateChatMessages(IMqttClient mqttClient, String topic, long earliestTimestamp, boolean since) {
        MyMessageManager.send(mqttClient, "b/m/v1/messages_allocator", MessagePayloadCreator.getBytes(new ChatAllocatorMessage(topic, earliestTimestamp, since)), false, 2);
    }


    /**
     * Sends the topic and timestamp as a MessagesAcrossPeerMessage; the MessagesAcrossPeerResponse
     * type is unpacked in handleMessagesAcrossPeer.
     */
    public static void allocateMessagesAcross(IMqttClient mqttClient, String topic, long forTimestamp) {
        MyMessageManager.send(mqttClient, "b/m/v1/messages_across_peer", MessagePayloadCreator.getBytes(new MessagesAcrossPeerMessage(topic, forTimestamp)), false, 2);
    }


    /**
     * Returns the job id of the sent update, or -1 when offline, so callers must read -1 as
     * nothing sent. A null text sends a done-mark update built from the done flag; a non-null text
     * sends a text edit and ignores done.
     */
    public static long updateCommMessage(IMqttClient mqttClient, String messageId, String text, boolean done) {
        long jobId = -1;

        // Offline calls broadcast a NO_CONNECTION error tagged MESSAGE_UPDATED and allocate no job
        // id.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.MESSAGE_UPDATED);
        } else {
            // The new id is placed into the request and also returned, so the caller holds the
            // same value the request carried.
            jobId = DbManager.getInstance().getNewMqttMessageId();

            if (text == null)
                MyMessageManager.send(mqttClient, "t/m/v1/messages_update", MessagePayloadCreator.getBytes(new UpdateCommMessageMark(messageId, done, jobId)), false, 2);
            else
                MyMessageManager.send(mqttClient, "t/m/v1/messages_update", MessagePayloadCreator.getBytes(new UpdateCommMessageText(messageId, text, jobId)), false, 2);
        }

        return jobId;
    }

    /**
     * Uses the same online check and job id scheme as updateCommMessage, and passes the remove
     * flag along as given.
     */
    public static long updateCommMessageReaction(IMqttClient mqttClient, String messageId, String reaction, boolean remove) {
        long jobId = -1;

        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.MESSAGE_UPDATED);
        } else {
            jobId = DbManager.getInstance().getNewMqttMessageId();

            // A null reaction still allocates and returns a job id, but nothing is sent.
            if (reaction != null)
                MyMessageManager.send(mqttClient, "t/m/v1/messages_update", MessagePayloadCreator.getBytes(new UpdateCommMessageReaction(messageId, reaction, remove, jobId)), false, 2);
        }

        return jobId;
    }

    /**
     * Sends the emphasize flag for one message. It returns -1 and broadcasts NO_CONNECTION when
     * offline, and otherwise returns the new job id.
     */
    public static long updateCommMessageEmphasize(IMqttClient mqttClient, String messageId, boolean emphasize) {
        long jobId = -1;

        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.MESSAGE_UPDATED);
        } else {
            jobId = DbManager.getInstance().getNewMqttMessageId();

            MyMessageManager.send(mqttClient, "t/m/v1/messages_update", MessagePayloadCreator.getBytes(new UpdateCommMessageEmphasize(messageId, emphasize, jobId)), false, 2);
        }

        return jobId;
    }

    /**
     * Same pattern for the favorize flag: the result is -1 when offline, or otherwise the job id
     * placed in the request.
     */
    public static long updateCommMessageFavorize(IMqttClient mqttClient, String messageId, boolean favorize) {
        long jobId = -1;

        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.MESSAGE_UPDATED);
        } else {
            jobId = DbManager.getInstance().getNewMqttMessageId();

            MyMessageManager.send(mqttClient, "t/m/v1/messages_update", MessagePayloadCreator.getBytes(new UpdateCommMessageFavorize(messageId, favorize, jobId)), false, 2);
        }

        return jobId;
    }

    /**
     * Unlike the update methods, this runs no connectivity check: a job id is always allocated,
     * and the request goes to MyMessageManager.send with a null client.
     */
    public static long deleteMessage(String messageId) {
        long jobId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(null, "b/m/v1/messages_delete", MessagePayloadCreator.getBytes(new DeleteMessage(messageId, jobId)), false, 2);
        return jobId;
    }

    /**
     * Sends messageId, newTopic and senderId in a forward request and returns the job id placed in
     * it; no connectivity check runs here.
     */
    public static long forwardMessage(String messageId, String newTopic, String senderId) {
        long jobId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(null, "b/m/v1/messages_forward", MessagePayloadCreator.getBytes(new ForwardMessageMessage(messageId, newTopic, senderId, jobId)), false, 2);
        return jobId;
    }

    /**
     * Requests one message by id and returns the job id. GetMessageResponse replies are rebuilt
     * and broadcast by handleMessageGet without being stored.
     */
    public static long getMessage(String messageId) {
        long jobId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(null, "b/m/v1/messages_get", MessagePayloadCreator.getBytes(new GetMessage(messageId, jobId)), false, 2);
        return jobId;
    }


    /**
     * Typing notices go straight to the chat topic rather than to a b/ or t/ service topic. They
     * carry the own user id, and they pass 0 as the last argument where the other requests here
     * pass 2.
     */
    public static void sendTyping(IMqttClient mqttClient, String topic) {
        MyMessageManager.send(mqttClient, topic, MessagePayloadCreator.getBytes(new TypingMessage(MessageType.TYPING, MyUserManager.getInstance().getUserId())), false, 0);
    }



    /**
     * Starts a history allocation with since false for each locally known PEER and TAG group.
     * OPINION and NEWS groups are skipped, and any other group type matches no case, so it is
     * skipped too.
     */
    static void allocateAllGroupMessages(IMqttClient mqttClient) {
        for (Group group : DbManager.getInstance().getGroups()) {
            switch (group.getGroupType()) {
                case PEER:
                case TAG: {
                    // far-future timestamp (microseconds), so allocation starts from the newest message
                    ChatMessageManager.allocateChatMessages(mqttClient, group.getTopic(), 4102358400000000L, false);
                    break;
                }
                case OPINION:
                case NEWS:
                    break;
            }
        }
    }


    /**
     * Unpacks a chat allocation reply. It first copies each wrapper's envelope fields into its
     * inner message. Then the group type derived from the reply topic decides what happens: known
     * types store the batch, while a null type with since set runs a catch-up over all chats that
     * raises notifications.
     */
    public static void handleChatAllocator(String payload) {
        Gson gson = MyMessageManager.getInstance().getGson();
        // The outer JSON is parsed before the try, so a payload that is not a JSON object throws
        // to the caller instead of reaching handleError.
        JsonElement message = JsonParser.parseString(payload).getAsJsonObject().get("m");
        try {
            ChatAllocatorResponse chatAllocatorResponse = gson.fromJson(message, ChatAllocatorResponse.class);

            if (chatAllocatorResponse != null) {
                if (MyMessageManager.isStatusCodeOk(chatAllocatorResponse.getStatusCode(),
                        chatAllocatorResponse.getType())) {

                    List<CommMessageWrapper> commMessageWrappers = chatAllocatorResponse.getWrapperMessages();

                    List<CommMessage> commMessages = new ArrayList<>();
                    for (int i = 0; i < commMessageWrappers.size(); i++) {

                        // Null entries are skipped, so the counts broadcast below include only
                        // real messages.
                        if (commMessageWrappers.get(i) == null)
                            continue;

                        // In a since reply with no topic, ids already stored locally are dropped
                        // here; topic-specific replies keep them and pass them to insertMessages.
                        if (chatAllocatorResponse.getTopic() == null
                                && chatAllocatorResponse.isSince()
                                && DbChatsManager.messageIdExists(commMessageWrappers.get(i).getId()))
                            continue;

                        // The inner message arrives without envelope data. Timestamp, client,
                        // user, display name, topic and id live on the wrapper and are copied in
                        // before storing.
                        CommMessage commMessage = commMessageWrappers.get(i).getMessage();
                        commMessage.setTimestamp(commMessageWrappers.get(i).getTimestamp());
                        commMessage.setClientId(commMessageWrappers.get(i).getClientId());
                        commMessage.setUserId(commMessageWrappers.get(i).getUserId());
                        commMessage.setDisplayName(commMessageWrappers.get(i).getUsername());
                        commMessage.setTopic(commMessageWrappers.get(i).getTopic());
                        commMessage.setId(commMessageWrappers.get(i).getId());
                        commMessages.add(commMessage);
                    }

                    // The group type is derived from the reply topic; when getGroupType returns
                    // null, the else branch below runs instead of the switch.
                    GroupType groupType = GroupsHelper.getGroupType(chatAllocatorResponse.getTopic());
                    if (groupType != null) {
                        switch (groupType) {
                            case OPINION:
                            case NEWS:
                            case APPLICATION:
                                // For OPINION, NEWS and APPLICATION topics, storing ignores the
                                // chats setting. The allocation broadcast is sent even for an
                                // empty batch, with count 0.
                                if (commMessages.size() > 0)
                                    DbChatsManager.insertMessages(commMessages);

                                MessageBroadcaster.broadcastChatAllocation(chatAllocatorResponse.getTopic(), commMessages.size());
                                break;

                            case TAG:
                            case PEER:
                                // TAG and PEER batches are stored and announced only when they are
                                // non-empty and chats are enabled, so an empty page produces no
                                // broadcast.
                                if (commMessages.size() > 0 && MyUserManager.getInstance().areChatsEnabled()) {
                                    DbChatsManager.insertMessages(commMessages);
                                    MessageBroadcaster.broadcastChatAllocation(chatAllocatorResponse.getTopic(), commMessages.size());
                                }
                                break;

                            case USER:
                                if (commMessages.size() > 0 && MyUserManager.getInstance().areChatsEnabled()) {
                                    // For USER topics, the first message in the list is handed to
                                    // setLatestMessage, and the group update is broadcast before
                                    // the batch is stored.
                                    team.uplink.app.model.manager.GroupsManager.getInstance().setLatestMessage(commMessages.get(0));
                                    MessageBroadcaster.broadcastGroupUpdated(chatAllocatorResponse.getTopic());

                                    DbChatsManager.insertMessages(commMessages);
                                    MessageBroadcaster.broadcastChatAllocation(chatAllocatorResponse.getTopic(), commMessages.size());
                                }
                                break;
                        }

                    } else if (chatAllocatorResponse.isSince() && MyUserManager.getInstance().areChatsEnabled()) {
                        // Messages are walked from last to first, so the element at index 0 is the
                        // final one passed to setLatestMessage. Example: ids [c, b, a] are handled
                        // as a, b, c, and c is the last one set.
                        if (commMessages.size() > 0) {
                            for (int i = commMessages.size() - 1; i >= 0; i--) {
                                // The stored check has to run before insertMessage. Only messages
                                // not yet in the database raise the unread count and the received
                                // broadcast, so a repeated catch-up does not notify twice.
                                if (DbChatsManager.getMessage(commMessages.get(i).getId()) == null) {
                                    NotificationsManager.getInstance().incrementGroupNotification(commMessages.get(i).getTopic());
                                    MessageBroadcaster.broadcastReceivedMessage(commMessages.get(i).getId());
                                }

                                DbChatsManager.insertMessage(commMessages.get(i));
                                team.uplink.app.model.manager.GroupsManager.getInstance().setLatestMessage(commMessages.get(i));
                            }
                        }
                        // The check time is stored in microseconds, the unit of the far-future
                        // allocation timestamp: 1,700,000,000,000 ms becomes
                        // 1,700,000,000,000,000. It is written even when the batch is empty.
                        MyUserManager.getInstance().setLatestMessagesCheckTimestamp(System.currentTimeMillis() * 1000);
                    }
                }
            } else {
                // A reply that Gson maps to null is reported as UNKNOWN_ERROR. A reply with a
                // non-OK status only passes through isStatusCodeOk, and nothing is stored.
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CHAT_ALLOCATOR);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CHAT_ALLOCATOR, e);
        }
    }

    /**
     * Unpacks a peer-messages reply. Each wrapper's fields are copied into its inner message, the
     * batch is stored only when peer groups are enabled, and the whole list is broadcast as JSON
     * either way.
     */
    public static void handleMessagesAcrossPeer(String payload) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement message = JsonParser.parseString(payload).getAsJsonObject().get("m");
        try {
            MessagesAcrossPeerResponse messagesAcrossPeerResponse = gson.fromJson(message, MessagesAcrossPeerResponse.class);

            if (messagesAcrossPeerResponse != null) {
                if (MyMessageManager.isStatusCodeOk(messagesAcrossPeerResponse.getStatusCode(), messagesAcrossPeerResponse.getType())) {
                    List<CommMessageWrapper> commMessageWrappers = messagesAcrossPeerResponse.getWrapperMessages();

                    List<CommMessage> commMessages = new ArrayList<>();
                    for (int i = 0; i < commMessageWrappers.size(); i++) {
                        // The instanceof test is false for null, so it filters null entries just
                        // as the null check in handleChatAllocator does.
                        if (commMessageWrappers.get(i) instanceof CommMessageWrapper) {
                            CommMessage commMessage = commMessageWrappers.get(i).getMessage();
                            commMessage.setTimestamp(commMessageWrappers.get(i).getTimestamp());
                            commMessage.setClientId(commMessageWrappers.get(i).getClientId());
                            commMessage.setUserId(commMessageWrappers.get(i).getUserId());
                            commMessage.setDisplayName(commMessageWrappers.get(i).getUsername());
                            commMessage.setTopic(commMessageWrappers.get(i).getTopic());
                            commMessage.setId(commMessageWrappers.get(i).getId());
                            commMessages.add(commMessage);
                        }
                    }

                    // With peer groups disabled, the messages are not stored but are still
                    // broadcast below.
                    if (commMessages.size() > 0 && MyUserManager.getInstance().arePeerGroupsEnabled()) {
                        DbChatsManager.insertMessages(commMessages);
                    }

                    // The broadcast is sent even for an empty or unstored list, so listeners get
                    // the rebuilt messages as JSON rather than from the database.
                    MessageBroadcaster.broadcastMessagesAcrossPeer(gson.toJson(commMessages));
                }
            } else {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGES_ACROSS_PEER);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MESSAGES_ACROSS_PEER, e);
        }
    }

/**
 * Reports a successful forward by broadcasting the id from the reply; nothing is stored. When
 * chats are disabled the payload is not parsed at all, and parse errors are not caught in this
 * method.
 */
public static void handleForwardMessage(String payload){
        if(
        MyUserManager.getInstance().

    areChatsEnabled()){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement message = JsonParser.parseString(payload).getAsJsonObject().get("m");

        ForwardMessageResponse forwardMessageResponse = gson.fromJson(message, ForwardMessageResponse.class);

        if(forwardMessageResponse!=null&&MyMessageManager.isStatusCodeOk(forwardMessageResponse.getStatusCode(),forwardMessageResponse.getType())
        ){
        MessageBroadcaster.broadcastMessageForwarded(forwardMessageResponse.getId());

        }
        }
        }

/**
 * Applies a broadcast chat message, only when chats are enabled and the reply id is -1. Without a
 * user list, the message is stored on the reply topic. With a list, one copy is stored per user
 * under the peer topic built from the reply topic and that user id, followed by one combined
 * broadcast.
 */
public static void handleMessageBroadcast(String payload){
        if(
        MyUserManager.getInstance().

    areChatsEnabled()){
        try {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement message = JsonParser.parseString(payload).getAsJsonObject().get("m");

        CommMessageBroadcastResponse commMessageBroadcastResponse = gson.fromJson(message, CommMessageBroadcastResponse.class);

        if(commMessageBroadcastResponse!=null&&MyMessageManager.isStatusCodeOk(commMessageBroadcastResponse.getStatusCode(),commMessageBroadcastResponse.getType())
        &&commMessageBroadcastResponse.getId()==-1){

        CommMessage commMessage=commMessageBroadcastResponse.getMessageWrapper().getMessage();
        if(commMessage!=null){

        commMessage.setTimestamp(commMessageBroadcastResponse.getMessageWrapper().getTimestamp());
        commMessage.setClientId(commMessageBroadcastResponse.getMessageWrapper().getClientId());
        commMessage.setUserId(commMessageBroadcastResponse.getMessageWrapper().getUserId());
        commMessage.setDisplayName(commMessageBroadcastResponse.getMessageWrapper().getUsername());
        commMessage.setId(commMessageBroadcastResponse.getMessageWrapper().getId());

        // A null or empty user list means a single message for the reply topic.
        if(commMessageBroadcastResponse.getUserIds()==null||commMessageBroadcastResponse.getUserIds().size()==0){
        commMessage.setTopic(commMessageBroadcastResponse.getTopic());
        DbChatsManager.insertMessage(commMessage);

        if(MyUserManager.getInstance().

        isMyUserId(commMessage.getUserId())){
        // Own messages clear the topic's unread count and cancel its system notification. That
        // notification's id is the topic string's hashCode, the same id the other handlers cancel.
        NotificationsManager.getInstance().setGroupNotification(commMessage.getTopic(),0);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(commMessage.getTopic().hashCode());

        // Same user and same client: only forwarded copies are announced as received, and the
        // others are stored quietly.
        if(MyUserManager.getInstance().

        isMyClientId(commMessageBroadcastResponse.getMessageWrapper().getClientId())){

        if(commMessage.getForwardedFrom()!=null){
        DbChatsManager.insertMessage(commMessage);
        MessageBroadcaster.broadcastReceivedMessage(commMessage.getId());
        }else{
        DbChatsManager.insertMessage(commMessage);
        }
        }else{
        // Same user on another client: the message is stored and announced, but the unread count,
        // just reset to 0 above, is not raised.
        DbChatsManager.insertMessage(commMessage);
        MessageBroadcaster.broadcastReceivedMessage(commMessage.getId());
        }

        }else{
        // Messages from other users raise the topic's unread count before the received broadcast.
        DbChatsManager.insertMessage(commMessage);
        NotificationsManager.getInstance().incrementGroupNotification(commMessage.getTopic());

        MessageBroadcaster.broadcastReceivedMessage(commMessage.getId());
        }

        }else{
        // Each target user gets its own stored copy. No per-message received broadcast is sent in
        // this loop, only the combined broadcast after it.
        for(int i=0;i<commMessageBroadcastResponse.getUserIds().size();i++){

        CommMessage chatsMessage=commMessageBroadcastResponse.getMessageWrapper().getMessage();
        chatsMessage.setTimestamp(commMessageBroadcastResponse.getMessageWrapper().getTimestamp());
        chatsMessage.setClientId(commMessageBroadcastResponse.getMessageWrapper().getClientId());
        chatsMessage.setUserId(commMessageBroadcastResponse.getMessageWrapper().getUserId());
        chatsMessage.setDisplayName(commMessageBroadcastResponse.getMessageWrapper().getUsername());
        chatsMessage.setId(commMessageBroadcastResponse.getMessageWrapper().getId());
        // The topic is set before each insert, so each stored copy carries its own peer topic.
        // Example: user ids [a, b] store one message under getPeerGroupTopic(topic, a) and one
        // under getPeerGroupTopic(topic, b).
        chatsMessage.setTopic(GroupsHelper.getPeerGroupTopic(commMessageBroadcastResponse.getTopic(),commMessageBroadcastResponse.getUserIds().get(i)));

        if(MyUserManager.getInstance().

        isMyUserId(chatsMessage.getUserId())){
        NotificationsManager.getInstance().setGroupNotification(chatsMessage.getTopic(),0);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(chatsMessage.getTopic().hashCode());
        DbChatsManager.insertMessage(chatsMessage);
        }else{
        DbChatsManager.insertMessage(chatsMessage);
        NotificationsManager.getInstance().incrementGroupNotification(chatsMessage.getTopic());
        }

        }

        MessageBroadcaster.broadcastMessageBroadcast(commMessageBroadcastResponse.getTopic(),commMessageBroadcastResponse.getUserIds());
        }
        }
        }else{
        MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR,MessageType.MESSAGE_BROADCAST);
        }
        }catch(
        Exception e)
        {
        // Errors are passed to handleError, and the stack trace is printed as well.
        MyMessageManager.handleError(MessageType.MESSAGE_BROADCAST,e);
        e.printStackTrace();
        }
        }
        }

/**
 * Applies an edit reply to the stored copy of a message. Only a reply with an OK status and a
 * negative id, whose message is stored locally and whose sender passes isUserAMinion, changes
 * anything; the message is then rewritten and an update broadcast is sent.
 */
public static void handleMessageUpdated(String payload){
        try{
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement message=JsonParser.parseString(payload).

    getAsJsonObject().

    get("m");

        UpdateCommMessageResponse updateCommMessageResponse=gson.fromJson(message,UpdateCommMessageResponse.class);

        if(updateCommMessageResponse!=null&&MyMessageManager.isStatusCodeOk(updateCommMessageResponse.getStatusCode(),updateCommMessageResponse.getType())&&updateCommMessageResponse.getId()<0){
        CommMessage commMessage=DbChatsManager.getMessage(updateCommMessageResponse.getMessageId());
        if(commMessage!=null){

        // The user id comes from the top-level "u" member of the payload, not from the parsed
        // reply. If the member is missing, get returns null, getAsString throws, and the catch
        // reports the error.
        String userId=JsonParser.parseString(payload).getAsJsonObject().get("u").getAsString();
        if(userId!=null){

        boolean updated=false;

        if(MyMessageManager.isUserAMinion(userId)){
        if(updateCommMessageResponse.getText()!=null){
        // Text is replaced only when the reply is strictly newer than the last applied edit.
        // Example: with stored time 200, a reply at 150 leaves text and time unchanged; a reply at
        // 250 updates both.
        if(updateCommMessageResponse.getTimestamp()>commMessage.getUpdateTimestamp()){
        commMessage.setUpdateTimestamp(updateCommMessageResponse.getTimestamp());
        commMessage.setText(updateCommMessageResponse.getText());
        }
        }
        // Done marks, reactions, emphasis and favorites are taken from the reply as a whole and
        // replace the stored values without any timestamp check.
        commMessage.setDoneMarks(updateCommMessageResponse.getDoneMarks());
        commMessage.setReactions(updateCommMessageResponse.getReactions());
        commMessage.setEmphasize(updateCommMessageResponse.isEmphasize());
        commMessage.setFavorites(updateCommMessageResponse.getFavorites());

        updated=true;
        }

        if(updated){
        DbChatsManager.insertMessage(commMessage);
        MessageBroadcaster.broadcastMessageUpdated(updateCommMessageResponse.getMessageId(),commMessage.getTopic());
        }
        }
        }
        }
        }catch(
        Exception e)
        {
        MyMessageManager.handleError(MessageType.MESSAGE_UPDATED,e);
        }
        }

/**
 * Replaces a deleted message with a placeholder that holds the localized deleted text.
 */
public static void handleMessageDeleted(String payload){
        try{
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement message=JsonParser.parseString(payload).

    getAsJsonObject().

    get("m");

        MessageDeleted messageDeleted=gson.fromJson(message,MessageDeleted.class);

        if(messageDeleted!=null&&messageDeleted.getMessageId()!=null&&MyMessageManager.isStatusCodeOk(messageDeleted.getStatusCode(),messageDeleted.getType())){

        // The message is read before the deletion because the placeholder reuses its id, client,
        // user, name, topic and timestamp.
        CommMessage commMessage=DbChatsManager.getMessage(messageDeleted.getMessageId());
        boolean messageDeletedSuccess=DbChatsManager.deleteMessage(messageDeleted.getMessageId());
        // If the message was never stored locally, only the delete call runs, and no id is
        // recorded.
        if(commMessage!=null){
        if(messageDeletedSuccess){
        DbChatsManager.insertMessage(new AdminCommMessage(commMessage.getId(),commMessage.getClientId(),commMessage.getUserId(),commMessage.getDisplayName(),commMessage.getTopic(),commMessage.getTimestamp(),MyApplication.Companion.getContext().getString(R.string.message_deleted),MessageStatus.DELIVERED,0,null,null));
        MessageBroadcaster.broadcastMessageDeleted(commMessage.getId(),commMessage.getTopic());
        }else{
        // When the delete fails, the id is recorded as deleted. Later text or media arrivals with
        // this id are then turned into the placeholder by handleTextMessage and
        // handleMediaMessage.
        DbChatsManager.insertDeletedMessageId(commMessage.getId());
        }
        }
        }
        }catch(
        Exception e)
        {
        MyMessageManager.handleError(MessageType.MESSAGE_DELETED,e);
        }
        }

/**
 * Applies the same steps as handleMessageDeleted to each id in the reply's list: a placeholder on
 * success, a recorded id on failure.
 */
public static void handleMessagesDeleted(String payload){
        try{
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement message=JsonParser.parseString(payload).

    getAsJsonObject().

    get("m");

        MessagesDeleted messagesDeleted=gson.fromJson(message,MessagesDeleted.class);

        if(messagesDeleted!=null&&MyMessageManager.isStatusCodeOk(messagesDeleted.getStatusCode(),messagesDeleted.getType())){
        // Each id is handled on its own; a failure on one id records it and the loop moves on to
        // the next.
        for(String messageId:messagesDeleted.getMessageIds()){

        CommMessage commMessage=DbChatsManager.getMessage(messageId);
        boolean messageDeletedSuccess=DbChatsManager.deleteMessage(messageId);

        if(messageDeletedSuccess){
        DbChatsManager.insertMessage(new AdminCommMessage(commMessage.getId(),commMessage.getClientId(),commMessage.getUserId(),commMessage.getDisplayName(),commMessage.getTopic(),commMessage.getTimestamp(),MyApplication.Companion.getContext().getString(R.string.message_deleted),MessageStatus.DELIVERED,0,null,null));
        MessageBroadcaster.broadcastMessageDeleted(commMessage.getId(),commMessage.getTopic());
        }else{
        DbChatsManager.insertDeletedMessageId(messageId);
        }
        }
        }
        }catch(
        Exception e)
        {
        MyMessageManager.handleError(MessageType.MESSAGES_DELETED,e);
        }
        }

/**
 * Rebuilds one requested message from its wrapper and broadcasts it as JSON without writing it to
 * the database. Replies without a wrapper, or whose wrapper has no topic, are ignored.
 */
public static void handleMessageGet(String payload){
        try{
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement message=JsonParser.parseString(payload).

    getAsJsonObject().

    get("m");

        GetMessageResponse getMessageResponse=gson.fromJson(message,GetMessageResponse.class);

        if(getMessageResponse!=null&&MyMessageManager.isStatusCodeOk(getMessageResponse.getStatusCode(),getMessageResponse.getType())&&getMessageResponse.getWapperMsg()!=null&&getMessageResponse.getWapperMsg().getTopic()!=null){
        CommMessage commMessage=getMessageResponse.getWapperMsg().getMessage();
        commMessage.setTimestamp(getMessageResponse.getWapperMsg().getTimestamp());
        commMessage.setClientId(getMessageResponse.getWapperMsg().getClientId());
        commMessage.setUserId(getMessageResponse.getWapperMsg().getUserId());
        commMessage.setDisplayName(getMessageResponse.getWapperMsg().getUsername());
        commMessage.setTopic(getMessageResponse.getWapperMsg().getTopic());
        commMessage.setId(getMessageResponse.getWapperMsg().getId());

        // Listeners receive the full message as JSON in the broadcast itself, because it is never
        // stored.
        MessageBroadcaster.broadcastCommMessage(gson.toJson(commMessage));

        }
        }catch(
        Exception e)
        {
        MyMessageManager.handleError(MessageType.MESSAGE_GET,e);
        }
        }

/**
 * Handles a live text message on topic. A deleted id becomes a placeholder. Otherwise, a message
 * not yet stored that passes isUnique is stored and announced, along a path chosen by whether it
 * came from this user and from this client. Parse errors are not caught in this method.
 */
public static void handleTextMessage(String payload,String topic){
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement jsonElement=JsonParser.parseString(payload).

    getAsJsonObject();
        // Envelope fields sit at the top level of the payload. A missing member makes get return
        // null, and the getAsLong or getAsString call on it throws.
        long timestamp=jsonElement.getAsJsonObject().get("t").getAsLong();
        String clientId=jsonElement.getAsJsonObject().get("c").getAsString();
        String userId=jsonElement.getAsJsonObject().get("u").getAsString();
        String username=jsonElement.getAsJsonObject().get("b").getAsString();
        String messageId=jsonElement.getAsJsonObject().get("i").getAsString();

        // A deleted id always yields the placeholder, even if nothing was stored under it before.
        if(!DbChatsManager.isMessageIdDeleted(messageId)){

        if(messageId!=null&&DbChatsManager.getMessage(messageId)==null){

        TextMessage hiddenMessage=gson.fromJson(jsonElement.getAsJsonObject().get("m"),TextMessage.class);

        // Topics with no local group are accepted whatever the chats setting; known groups need
        // chats enabled.
        if(DbManager.getInstance().

        getGroup(topic)==null||MyUserManager.getInstance().

        areChatsEnabled()){

        // isUnique is asked about the topic, client id and timestamp; a false result drops the
        // message even though its id is new.
        if(DbChatsManager.isUnique(topic,clientId,timestamp)){

        hiddenMessage.setTimestamp(timestamp);
        hiddenMessage.setClientId(clientId);
        hiddenMessage.setUserId(userId);
        hiddenMessage.setDisplayName(username);
        hiddenMessage.setTopic(topic);
        hiddenMessage.setId(messageId);

        hiddenMessage.setTopic(topic);

        hiddenMessage.setStatus(MessageStatus.DELIVERED);

        // Own messages from any client clear the unread count and the topic's system notification.
        if(MyUserManager.getInstance().

        isMyUserId(userId)){
        NotificationsManager.getInstance().setGroupNotification(topic,0);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(topic.hashCode());

        if(MyUserManager.getInstance().

        isMyClientId(clientId)){
        // Own messages from this client: forwarded ones are stored and announced as new. The
        // others carry a senderId, the id of a local copy, which is deleted and replaced by this
        // copy; own-client messages with neither are not stored.
        if(hiddenMessage.getForwardedFrom()!=null){
        DbChatsManager.insertMessage(hiddenMessage);
        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }else if(hiddenMessage.getSenderId()!=null){
        // Deleting the local copy first means the chat does not hold both it and this copy under
        // its new id.
        DbChatsManager.deleteMessage(hiddenMessage.getSenderId());
        DbChatsManager.insertMessage(hiddenMessage);
        onOwnMessageReceived(hiddenMessage.getTopic(),hiddenMessage.getSenderId(),hiddenMessage.getId());
        }
        }else{
        // Another client of the same user: the message is stored and announced, and the unread
        // count stays at the 0 just set.
        DbChatsManager.insertMessage(hiddenMessage);
        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }

        }else{
        // Messages from other users are stored, raise the unread count and are announced.
        DbChatsManager.insertMessage(hiddenMessage);
        NotificationsManager.getInstance().incrementGroupNotification(topic);

        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }

        }
        }

        }
        }else{
        // The placeholder takes its id, client, user, name, topic and timestamp from the envelope,
        // because the message body is never parsed.
        DbChatsManager.insertMessage(new AdminCommMessage(messageId,clientId,userId,username,topic,timestamp,MyApplication.Companion.getContext().getString(R.string.message_deleted),MessageStatus.DELIVERED,0,null,null));
        }
        }

/**
 * Media counterpart of handleTextMessage, wrapped in a try so that errors reach handleError with
 * type IMAGE. Besides storing, it sets the download status: own uploads reuse the local file, and
 * other media may start an automatic download.
 */
public static void handleMediaMessage(String payload,String topic){
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement jsonElement=JsonParser.parseString(payload).

    getAsJsonObject();

        try{
        long timestamp=jsonElement.getAsJsonObject().get("t").getAsLong();
        String clientId=jsonElement.getAsJsonObject().get("c").getAsString();
        String userId=jsonElement.getAsJsonObject().get("u").getAsString();
        String username=jsonElement.getAsJsonObject().get("b").getAsString();
        String messageId=jsonElement.getAsJsonObject().get("i").getAsString();

        // The same guards as the text handler apply: the deleted id, an already stored id, the
        // group and chats setting, and isUnique.
        if(!DbChatsManager.isMessageIdDeleted(messageId)){
        if(messageId!=null&&DbChatsManager.getMessage(messageId)==null){
        MediaMessage imageMessageHidden=gson.fromJson(jsonElement.getAsJsonObject().get("m"),MediaMessage.class);

        if(DbManager.getInstance().

        getGroup(topic)==null||MyUserManager.getInstance().

        areChatsEnabled()){
        if(DbChatsManager.isUnique(topic,clientId,timestamp)){

        imageMessageHidden.setTimestamp(timestamp);
        imageMessageHidden.setClientId(clientId);
        imageMessageHidden.setUserId(userId);
        imageMessageHidden.setDisplayName(username);
        imageMessageHidden.setTopic(topic);
        imageMessageHidden.setId(messageId);

        imageMessageHidden.setTopic(topic);

        imageMessageHidden.setStatus(MessageStatus.DELIVERED);

        if(MyUserManager.getInstance().

        isMyUserId(userId)){
        NotificationsManager.getInstance().setGroupNotification(topic,0);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(topic.hashCode());

        // The own-upload path is only for this client and non-forwarded media. Forwarded media
        // from this client take the else branch and are treated like media from another device.
        if(MyUserManager.getInstance().

        isMyClientId(clientId)&&imageMessageHidden.getForwardedFrom()==null){
        if(imageMessageHidden.getSenderId()!=null){

        // senderId names the local copy. If its file is still on disk, the file is copied to the
        // storage path computed for this message unless both paths are equal, so no download is
        // needed.
        MediaMessage locallySignedImageMessage=(MediaMessage)DbChatsManager.getMessage(imageMessageHidden.getSenderId());

        if(locallySignedImageMessage!=null&&MediaUtils.fileExists(locallySignedImageMessage.getMediaSrc())){
        if(!locallySignedImageMessage.getMediaSrc().

        equals(MediaUtils.Storage.getMediaMessageStoragePath(imageMessageHidden,false))){
        DataUtils.copyFile(locallySignedImageMessage.getMediaSrc(),MediaUtils.Storage.getMediaMessageStoragePath(imageMessageHidden,false));
        }
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
        }else{
        // Without a local file, the message is marked NOT_DOWNLOADED and must be fetched later.
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        }

        DbChatsManager.deleteMessage(imageMessageHidden.getSenderId());
        DbChatsManager.insertMessage(imageMessageHidden);
        // The replacement is announced with both the old local id and the new id.
        MessageBroadcaster.broadcastFileUploaded(imageMessageHidden.getTopic(),imageMessageHidden.getSenderId(),imageMessageHidden.getId());
        }
        }else{
        // mediaSrc is copied into mediaName; getMediaSrc is still what the download call below
        // receives.
        imageMessageHidden.setMediaName(imageMessageHidden.getMediaSrc());

        // Automatic download needs storage write permission and either an image with the image
        // setting on or an audio file with the audio setting on; both settings default to true.
        // Example: a FILE that is not audio is always NOT_DOWNLOADED.
        if(((imageMessageHidden.getMediaType()==MediaType.IMAGE&&PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_image_download_automatically),true))||(imageMessageHidden.getMediaType()==MediaType.FILE&&MediaUtils.isAudioFile(imageMessageHidden.getMediaSrc())&&PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_audio_download_automatically),true)))&&ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
        }else{
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        }

        DbChatsManager.insertMessage(imageMessageHidden);
        // the download task reads the stored message, so it starts once the message is stored
        if(imageMessageHidden.getDownloadStatus()==MediaDownloadStatus.DOWNLOADING)MediaManager.getInstance().downloadChatMedia(imageMessageHidden.getMediaSrc(),imageMessageHidden.getId(),imageMessageHidden.getTopic(),false);
        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }

        }else{
        imageMessageHidden.setMediaName(imageMessageHidden.getMediaSrc());

        if(((imageMessageHidden.getMediaType()==MediaType.IMAGE&&PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_image_download_automatically),true))||(imageMessageHidden.getMediaType()==MediaType.FILE&&MediaUtils.isAudioFile(imageMessageHidden.getMediaSrc())&&PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_audio_download_automatically),true)))&&ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
        }else{
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        }

        DbChatsManager.insertMessage(imageMessageHidden);
        // the download task reads the stored message, so it starts once the message is stored
        if(imageMessageHidden.getDownloadStatus()==MediaDownloadStatus.DOWNLOADING)MediaManager.getInstance().downloadChatMedia(imageMessageHidden.getMediaSrc(),imageMessageHidden.getId(),imageMessageHidden.getTopic(),false);
        // Media from other users raise the unread count after they are stored and the download is
        // started.
        NotificationsManager.getInstance().incrementGroupNotification(topic);

        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }
        }
        }

        }
        }else{
        // For a deleted id the placeholder uses the envelope fields, exactly as in the text
        // handler.
        DbChatsManager.insertMessage(new AdminCommMessage(messageId,clientId,userId,username,topic,timestamp,MyApplication.Companion.getContext().getString(R.string.message_deleted),MessageStatus.DELIVERED,0,null,null));
        }
        }catch(
        Exception e)
        {
        MyMessageManager.handleError(MessageType.IMAGE,e);
        }
        }

/**
 * Relays typing notices from other users on topic. Own notices are dropped, and so are all notices
 * when chats are disabled. Parsing happens outside the try, so only the broadcast is guarded.
 */
public static void handleTyping(String payload,String topic){
        if(MyUserManager.getInstance().

    areChatsEnabled()){

        TypingMessage typingMessage=MyMessageManager.getInstance().getGson().fromJson(JsonParser.parseString(payload).getAsJsonObject().get("m"),TypingMessage.class);

        // Skipping the own user id keeps this device from showing its own typing indicator.
        if(typingMessage!=null&&!MyUserManager.getInstance().isMyUserId(typingMessage.getUserId())){
        try{

        MessageBroadcaster.broadcastTyping(topic,typingMessage.getUserId());
        }catch(
        Exception e)  {
        MyMessageManager.handleError(MessageType.TYPING,e);
        }
        }
        }
        }

/**
 * Completes the hand-off from a local copy to its replacement. tokenId is the local message id;
 * its token is removed if present, and listeners receive both the local id and the new id.
 */
private static void onOwnMessageReceived(String topic,String tokenId,String messageId){
        if(DbChatsManager.getMessageTokenWithMessageId(tokenId)!=null){
        DbChatsManager.deleteMessageTokenWithMessageId(tokenId);
        }

        MessageBroadcaster.broadcastMessageStatusChanged(topic,tokenId,messageId,false);
        }


/**
 * Text variant for payloads whose display name is not read: the name is looked up in the local
 * user table, falling back to the raw user id. It runs no isUnique check, skips deleted ids
 * without a placeholder, and replaces a local copy only when senderId points at a stored message.
 */
public static void handlePersistenceTextMessage(String payload,String topic){
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement jsonElement=JsonParser.parseString(payload).

    getAsJsonObject();
        String messageId=jsonElement.getAsJsonObject().get("i").getAsString();

        // The stored-id check runs before the deleted check, so a deleted id produces no
        // placeholder on this path.
        if(messageId!=null&&DbChatsManager.getMessage(messageId)==null){

        String clientId=jsonElement.getAsJsonObject().get("c").getAsString();

        if(!DbChatsManager.isMessageIdDeleted(messageId)&&(DbManager.getInstance().

        getGroup(topic)==null||MyUserManager.getInstance().areChatsEnabled())){

        long timestamp=jsonElement.getAsJsonObject().get("t").getAsLong();

        String userId=jsonElement.getAsJsonObject().get("u").getAsString();

        // The empty name remains only when userId is null.
        String username="";
        if(userId!=null){
        User user=DbManager.getInstance().

        getUser(userId);
        if(user!=null){
        username=user.getName();
        }else{
        username=userId;
        }
        }

        TextMessage hiddenMessage=gson.fromJson(jsonElement.getAsJsonObject().get("m"),TextMessage.class);

        hiddenMessage.setTimestamp(timestamp);
        hiddenMessage.setClientId(clientId);
        hiddenMessage.setUserId(userId);
        hiddenMessage.setDisplayName(username);
        hiddenMessage.setTopic(topic);
        hiddenMessage.setId(messageId);

        hiddenMessage.setTopic(topic);

        hiddenMessage.setStatus(MessageStatus.DELIVERED);

        if(MyUserManager.getInstance().

        isMyUserId(userId)){
        NotificationsManager.getInstance().setGroupNotification(topic,0);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(topic.hashCode());

        if(MyUserManager.getInstance().

        isMyClientId(clientId)){
        // Own-client messages are kept only as replacements for an existing local copy; forwarded
        // or unmatched ones are not stored on this path.
        if(hiddenMessage.getSenderId()!=null&&DbChatsManager.getMessage(hiddenMessage.getSenderId())!=null){

        DbChatsManager.deleteMessage(hiddenMessage.getSenderId());
        DbChatsManager.insertMessage(hiddenMessage);
        onOwnMessageReceived(hiddenMessage.getTopic(),hiddenMessage.getSenderId(),hiddenMessage.getId());
        }
        }else{
        // Another client of the same user: the message is stored and announced, with the unread
        // count left at 0.
        DbChatsManager.insertMessage(hiddenMessage);
        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }

        }else{
        DbChatsManager.insertMessage(hiddenMessage);
        NotificationsManager.getInstance().incrementGroupNotification(topic);

        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }

        }
        }

        }

/**
 * Media variant of handlePersistenceTextMessage. Own-client media replace a stored local copy and
 * are marked DOWNLOADED; other media decide automatic download by the image setting alone,
 * whatever their media type.
 */
public static void handlePersistenceMediaMessage(String payload,String topic){
        Gson gson=MyMessageManager.getInstance().

    getGson();
        JsonElement jsonElement=JsonParser.parseString(payload).

    getAsJsonObject();

        try{
        String messageId=jsonElement.getAsJsonObject().get("i").getAsString();

        // Already stored ids and deleted ids are both skipped silently, with no placeholder.
        if(messageId!=null&&DbChatsManager.getMessage(messageId)==null&&!DbChatsManager.isMessageIdDeleted(messageId)){
        MediaMessage imageMessageHidden=gson.fromJson(jsonElement.getAsJsonObject().get("m"),MediaMessage.class);

        if(DbManager.getInstance().

        getGroup(topic)==null||MyUserManager.getInstance().areChatsEnabled()){
        long timestamp=jsonElement.getAsJsonObject().get("t").getAsLong();
        String clientId=jsonElement.getAsJsonObject().get("c").getAsString();
        String userId=jsonElement.getAsJsonObject().get("u").getAsString();

        String username="";
        if(userId!=null){
        User user=DbManager.getInstance().

        getUser(userId);
        if(user!=null){
        username=user.getName();
        }else{
        username=userId;
        }
        }

        imageMessageHidden.setTimestamp(timestamp);
        imageMessageHidden.setClientId(clientId);
        imageMessageHidden.setUserId(userId);
        imageMessageHidden.setDisplayName(username);
        imageMessageHidden.setTopic(topic);
        imageMessageHidden.setId(messageId);

        imageMessageHidden.setTopic(topic);

        imageMessageHidden.setStatus(MessageStatus.DELIVERED);

        if(MyUserManager.getInstance().

        isMyUserId(userId)){
        NotificationsManager.getInstance().setGroupNotification(topic,0);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(topic.hashCode());

        if(MyUserManager.getInstance().

        isMyClientId(clientId)){
        // Forwarded media from this client are handled here too, unlike handleMediaMessage, which
        // sends them to its else branch.
        if(imageMessageHidden.getSenderId()!=null&&DbChatsManager.getMessage(imageMessageHidden.getSenderId())!=null){
        MediaMessage messageWithLocallyAvailableMedia=(MediaMessage)DbChatsManager.getMessage(imageMessageHidden.getSenderId());
        // The copy is skipped when the stored mediaSrc equals the incoming mediaSrc; otherwise the
        // file goes to the storage path computed for the incoming message.
        if(messageWithLocallyAvailableMedia!=null&&!messageWithLocallyAvailableMedia.getMediaSrc().

        equals(imageMessageHidden.getMediaSrc())){
        DataUtils.copyFile(messageWithLocallyAvailableMedia.getMediaSrc(),MediaUtils.Storage.getMediaMessageStoragePath(imageMessageHidden,false));
        }

        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);

        DbChatsManager.deleteMessage(imageMessageHidden.getSenderId());
        DbChatsManager.insertMessage(imageMessageHidden);
        MessageBroadcaster.broadcastFileUploaded(imageMessageHidden.getTopic(),imageMessageHidden.getSenderId(),imageMessageHidden.getId());
        }
        }else{
        imageMessageHidden.setMediaName(imageMessageHidden.getMediaSrc());

        // Only the image setting and write permission decide here, so audio files and other types
        // follow the image setting too. Example: with image auto-download off, no media on this
        // path downloads automatically.
        if(PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_image_download_automatically),true)&&ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
        }else{
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        }

        DbChatsManager.insertMessage(imageMessageHidden);
        // the download task reads the stored message, so it starts once the message is stored
        if(imageMessageHidden.getDownloadStatus()==MediaDownloadStatus.DOWNLOADING)MediaManager.getInstance().downloadChatMedia(imageMessageHidden.getMediaSrc(),imageMessageHidden.getId(),imageMessageHidden.getTopic(),false);
        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }
        }else{
        imageMessageHidden.setMediaName(imageMessageHidden.getMediaSrc());

        if(PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_image_download_automatically),true)&&ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
        }else{
        imageMessageHidden.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        }

        DbChatsManager.insertMessage(imageMessageHidden);
        // the download task reads the stored message, so it starts once the message is stored
        if(imageMessageHidden.getDownloadStatus()==MediaDownloadStatus.DOWNLOADING)MediaManager.getInstance().downloadChatMedia(imageMessageHidden.getMediaSrc(),imageMessageHidden.getId(),imageMessageHidden.getTopic(),false);
        NotificationsManager.getInstance().incrementGroupNotification(topic);

        MessageBroadcaster.broadcastReceivedMessage(messageId);
        }
        }
        }
        }catch(
        Exception e)
        {
        MyMessageManager.handleError(MessageType.IMAGE,e);
        }
        }


/**
 * Handles a finished MQTT delivery by looking up the stored message token under the delivery's
 * message id. A SIGNED token whose message is stored moves both to SEALED, and a status broadcast
 * follows. Any other token found is deleted, and an unknown id does nothing.
 */
public static void deliveryComplete(IMqttDeliveryToken token){
        MessageToken messageToken=DbChatsManager.getMessageTokenWithTokenId(token.getMessageId());
        if(messageToken!=null){
        CommMessage outMessage=DbChatsManager.getMessage(messageToken.getMessageId());

        // Only the SIGNED to SEALED step is applied; a token already past SIGNED, or one whose
        // message is gone, is removed in the else branch.
        if(outMessage!=null&&messageToken.getStatus()==MessageStatus.SIGNED){
        messageToken.setStatus(MessageStatus.SEALED);
        DbChatsManager.insertMessageToken(messageToken);

        outMessage.setStatus(MessageStatus.SEALED);
        DbChatsManager.updateMessage(outMessage);

        // The message id is passed as both the old and the new id, because no replacement happens
        // here.
        MessageBroadcaster.broadcastMessageStatusChanged(outMessage.getTopic(),outMessage.getId(),outMessage.getId(),false);
        }else{
        DbChatsManager.deleteMessageTokenWithTokenId(token.getMessageId());
        }
        }
        }

/**
 * Seals an uploaded media message by id when it is SIGNED or PENDING, and announces the upload
 * with its id as both the old and the new id. Other states, or an id that is not stored, change
 * nothing.
 */
public static void mediaDeliveryComplete(String messageId){
        CommMessage outMessage=DbChatsManager.getMessage(messageId);

        if(outMessage!=null&&(outMessage.getStatus()==MessageStatus.SIGNED||outMessage.getStatus()==MessageStatus.PENDING)){
        outMessage.setStatus(MessageStatus.SEALED);

        DbChatsManager.updateMessage(outMessage);

        MessageBroadcaster.broadcastFileUploaded(outMessage.getTopic(),messageId,messageId);
        }
        }

}
