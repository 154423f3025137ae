package team.uplink.app;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock: Robolectric's SystemClock.sleep only moves its clock on, but the app's background workers
 * sleep so that the server's queued messages can arrive meanwhile (MqttSyncWorker waits 4 s after
 * connecting). Off the main thread the sleep waits for real, as on a device.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
