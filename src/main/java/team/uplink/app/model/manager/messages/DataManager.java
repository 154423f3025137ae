/*
 * Fetches data elements over MQTT, deletes them over HTTP, and turns the server's data replies
 * into broadcasts for the rest of the app. getData publishes a request that carries a fresh
 * message id. deleteData sends an authenticated multipart DELETE through the shared HttpClient and
 * reports problems asynchronously from OkHttp's callback. The package-private handlers read the
 * "m" member of a reply and broadcast either its content or an error built from its status code.
 * None of the handlers stores data locally.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.data.GetDataMessage;
import team.uplink.app.mqtt.objects.messages.data.GetDataResponse;

public class DataManager {

    // region Data Get & Delete

    public static void getData(IMqttClient client, String tagId) {
        // Each request takes a new id from DbManager and sends it together with the tag id.
        long id = DbManager.getInstance().getNewMqttMessageId();
        GetDataMessage message = new GetDataMessage(tagId, id);
        MyMessageManager.send(client, "b/m/v1/data_get", MessagePayloadCreator.getBytes(message),
            false, 2);
    }

    public static void deleteData(Data data) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_DATA);
            return;
        }
        // build request body
        MultipartBody requestBody;
        // The id part "i" is always sent; the tag part "x" is added only when the data has a tag
        // id.
        if (data.getTagId() == null) {
            requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("i", data.getId())
                .build();
        } else {
            requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("i", data.getId())
                .addFormDataPart("x", data.getTagId())
                .build();
        }
        // build DELETE request
        Request request = new Request.Builder()
            .url(MediaUtils.getDataDeleteUrl())
            .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
            .delete(requestBody)
            .build();
        // execute
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers failures where no HTTP response arrives; these are reported as
                // UNKNOWN_ERROR for DELETE_DATA.
                MessageBroadcaster
                    .broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_DATA);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // only a 404 is reported as an error
                if (response.code() == 404) {
                    MessageBroadcaster
                        .broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_DATA);
                }
                // Closing releases the response body and its connection. It runs for every
                // response, including the 404 case.
                response.close();
            }
        });
    }

    // endregion Data Get & Delete

    // region Response Handling

    static void handleData(String message) {
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            GetDataResponse dataResponse = gson.fromJson(jsonElement, GetDataResponse.class);
            if (dataResponse == null) {
                return;
            }
            // The list is sorted in place using the elements' own ordering. A null list throws
            // inside the try and is reported as a DATA error.
            List<Data> dataList = dataResponse.getData();
            // sort by the natural order of the data elements
            Collections.sort(dataList);
            // forward result
            MessageBroadcaster.broadcastData(gson.toJson(dataList));
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.DATA, e);
        }
    }

    static void handleDataCreated(String message) {
        // incoming data element
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            // The status is read from the raw "s" number rather than through Gson, so a missing
            // "s" throws and goes to handleError.
            StatusCode statusCode = StatusCode
                .fromInteger(jsonElement.getAsJsonObject().get("s").getAsInt());
            switch (statusCode) {
                case OK:
                    // broadcast only when "d" is negative
                    if (jsonElement.getAsJsonObject().get("d").getAsLong() < 0) {
                        // The broadcast values come from "i", "x" and "c". An explicit JSON null
                        // in "x" becomes a Java null, while an absent "x" throws and ends in
                        // handleError.
                        MessageBroadcaster.broadcastDataCreated(jsonElement.getAsJsonObject()
                                .get("i").getAsString(),
                            !jsonElement.getAsJsonObject().get("x").isJsonNull() ? jsonElement
                                .getAsJsonObject().get("x").getAsString() : null, jsonElement
                                .getAsJsonObject().get("c").getAsString());
                    }
                    break;
                default:
                    // Any non-OK status is passed unchanged to listeners as a CREATE_DATA error.
                    MessageBroadcaster
                        .broadcastError(statusCode, MessageType.CREATE_DATA);
                    break;
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_DATA, e);
        }
    }

    static void handleDataDeleted(String message) {
        // incoming data element
        JsonElement jsonElement = JsonParser.parseString(message).getAsJsonObject().get("m");
        try {
            StatusCode statusCode = StatusCode
                .fromInteger(jsonElement.getAsJsonObject().get("s").getAsInt());
            switch (statusCode) {
                case OK:
                    // The same field rules as for creation apply, but without the "d" and "c"
                    // fields: "i" and the possibly null "x" are broadcast.
                    MessageBroadcaster.broadcastDataDeleted(jsonElement.getAsJsonObject()
                            .get("i").getAsString(),
                        !jsonElement.getAsJsonObject().get("x").isJsonNull() ? jsonElement
                            .getAsJsonObject().get("x").getAsString() : null);
                    break;
                default:
                    MessageBroadcaster
                        .broadcastError(statusCode, MessageType.DELETE_DATA);
                    break;
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.DELETE_DATA, e);
        }
    }

    // endregion Response Handling

}
