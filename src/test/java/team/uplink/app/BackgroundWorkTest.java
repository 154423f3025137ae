/*
 * Tests the app's work outside its screens under the AppHost rule. Each test resets the server,
 * logs the anna account in, then sends one system event: a boot broadcast, a worker run enqueued
 * by hand, or an airplane-mode change. It then polls with until() for the effect in WorkManager's
 * records, the app's database or its connection status.
 */
package team.uplink.app;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.provider.Settings;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.MqttDailyWorker;
import team.uplink.app.mqtt.MqttPeriodicWorker;
import team.uplink.app.mqtt.MqttSyncWorker;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.controller.activities.MainActivity;

/** The app's work outside its screens: the workers, the boot receiver, airplane mode. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * As a JUnit rule its before() puts the device online on Wi-Fi, and its after() stops the
     * services and drops the app's singletons, so each test starts as a fresh process.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Shared start of every test: the login flow runs, then the host steps until the main activity
     * is current, so later waits begin from a logged-in app.
     */
    private void annaIsLoggedIn() {
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
    }

    /**
     * True while the unique work has an entry that is not finished or that succeeded. A cancelled
     * or failed entry counts as not scheduled.
     */
    private boolean scheduled(String uniqueName) {
        // get() blocks on WorkManager's future; any failure is rethrown unchecked so the check can
        // be used inside until() lambdas.
        try {
            return WorkManager.getInstance(mHost.app()).getWorkInfosForUniqueWork(uniqueName).get().stream()
                    .anyMatch(w -> !w.getState().isFinished() || w.getState() == WorkInfo.State.SUCCEEDED);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's time for the work has come: WorkManager runs the app's worker. */
    private void workRuns(Class<? extends androidx.work.ListenableWorker> worker) {
        // A one-time request of the worker class runs the same code the periodic or daily schedule
        // would, without waiting for its interval.
        WorkManager.getInstance(mHost.app()).enqueue(OneTimeWorkRequest.from(worker));
    }

    @Test
    public void afterBootTheBackgroundWorkIsScheduledAgain() throws Exception {
        AppHost.server();
        annaIsLoggedIn();
        // Waiting on the cancel's result means the assertion below sees the cancelled state, so
        // any work found later was scheduled by the boot broadcast.
        WorkManager.getInstance(mHost.app()).cancelAllWork().getResult().get();
        assertFalse(scheduled(MqttPeriodicWorker.TAG));

        // setPackage limits the broadcast to this app's receivers.
        mHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mHost.app().getPackageName()));

        // All three unique works must be back, not just one of them.
        mHost.until("the work scheduled again", () -> scheduled(MqttSyncWorker.TAG)
                && scheduled(MqttPeriodicWorker.TAG) && scheduled(MqttDailyWorker.TAG));
    }

    @Test
    public void thePeriodicWorkFetchesTheTextsSentMeanwhile() {
        StandInServer server = AppHost.server();
        annaIsLoggedIn();
        // The text and the worker run happen while the activity is stopped, which is when the app
        // has dropped its connection.
        mHost.leaveAndReturn(() -> {
            try {
                NotificationsTest.benSends("While you were away");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            workRuns(MqttPeriodicWorker.class);
            // The catch-up is recognised by a server log entry from anna on the messages allocator
            // topic whose payload carries "x":true.
            mHost.until("the catch-up request", () -> server.state().log.stream()
                    .anyMatch(l -> l.startsWith("anna b/m/v1/messages_allocator") && l.contains("\"x\":true")));
            mHost.until("ben's text stored", () -> DbChatsManager.getMessages("t/h/anna-ben", Long.MAX_VALUE, 50).stream()
                    .anyMatch(m -> "While you were away".equals(m.getText())));
        });
    }

    @Test
    public void theDailyWorkReloadsTheBasicData() {
        StandInServer server = AppHost.server();
        annaIsLoggedIn();
        mHost.leaveAndReturn(() -> {
            // The change is made only at the server, so the app can learn it only through the
            // daily worker's reload.
            server.state().account("ben").position = "Head of Sales";
            workRuns(MqttDailyWorker.class);
            mHost.until("ben's new position", () -> "Head of Sales".equals(DbManager.getInstance().getUser("ben").getPosition()));
        });
    }

    @Test
    public void airplaneModeStopsAndRestartsTheConnection() {
        AppHost.server();
        annaIsLoggedIn();
        // Waiting for CONNECTED first makes the later disconnect the result of airplane mode, not
        // of a connection still being set up.
        mHost.until("connected", () -> MyUserManager.getInstance().getConnectionStatus() == MqttUtils.ConnectionStatus.CONNECTED);

        // The setting is written before the broadcast, so a receiver that reads AIRPLANE_MODE_ON
        // when it is told sees the new value.
        Settings.Global.putInt(mHost.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        mHost.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        // Any status other than CONNECTED counts, since the test does not depend on which
        // disconnected state the app reports.
        mHost.until("disconnected", () -> MyUserManager.getInstance().getConnectionStatus() != MqttUtils.ConnectionStatus.CONNECTED);

        Settings.Global.putInt(mHost.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        mHost.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        mHost.until("connected again", () -> MyUserManager.getInstance().getConnectionStatus() == MqttUtils.ConnectionStatus.CONNECTED);
    }
}
