package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Model object class for a state an {@link Application} can be in.
 */
public class ApplicationState {

    @SerializedName("i")
    private String mId;
    @SerializedName("t")
    private String mText;

    public ApplicationState(String id, String text) {
        mId = id;
        mText = text;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }
}
