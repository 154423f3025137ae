package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a request to get the list of forms which the user is assigned to approve
 */

public class GetMyFormsResponse extends ResponseWithStatusCodeAndIdMessage {

    // list of forms, that the user is assigned to approve
    @SerializedName("f")
    private List<String> mForms;

    public GetMyFormsResponse(List<String> forms, StatusCode code, long id) {
        super(MessageType.MY_FORMS, code, id);
        this.mForms = forms;
    }

    public List<String> getForms() {
        return mForms;
    }

    public void setForms(List<String> mForms) {
        this.mForms = mForms;
    }
}
