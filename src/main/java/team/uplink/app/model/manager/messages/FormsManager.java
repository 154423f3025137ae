/*
 * Publishes form and form-request queries and changes over MQTT, and turns the server's replies
 * into broadcasts. Every request builds a message object that carries a fresh id from DbManager
 * and sends it through MyMessageManager.send on its own fixed topic. Only the three change
 * requests (create, update, delete) first check the connection and broadcast NO_CONNECTION instead
 * of sending. Each package-private handler returns at once while forms are disabled for the user.
 * Otherwise it reads the "m" member of the raw reply with the shared Gson, stops on a null result
 * or a status MyMessageManager rejects, and broadcasts serialised lists or single request ids.
 * Nothing is stored locally.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.form.AllFormRequests;
import team.uplink.app.mqtt.objects.messages.form.AllFormRequestsResponse;
import team.uplink.app.mqtt.objects.messages.form.AllForms;
import team.uplink.app.mqtt.objects.messages.form.AllFormsResponse;
import team.uplink.app.mqtt.objects.messages.form.CreateFormRequest;
import team.uplink.app.mqtt.objects.messages.form.CreateFormRequestResponse;
import team.uplink.app.mqtt.objects.messages.form.DeleteFormRequest;
import team.uplink.app.mqtt.objects.messages.form.DeleteFormRequestResponse;
import team.uplink.app.mqtt.objects.messages.form.GetMyFormRequestsResponse;
import team.uplink.app.mqtt.objects.messages.form.GetMyFormsResponse;
import team.uplink.app.mqtt.objects.messages.form.MyFormRequests;
import team.uplink.app.mqtt.objects.messages.form.MyForms;
import team.uplink.app.mqtt.objects.messages.form.UpdateFormRequest;
import team.uplink.app.mqtt.objects.messages.form.UpdateFormRequestResponse;

public class FormsManager {

    // region Get My Forms

    public static void getMyForms(IMqttClient client) {
        long id = DbManager.getInstance().getNewMqttMessageId();
        MyForms message = new MyForms(id);
        MyMessageManager.send(client, "b/m/v1/form_get", MessagePayloadCreator.getBytes(message),
            false, 2);
    }

    public static void getMyFormRequests(IMqttClient client, boolean onlyOpen) {
        long id = DbManager.getInstance().getNewMqttMessageId();
        // onlyOpen is only passed along in the message; no filtering happens here, and
        // handleMyFormRequests sorts whatever list comes back.
        MyFormRequests message = new MyFormRequests(onlyOpen, id);
        MyMessageManager.send(client, "b/m/v1/form_request_get",
            MessagePayloadCreator.getBytes(message), false, 2);
    }

    // endregion Get My Forms

    // region Form Request

    public static void createFormRequest(IMqttClient client, String type,
        JsonObject values, String description) {
        // Checked before a message id is requested, so an offline attempt sends nothing and only
        // broadcasts NO_CONNECTION for CREATE_FORM_REQUEST.
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster
                .broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_FORM_REQUEST);
            return;
        }
        long id = DbManager.getInstance().getNewMqttMessageId();
        // values travels as a JSON object along with the form type and a free-text description.
        CreateFormRequest message = new CreateFormRequest(type, values, description, id);
        MyMessageManager.send(client, "b/m/v1/form_request_create",
            MessagePayloadCreator.getBytes(message), false, 2);
    }

    public static void updateFormRequest(IMqttClient client, String requestId,
        FormRequestState state, String comment, long dueDate) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster
                .broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_FORM_REQUEST);
            return;
        }
        long id = DbManager.getInstance().getNewMqttMessageId();
        // Note the constructor order: the message id comes third, before comment and dueDate, so
        // swapping arguments here would not fail to compile if the types happened to match.
        UpdateFormRequest message = new UpdateFormRequest(requestId, state, id, comment, dueDate);
        MyMessageManager.send(client, "b/m/v1/form_request_update",
            MessagePayloadCreator.getBytes(message), false, 1);
    }

    /**
     * This method is package-private, unlike the other request methods, so only code in this
     * package can delete a form request.
     */
    static void deleteFormRequest(IMqttClient client, String requestId) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster
                .broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_FORM_REQUEST);
            return;
        }
        long id = DbManager.getInstance().getNewMqttMessageId();
        DeleteFormRequest message = new DeleteFormRequest(requestId, id);
        MyMessageManager.send(client, "b/m/v1/form_request_delete",
            MessagePayloadCreator.getBytes(message), false, 2);
    }

    // endregion Form Request

    // region All Forms & Requests

    public static void getAllForms(IMqttClient client) {
        long id = DbManager.getInstance().getNewMqttMessageId();
        AllForms message = new AllForms(id);
        MyMessageManager.send(client, "b/m/v1/form_get_all",
            MessagePayloadCreator.getBytes(message), false, 2);
    }

    public static void getAllFormRequests(IMqttClient client, FormRequestState state,
        String formId, long dueDate, boolean onlyDue) {
        long id = DbManager.getInstance().getNewMqttMessageId();
        // All filters (state, form id, due date, onlyDue) go into the message unchanged; the
        // result is sorted in handleAllFormRequests.
        AllFormRequests message = new AllFormRequests(state, formId, dueDate, onlyDue, id);
        MyMessageManager.send(client, "b/m/v1/form_request_get_all",
            MessagePayloadCreator.getBytes(message), false, 2);
    }

    // endregion All Forms & Requests

    // region Response Handling

    static void handleMyForms(String message) {
        // Checked before parsing, so while forms are disabled even a malformed reply is ignored
        // instead of thrown.
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        // Envelope parsing is outside the try, so invalid JSON or a non-object root propagates to
        // the caller rather than reaching handleError.
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            GetMyFormsResponse response = gson.fromJson(jsonElement, GetMyFormsResponse.class);
            if (response == null) {
                return;
            }
            // A rejected status ends handling here, and this method broadcasts nothing.
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // The forms are re-serialised to a JSON string before they are broadcast.
            MessageBroadcaster.broadcastMyForms(gson.toJson(response.getForms()));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_FORMS, e);
        }
    }

    static void handleMyFormRequests(String message) {
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            GetMyFormRequestsResponse response = gson
                .fromJson(jsonElement, GetMyFormRequestsResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // sort the list
            Collections.sort(response.getRequests());
            // The list was sorted in place just above using the requests' own ordering, so
            // listeners get it in order. A null list would throw there and go to handleError.
            MessageBroadcaster.broadcastMyFormRequests(gson.toJson(response.getRequests()));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ALL_FORMS, e);
        }
    }

    static void handleFormRequestCreated(String message) {
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            CreateFormRequestResponse response = gson
                .fromJson(jsonElement, CreateFormRequestResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // Only the new request's id is broadcast, not the full request.
            MessageBroadcaster.broadcastFormRequestCreated(response.getRequestId());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_FORM_REQUEST, e);
        }
    }

    static void handleFormRequestUpdated(String message) {
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            UpdateFormRequestResponse response = gson
                .fromJson(jsonElement, UpdateFormRequestResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // Listeners receive the request id and its new state rather than the whole request.
            MessageBroadcaster
                .broadcastFormRequestUpdated(response.getRequestId(), response.getNewState());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_FORM_REQUEST, e);
        }
    }

    static void handleFormRequestDeleted(String message) {
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            DeleteFormRequestResponse response = gson
                .fromJson(jsonElement, DeleteFormRequestResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // As with creation, only the id is broadcast.
            MessageBroadcaster.broadcastFormRequestDeleted(response.getRequestId());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.DELETE_FORM_REQUEST, e);
        }
    }

    static void handleAllForms(String message) {
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            AllFormsResponse response = gson.fromJson(jsonElement, AllFormsResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            MessageBroadcaster.broadcastAllForms(gson.toJson(response.getForms()));
        } catch (Exception e) {
            // Unlike the other handlers, a failure here also broadcasts UNKNOWN_ERROR for
            // ALL_FORMS before the usual handleError call, so listeners are told directly.
            MessageBroadcaster
                .broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALL_FORMS);
            MyMessageManager.handleError(MessageType.ALL_FORMS, e);
        }
    }

    static void handleAllFormRequests(String message) {
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            return;
        }
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            AllFormRequestsResponse response = gson
                .fromJson(jsonElement, AllFormRequestsResponse.class);
            if (response == null) {
                return;
            }
            if (!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }
            // sort the list
            Collections.sort(response.getRequests());
            // The list is sorted in place the same way as in handleMyFormRequests before it is
            // serialised.
            MessageBroadcaster.broadcastAllFormRequests(gson.toJson(response.getRequests()));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ALL_FORM_REQUESTS, e);
        }
    }

    // endregion Response Handling

}
