package team.uplink.app.model.helper;

/**
 * Holds a static flag that callers set to mark the messaging activity as showing.
 */
public class ShareHelper {
    private static boolean mInMessagingActivity;

    public static boolean currentlyInMessageActivity() {
        return mInMessagingActivity;
    }

    public static void setInMessagingActivity(boolean b) {
        mInMessagingActivity = b;
    }
}
