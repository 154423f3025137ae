/*
 * Schedules a fallback notification about 16 seconds out, carrying a type string in its extras.
 * When the job runs while the app is in the background, it broadcasts that type only if no sync
 * has succeeded in the last 16 seconds.
 */
package team.uplink.app.mqtt;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import team.uplink.app.MyApplication;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.helper.MessageBroadcaster;

public final class MqttDefaultMessageJob extends Job {

    public static final String TAG = "MqttDefaultMessageJob";

    public static void schedule(String type) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("ty", type);
        new JobRequest.Builder(TAG)
                .setExact(16000)
                .setExtras(extras)
                .build()
                .schedule();
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        if (!isCanceled() && !MyApplication.Companion.isInForeground()) {
            // For example, with the last sync at time T, a run at T + 10000 ms broadcasts nothing,
            // while a run at T + 16000 ms broadcasts.
            if (System.currentTimeMillis() - ConnectMutexChecker.getLastSyncTimestamp() >= 16000) {
                MessageBroadcaster.broadcastDefaultNotification(params.getExtras().getString("ty", null));
                Log.i(TAG, "broadcast default notification");
            }
        }
        return Job.Result.SUCCESS;
    }

}
