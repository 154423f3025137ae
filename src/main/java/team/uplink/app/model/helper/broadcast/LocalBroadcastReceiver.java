package team.uplink.app.model.helper.broadcast;

import android.content.BroadcastReceiver;

/**
 * A receiver for the app's ordered broadcasts, local (OrderEnabledLocalBroadcastManager) or system-wide.
 * A receiver that consumes a broadcast keeps it from the receivers of lower priority.
 */
public abstract class LocalBroadcastReceiver extends BroadcastReceiver {

    private boolean mConsumed;

    public void consumeBroadcast() {
        if (getPendingResult() == null) {
            mConsumed = true;
        } else if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    boolean takeConsumed() {
        boolean consumed = mConsumed;
        mConsumed = false;
        return consumed;
    }
}
