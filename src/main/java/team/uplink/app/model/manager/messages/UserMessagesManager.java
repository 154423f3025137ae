/*
 * Builds and sends the user-related MQTT requests and handles their responses. Each request puts
 * its arguments into a message object, serializes it with MessagePayloadCreator and passes it with
 * a fixed topic to MyMessageManager.send. Three requests first check ConnectionDetector and, when
 * offline, broadcast a NO_CONNECTION error instead of sending. Each handler parses the raw JSON,
 * takes its m member, maps it with the shared Gson and checks the status code. It then updates
 * DbManager or MyUserManager and tells the app through MessageBroadcaster. Exceptions inside the
 * try go to MyMessageManager.handleError under the handler's own message type.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.OfficeTimeIf;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordMessage;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordResponse;
import team.uplink.app.mqtt.objects.messages.user.ReportUserMessage;
import team.uplink.app.mqtt.objects.messages.user.ReportUserResponse;
import team.uplink.app.mqtt.objects.messages.user.UpdateUserMessage;
import team.uplink.app.mqtt.objects.messages.user.UserConfigJsonValueResponse;
import team.uplink.app.mqtt.objects.messages.user.UserConfigMessage;
import team.uplink.app.mqtt.objects.messages.user.UserCreatedResponse;
import team.uplink.app.mqtt.objects.messages.user.UserDeletedResponse;
import team.uplink.app.mqtt.objects.messages.user.UserProfileMessage;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.objects.messages.user.UserUpdatedResponse;
import team.uplink.app.mqtt.objects.messages.user.UsersMessage;
import team.uplink.app.mqtt.objects.messages.user.UsersResponse;
import team.uplink.app.mqtt.util.MessageUtils;

/**
 * All members are static and the class holds no state; the shared state lives in MyMessageManager,
 * MyUserManager and DbManager.
 */
public class UserMessagesManager {

    // region Requests

    /**
     * Gets the profile of a user.
     *
     * @param client The MQTT client, or null to send through the service.
     * @param userId The id of the user.
     */
    public static void getUserProfile(IMqttClient client, String userId) {
        MyMessageManager.send(client, "b/m/v1/user_profile",
                MessagePayloadCreator.getBytes(new UserProfileMessage(userId)), false, 1);
    }

    /**
     * Gets the users, all of them or those of one tag.
     *
     * @param client The MQTT client, or null to send through the service.
     * @param tagId The tag, or null for all users.
     */
    public static void getUsers(IMqttClient client, String tagId) {
        MyMessageManager.send(client, "b/m/v1/user_get",
                MessagePayloadCreator.getBytes(new UsersMessage(tagId)), false, 1);
    }

    /**
     * Gets or sets parts of the user's config; a value is sent to be stored under the given flags.
     */
    public static void getUserConfig(IMqttClient client, String key, JsonElement value, boolean topics,
                                     boolean features, boolean time, boolean system, boolean custom,
                                     boolean links) {
        // Unlike the profile and users requests, this one carries a fresh message id from
        // DbManager, taken just before sending; changePassword, reportUser and updateUser do the
        // same.
        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        MyMessageManager.send(client, "b/m/v1/user_config", MessagePayloadCreator.getBytes(
                new UserConfigMessage(mqttMessageId, key, value, topics, features, time, system, custom, links)),
                false, 1);
    }

    public static void changePassword(IMqttClient client, String oldPassword, String password) {
        // When offline, nothing is sent. The error is broadcast under CHANGE_PASSWORD, the same
        // type handleChangePassword reports its errors under.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CHANGE_PASSWORD);
        } else {
            long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(client, "b/m/v1/user_password", MessagePayloadCreator.getBytes(
                    new ChangePasswordMessage(oldPassword, password, mqttMessageId)), false, 1);
        }
    }

    public static void reportUser(IMqttClient client, String userId, String topic, UserCrime crime) {
        // Same offline rule as changePassword, tagged REPORT_USER.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.REPORT_USER);
        } else {
            long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(client, "b/m/v1/user_report", MessagePayloadCreator.getBytes(
                    new ReportUserMessage(userId, topic, crime, mqttMessageId)), false, 1);
        }
    }

    /**
     * Sets the status of the sender.
     */
    public static void updateUser(IMqttClient client, UserState state) {
        if (!ConnectionDetector.isConnected()) {
            // The offline error is tagged USER_UPDATED_ADMIN, the type handleUserUpdated also uses
            // for its errors.
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.USER_UPDATED_ADMIN);
        } else {
            long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
            // The id put in the message is always the sender's own, taken from MyUserManager.
            MyMessageManager.send(client, "b/m/v1/user_update", MessagePayloadCreator.getBytes(
                    new UpdateUserMessage(mqttMessageId, MyUserManager.getInstance().getUserId(), state)), false, 1);
        }
    }

    // endregion Requests

    // region Response Handling

    /**
     * While resubscribing, the user's own profile goes on as the daily update does: groups, peer groups,
     * news, polls and pinboards are asked for again, and the resubscribe ends.
     */
    public static void handleUserProfile(IMqttClient client, String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        // Parsing and the m lookup sit outside the try, so text that is not a JSON object throws
        // to the caller instead of reaching handleError; every handler below does the same.
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            // Gson returns null when m is absent, and the null check below then does nothing.
            UserProfileResponse response = gson.fromJson(jsonElement, UserProfileResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // Profiles of other users are only broadcast; storing and the resubscribe chain
                // run just for the sender's own profile.
                if (MyUserManager.getInstance().isMyUserId(response.getUserId())) {
                    MyUserManager.getInstance().setMyUserInfo(response);
                    // The feature checks below run after setMyUserInfo has stored the new profile.
                    if (MyMessageManager.getInstance().isResubscribing()) {
                        // The sender's groups are always requested here; peer groups, news,
                        // opinions and pinboards are requested only when their feature check
                        // passes.
                        GroupsManager.getMyGroups(client);
                        if (MyUserManager.getInstance().arePeerGroupsEnabled()) {
                            GroupsManager.getMyAdminPeerGroups(client);
                        }
                        if (MyUserManager.getInstance().areNewsEnabled()) {
                            NewsManager.getNews(client, 4102358400000000L, null);
                        }
                        if (MyUserManager.getInstance().areOpinionsEnabled()) {
                            OpinionsManager.getOpinions(client, 4102358400000000L, null);
                        }
                        if (MyUserManager.getInstance().arePinboardsEnabled()) {
                            PinboardsManager.getMyPinboards(client);
                        }
                        // Cleared after the requests are sent, so a later own-profile response
                        // does not start the chain again.
                        MyMessageManager.getInstance().setResubscribing(false);
                    }
                }
                // Broadcast for every profile that passed the status check, whether it is the
                // sender's own or not.
                MessageBroadcaster.broadcastUserProfile(response);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_PROFILE, e);
        }
    }

    public static void handleUsers(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UsersResponse response = gson.fromJson(jsonElement, UsersResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // With no users in the response, the database is left alone and an empty id list
                // is still broadcast.
                ArrayList<String> ids = new ArrayList<>();
                if (response.getUsers() != null) {
                    // All users are stored before their ids are broadcast, so receivers can look
                    // them up in DbManager by id.
                    DbManager.getInstance().insertUsersIf(response.getUsers());
                    for (UserIf user : response.getUsers()) {
                        ids.add(user.getId());
                    }
                }
                MessageBroadcaster.broadcastUsers(ids);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USERS, e);
        }
    }

    public static void handleChangePassword(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            ChangePasswordResponse response = gson.fromJson(jsonElement, ChangePasswordResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // There is nothing to store. Only the message type is broadcast, so listeners
                // learn that the request succeeded.
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CHANGE_PASSWORD, e);
        }
    }

    public static void handleReportUser(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            ReportUserResponse response = gson.fromJson(jsonElement, ReportUserResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.REPORT_USER, e);
        }
    }

    /**
     * The config flagged as time holds the office time; it is applied to this device. The config flagged as
     * links holds the custom links (a list), which replace the stored ones.
     */
    public static void handleUserConfig(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            // The value's JSON kind picks the path. An object is mapped to
            // UserConfigJsonValueResponse; anything else, including a missing value, goes to the
            // else branch.
            JsonElement value = jsonElement.getAsJsonObject().get(MessageUtils.Messages.User.Config.VALUE);
            if (value != null && value.isJsonObject()) {
                // Only this branch has a typed response; its value member is mapped a second time,
                // to OfficeTimeIf, when the flag is time.
                UserConfigJsonValueResponse response = gson.fromJson(jsonElement, UserConfigJsonValueResponse.class);
                if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    // A failed status returns early, so no USER_CONFIG response is broadcast.
                    return;
                }
                // Only the time flag is acted on here; other flags with an object value go
                // straight on to the broadcast.
                if (MessageUtils.Messages.User.Config.TIME.equals(response.getFlagKey())) {
                    OfficeTimeHelper.getInstance().syncOfficeTime(gson.fromJson(response.getValue(), OfficeTimeIf.class));
                }
            } else {
                // Without a typed response, the status code is mapped straight from its member of
                // m.
                StatusCode statusCode = gson.fromJson(jsonElement.getAsJsonObject().get(MessageUtils.Messages.STATUS_CODE), StatusCode.class);
                if (!MyMessageManager.isStatusCodeOk(statusCode, MessageType.USER_CONFIG)) {
                    return;
                }
                JsonElement flag = jsonElement.getAsJsonObject().get(MessageUtils.Messages.User.Config.FLAG_KEY);
                // Links are replaced only for an array value under the links flag. Example: an
                // empty array clears the stored links, since the table is deleted before the
                // insert.
                if (value != null && value.isJsonArray() && flag != null
                        && MessageUtils.Messages.User.Config.LINKS.equals(flag.getAsString())) {
                    // The TypeToken carries the list's element type, which is erased at runtime;
                    // with a plain List.class, Gson would produce maps instead of CustomLink
                    // objects.
                    List<CustomLink> links = gson.fromJson(value, new TypeToken<List<CustomLink>>() {}.getType());
                    // The delete comes first so that links missing from the new list do not stay
                    // behind.
                    DbManager.getInstance().deleteCustomLinksTable();
                    DbManager.getInstance().insertCustomLinks(links);
                }
            }
            // Reached from either branch once the status is OK, whether or not anything was
            // stored.
            MessageBroadcaster.broadcastMinionResponse(MessageType.USER_CONFIG);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_CONFIG, e);
        }
    }

    public static void handleUserCreated(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UserCreatedResponse response = gson.fromJson(jsonElement, UserCreatedResponse.class);
            // A response without a user is ignored even when its status is OK.
            if (response != null && response.getUser() != null
                    && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // Stored before the broadcast, so receivers find the user in the database.
                DbManager.getInstance().insertUserIf(response.getUser());
                MessageBroadcaster.broadcastUserCreated(response.getUser().getId());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_CREATED_ADMIN, e);
        }
    }

    public static void handleUserUpdated(IMqttClient client, String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UserUpdatedResponse response = gson.fromJson(jsonElement, UserUpdatedResponse.class);
            if (response != null && response.getUser() != null
                    && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                DbManager.getInstance().insertUserIf(response.getUser());
                // When the updated user is the sender, the sender's full profile is requested
                // again with the same client.
                if (MyUserManager.getInstance().isMyUserId(response.getUser().getId())) {
                    getUserProfile(client, response.getUser().getId());
                }
                MessageBroadcaster.broadcastUserUpdated(response.getUser().getId());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_UPDATED_ADMIN, e);
        }
    }

    public static void handleUserDeleted(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UserDeletedResponse response = gson.fromJson(jsonElement, UserDeletedResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                DbManager.getInstance().deleteUser(response.getUserId());
                // The user row is deleted in every case; the user's messages are removed only when
                // the response asks for it.
                if (response.isDeleteAllMessages()) {
                    DbChatsManager.deleteMessagesOfUser(response.getUserId());
                }
                MessageBroadcaster.broadcastUserDeleted(response.getUserId());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_DELETED_ADMIN, e);
        }
    }

    /**
     * A user's picture changed: a new timestamp tells the views to download it again.
     */
    public static void handleUserImageUpdated(String message) {
        // Unlike the other handlers, this one needs no Gson: it reads the id straight from m.
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            // A missing id member throws inside the try and reaches handleError.
            String userId = jsonElement.getAsJsonObject().get(MessageUtils.Messages.User.Image.ID).getAsString();
            User user = DbManager.getInstance().getUser(userId);
            // A user that is not in the database is skipped, and nothing is stored or broadcast.
            if (user != null) {
                // The local time is taken as the picture's timestamp; the picture itself is not
                // fetched here.
                user.setImageTimestamp(System.currentTimeMillis());
                DbManager.getInstance().insertUser(user);
                // Reuses the user-updated broadcast rather than a separate image broadcast.
                MessageBroadcaster.broadcastUserUpdated(userId);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_IMAGE, e);
        }
    }

    /**
     * The sender was added to a tag: what the sender may see changed, so the basic data is loaded again.
     */
    public static void handleAddedToTag(IMqttClient client) {
        MyUserManager.getInstance().updateBasicInfo(client);
    }

    /**
     * The sender was removed from a tag: what the sender may see changed, so the basic data is loaded again.
     */
    public static void handleRemovedFromTag(IMqttClient client) {
        // Does exactly what handleAddedToTag does; the reload does not depend on which tag
        // changed.
        MyUserManager.getInstance().updateBasicInfo(client);
    }

    // endregion Response Handling
}
