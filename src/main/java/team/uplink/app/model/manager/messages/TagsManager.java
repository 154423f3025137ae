package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.tags.AddTagsMessage;
import team.uplink.app.mqtt.objects.messages.tags.AddTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.AllTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.MyTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.RemoveTagsMessage;
import team.uplink.app.mqtt.objects.messages.tags.RemoveTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.TagCreated;
import team.uplink.app.mqtt.objects.messages.tags.TagDeleted;

public class TagsManager {

    /**
     * Gets the sender's tags.
     *
     * @param client The MQTT client.
     */
    public static void getMyTags(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/tag_request_mine", "t_r".getBytes(), false, 1);
    }

    /**
     * Gets all the company's tags.
     *
     * @param client The MQTT client.
     */
    public static void getAllTags(IMqttClient client) {
        MyMessageManager.send(client, "b/m/v1/tag_request_all", "t_g".getBytes(), false, 1);
    }

    /**
     * Adds one or more tags to the sender.
     *
     * @param client The MQTT client.
     * @param tags The List of tags.
     */
    public static void addTags(IMqttClient client, List<String> tags) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.ADD_TAGS);
        } else {
            long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(client, "b/m/v1/tag_add", MessagePayloadCreator.getBytes(new AddTagsMessage(tags, mqttMessageId)),false, 1);
        }
    }

    /**
     * Removes one or more tags from the sender.
     *
     * @param client The MQTT client.
     * @param tags The List of tags.
     */
    public static void removeTags(IMqttClient client, List<String> tags) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.REMOVE_TAGS);
        } else {
            long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
            MyMessageManager.send(client, "b/m/v1/tag_remove", MessagePayloadCreator.getBytes(new RemoveTagsMessage(tags, mqttMessageId)),false, 1);
        }
    }

    /**
     * Handles the callback from the server following a request to get the sender's tags.
     *
     * @param message The server response.
     */
    public static void handleMyTags(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            MyTagsResponse response = gson.fromJson(jsonElement, MyTagsResponse.class);
            if (response != null) {
                if (MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    DbTagsManager.deleteMyTagsTable();
                    DbTagsManager.insertMyTags(response.getTags());
                    MessageBroadcaster.broadcastMinionResponse(response.getType());
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_TAGS, e);
        }
    }

    /**
     * Handles the callback from the server following a request to get all the company's tags.
     *
     * @param client The MQTT client.
     * @param message The server response.
     */
    public static void handleAllTags(IMqttClient client, String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            AllTagsResponse response = gson.fromJson(jsonElement, AllTagsResponse.class);
            if (response != null) {
                if (MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    if (response.getTags() != null && response.getTags().size() > 0) {
                        DbTagsManager.deleteTagsTable();
                        DbTagsManager.insertTags(response.getTags());
                    }
                    if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo()) {
                        getMyTags(client);
                    }
                    if (MyMessageManager.getInstance().isResubscribing()) {
                        UserMessagesManager.getUserProfile(client, MyUserManager.getInstance().getUserId());
                        UserMessagesManager.getUsers(client, null);
                    }
                    MessageBroadcaster.broadcastMinionResponse(response.getType());
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ALL_TAGS, e);
        }
    }

    /**
     * Handles the callback from the server following a request to add tags to the sender.
     *
     * @param client The MQTT client.
     * @param message The server response.
     */
    public static void handleTagsAdded(IMqttClient client, String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            AddTagsResponse response = gson.fromJson(jsonElement, AddTagsResponse.class);
            if (response != null) {
                if (MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    getMyTags(client);
                    MessageBroadcaster.broadcastMinionResponse(response.getType());
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ADD_TAGS, e);
        }
    }

    /**
     * Handles the callback from the server following a request to remove tags from the sender.
     *
     * @param client The MQTT client.
     * @param message The server response.
     */
    public static void handleTagsRemoved(IMqttClient client, String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            RemoveTagsResponse response = gson.fromJson(jsonElement, RemoveTagsResponse.class);
            if (response != null) {
                if (MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    getMyTags(client);
                    MessageBroadcaster.broadcastMinionResponse(response.getType());
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.REMOVE_TAGS, e);
        }
    }

    /**
     * Handles a new tag that was created.
     *
     * @param message The server response.
     */
    public static void handleTagCreated(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            TagCreated tagCreated = gson.fromJson(jsonElement, TagCreated.class);
            if (tagCreated != null) {
                switch (tagCreated.getStatusCode()) {
                    case OK:
                        DbTagsManager.insertTag(tagCreated.getTag());
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.TAG_CREATED, e);
        }
    }

    /**
     * Handles a tag that was deleted.
     *
     * @param client The MQTT client.
     * @param message The server response.
     */
    public static void handleTagDeleted(IMqttClient client, String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            TagDeleted tagDeleted = gson.fromJson(jsonElement, TagDeleted.class);
            if (tagDeleted != null) {
                switch (tagDeleted.getStatusCode()) {
                    case OK:
                        team.uplink.app.model.manager.GroupsManager.getInstance().deleteGroupsWithTag(tagDeleted.getTagId());
                        DbTagsManager.deleteTagMatching(null, tagDeleted.getTagId());
                        DbTagsManager.deleteTag(tagDeleted.getTagId());
                        PinboardsManager.getMyPinboards(client);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.TAG_DELETED, e);
        }
    }

    /**
     * Handles a tag that was updated.
     *
     * @param client The MQTT client.
     */
    public static void handleTagUpdated(IMqttClient client) {
        getAllTags(client);
        GroupsManager.getMyGroups(client);
        PinboardsManager.getMyPinboards(client);
    }
}
