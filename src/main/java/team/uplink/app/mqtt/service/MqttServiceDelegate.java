/*
 * Turns connection requests into Intents for MqttService and delivers them with
 * Context.startService or stopService, so callers never hold the service. Most entry points first
 * check that the app is in the foreground and do nothing otherwise. The retry helpers only delay a
 * call to those same entry points, so the check happens when the timer fires. Each action name is
 * the company prefix plus a fixed suffix, and the data goes in named extras. The retry helpers and
 * ping are timed against ConnectMutexChecker's last run timestamp, waiting for a 4000 ms mutex
 * timeout plus 200 ms of slack.
 */
package team.uplink.app.mqtt.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;

/* Bundles all the calls to MqttService in one class. */
public class MqttServiceDelegate {
    /**
     * Sends an intent with no action. Calls made while the app is in the background are silently
     * dropped.
     */
    public static void startService(final Context context) {
        if (MyApplication.Companion.isInForeground()) {
            Log.i("mqtt", "start service");

            Intent startIntent = new Intent(context, MqttService.class);
            context.startService(startIntent);
        }
    }

    public static void retryStartingService(final Context context) {
        // Each call creates its own Timer. The task cancels it in finally, so the timer thread
        // ends after the single run even if startService throws.
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    MqttServiceDelegate.startService(context);
                } finally {
                    timer.cancel();
                }
            }
        };

        // Only retry after the timeout of the mutex
        long lastRun = ConnectMutexChecker.getLastRunTimestamp();
        long mutexTimeout = 4000L;
        // Example: if the mutex last ran at 10000 and now is 12000, retryTimeout is 14200 and diff
        // is 2200 ms. If that moment has already passed, diff is negative and Math.max makes the
        // task run at once.
        long retryTimeout = mutexTimeout + lastRun + 200;

        long diff = retryTimeout - System.currentTimeMillis();
        timer.schedule(timerTask, Math.max(0L, diff));
    }

    /**
     * Unlike the other calls, this one has no foreground check, so stopping works from the
     * background too.
     */
    public static void stopService(final Context context) {
        Intent stopIntent = new Intent(context, MqttService.class);
        context.stopService(stopIntent);
    }

    public static void publish(final Context context, String topic, byte[] msg, boolean retained, int qos) {
        if (MyApplication.Companion.isInForeground()) {
            Log.i("mqtt", "start publish");

            Intent intent = new Intent(context, MqttService.class);
            // The action is the company prefix plus SEND_MSG. Topic, payload, retained flag and
            // QoS go in extras under these fixed keys.
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "SEND_MSG");
            intent.putExtra("SEND_MSG_TOPIC", topic);
            intent.putExtra("SEND_MSG_MSG", msg);
            intent.putExtra("SEND_MSG_RETAINED", retained);
            intent.putExtra("SEND_MSG_QOS", qos);
            context.startService(intent);
        }
    }

    /**
     * Schedules a single publish after the same mutex-based delay used by retryStartingService.
     * The foreground check runs inside publish when the timer fires.
     */
    private static void retryPublish(final Context context, String topic, byte[] msg, boolean retained, int qos) {
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                MqttServiceDelegate.publish(context, topic, msg, retained, qos);
            }
        };

        // Only retry after the timeout of the mutex
        long lastRun = ConnectMutexChecker.getLastRunTimestamp();
        long mutexTimeout = 4000L;
        long retryTimeout = mutexTimeout + lastRun + 200;

        long diff = retryTimeout - System.currentTimeMillis();
        timer.schedule(timerTask, Math.max(0L, diff));
    }

    /**
     * Unlike publish, this carries a message id with the payload and passes no retained flag or
     * QoS.
     */
    public static void publishCommMessage(final Context context, String topic, byte[] msg, String id) {
        if (MyApplication.Companion.isInForeground()) {
            Log.i("mqtt", "start publish msg");

            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "SEND_COMMMSG");
            intent.putExtra("SEND_COMMMSG_TOPIC", topic);
            intent.putExtra("SEND_COMMMSG_ID", id);
            intent.putExtra("SEND_COMMMSG_MSG", msg);
            context.startService(intent);
         }
    }

    /**
     * Same delay as the other retry helpers. The delayed call goes through publishCommMessage and
     * its foreground check.
     */
    private static void retryPublishCommMessage(final Context context, String topic, byte[] msg, String id) {
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                MqttServiceDelegate.publishCommMessage(context, topic, msg, id);
            }
        };

        // Only retry after the timeout of the mutex
        long lastRun = ConnectMutexChecker.getLastRunTimestamp();
        long mutexTimeout = 4000L;
        long retryTimeout = mutexTimeout + lastRun + 200;

        long diff = retryTimeout - System.currentTimeMillis();
        timer.schedule(timerTask, Math.max(0L, diff));
    }

    /**
     * Sends the prefixed DISCONNECT action, and only while the app is in the foreground.
     */
    public static void disconnect(final Context context) {
        if (MyApplication.Companion.isInForeground()) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "DISCONNECT");
            context.startService(intent);
        }
    }

    public static void ping(final Context context) {
        // Pings only in the foreground, and only when no connect is running or the running one
        // last ran at least 4200 ms ago. For example, a run 1000 ms ago blocks the ping, while one
        // 5000 ms ago lets it through.
        if (MyApplication.Companion.isInForeground() &&
                (!ConnectMutexChecker.isRunning() ||
                (System.currentTimeMillis() - ConnectMutexChecker.getLastRunTimestamp() >= 4000L + 200))) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "PING_INTENT");
            context.startService(intent);
        }
    }
}
