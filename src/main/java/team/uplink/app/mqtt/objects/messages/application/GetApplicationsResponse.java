/*
 * Response listing applications under "a", with a boolean under "f" marking whether the list is
 * filtered, plus a status code, typed APPLICATIONS. Unlike the create and update responses, it
 * takes no id.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.ApplicationIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class GetApplicationsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("a")
    private List<ApplicationIf> mApplications;
    /**
     * A primitive, so it defaults to false, and Gson writes it even when it is false.
     */
    @SerializedName("f")
    private boolean mIsFiltered;

    /**
     * Both the list and the flag are stored as given; the list is not copied.
     */
    public GetApplicationsResponse(List<ApplicationIf> mApplications, boolean mIsFiltered, StatusCode mStatusCode) {
        super(MessageType.APPLICATIONS, mStatusCode);
        this.mApplications = mApplications;
        this.mIsFiltered = mIsFiltered;
    }

    public List<ApplicationIf> getApplications() {
        return mApplications;
    }

    public void setApplications(List<ApplicationIf> mApplications) {
        this.mApplications = mApplications;
    }

    public boolean isFiltered() {
        return mIsFiltered;
    }

    public void setFiltered(boolean mIsFiltered) {
        this.mIsFiltered = mIsFiltered;
    }
}
