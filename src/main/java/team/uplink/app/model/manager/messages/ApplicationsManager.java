/*
 * Sends application-related MQTT requests and processes their replies, keeping the local
 * application and application-state tables in step with the server. Request methods build a
 * payload and publish it through MyMessageManager.send on a fixed topic. The package-private
 * handlers take a raw reply string, read its "m" member with the shared Gson, write changes
 * through DbApplicationsManager and then announce them through MessageBroadcaster. Five handlers
 * return early while applications are disabled for the user; the three handlers for the state
 * list, state creation and state deletion do not. Exceptions inside a handler's try block go to
 * MyMessageManager.handleError with a matching MessageType.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.application.ApplicationStates;
import team.uplink.app.mqtt.objects.messages.application.CreateApplication;
import team.uplink.app.mqtt.objects.messages.application.CreateApplicationState;
import team.uplink.app.mqtt.objects.messages.application.DeleteApplicationState;
import team.uplink.app.mqtt.objects.messages.application.GetApplicationsMessage;
import team.uplink.app.mqtt.objects.messages.application.GetApplicationsResponse;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplication;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplicationStateMessage;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplicationStateResponse;

public class ApplicationsManager {

    // region Get Application(s)

    public static void getApplications(
        IMqttClient client,
        long filterDate,
        List<String> myAreas,
        String searchFilter) {
        // The date, area list and search text all go into one request; if the reply is marked as
        // filtered, handleApplications broadcasts it without storing it.
        GetApplicationsMessage message = new GetApplicationsMessage(filterDate, myAreas,
            searchFilter);
        MyMessageManager.send(client, "b/m/v1/application_get",
            MessagePayloadCreator.getBytes(message), false, 2);
    }

    public static void getApplicationStates(IMqttClient client) {
        // Unlike the other requests here, no message object or new message id is built; the
        // payload is a fixed string.
        MyMessageManager.send(client, "b/m/v1/application_states", "a_r".getBytes(), false,
            1);
    }

    // endregion Get Application(s)

    // region Update Application(s)

    public static void updateApplicationState(IMqttClient client, String topic, String state) {
        // Checked before an id is taken, so an offline attempt requests no message id and only
        // broadcasts NO_CONNECTION for UPDATE_APPLICATION_STATE.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_APPLICATION_STATE);
            return;
        }
        // A fresh id from DbManager is put into the message, so each update request carries its
        // own id.
        long id = DbManager.getInstance().getNewMqttMessageId();
        UpdateApplicationStateMessage message = new UpdateApplicationStateMessage(topic, state, id);
        MyMessageManager.send(client, "b/m/v1/application_update",
            MessagePayloadCreator.getBytes(message), false, 1);
    }

    // endregion Update Application(s)

    // region Response Handling

    static void handleApplications(String message) {
        // Replies are dropped while applications are disabled for the user, before any parsing
        // happens.
        if (!MyUserManager.getInstance().areApplicationsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        // Envelope parsing sits outside the try, so invalid JSON or a non-object root propagates
        // to the caller instead of reaching handleError. A missing "m" member yields null, which
        // Gson turns into a null response.
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            GetApplicationsResponse response = gson
                .fromJson(jsonElement, GetApplicationsResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // Only unfiltered lists are stored; filtered search results reach listeners but leave
            // the local table unchanged.
            if (!response.isFiltered()) {
                DbApplicationsManager.insertApplicationsIf(response.getApplications());
            }
            // The applications are re-serialised to a JSON string for the broadcast, whether or
            // not they were stored.
            MessageBroadcaster.broadcastGetApplications(gson.toJson(response.getApplications()));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.APPLICATIONS, e);
        }
    }

    static void handleApplicationCreated(String message) {
        if (!MyUserManager.getInstance().areApplicationsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            CreateApplication response = gson
                .fromJson(jsonElement, CreateApplication.class);
            if (response == null) {
                return;
            }
            // The lookup must come before the insert so that prev shows whether the topic was
            // already known. Reversing the two calls would make every create look like an existing
            // application.
            Application prev = DbApplicationsManager
                .getApplicationWithTopic(response.getApplication().getTopic());
            DbApplicationsManager.insertApplicationIf(response.getApplication());
            // The notification and the broadcast fire only for a topic not seen before, so a
            // repeated create message updates the row silently. No status code is checked in this
            // handler.
            if (prev == null) {
                NotificationsManager.getInstance().addNotification(4);
                MessageBroadcaster.broadcastApplicationCreated(response.getApplication().getTopic());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_APPLICATION, e);
        }
    }

    static void handleApplicationDeleted(String message) {
        if (!MyUserManager.getInstance().areApplicationsEnabled()) {
            return;
        }
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            // The topic is read directly from the "p" member of "m". A missing "p" throws inside
            // the try and is reported as a DELETE_APPLICATION error.
            String topic = jsonElement.getAsJsonObject().get("p").getAsString();
            if (topic == null) {
                return;
            }
            // The row is removed before listeners are told, so a listener that reloads from the
            // database no longer sees it.
            DbApplicationsManager.deleteApplication(topic);
            MessageBroadcaster.broadcastApplicationDeleted(topic);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.DELETE_APPLICATION, e);
        }
    }

    static void handleApplicationUpdated(String message) {
        if (!MyUserManager.getInstance().areApplicationsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UpdateApplication response = gson
                .fromJson(jsonElement, UpdateApplication.class);
            if (response == null) {
                return;
            }
            // Unlike creation, an update is broadcast whether or not the topic existed before, and
            // no status code is checked.
            DbApplicationsManager.insertApplicationIf(response.getApplication());
            MessageBroadcaster.broadcastApplicationUpdated(response.getApplication().getTopic());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_APPLICATION, e);
        }
    }

    static void handleApplicationStates(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            ApplicationStates response = gson.fromJson(jsonElement, ApplicationStates.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // The whole table is cleared before the new list is written, so the server's list
            // replaces the stored one rather than merging with it. A null or empty list leaves the
            // table empty.
            DbApplicationsManager.deleteApplicationStatesTable();
            if (response.getStates() != null && response.getStates().size() > 0) {
                DbApplicationsManager.insertApplicationStates(response.getStates());
            }
            MessageBroadcaster.broadcastMinionResponse(response.getType());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.GET_APPLICATION_STATES, e);
        }
    }

    static void handleApplicationStateCreated(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            CreateApplicationState response = gson
                .fromJson(jsonElement, CreateApplicationState.class);
            if (response == null) {
                return;
            }
            // Only OK replies are applied; any other status code is ignored with neither a
            // broadcast nor an error.
            switch (response.getStatusCode()) {
                case OK:
                    DbApplicationsManager.insertApplicationState(response.getState());
                    break;
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_APPLICATION_STATE, e);
        }
    }

    static void handleApplicationStateDeleted(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            DeleteApplicationState response = gson
                .fromJson(jsonElement, DeleteApplicationState.class);
            if (response == null) {
                return;
            }
            switch (response.getStatusCode()) {
                case OK:
                    // The same OK-only rule as for creation applies: the state id from the reply
                    // is deleted, and other codes do nothing.
                    DbApplicationsManager.deleteApplicationState(response.getStateId());
                    break;
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.DELETE_APPLICATION_STATE, e);
        }
    }

    static void handleApplicationStateUpdated(String message) {
        if (!MyUserManager.getInstance().areApplicationsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UpdateApplicationStateResponse response = gson
                .fromJson(jsonElement, UpdateApplicationStateResponse.class);
            // All three conditions must hold: a non-null response, an id of -1 and an accepted
            // status. Anything else is ignored silently.
            if (response != null && response.getId() == -1 && MyMessageManager
                .isStatusCodeOk(response.getStatusCode(), response.getType())) {
                Application application = DbApplicationsManager.getApplicationWithTopic(response
                    .getTopic());
                ApplicationState state = DbApplicationsManager
                    .getApplicationState(response.getState());
                // Both the application and the named state must already be stored locally; if
                // either is missing, the update is dropped and nothing is written.
                if (application == null || state == null) {
                    return;
                }
                // The stored Application is changed and written back in full, and only then do
                // listeners receive its topic.
                application.setState(state);
                DbApplicationsManager.insertApplication(application);
                MessageBroadcaster.broadcastApplicationUpdated(response.getTopic());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_APPLICATION_STATE, e);
        }
    }

    // endregion Response Handling
}
