/*
 * Request to create a form request, sending the form id under "i", the filled-in values as a raw
 * Gson JsonObject under "v" and the user id under "u". The message id goes to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message for create a form request
 */

public class CreateFormRequest extends BaseIdMessage {

    // form id
    @SerializedName("i")
    private String mFormId;
    // values
    @SerializedName("v")
    private JsonObject mValues;
    // user id
    @SerializedName("u")
    private String mUserId;

    public CreateFormRequest(String formId, JsonObject values, String userId, long id) {
        super(id);
        this.mFormId = formId;
        // Gson writes the JsonObject as a nested JSON object with no fixed schema. It is kept by
        // reference, so edits to it after construction change what is sent.
        this.mValues = values;
        this.mUserId = userId;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String mFormId) {
        this.mFormId = mFormId;
    }

    public JsonObject getValues() {
        return mValues;
    }

    public void setValues(JsonObject mValues) {
        this.mValues = mValues;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }
}
