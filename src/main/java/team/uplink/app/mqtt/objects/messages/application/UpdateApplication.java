/*
 * Response to updating an application, which returns the application under "a" with a status code
 * and id. It has the same shape as CreateApplication but is typed UPDATE_APPLICATION.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.ApplicationIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateApplication extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("a")
    private ApplicationIf mApplication;

    /**
     * Arguments go in the order application, status, id; only the application is kept in this
     * class.
     */
    public UpdateApplication(ApplicationIf mApplication, StatusCode mStatusCode, long mId) {
        super(MessageType.UPDATE_APPLICATION, mStatusCode, mId);
        this.mApplication = mApplication;
    }

    public ApplicationIf getApplication() {
        return mApplication;
    }

    public void setApplication(ApplicationIf mApplication) {
        this.mApplication = mApplication;
    }
}
