package team.uplink.app.model.objects;

/**
 * Model object class for a state an {@link Application} can be in.
 */
public class ApplicationState {

    private String mId;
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
