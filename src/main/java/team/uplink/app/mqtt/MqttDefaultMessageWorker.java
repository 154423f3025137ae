/*
 * Posts a default notification of a given type in the background once the network is up, unless
 * the app is in the foreground or an MQTT sync finished within the last 16 seconds. schedule
 * stores the type in the work input under "ty" and enqueues the request; doWork reads the type
 * back and compares the current time with the last-sync timestamp, which the periodic MQTT job and
 * worker set after a successful sync.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import team.uplink.app.MyApplication;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.helper.MessageBroadcaster;

public final class MqttDefaultMessageWorker extends Worker {

    public static final String TAG = "MqttDefaultMessageJob";

    public MqttDefaultMessageWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueued as unique work under TAG with REPLACE, so a call made before the previous request
     * has finished replaces it, and only the latest type is delivered.
     */
    public static void schedule(String type) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data data = new Data.Builder()
                .putString("ty", type)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MqttDefaultMessageWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .setInputData(data)
                .build();

        WorkManager
                .getInstance(MyApplication.Companion.getContext())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        String type = getInputData().getString("ty");

        if (type == null) {
            // Without a type there is nothing to broadcast; a failure result is not retried by
            // WorkManager.
            return Result.failure();
        }

        if (isStopped() || MyApplication.Companion.isInForeground()) {
            return Result.success();
        }

        // Skip if a sync has completed recently
        if (System.currentTimeMillis() - ConnectMutexChecker.getLastSyncTimestamp() < 16 * 1000) {
            return Result.success();
        }

        MessageBroadcaster.broadcastDefaultNotification(type);
        Log.i(TAG, "broadcast default notification");

        return Result.success();
    }

}
