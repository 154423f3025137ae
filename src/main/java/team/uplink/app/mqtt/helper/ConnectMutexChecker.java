package team.uplink.app.mqtt.helper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectMutexChecker {

    public static final AtomicBoolean sRunning = new AtomicBoolean(false);
    public static final long CONNECTION_TIME = 4000;

    private static final Object lock = new Object();
    private static final AtomicLong sRunningTimestamp = new AtomicLong(-1);
    private static final AtomicLong sLastSyncTimestamp = new AtomicLong(-1);
    private static final Object syncLock = new Object();

    /**
     * Checks if the connection/disconnection process is running.
     *
     * @return true if connection/disconnection process is running.
     */
    public static boolean isRunning() {
        synchronized (lock) {
            return sRunning.get();
        }
    }

    /**
     * Gets the last timestamp in which the connection/disconnection process started to run.
     *
     * @return the timestamp of the last run.
     */
    public static long getLastRunTimestamp() {
        synchronized (lock) {
            return sRunningTimestamp.get();
        }
    }

    /**
     * Sets the current timestamp as the last run timestamp.
     */
    public static void setRunTimestamp() {
        synchronized (lock) {
            sRunningTimestamp.set(System.currentTimeMillis());
        }
    }

    /**
     * @return true if the last run started more than twice {@link #CONNECTION_TIME} ago.
     */
    public static boolean isRuntimeExpired() {
        synchronized (lock) {
            return System.currentTimeMillis() - sRunningTimestamp.get() > 2 * CONNECTION_TIME;
        }
    }

    /**
     * Gets the last timestamp in which the messages queue is for the last time synchronized successfully.
     *
     * @return the timestamp of the last successful synchronization.
     */
    public static long getLastSyncTimestamp() {
        synchronized (syncLock) {
            return sLastSyncTimestamp.get();
        }
    }

    /**
     * Sets the current timestamp as the last messages queue synchronized timestamp.
     */
    public static void setLastSyncTimestamp() {
        synchronized (syncLock) {
            sLastSyncTimestamp.set(System.currentTimeMillis());
        }
    }
}
