/*
 * Runs a periodic background MQTT sync with the Evernote android-job library: it connects to the
 * company broker with the user's credentials, requests chat messages when due, stays connected
 * four seconds so the callbacks can handle traffic, then disconnects. onRunJob claims the
 * ConnectMutexChecker flag that it shares with MqttPeriodicWorker, runs the work on its own thread
 * and waits on a latch and a join. initMqttClient and connectToBroker fill mqttClient, and
 * disconnectFromBroker clears it.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

public final class MqttPeriodicJob extends Job implements IMqttCallback {

    public static final String TAG = "MqttPeriodicJob";

    /**
     * Counted down by the worker thread when it ends or by onCancel; either one releases the wait
     * in onRunJob.
     */
    private CountDownLatch countDownLatch;

    private MqttDefaultFilePersistence usePersistence = null;
    private IMqttClient mqttClient = null;

    public static void schedule() {
        // Runs every 20 minutes with a 10-minute flex, so each run falls in the last 10 minutes of
        // its window; setUpdateCurrent replaces a job already scheduled under TAG.
        new JobRequest.Builder(TAG)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .setPeriodic(TimeUnit.MINUTES.toMillis(20), TimeUnit.MINUTES.toMillis(10))
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        // A one-element array lets the anonymous thread set the result that the finally block
        // reads.
        final boolean[] success = {false};

        Log.i(TAG, "alreadyRunning: " + ConnectMutexChecker.sRunning.get());
        Log.i(TAG, "last running: " + ConnectMutexChecker.getLastRunTimestamp());

        // Proceeds when the flag was free and is now claimed, or when isRuntimeExpired returns
        // true although the flag is held; otherwise the sync is skipped.
        if (ConnectMutexChecker.sRunning.compareAndSet(false, true) || ConnectMutexChecker.isRuntimeExpired()) {
            ConnectMutexChecker.setRunTimestamp();

            try {
                if (isCanceled()) {
                    success[0] = true;
                } else {
                    // create a latch for synchronization
                    countDownLatch = new CountDownLatch(1);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                            if (isCanceled()) {
                                success[0] = true;
                            } else {
                                if (!MyApplication.Companion.isInForeground() && initMqttClient() && connectToBroker()) {
                                    final IMqttClient client = mqttClient;
                                    // Reads the field once, so the null check and the later use
                                    // see the same client even if onCancel clears mqttClient in
                                    // the meantime.
                                    if (ConnectionDetector.isConnected() && client != null && client.isConnected()) {
                                        // Chat messages are requested only when the last check is
                                        // more than 3 hours (10,800,000 ms) old; a check 2 hours
                                        // ago skips the request, but the run still counts as a
                                        // successful sync.
                                        if (MyUserManager.getInstance().getLatestMessagesCheck() + TimeUnit.HOURS.toMillis(3) < System.currentTimeMillis()) {
                                            long timestamp = MyUserManager.getInstance().getLatestMessagesCheckTimestamp();

                                            // A negative value means no checkpoint is stored yet;
                                            // the current time is saved scaled by 1000, so 5,000
                                            // ms becomes 5,000,000.
                                            if (timestamp < 0) {
                                                timestamp = System.currentTimeMillis() * 1000L;
                                                MyUserManager.getInstance().setLatestMessagesCheckTimestamp(timestamp);
                                            }

                                            ChatMessageManager.allocateChatMessages(client, null, timestamp, true);
                                        }

                                        ConnectMutexChecker.setLastSyncTimestamp();
                                        success[0] = true;

                                        // Holds the connection for 4 seconds so messageArrived and
                                        // deliveryComplete can run before the finally block
                                        // disconnects.
                                        SystemClock.sleep(4000);
                                    }
                                }
                            }

                            } catch (Throwable ignored) {
                            } finally {
                                // counts down the latch
                                countDownLatch.countDown();
                            }
                        }
                    };
                    thread.start();

                    // wait for the background thread to finish
                    try {
                        // Returns once the thread or onCancel counts down; join still waits for
                        // the thread itself to end.
                        countDownLatch.await();
                        thread.join();
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                // Because this finally block returns, any Throwable thrown above is discarded and
                // the outcome rests only on success[0].
                disconnectFromBroker();
                ConnectMutexChecker.sRunning.compareAndSet(true, false);

                if (success[0]) {
                    ConnectMutexChecker.setLastSyncTimestamp();
                    return Result.SUCCESS;
                } else {
                    // Reached when the thread never saw a connected client, for example in the
                    // foreground, without credentials, or after a connect error.
                    return Result.RESCHEDULE;
                }
            }
        }

        // Another sync holds the flag and isRuntimeExpired returned false, so this run reports
        // success without syncing.
        return Result.SUCCESS;
    }

    @Override
    protected void onCancel() {
        // Frees the connection and the flag at once and releases the latch so onRunJob stops
        // waiting.
        super.onCancel();
        disconnectFromBroker();
        ConnectMutexChecker.sRunning.compareAndSet(true, false);
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    @Override
    public void messageArrived(String topic, final IMqttMessage mqttMessage) {
        try {
            // The payload bytes are decoded with the platform default charset; an MqttException
            // from handling is only printed.
            MyMessageManager.getInstance().handleMessage(mqttClient, topic, new String(mqttMessage.getPayload()));
        } catch (team.uplink.app.mqtt.impl.MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(final Throwable cause) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
        ChatMessageManager.deliveryComplete(mqttDeliveryToken);
    }

    /**
     * Builds a client for the company broker on port 8883, the standard MQTT-over-TLS port, with
     * the user's client id and the file persistence, and registers this object as its callback.
     * Returns false only on MqttException; without credentials it marks the user logged out and
     * returns true, leaving mqttClient unchanged.
     */
    private boolean initMqttClient() {
        //init the client and the callback
        if (MyUserManager.getInstance().doCredentialsExist()) {
            try {

                if (usePersistence == null) {
                    File file = MyApplication.Companion.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                    if (file != null) {
                        usePersistence = new MqttDefaultFilePersistence(file.getAbsolutePath());
                    }
                }

                PahoMqttClientFactory clientFactory = new PahoMqttClientFactory();

                mqttClient = clientFactory.create(
                        MyCompanyManager.getInstance().getBrokerHostName(),
                        8883,
                        MyUserManager.getInstance().getClientId(),
                        usePersistence);
                if (mqttClient != null) {
                    mqttClient.setCallback(this);
                }
            } catch (MqttException e) {
                mqttClient = null;
                return false;
            }
        } else {
            MyUserManager.getInstance().setLoggedIn(false);
        }

        return true;
    }

    /**
     * Returns true after a connect that did not throw. It also returns true without connecting
     * when the user id or token is null or empty, leaving the outcome to the caller's connection
     * check. It returns false on MqttException or when no client exists.
     */
    private boolean connectToBroker() {
        if (MyUserManager.getInstance().getUserId() != null &&
                MyUserManager.getInstance().getUserId().length() > 0 &&
                MyUserManager.getInstance().getToken() != null &&
                MyUserManager.getInstance().getToken().length() > 0) {
            try {
                IMqttConnectOptions options = new MqttConnectOptions();
                // keep-alive interval in seconds
                int keepAliveInterval = 60;
                options.setKeepAliveInterval(keepAliveInterval);

                // A client built for a different client id is disconnected, dropped and rebuilt
                // for the current one.
                if (mqttClient != null && mqttClient.getClientId().equals(MyUserManager.getInstance().getClientId()) == false) {
                    try {
                        if (mqttClient != null) {
                            if (mqttClient.isConnected()) {
                                mqttClient.disconnect();
                            }
                        }
                    } catch (MqttPersistenceException | MqttException e) {
                        // the disconnect signals an error but doesn't seem to impact the further processing
                    } finally {
                        mqttClient = null;
                    }

                    initMqttClient();
                }

                final IMqttClient client = mqttClient;
                if (client != null) {
                    // A persistent session lets the broker hold messages queued for this client id
                    // while it was offline.
                    options.setCleanSession(false);
                    options.setUserName(MyUserManager.getInstance().getUserId());
                    options.setPassword(MyUserManager.getInstance().getToken().toCharArray());

                    //try to connect
                    client.connect(options);
                    return true;
                }
            } catch (MqttException e) {
                return false;
            }
        } else {
            return true;
        }

        return false;
    }

    private void disconnectFromBroker() {
        Log.i("mqtt", "disconnectFromBroker");
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
            }
        } catch (MqttPersistenceException | MqttException e) {
            // the disconnect signals an error but doesn't seem to impact the further processing
        } finally {
            mqttClient = null;
        }
    }

}
