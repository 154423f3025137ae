/*
 * Keeps one integer per kind in the default shared preferences, under notifications_ plus the
 * kind. It keeps one per chat topic under group_notifications_ plus the topic. Every read goes to
 * the preferences again. The synchronized methods lock the single instance, so a read and the
 * write that follows it are not interleaved between threads.
 */
package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import team.uplink.app.MyApplication;

/**
 * Counts what arrived while the user was not looking, kept in the preferences so that the counts outlive the process.
 * Kinds: 1 = opinions, 2 = news, 3 = chat messages (the sum of the per-chat counts), 4 = applications, 5 = notes.
 */
public class NotificationsManager {

    private static final int CHAT_MESSAGES = 3;
    private static final String KIND_PREFIX = "notifications_";
    private static final String GROUP_PREFIX = "group_notifications_";

    private static NotificationsManager sInstance;

    public static NotificationsManager getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationsManager();
        }
        return sInstance;
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
    }

    public synchronized void addNotification(int kind) {
        // Read, add one, write: with 4 stored for kind 2, this stores 5. apply writes to disk in
        // the background, but the in-memory value changes at once, so the next read already sees
        // it.
        getPrefs().edit().putInt(KIND_PREFIX + kind, getNotificationsInt(kind) + 1).apply();
    }

    public synchronized void resetNotifications(int kind) {
        getPrefs().edit().putInt(KIND_PREFIX + kind, 0).apply();
    }

    public synchronized int getNotificationsInt(int kind) {
        // Kind 3 is not read from its own key. It is summed over every group key that holds an
        // Integer, so topics at 2 and 3 give 5.
        if (kind == CHAT_MESSAGES) {
            int sum = 0;
            for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
                if (entry.getKey().startsWith(GROUP_PREFIX) && entry.getValue() instanceof Integer) {
                    sum += (Integer) entry.getValue();
                }
            }
            return sum;
        }
        return getPrefs().getInt(KIND_PREFIX + kind, 0);
    }

    public String getNotifications(int kind) {
        return String.valueOf(getNotificationsInt(kind));
    }

    public boolean doNotificationsExist(int kind) {
        return getNotificationsInt(kind) > 0;
    }

    public synchronized int getGroupNotificationCount(String topic) {
        return getPrefs().getInt(GROUP_PREFIX + topic, 0);
    }

    public synchronized void setGroupNotification(String topic, int count) {
        getPrefs().edit().putInt(GROUP_PREFIX + topic, count).apply();
    }

    public synchronized void incrementGroupNotification(String topic) {
        setGroupNotification(topic, getGroupNotificationCount(topic) + 1);
    }
}
