/*
 * Handles Firebase Cloud Messaging events. A new token is sent to the server through
 * MyMessageManager, but only while a user is logged in. A push that arrives while the app is in
 * the background cancels work tagged MqttDefaultMessageJob and schedules an MqttSyncWorker job. In
 * the foreground a push is only logged.
 */
package team.uplink.app.mqtt.service;

import android.util.Log;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.MqttSyncWorker;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // A token that arrives while no user is logged in is not sent anywhere from here.
        if (token != null && MyUserManager.getInstance().isLoggedIn()) {
            Log.i("service uplink fcm", "token: "+token);
            //send token to the server
            MyMessageManager.getInstance().sendFCMToken(null, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Only the "ty" entry of the data payload is read, and only for logging. The rest of the
        // push is not used here.
        Log.i("FCM message", "message received: "+msg.getData().get("ty"));

        if (!MyApplication.Companion.isInForeground()) {
            Log.i("FCM message", "app NOT in foreground");

            // App is not in foreground: replace pending jobs with a new MqttSyncWorker job.
            final WorkManager workManager = WorkManager.getInstance(MyApplication.Companion.getContext());
            // Earlier jobs with this tag are cancelled before the new job is scheduled, so they do
            // not run alongside it.
            workManager.cancelAllWorkByTag("MqttDefaultMessageJob");

            MqttSyncWorker.scheduleJob();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
