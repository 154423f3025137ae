/*
 * Keeps one process-wide list of receiver and filter pairs, together with the application context.
 * Registering and removing lock the list. Sending matches the intent against every filter, sorts
 * the matches by descending priority and calls onReceive directly on the caller's thread. It stops
 * early when a LocalBroadcastReceiver reports that it consumed the broadcast.
 */
package team.uplink.app.model.helper.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts delivered on the sender's thread to the registered receivers in the order of their
 * filters' priority, until one of them consumes the broadcast.
 */
public class OrderEnabledLocalBroadcastManager {

    private static final String TAG = "OrderEnabledLocalBroadcastManager";

    private static OrderEnabledLocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }

    private OrderEnabledLocalBroadcastManager(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used, and only its application context is kept; later
     * calls with any other context get the same instance.
     */
    public static synchronized OrderEnabledLocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OrderEnabledLocalBroadcastManager(context);
        }
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            // Compares by identity and drops every registration of that receiver, whatever its
            // filter.
            mRegistrations.removeIf(registration -> registration.mReceiver == receiver);
        }
    }

    public void sendOrderedBroadcastSync(Intent intent) {
        List<Registration> matching = new ArrayList<>();
        synchronized (mRegistrations) {
            for (Registration registration : mRegistrations) {
                // IntentFilter.match returns a negative code when the intent does not match; TAG
                // only names the log output.
                if (registration.mFilter.match(intent.getAction(), intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), TAG) >= 0) {
                    matching.add(registration);
                }
            }
        }
        // stable: receivers of the same priority in the order they registered
        matching.sort((a, b) -> Integer.compare(b.mFilter.getPriority(), a.mFilter.getPriority()));
        // Delivery runs outside the lock over the matching snapshot, so a receiver may register or
        // unregister inside onReceive without changing this loop. Example: priorities 0, 10 and 5
        // are called in the order 10, 5, 0.
        for (Registration registration : matching) {
            registration.mReceiver.onReceive(mAppContext, intent);
            // takeConsumed also clears the flag, so the next broadcast starts unconsumed.
            // Receivers that are not LocalBroadcastReceiver never stop delivery.
            if (registration.mReceiver instanceof LocalBroadcastReceiver
                    && ((LocalBroadcastReceiver) registration.mReceiver).takeConsumed()) {
                break;
            }
        }
    }
}
