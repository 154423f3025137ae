/*
 * Keeps two flags in one process-wide instance, recording whether the tag list and the user list
 * have finished loading; reset discards the instance.
 */
package team.uplink.app.model.helper;

public class LoginHelper {

    /* singleton */
    private static LoginHelper sLoginHelper;

    private boolean mTagsLoaded;
    private boolean mUsersLoaded;

    private LoginHelper() {}

    public static LoginHelper getInstance() {
        if (sLoginHelper == null) {
            sLoginHelper = new LoginHelper();
        }
        return sLoginHelper;
    }

    /**
     * After reset, the next getInstance call builds a fresh instance with both flags false.
     */
    public static void reset() {
        sLoginHelper = null;
    }

    /* methods */
    public void setTagsLoaded() {
        mTagsLoaded = true;
    }

    public boolean areTagsLoaded() {
        return mTagsLoaded;
    }

    public void setUsersLoaded() {
        mUsersLoaded = true;
    }

    public boolean areUsersLoaded() {
        return mUsersLoaded;
    }
}
