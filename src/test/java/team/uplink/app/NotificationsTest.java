package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.mqtt.MqttSyncWorker;
import team.uplink.app.mqtt.service.MyFirebaseMessagingService;
import team.uplink.app.ui.controller.activities.MainActivity;

/** Anna has left the app; ben writes to her; a push wakes the app, which shows, answers and marks the text. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String TOPIC = "t/h/anna-ben";

    @Rule
    public final AppHost mHost = new AppHost();

    /** Ben writes from his own client. */
    static void benSends(String text) throws Exception {
        MqttClient ben = Ben.connected();
        ben.publish(TOPIC, ("{\"ty\":\"t\",\"t\":\"" + text + "\"}").getBytes(), 1, false);
        ben.disconnect();
        ben.close();
    }

    /** The device's push service hands the server's wake-up to the app. */
    static void pushArrives() {
        Bundle data = new Bundle();
        data.putString("ty", "m");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private boolean syncFinished() {
        try {
            return androidx.work.WorkManager.getInstance(mHost.app()).getWorkInfosForUniqueWork(MqttSyncWorker.TAG).get()
                    .stream().allMatch(w -> w.getState().isFinished());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The chat's notification that shows the text, or null. */
    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) mHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
            if (style != null && style.getMessages().stream().anyMatch(m -> text.contentEquals(m.getText()))) {
                return n;
            }
        }
        return null;
    }

    /** Anna logs in, leaves the app; ben writes; a push comes: the notification shows his text and picture. */
    private void annaIsNotifiedWhileAway(String text, Runnable thenWhileAway) {
        try {
            // ben has set a profile picture, which the notification shows
            StandInServer.running().media().put("pp", "ben",
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/group_image_placeholder.png")));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        mHost.leaveAndReturn(() -> {
            try {
                benSends(text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            pushArrives();
            mHost.until("the notification", () -> notification(text) != null);
            // the user acts on it after the woken work has ended (both connect as the same client)
            mHost.until("the sync's end", () -> syncFinished());
            thenWhileAway.run();
        });
    }

    @Test
    public void aPushWhileAwayFetchesTheWaitingTextAndNotifies() {
        AppHost.server();
        annaIsNotifiedWhileAway("Are you there?", () -> {
            assertEquals(1, NotificationsManager.getInstance().getGroupNotificationCount(TOPIC));
        });
    }

    @Test
    public void aReplyFromTheNotificationReachesTheChat() {
        StandInServer server = AppHost.server();
        annaIsNotifiedWhileAway("Lunch?", () -> {
            NotificationCompat.Action reply = NotificationCompat.getAction(notification("Lunch?"), 0);
            Intent answer = new Intent();
            Bundle results = new Bundle();
            results.putCharSequence("not_reply_msg", "Yes, at noon");
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, results);
            try {
                reply.getActionIntent().send(mHost.app(), 0, answer);
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            mHost.until("the reply at the server", () -> server.state().messages(TOPIC).stream()
                    .anyMatch(m -> "anna".equals(m.userId) && "Yes, at noon".equals(m.inner.get("t").getAsString())));
        });
    }

    @Test
    public void markAsReadClearsTheNotificationAndTheCount() {
        AppHost.server();
        annaIsNotifiedWhileAway("Read me", () -> {
            NotificationCompat.Action markAsRead = NotificationCompat.getAction(notification("Read me"), 1);
            try {
                markAsRead.getActionIntent().send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            mHost.until("the notification gone", () -> notification("Read me") == null);
            assertEquals(0, NotificationsManager.getInstance().getGroupNotificationCount(TOPIC));
        });
    }
}
