/*
 * Sends group requests over MQTT and applies the group responses that come back to the locally
 * stored groups. Each outgoing change request (create, delete, update, remove me) checks
 * connectivity first; offline, it broadcasts a NO_CONNECTION error tagged with its message type
 * instead of sending, otherwise it takes a message id from DbManager, embeds it in the payload and
 * sends to a fixed topic. Every incoming handler returns at once when chats are disabled; those
 * that take a payload read its "m" field with the shared Gson from MyMessageManager, and most then
 * check the status code before changing stored groups through DbManager and the model-level
 * GroupsManager singleton, then broadcast what changed. Several handlers act on a response only
 * when its id is negative, or drop it when the id is non-negative and the owner is the current
 * user. The two list handlers reconcile the whole local set: delete what the server no longer
 * lists, add what is new, and keep the stored group type in step.
 */
package team.uplink.app.model.manager.messages;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.group.AdminPeerGroupsResponse;
import team.uplink.app.mqtt.objects.messages.group.ChangePeerGroupImage;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.CreatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.messages.group.DeleteGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.DeleteGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.DeletePeerGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.GroupsResponse;
import team.uplink.app.mqtt.objects.messages.group.RemoveMeFromGroup;
import team.uplink.app.mqtt.objects.messages.group.RemoveMeFromGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdateGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.UpdateGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdatePeerGroupResponse;

/**
 * Every member is static and the class holds no state of its own. The fully qualified
 * team.uplink.app.model.manager.GroupsManager used throughout is a different class, reached
 * through getInstance(), and must stay fully qualified because the simple name GroupsManager here
 * resolves to this class.
 */
public class GroupsManager {

    /**
     * When offline no message id is taken and nothing is sent; the caller learns of the failure
     * only through the broadcast error tagged CREATE_GROUP. Package-private, so callers outside
     * this package go through the Group overload below.
     */
    static void createGroup(IMqttClient mqttClient, String title, List<String> memberNames, GroupType groupType){
        if(!ConnectionDetector.isConnected()){
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_GROUP);
        } else {
            // The id is taken only on the online path, so each send attempt draws its own id from
            // DbManager and embeds it in the payload.
            long msgId = DbManager.getInstance().getNewMqttMessageId();
            // This is the only send in the class that passes 2 as the last argument; every other
            // send passes 1.
            MyMessageManager.send(mqttClient, "b/m/v1/group_create",
                    MessagePayloadCreator.getBytes(new CreateGroupMessage(title, memberNames, groupType, msgId)),
                    false, 2);
        }
    }

    /**
     * Only the title, the member ids (converted from Group members by UsersHelper) and the group
     * type reach the request; topic, owner and tag of the Group are not sent.
     */
    public static void createGroup(IMqttClient mqttClient, Group group){
        createGroup(mqttClient, group.getTitle(), UsersHelper.getUserIds(group.getMembers()), group.getGroupType());
    }

    /**
     * Identifies the group by its topic alone; the offline case mirrors createGroup, with the
     * error tagged DELETE_GROUP.
     */
    public static void deleteGroup(IMqttClient mqttClient, String topic){
        if(!ConnectionDetector.isConnected()){
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_GROUP);
        } else {
            long msgId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(mqttClient, "b/m/v1/group_delete",
                    MessagePayloadCreator.getBytes(new DeleteGroupMessage(topic, msgId)),
                    false, 1);
        }
    }

    /**
     * Unlike the change requests, there is no connectivity check here and no message id; the
     * payload is a fixed literal converted with String.getBytes(), which uses the platform default
     * charset.
     */
    public static void getMyGroups(IMqttClient mqttClient){
        MyMessageManager.send(mqttClient, "b/m/v1/group_get",
                "g_g".getBytes(), false, 1);
    }

    /**
     * Same pattern as getMyGroups but on the peer topic and with its own fixed literal payload.
     */
    public static void getMyAdminPeerGroups(IMqttClient mqttClient){
        MyMessageManager.send(mqttClient, "b/m/v1/group_get_peer",
                "g_h".getBytes(), false, 1);
    }

    /**
     * Sends owner id and full member id list along with title, so the request carries the complete
     * desired state rather than a diff.
     */
    static void updateGroup(IMqttClient mqttClient, String topic, String title, String ownerId, List<String> membersIds){
        if(!ConnectionDetector.isConnected()){
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_GROUP);
        } else {
            long msgId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(mqttClient, "b/m/v1/group_update",
                    MessagePayloadCreator.getBytes(new UpdateGroupMessage(topic, title, ownerId, membersIds, msgId)),
                    false, 1);
        }
    }

    /**
     * Pulls every field for the request from the Group, converting its member objects to ids via
     * UsersHelper.
     */
    public static void updateGroup(IMqttClient mqttClient, Group group){
        updateGroup(mqttClient, group.getTopic(), group.getTitle(), group.getOwnerId(), UsersHelper.getUserIds(group.getMembers()));
    }

    /**
     * Asks the server to drop the current user from the group with this topic; the offline error
     * is tagged REMOVE_ME_FROM_GROUP.
     */
    public static void removeMeFromGroup(IMqttClient mqttClient, String topic){
        if(!ConnectionDetector.isConnected()){
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.REMOVE_ME_FROM_GROUP);
        } else {
            long msgId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(mqttClient, "b/m/v1/group_remove_me",
                    MessagePayloadCreator.getBytes(new RemoveMeFromGroup(topic, msgId)),
                    false, 1);
        }
    }

    /**
     * Branches on the response's group type. TAG and PEER are handled only when the id is negative
     * and a tag is present; USER and ONE_ON_ONE drop a response whose id is non-negative and whose
     * owner is the current user. In each branch a missing local group is created, subscribed and
     * given a creation message, while an existing one is rebuilt keeping its last-message fields,
     * message count and mute flag. Any other group type leaves the switch with no effect.
     */
    static void handleCreateGroup(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        // getAsJsonObject throws when the payload is not a JSON object, and this method has no
        // try, so such exceptions reach the caller; a missing "m" field makes fromJson return
        // null, handled just below.
        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        CreateGroupResponse createGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, CreateGroupResponse. class);
        if(createGroupResponse == null) {
            return;
        }
        // The status check also receives the response type, so a failed status is handled by
        // MyMessageManager for this message type and the group data is ignored.
        if(!MyMessageManager.isStatusCodeOk(createGroupResponse.getStatusCode(), createGroupResponse.getType())) return;

        // The result of getGroupType drives the rest of the method; a type with no case label
        // falls out of the switch without touching the database.
        switch(createGroupResponse.getGroupType()){
            case TAG:
            case PEER:
                // tags and peers are only created by me
                if(createGroupResponse.getId() < 0L && createGroupResponse.getTag() != null){
                    // The existing row decides between the create path and the update path; both
                    // paths use the topic from the response as the key.
                    Group oldGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                    // New TAG/PEER groups have no member list (null). The creation text is stored
                    // as last message with the current user as its author and a timestamp in
                    // microseconds: System.currentTimeMillis() 2,000 becomes 2,000,000.
                    if(oldGroup == null) {
                        // group doesn't exist yet, create it
                        Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), null,
                                createGroupResponse.getOwnerId(), createGroupResponse.getGroupType(),
                                TagsHelper.getTag(createGroupResponse.getTag()),
                                String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), createGroupResponse.getTitle()),
                                MyUserManager.getInstance().getUsername(), System.currentTimeMillis() * 1000, 0, -1, null, false,
                                createGroupResponse.getCustomFields());
                        // Subscribing takes the whole Group here, whereas handleCreatePeerGroup
                        // subscribes by topic string; both subscribe before inserting.
                        team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(newGroup);
                        team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
                        // save a message to indicate the creation of the group
                        AdminCommMessage adminMsg = AdminCommMessage.createNewGroupCreatedMessage(newGroup.getTopic(),
                                MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                                String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), newGroup.getTitle()),
                                MessageStatus.DELIVERED, 0, null, null);
                        // The admin message is built with a 0 argument and its timestamp is set
                        // only after this insert, so insertMessage sees the object before that
                        // change.
                        DbChatsManager.insertMessage(adminMsg);
                        // Microseconds again, matching the last-message timestamp written into the
                        // Group above, before the message is handed to setLatestMessage.
                        adminMsg.setTimestamp(System.currentTimeMillis() * 1000);
                        // Hands the creation message to the manager as the group's latest message;
                        // the ONE_ON_ONE branch below does not make this call.
                        team.uplink.app.model.manager.GroupsManager.getInstance().setLatestMessage(adminMsg);
                        // notify app to create notification to the user
                        MessageBroadcaster.broadcastGroupCreated(newGroup.getTopic());
                    } else {
                        // group exists so it's an update after creation.
                        Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), null,
                                createGroupResponse.getOwnerId(), createGroupResponse.getGroupType(),
                                TagsHelper.getTag(createGroupResponse.getTag()),
                                oldGroup.getLastMessage(), oldGroup.getLastMessageUsername(), oldGroup.getLastMessageTimestamp(),
                                oldGroup.getMessageCount(), System.currentTimeMillis(), null, oldGroup.isMuted(),
                                createGroupResponse.getCustomFields());
                        // old topic = new topic
                        team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
                        // notify app to create notification to the user
                        MessageBroadcaster.broadcastGroupUpdated(newGroup.getTopic());
                    }
                }
                // Without this break TAG/PEER handling would fall into the USER case.
                break;
            // User groups carry a real member list resolved from the response's member ids.
            case USER:
                // OWNER is the old client ------------ reject -------------------
                if(createGroupResponse.getId() >= 0L && MyUserManager.getInstance().isMyUserId(createGroupResponse.getOwnerId())) {
                    return;
                }

                // If none of the member ids resolve to users the response is dropped entirely,
                // with no create and no update.
                List<User> users = UsersHelper.getUsers(createGroupResponse.getMembers());
                if(users.size() > 0){
                    // Same create-or-update decision as the TAG/PEER branch, keyed by the response
                    // topic.
                    Group oldGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                    if(oldGroup == null) {
                        // group doesn't exist yet, create it
                        Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), users,
                                createGroupResponse.getOwnerId(), createGroupResponse.getGroupType(),
                                null, String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), createGroupResponse.getTitle()),
                                MyUserManager.getInstance().getUsername(), System.currentTimeMillis() * 1000, 0, -1, null, false,
                                createGroupResponse.getCustomFields());
                        // Subscription uses the new Group before it is inserted, as in the
                        // TAG/PEER path.
                        team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(newGroup);
                        team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
                        // save a message to indicate the creation of the group
                        AdminCommMessage adminMsg = AdminCommMessage.createNewGroupCreatedMessage(newGroup.getTopic(),
                                MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                MyUserManager.getInstance().getUsername(),
                                String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), newGroup.getTitle()),
                                MessageStatus.DELIVERED, 0, null, null);
                        // Same order as the TAG/PEER path: insert the message, then set its
                        // microsecond timestamp, then pass it to setLatestMessage.
                        DbChatsManager.insertMessage(adminMsg);
                        adminMsg.setTimestamp(System.currentTimeMillis() * 1000);
                        team.uplink.app.model.manager.GroupsManager.getInstance().setLatestMessage(adminMsg);
                        // notify app to create notification to the user
                        MessageBroadcaster.broadcastGroupCreated(newGroup.getTopic());
                    } else {
                        // group exists so it's an update after creation.
                        // delete it so there is not an issue in the database and insert it again
                        DbManager.getInstance().deleteGroup(oldGroup.getTopic(), false);
                        // The stored row was removed just above with flag false (handleGroups
                        // passes true). oldGroup was read before that removal, so its last
                        // message, count and mute flag still hold the pre-update values copied
                        // here.
                        Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), users,
                                createGroupResponse.getOwnerId(), createGroupResponse.getGroupType(),
                                null, oldGroup.getLastMessage(),
                                oldGroup.getLastMessageUsername(), oldGroup.getLastMessageTimestamp(), oldGroup.getMessageCount(),
                                System.currentTimeMillis(), null, oldGroup.isMuted(),
                                createGroupResponse.getCustomFields());
                        // old topic = new topic
                        team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
                        // create messages according to the users that have been deleted or added to the group
                        GroupsHelper.insertUpdateMessages(oldGroup, createGroupResponse.getTitle(),
                                createGroupResponse.getMembers(), createGroupResponse.getOwnerId());
                        // notify app to create notification to the user
                        MessageBroadcaster.broadcastGroupUpdated(newGroup.getTopic());
                    }
                }
                // Without this break USER handling would fall into ONE_ON_ONE.
                break;
            // One-on-one groups gate on the fixed member list and store it serialized with a new
            // Gson instance in the Group.
            case ONE_ON_ONE:
                // OWNER is the old client ------------ reject -------------------
                if(createGroupResponse.getId() >= 0L && MyUserManager.getInstance().isMyUserId(createGroupResponse.getOwnerId())){
                    return;
                }
                // If none of the fixed members resolve, the response is ignored.
                List<User> oneToOneUsers = UsersHelper.getUsers(createGroupResponse.getFixedMembers());
                if(oneToOneUsers.size() > 0){
                    // Create or update, keyed by the response topic as in the other branches.
                    Group oldGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                    // The new group starts with a null last message and a last-message timestamp
                    // of -1, unlike the other branches which seed the creation text.
                    if(oldGroup == null) {
                        // group doesn't exist yet, create it
                        Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), oneToOneUsers,
                                createGroupResponse.getOwnerId(), createGroupResponse.getGroupType(),
                                null, null, // no lastmessage now
                                MyUserManager.getInstance().getUsername(), -1, 0, -1,
                                new Gson().toJson(createGroupResponse.getFixedMembers()), false,
                                createGroupResponse.getCustomFields());
                        // 1-1 groups have a specific title
                        newGroup.setTitle(GroupsHelper.setGroupTitle(newGroup));
                        // The title is replaced by GroupsHelper.setGroupTitle before subscribing
                        // and inserting, so the stored title is the derived one rather than the
                        // response title.
                        team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(newGroup);
                        team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
                        // save a message to indicate the creation of the group
                        AdminCommMessage adminCommMessage = AdminCommMessage.createNewGroupCreatedMessage(newGroup.getTopic(),
                                MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                MyUserManager.getInstance().getUsername(),
                                String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), newGroup.getTitle()),
                                MessageStatus.DELIVERED, 0, null, null);
                        // The creation message is stored, but unlike the TAG/PEER and USER paths
                        // it is not passed to setLatestMessage.
                        DbChatsManager.insertMessage(adminCommMessage);
                        // notify app to create notification to the user
                        MessageBroadcaster.broadcastGroupCreated(newGroup.getTopic());
                    } else {
                        // group exists so it's an update after creation.
                        // delete it so there is not an issue in the database and insert it again
                        DbManager.getInstance().deleteGroup(oldGroup.getTopic(), false);
                        // Here the member list comes from getMembers while the branch guard
                        // checked getFixedMembers; the fixed members are stored as JSON as on
                        // create. No update messages are inserted for this type.
                        Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(),
                                UsersHelper.getUsers(createGroupResponse.getMembers()),
                                createGroupResponse.getOwnerId(), createGroupResponse.getGroupType(),
                                null, oldGroup.getLastMessage(),
                                oldGroup.getLastMessageUsername(), oldGroup.getLastMessageTimestamp(), oldGroup.getMessageCount(),
                                System.currentTimeMillis(),
                                new Gson().toJson(createGroupResponse.getFixedMembers()), oldGroup.isMuted(),
                                createGroupResponse.getCustomFields());
                        // 1-1 groups have a specific title
                        newGroup.setTitle(GroupsHelper.setGroupTitle(newGroup));
                        // old topic = new topic
                        team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
                        // notify app to create notification to the user
                        MessageBroadcaster.broadcastGroupUpdated(newGroup.getTopic());
                    }
                }
                // Last case; exits the switch.
                break;
        }
    }

    /**
     * Applies another client's group edit: only a negative id is handled, only when the group
     * exists locally, and only title and custom fields change; members and owner stay as stored.
     */
    static void handleUpdateGroup(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        UpdateGroupResponse updateGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, UpdateGroupResponse. class);
        // A null response (no "m" field) or a failed status is ignored.
        if(updateGroupResponse != null && MyMessageManager.isStatusCodeOk(updateGroupResponse.getStatusCode(), updateGroupResponse.getType())){
            // only update not mine status codes
            if(updateGroupResponse.getId() < 0L){
                // Groups not stored locally are not created from an update.
                Group group = DbManager.getInstance().getGroup(updateGroupResponse.getTopic());
                // only update other user status codes
                if(group != null){
                    // The response title is set first because setGroupTitle reads the group and
                    // its return value becomes the stored title; swapping these two lines would
                    // derive the title from the stale value.
                    group.setTitle(updateGroupResponse.getTitle());
                    group.setTitle(GroupsHelper.setGroupTitle(group));
                    group.setCustomFields(updateGroupResponse.getCustomFields());
                    // The edited object is passed back to insertGroup, then the update is
                    // broadcast by topic.
                    team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(group);
                    MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                }
            }
        }
    }

    /**
     * Removes a deleted group locally when the response is OK, has a topic, and the group is
     * stored. A negative id always proceeds; a non-negative id proceeds only when the stored owner
     * is someone else. For example id -1 with me as owner deletes, id 5 with another owner
     * deletes, id 5 with me as owner is skipped.
     */
    static void handleDeleteGroup(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        DeleteGroupResponse deleteGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, DeleteGroupResponse. class);
        if(deleteGroupResponse != null && MyMessageManager.isStatusCodeOk(deleteGroupResponse.getStatusCode(), deleteGroupResponse.getType())){
            String topic = deleteGroupResponse.getTopic();
            if(topic != null){
                // The owner is taken from the stored group, not the response, so the check
                // reflects who owned it locally.
                Group oldGroup = DbManager.getInstance().getGroup(topic);
                // there is no need to process it again and create a delete with an error message if it's my old id
                if(oldGroup != null && (deleteGroupResponse.getId() < 0 || !MyUserManager.getInstance().isMyUserId(oldGroup.getOwnerId()))){
                    // Unsubscribes before deleting; the broadcast then uses title and topic from
                    // oldGroup, which was read before the deletion.
                    team.uplink.app.model.manager.GroupsManager.getInstance().unsubscribeFromGroup(topic);
                    team.uplink.app.model.manager.GroupsManager.getInstance().deleteGroup(topic);
                    // notify app to create notification to the user
                    MessageBroadcaster.broadcastGroupDeleted(oldGroup.getTopic(), oldGroup.getTitle());
                }
            }
        }
    }

    /**
     * Handles a peer group creation for this user: anything not PEER, with a non-negative id, or
     * without a tag is dropped. Members are resolved through DbManager.getUsers, the group is
     * subscribed by topic string, and its creation message is stored but not set as latest
     * message.
     */
    static void handleCreatePeerGroup(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        CreateGroupResponse createGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, CreateGroupResponse. class);
        if(createGroupResponse == null) {
            return;
        }
        if(!MyMessageManager.isStatusCodeOk(createGroupResponse.getStatusCode(), createGroupResponse.getType())) return;

        // tags and peers are only created by me
        if(createGroupResponse.getGroupType() != GroupType.PEER || createGroupResponse.getId() >= 0L || createGroupResponse.getTag() == null){
            return;
        }
        // Lookup by the response topic decides create versus update.
        Group oldGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
        // The last-message timestamp is -1 here and the current time in milliseconds goes into the
        // later numeric argument, unlike handleCreateGroup which puts microseconds into the
        // timestamp.
        if(oldGroup == null) {
            // group doesn't exist yet, create it
            Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(),
                    DbManager.getInstance().getUsers(createGroupResponse.getMembers()),
                    createGroupResponse.getOwnerId(), GroupType.PEER,
                    TagsHelper.getTag(createGroupResponse.getTag()),
                    String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), createGroupResponse.getTitle()),
                    MyUserManager.getInstance().getUsername(), -1, 0, System.currentTimeMillis(),
                    null, false, createGroupResponse.getCustomFields()
            );
            // Subscribes by topic string rather than by the Group object.
            team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(createGroupResponse.getTopic());
            team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
            // save a message to indicate the creation of the group
            AdminCommMessage adminCommMessage = AdminCommMessage.createNewGroupCreatedMessage(newGroup.getTopic(),
                    MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                    String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), newGroup.getTitle()),
                    MessageStatus.DELIVERED, 0, null, null);
            // Stored as a delivered admin message; no setLatestMessage call follows in this path.
            DbChatsManager.insertMessage(adminCommMessage);
            // notify app to create notification to the user
            MessageBroadcaster.broadcastGroupCreated(newGroup.getTopic());
        } else {
            // group exists so it's an update after creation.
            Group newGroup = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(),
                    DbManager.getInstance().getUsers(createGroupResponse.getMembers()),
                    createGroupResponse.getOwnerId(), GroupType.PEER,
                    TagsHelper.getTag(createGroupResponse.getTag()),
                    oldGroup.getLastMessage(), oldGroup.getLastMessageUsername(), oldGroup.getLastMessageTimestamp(),
                    oldGroup.getMessageCount(), System.currentTimeMillis(), null, oldGroup.isMuted(),
                    createGroupResponse.getCustomFields());
            // old topic = new topic, latest message is kept
            team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(newGroup);
            // notify app to create notification to the user
            MessageBroadcaster.broadcastGroupUpdated(newGroup.getTopic());
        }
    }

    /**
     * Admin-side peer group creation, keyed by peer group id rather than topic. Same PEER,
     * negative id and tag guard as handleCreatePeerGroup. A new group is stored through
     * insertAdminPeerGroup and subscribed with a wildcard; an existing one goes to
     * updateAdminPeerGroup together with the stored Group.
     */
    static void handleCreatePeerGroupAdmin(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        CreatePeerGroupAdminResponse createGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, CreatePeerGroupAdminResponse. class);
        if(createGroupResponse == null) {
            return;
        }
        if(!MyMessageManager.isStatusCodeOk(createGroupResponse.getStatusCode(), createGroupResponse.getType())) return;

        // tags and peers are only created by me
        if(createGroupResponse.getGroupType() != GroupType.PEER || createGroupResponse.getId() >= 0L || createGroupResponse.getTag() == null){
            return;
        }
        // The lookup goes through getGroup with the peer group id, while the other admin handlers
        // use getAdminPeerGroup.
        Group oldGroup = DbManager.getInstance().getGroup(createGroupResponse.getPeerGroupId());
        if(oldGroup == null) {
            // After inserting, the subscription uses peerGroupId + "/#"; in MQTT "#" is the
            // multi-level wildcard, matching the peer group id topic and every topic below it.
            team.uplink.app.model.manager.GroupsManager.getInstance().insertAdminPeerGroup(createGroupResponse);
            // subscribe to all peer topics
            team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroup(createGroupResponse.getPeerGroupId()+"/#");
            // notify app to create notification to the user
            MessageBroadcaster.broadcastGroupCreated(createGroupResponse.getPeerGroupId());
        } else {
            // group exists so it's an update after creation.
            team.uplink.app.model.manager.GroupsManager.getInstance().updateAdminPeerGroup(createGroupResponse, oldGroup);
            // notify app to create notification to the user
            MessageBroadcaster.broadcastGroupUpdated(createGroupResponse.getPeerGroupId());
        }
    }

    /**
     * Applies another client's change to a peer group by rebuilding the Group: title, members (the
     * admin ids resolved to users) and custom fields come from the response, while topic, owner,
     * tag, last-message fields, count and mute flag are kept from the stored group.
     */
    static void handleUpdatePeerGroup(String payload){
        // someone added another admin
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        UpdatePeerGroupResponse updatePeerAdminResponse = MyMessageManager.getInstance().getGson().fromJson(msg, UpdatePeerGroupResponse. class);

        // A null response or failed status is ignored.
        if(updatePeerAdminResponse != null && MyMessageManager.isStatusCodeOk(updatePeerAdminResponse.getStatusCode(), updatePeerAdminResponse.getType())){
            // only update not mine status codes
            if(updatePeerAdminResponse.getId() < 0L){
                Group group = DbManager.getInstance().getGroup(updatePeerAdminResponse.getTopic());
                // only update other user status codes
                if(group != null){
                    // The type is written as PEER regardless of the stored value, and the numeric
                    // argument that update paths fill with the current time is refreshed here.
                    team.uplink.app.model.manager.GroupsManager.getInstance().insertGroup(new Group(
                            group.getTopic(), updatePeerAdminResponse.getTitle(),
                            DbManager.getInstance().getUsers(updatePeerAdminResponse.getAdminIds()),
                            group.getOwnerId(), GroupType.PEER, group.getTag(),
                            group.getLastMessage(), group.getLastMessageUsername(), group.getLastMessageTimestamp(),
                            group.getMessageCount(), System.currentTimeMillis(), null, group.isMuted(),
                            updatePeerAdminResponse.getCustomFields()));

                    // Broadcasts with the stored topic, which is also the key used for the rebuilt
                    // group.
                    MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                }
            }
        }
    }

    /**
     * Applies another client's change to an admin peer group: negative id only, looked up as a
     * PeerGroup by peer group id, and the merge of response into stored data is left to
     * updateAdminPeerGroup.
     */
    static void handleUpdatePeerGroupAdmin(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        UpdatePeerGroupAdminResponse updatePeerAdminResponse = MyMessageManager.getInstance().getGson().fromJson(msg, UpdatePeerGroupAdminResponse. class);

        if(updatePeerAdminResponse != null && MyMessageManager.isStatusCodeOk(updatePeerAdminResponse.getStatusCode(), updatePeerAdminResponse.getType())){
            // only update not mine status codes
            if(updatePeerAdminResponse.getId() < 0L){
                // Unlike handleCreatePeerGroupAdmin, this lookup uses getAdminPeerGroup, returning
                // a PeerGroup.
                PeerGroup group = DbManager.getInstance().getAdminPeerGroup(updatePeerAdminResponse.getPeerGroupId());
                // only update other user status codes
                if(group != null){
                    // The broadcast below uses the stored group's topic, not the peer group id
                    // from the response.
                    team.uplink.app.model.manager.GroupsManager.getInstance().updateAdminPeerGroup(updatePeerAdminResponse, group);

                    // notify app to create notification to the user
                    MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                }
            }
        }
    }

    // when an admin deletes the peer group
    static void handleDeletePeerGroupAdmin(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        // Unlike handleDeleteGroup, there is no id or owner check: any OK response for a stored
        // admin peer group deletes it, and this method makes no unsubscribe call of its own.
        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        DeletePeerGroupResponse deletePeerGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, DeletePeerGroupResponse. class);
        if(deletePeerGroupResponse != null && MyMessageManager.isStatusCodeOk(deletePeerGroupResponse.getStatusCode(), deletePeerGroupResponse.getType())){
            // The peer group id serves as the key for both lookup and deletion.
            String topic = deletePeerGroupResponse.getPeerGroupId();
            if(topic != null){
                PeerGroup oldGroup = DbManager.getInstance().getAdminPeerGroup(topic);
                if(oldGroup != null){
                    // oldGroup was read before deletion, so its topic and title remain available
                    // for the broadcast.
                    team.uplink.app.model.manager.GroupsManager.getInstance().deleteAdminPeerGroup(topic);
                    // notify app to create notification to the user
                    MessageBroadcaster.broadcastGroupDeleted(oldGroup.getTopic(), oldGroup.getTitle());
                }
            }
        }
    }

    /**
     * Reconciles the full group list from the server with the stored groups in three steps: remove
     * stored groups the server no longer lists, update the group type of groups present on both
     * sides, and insert groups that are new. Any exception inside the try, including a null list
     * from the response, is passed to handleError as GROUPS and printed.
     */
    static void handleGroups(IMqttClient mqttClient, String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        try {
            JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
            GroupsResponse groupsResponse = MyMessageManager.getInstance().getGson().fromJson(msg, GroupsResponse.class);
            if (groupsResponse == null) return;
            if(!MyMessageManager.isStatusCodeOk(groupsResponse.getStatusCode(), groupsResponse.getType())) return;

            // getGroups() is dereferenced here, so a response without a list throws and ends in
            // the catch below.
            Log.i("groups size", "size: " + groupsResponse.getGroups().size());

            // This snapshot is read once and used by both loops; groups deleted in the first loop
            // stay in it, but they never match in the second loop because they are absent from the
            // server list.
            List<Group> oldGroups = DbManager.getInstance().getGroups();
            // first search for old deleted groups
            for(int i = 0; i < oldGroups.size(); i++){
                // PEER groups of other owners are skipped here
                boolean deleteIt = oldGroups.get(i).getGroupType() == GroupType.PEER && !MyUserManager.getInstance().isMyUserId(oldGroups.get(i).getOwnerId());
                // When deleteIt is true (a PEER group owned by someone else) the group is skipped,
                // so such groups are never removed by this sync even if the server omits them.
                if(deleteIt) continue;
                String topic = oldGroups.get(i).getTopic();
                // Linear search: for example stored topics A, B, C against server topics A, C
                // leaves deleted true only for B.
                boolean deleted = true;
                for(GroupIf group : groupsResponse.getGroups()) {
                    if (group.getTopic().equals(topic)) {
                        deleted = false;
                        break;
                    }
                }
                // delete groups that are in my database but not in the retrieved groups
                if(deleted){
                    // Deletion passes true as the second argument, where the create handlers pass
                    // false, and is followed by unsubscribing from the same topic.
                    DbManager.getInstance().deleteGroup(oldGroups.get(i).getTopic(), true);
                    // unsubscribe to the old group
                    team.uplink.app.model.manager.GroupsManager.getInstance().unsubscribeFromGroup(oldGroups.get(i).getTopic());
                }
            }

            // insert new groups
            ArrayList<GroupIf> newGroupInserts = new ArrayList<>();
            // Reset for each server group before the inner search.
            boolean shouldInsert;
            for(GroupIf group : groupsResponse.getGroups()){
                String topic = group.getTopic();
                shouldInsert = true;
                for(int i = 0; i < oldGroups.size(); i++) {
                    // Each server topic is compared with every stored topic, so the two loops cost
                    // stored × server comparisons.
                    if (topic.equals(oldGroups.get(i).getTopic())) {
                        // group type is only editable by the server. Check if it has changed
                        if(group.getGroupType() != oldGroups.get(i).getGroupType()){
                            // For groups present on both sides only the group type is synced,
                            // written straight through DbManager; title, members and other fields
                            // changed on the server are not applied here.
                            oldGroups.get(i).setGroupType(group.getGroupType());
                            DbManager.getInstance().insertGroup(oldGroups.get(i));
                        }
                        shouldInsert = false;
                        break;
                    }
                }
                // Only server groups with no stored counterpart reach this block.
                if(shouldInsert){
                    // mark the custom fields entry when it's missing
                    if(group.getCustomFields() == null || group.getCustomFields().get("") == null){
                        JsonObject customFields = new JsonObject();
                        customFields.addProperty("", true);
                        group.setCustomFields(customFields);
                    }
                    // The title is passed through GroupsHelper.setGroupTitle before insertion, as
                    // the create handlers do for one-on-one groups.
                    group.setTitle(GroupsHelper.setGroupTitle(group));
                    newGroupInserts.add(group);
                }
            }
            // Skips insertion and latest-message handling when nothing is new.
            if(newGroupInserts.size() > 0){
                // insert groups into the database
                team.uplink.app.model.manager.GroupsManager.getInstance().insertGroupsIf(newGroupInserts, mqttClient);
                for(GroupIf newGroup : newGroupInserts) {
                    // insert latest messages into database if new or change it
                    switch (newGroup.getGroupType()) {
                        case TAG:
                        case PEER:
                        case USER:
                        case ONE_ON_ONE:
                            // Only groups whose latest message and its text are both non-null set
                            // a latest message; the four listed types share this rule and any
                            // other type is skipped.
                            if(newGroup.getLatestMessage() != null && newGroup.getLatestMessage().getMessage() != null)
                                team.uplink.app.model.manager.GroupsManager.getInstance().setLatestMessage(newGroup.getLatestMessage());
                            break;
                    }
                }
            }

            // resubscribe to mqtt topics
            MyUserManager.getInstance().resubscribe(mqttClient);
            // Runs after resubscribe on every successful sync; the broadcast lists topics of newly
            // inserted groups only, so it is empty when nothing was added.
            MessageBroadcaster.broadcastGroupsReceived(GroupsHelper.getTopics(newGroupInserts));

        } catch (Exception e){
            // Errors are reported under the GROUPS type and printed; no partial changes made
            // before the exception are rolled back here.
            MyMessageManager.handleError(MessageType.GROUPS, e);
            e.printStackTrace();
        }
    }

    /**
     * Reconciles the admin peer groups with the server list, keyed by peer group id. Parsing
     * happens before the try, so a malformed payload throws out of this method, while
     * deserialization and the sync itself are covered by the catch.
     */
    static void handleAdminPeerGroups(IMqttClient mqttClient, String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        try {
            AdminPeerGroupsResponse groupsResponse = gson.fromJson(msg, AdminPeerGroupsResponse.class);
            if (groupsResponse == null) return;
            if(!MyMessageManager.isStatusCodeOk(groupsResponse.getStatusCode(), groupsResponse.getType())) return;

            Log.i("peer groups size", "size: " + groupsResponse.getGroups().size());

            // Unlike handleGroups, deleted entries are removed from this list so the second loop
            // only sees groups that remain.
            List<PeerGroup> oldGroups = DbManager.getInstance().getAdminPeerGroups();
            // first search for old deleted groups
            for(int i = 0; i < oldGroups.size(); i++){
                PeerGroup oldGroup = oldGroups.get(i);
                String topic = oldGroup.getPeerGroupId();
                boolean deleted = true;
                // A null peer group id on a server entry would throw here and end in the catch.
                for(AdminPeerGroupIf group : groupsResponse.getGroups()) {
                    if (group.getPeerGroupId().equals(topic)) {
                        deleted = false;
                        break;
                    }
                }
                // delete groups that are in my database but not in the retrieved groups
                if(deleted){
                    team.uplink.app.model.manager.GroupsManager.getInstance().deleteAdminPeerGroup(topic);
                    // Removing shifts the next element into index i, so i is decremented to
                    // revisit it: for [P1, P2, P3] with P1 gone, P1 is removed, i goes to -1, the
                    // loop increments it to 0 and P2 is checked.
                    oldGroups.remove(i);
                    i--;
                }
            }

            // insert new groups
            ArrayList<AdminPeerGroupIf> newGroupInserts = new ArrayList<>();
            for(AdminPeerGroupIf group : groupsResponse.getGroups()){
                boolean shouldInsert = true;
                String topic = group.getPeerGroupId();
                for(int i = 0; i < oldGroups.size(); i++) {
                    PeerGroup oldGroup = oldGroups.get(i);
                    if (topic.equals(oldGroup.getPeerGroupId())) {
                        // group type is only editable by the server. Check if it has changed
                        if(group.getGroupType() != oldGroup.getGroupType()){
                            oldGroup.setGroupType(group.getGroupType());
                            DbManager.getInstance().insertGroup(oldGroup);
                        }
                        shouldInsert = false;
                        break;
                    }
                }
                // New groups are collected for one batch insert; existing ones are updated one by
                // one.
                if(shouldInsert){
                    newGroupInserts.add(group);
                } else {
                    AdminPeerGroupIf updatedGroup = group;
                    // The PeerGroup is read again from DbManager, after a possible group type
                    // write above, and passed with the server data to updateAdminPeerGroup.
                    PeerGroup oldGroup = DbManager.getInstance().getAdminPeerGroup(updatedGroup.getPeerGroupId());
                    team.uplink.app.model.manager.GroupsManager.getInstance().updateAdminPeerGroup(updatedGroup, oldGroup);
                }
            }
            if(newGroupInserts.size() > 0){
                // Collects one wildcard subscription per new peer group so all are subscribed in a
                // single call.
                ArrayList<String> topics = new ArrayList<>();
                // insert groups into the database
                team.uplink.app.model.manager.GroupsManager.getInstance().insertAdminPeerGroupsIf(newGroupInserts);
                for(AdminPeerGroupIf newGroup: newGroupInserts) {
                    // I am subscribing to all group topics
                    topics.add(newGroup.getPeerGroupId()+"/#");
                    // Each detail of a peer group may carry its own latest message; only those
                    // with non-null text are set.
                    for(AdminPeerGroupDetail detail: newGroup.getDetails()) {
                        if (detail.getLatestMessage() != null && detail.getLatestMessage().getMessage() != null)
                            team.uplink.app.model.manager.GroupsManager.getInstance().setLatestMessage(detail.getLatestMessage());
                    }
                }
                // Always true when reached, since each new group adds one topic.
                if(topics.size() > 0){
                    // Subscribe to the real time events
                    team.uplink.app.model.manager.GroupsManager.getInstance().subscribeToGroupTopics(topics, mqttClient);
                }
            }

            // Runs even when nothing was added, broadcasting an empty topic list in that case.
            MessageBroadcaster.broadcastAdminPeerGroupsReceived(GroupsHelper.getAdminPeerGroupTopics(newGroupInserts));

        } catch (Exception e){
            // Same error reporting as handleGroups, under the GROUPS type.
            MyMessageManager.handleError(MessageType.GROUPS, e);
            e.printStackTrace();
        }
    }

    /**
     * Takes a topic rather than a payload and is public. Setting a fresh image timestamp in
     * milliseconds on the stored group marks its image as changed; exceptions are sent to Firebase
     * Crashlytics and not rethrown, in which case no broadcast is sent.
     */
    public static void handleGroupImageUpdated(String topic){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        if(topic != null){
            try {
                // An unknown topic does nothing and broadcasts nothing.
                Group group = DbManager.getInstance().getGroup(topic);
                if(group != null){
                    // add a timestamp, so I know that I must download a new image
                    group.setImageTimestamp(System.currentTimeMillis());
                    // Written directly through DbManager, not through the model-level manager.
                    DbManager.getInstance().insertGroup(group);
                    MessageBroadcaster.broadcastGroupUpdated(topic);
                }
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Payload variant of handleGroupImageUpdated: the whole parse is inside the try, so malformed
     * JSON is recorded to Crashlytics instead of propagating, and no status code is checked.
     */
    static void handlePeerGroupImageUpdated(String payload){
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        try {
            JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
            ChangePeerGroupImage changeImagePeerGroup = MyMessageManager.getInstance().getGson().fromJson(msg, ChangePeerGroupImage. class);
            // A response without a topic is ignored.
            if(changeImagePeerGroup != null && changeImagePeerGroup.getTopic() != null){
                Group group = DbManager.getInstance().getGroup(changeImagePeerGroup.getTopic());
                if(group != null){
                    // add a timestamp, so I know that I must download a new image
                    group.setImageTimestamp(System.currentTimeMillis());
                    // Same timestamp marker and direct DbManager write as handleGroupImageUpdated,
                    // then a broadcast with the response topic.
                    DbManager.getInstance().insertGroup(group);
                    MessageBroadcaster.broadcastGroupUpdated(changeImagePeerGroup.getTopic());
                }
            }
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles a member leaving a group. If the member is the current user, the stored group is
     * deleted through the model-level manager and a deletion broadcast sent. Otherwise the
     * member's association with the group is removed, the group's notification count incremented,
     * an admin message recording the removal stored, and two broadcasts sent. The response must be
     * OK and carry a member id.
     */
    static void handleRemoveMeFromGroup(String payload) {
        // user has disabled chats functionality so we should not process this message
        if(!MyUserManager.getInstance().areChatsEnabled()) return;

        JsonElement msg = JsonParser.parseString(payload).getAsJsonObject().get("m");
        RemoveMeFromGroupResponse removeMeFromGroupResponse = MyMessageManager.getInstance().getGson().fromJson(msg, RemoveMeFromGroupResponse. class);

        // The member id is checked for null here because both branches use it as a key.
        if(removeMeFromGroupResponse != null && MyMessageManager.isStatusCodeOk(removeMeFromGroupResponse.getStatusCode(), removeMeFromGroupResponse.getType()) && removeMeFromGroupResponse.getMemberId() != null){
            // I have been removed from the group, so delete the group in the app
            if(MyUserManager.getInstance().isMyUserId(removeMeFromGroupResponse.getMemberId())){
                // If the group is not stored, nothing happens for the current user's own removal.
                Group group = DbManager.getInstance().getGroup(removeMeFromGroupResponse.getTopic());
                if(group != null){
                    // No explicit unsubscribe is made in this method before deletion.
                    team.uplink.app.model.manager.GroupsManager.getInstance().deleteGroup(group.getTopic());
                    // notify the user
                    MessageBroadcaster.broadcastGroupDeleted(group.getTopic(), group.getTitle());
                }
            } else {
                // The other-member branch does not look up the group first; it acts on the
                // response topic directly.
                User user = DbManager.getInstance().getUser(removeMeFromGroupResponse.getMemberId());
                // remove user from this group
                DbManager.getInstance().deleteGroupUserAssoc(removeMeFromGroupResponse.getTopic(),
                        removeMeFromGroupResponse.getMemberId());
                // create notification
                NotificationsManager.getInstance().incrementGroupNotification(removeMeFromGroupResponse.getTopic());
                // insert a message to the database
                String message = user.getName() + " "+ MyApplication.Companion.getContext().getString(R.string.removed_from_group_others);
                // The removal text is the member's name followed by the localized
                // removed_from_group_others string, stored with type GROUP_USER_REMOVE and the
                // removed member id; insertMessage returns the id used by both broadcasts.
                String msgId = DbChatsManager.insertMessage(AdminCommMessage.createNewMessage(
                        removeMeFromGroupResponse.getTopic(), MyUserManager.getInstance().getClientId(),
                        MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                        message, MessageStatus.DELIVERED, 0L,
                        AdminMessageType.GROUP_USER_REMOVE, removeMeFromGroupResponse.getMemberId()));
                // notify the app about the messages
                ArrayList<String> removedUsers = new ArrayList<>();
                // The broadcast takes a list, here holding the single removed member id.
                removedUsers.add(removeMeFromGroupResponse.getMemberId());
                // Two broadcasts: first the removal with false as the second argument and the
                // stored message id, then the received message with the same id.
                MessageBroadcaster.broadcastRemovedUserFromGroup(removeMeFromGroupResponse.getTopic(), false, removedUsers, msgId);
                MessageBroadcaster.broadcastReceivedMessage(msgId);
            }
        }
    }
}
