/*
 * Robolectric tests of the application object the runner creates and of one server push handled by
 * MyMessageManager. The first test checks, right after startup, that five notification channels
 * exist and that the periodic and daily MQTT workers each have exactly one unique work entry that
 * is waiting or running. The second test sets a user id and registers a MinionResponseReceiver on
 * the local broadcast manager under the company-prefixed action. It then feeds a token message on
 * the user's receive topic and expects the token to be stored and a single TOKEN broadcast.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.MqttDailyWorker;
import team.uplink.app.mqtt.MqttPeriodicWorker;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.objects.enums.MessageType;

/** The app object as the manifest starts it, and a server push as MqttService hands it on. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void onCreateMakesTheChannelsAndEnqueuesTheBackgroundWork() throws Exception {
        // Robolectric creates the manifest's application class and runs its onCreate before the
        // test body, so its effects can be checked directly.
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MyApplication);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (String channel : new String[] {"uplink_chat_messages_id", "uplink_opinions_id", "uplink_news_id",
                "uplink_pinboards_id", "uplink_default_messages_id"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }

        WorkManager work = WorkManager.getInstance(context);
        // get() blocks on the future of the work info query; each name must map to exactly one
        // entry.
        List<WorkInfo> periodic = work.getWorkInfosForUniqueWork(MqttPeriodicWorker.TAG).get();
        List<WorkInfo> daily = work.getWorkInfosForUniqueWork(MqttDailyWorker.TAG).get();
        // the host is online, so WorkManager may already run the work: enqueued or running, not cancelled or failed
        List<WorkInfo.State> waitingOrRunning = List.of(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);
        assertEquals(1, periodic.size());
        assertTrue(periodic.get(0).getState().name(), waitingOrRunning.contains(periodic.get(0).getState()));
        assertEquals(1, daily.size());
        assertTrue(daily.get(0).getState().name(), waitingOrRunning.contains(daily.get(0).getState()));
    }

    @Test
    public void aTokenPushedToTheUserTopicIsStoredAndBroadcast() {
        // The user id is set before the push so that the user's receive topic and the token
        // handling have a user to refer to.
        MyUserManager.getInstance().setUserId("anna.berger");
        List<MessageType> received = new ArrayList<>();
        MinionResponseReceiver receiver = new MinionResponseReceiver();
        // The handler appends each MessageType it is handed, so the list records broadcasts in
        // arrival order.
        receiver.registerHandler(received::add);
        OrderEnabledLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT"));

        // The first argument is null; the JSON payload arrives on the topic the user manager
        // reports as the user's receive topic.
        MyMessageManager.getInstance().handleMessage(null, MyUserManager.getInstance().getMyUserReceiveTopic(),
                "{\"u\":\"/minion\",\"m\":{\"ty\":\"l_t\",\"t\":\"fresh-token\"}}");

        assertEquals("fresh-token", MyUserManager.getInstance().getToken());
        // Exactly one TOKEN entry: the push produced a single broadcast, and no other type.
        assertEquals(List.of(MessageType.TOKEN), received);
    }
}
