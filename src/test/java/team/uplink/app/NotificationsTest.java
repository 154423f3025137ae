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

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.mqtt.MqttSyncWorker;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.mqtt.service.MyFirebaseMessagingService;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;

/** Anna has left the app; ben writes to her; a push wakes the app, which shows, answers and marks the text. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String TOPIC = "t/h/anna-ben";
    private static final String GROUP = "t/h/north-leads";

    @Rule
    public final AppHost mHost = new AppHost();

    /** Ben writes from his own client. */
    static void benSends(String text) throws Exception {
        benSends(TOPIC, text);
    }

    static void benSends(String topic, String text) throws Exception {
        MqttClient ben = Ben.connected();
        ben.publish(topic, ("{\"ty\":\"t\",\"t\":\"" + text + "\"}").getBytes(), 1, false);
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

    /** Anna logs in, leaves the app; ben writes (the texts: to her, then in North leads); a push comes: the notifications show them. */
    private void annaIsNotifiedWhileAway(Runnable thenWhileAway, String... texts) {
        annaIsNotifiedWhileAway(() -> { }, thenWhileAway, texts);
    }

    /** As above, anna first going from the main screen to where she leaves the app. */
    private void annaIsNotifiedWhileAway(Runnable beforeLeaving, Runnable thenWhileAway, String... texts) {
        try {
            // ben has set a profile picture, which the notification shows
            StandInServer.running().media().put("pp", "ben",
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/group_image_placeholder.png")));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        beforeLeaving.run();
        mHost.leaveAndReturn(() -> {
            for (int i = 0; i < texts.length; i++) { // a push each: Robolectric mixes up two ordered broadcasts sent at once
                String text = texts[i];
                try {
                    benSends(i == 0 ? TOPIC : GROUP, text);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                pushArrives();
                mHost.until("the notification", () -> notification(text) != null);
                // the user acts on it after the woken work has ended (both connect as the same client)
                mHost.until("the sync's end", () -> syncFinished());
            }
            thenWhileAway.run();
        });
    }

    @Test
    public void aPushWhileAwayFetchesTheWaitingTextAndNotifies() {
        AppHost.server();
        annaIsNotifiedWhileAway(() -> {
            assertEquals(1, NotificationsManager.getInstance().getGroupNotificationCount(TOPIC));
        }, "Are you there?");
    }

    /** The user answers in the notification that shows the text. */
    private void reply(String shown, String answer) {
        NotificationCompat.Action reply = NotificationCompat.getAction(notification(shown), 0);
        Intent intent = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("not_reply_msg", answer);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, results);
        try {
            reply.getActionIntent().send(mHost.app(), 0, intent);
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Anna's texts in the chat, as the server has them. */
    private static List<String> annasTexts(StandInServer server, String topic) {
        return server.state().messages(topic).stream().filter(m -> "anna".equals(m.userId))
                .map(m -> m.inner.get("t").getAsString()).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void aReplyFromEachNotificationReachesItsOwnChatOnce() {
        StandInServer server = AppHost.server();
        annaIsNotifiedWhileAway(() -> {
            reply("Lunch?", "Yes, at noon");
            mHost.until("the first reply at the server", () -> !annasTexts(server, TOPIC).isEmpty());
            reply("Agenda for Monday?", "Budget first");
            mHost.until("the second reply at the server", () -> !annasTexts(server, GROUP).isEmpty());
        }, "Lunch?", "Agenda for Monday?");
        assertEquals(List.of("Yes, at noon"), annasTexts(server, TOPIC));
        assertEquals(List.of("Budget first"), annasTexts(server, GROUP));
    }

    /** Anna leaves from the open-source libraries, which keep the notifications; back there, the app open, she answers in one. */
    @Test
    public void aReplyFromTheNotificationWithTheAppOpenReachesTheChat() {
        StandInServer server = AppHost.server();
        annaIsNotifiedWhileAway(() -> {
            mHost.current().findViewById(R.id.overview_settings).performClick();
            mHost.until("the settings", () -> mHost.current() instanceof SettingsActivity);
            SettingsTest.tap(mHost.current(), mHost.current().getString(R.string.prefs_open_source_libraries));
            mHost.until("the libraries", () -> mHost.current() instanceof OssLicensesMenuActivity);
        }, () -> { }, "Lunch?");
        assertTrue(MyApplication.Companion.isInForeground() && notification("Lunch?") != null);
        reply("Lunch?", "Yes, at noon");
        mHost.until("the reply at the server", () -> !annasTexts(server, TOPIC).isEmpty());
        assertEquals(List.of("Yes, at noon"), annasTexts(server, TOPIC));
    }

    @Test
    public void markAsReadClearsItsOwnNotificationAndCount() {
        AppHost.server();
        annaIsNotifiedWhileAway(() -> {
            try {
                NotificationCompat.getAction(notification("Read me"), 1).getActionIntent().send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            mHost.until("the notification gone", () -> notification("Read me") == null);
            assertEquals(0, NotificationsManager.getInstance().getGroupNotificationCount(TOPIC));
            assertTrue(notification("Agenda for Monday?") != null);
            assertEquals(1, NotificationsManager.getInstance().getGroupNotificationCount(GROUP));
        }, "Read me", "Agenda for Monday?");
    }

    @Test
    public void afterAReplyTheAppConnectsWithoutARestart() {
        StandInServer server = AppHost.server();
        annaIsNotifiedWhileAway(() -> {
            reply("Lunch?", "Yes, at noon");
            mHost.until("the reply at the server", () -> !annasTexts(server, TOPIC).isEmpty());
        }, "Lunch?");
        // back in the app: it connects, and a second later checks its stored messages (where it restarted)
        mHost.until("connected", () -> MyUserManager.getInstance().getConnectionStatus() == MqttUtils.ConnectionStatus.CONNECTED);
        long checked = System.currentTimeMillis() + 2000;
        mHost.until("the check", () -> System.currentTimeMillis() > checked);
    }
}
