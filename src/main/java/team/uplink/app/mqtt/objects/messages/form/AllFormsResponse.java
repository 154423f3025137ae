/*
 * Reply listing forms under key "f", with the type fixed to MessageType.ALL_FORMS and the status
 * code and id passed to the superclass.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Form;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a request to get the list of all forms
 */

public class AllFormsResponse extends ResponseWithStatusCodeAndIdMessage {

    // list of forms
    @SerializedName("f")
    private List<Form> mForms;

    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list are visible
     * in this message; null is stored as given.
     */
    public AllFormsResponse(List<Form> forms, StatusCode code, long id) {
        super(MessageType.ALL_FORMS, code, id);
        this.mForms = forms;
    }

    public List<Form> getForms() {
        return mForms;
    }

    public void setForms(List<Form> mForms) {
        this.mForms = mForms;
    }
}
