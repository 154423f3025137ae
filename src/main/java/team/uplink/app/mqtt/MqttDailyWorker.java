/*
 * Runs the same daily background sync as a WorkManager worker. When the app is not in the
 * foreground it builds an MQTT client, connects with the stored user ID and token, and requests
 * all tags. messageArrived turns each reply into the next request until the profile's enabled
 * features have been asked for. The sync thread sleeps four seconds to collect replies before
 * doWork disconnects and cleans up. ConnectMutexChecker's shared flag and timestamps stop
 * overlapping runs, and onStopped disconnects and releases both that flag and the latch doWork is
 * waiting on.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.MessageType;

public final class MqttDailyWorker extends Worker implements IMqttCallback {

    public static final String TAG = "MqttDailyJob";

    /**
     * Disk store for client state in the app-private MqttConnection directory, made once per
     * worker instance and reused for each new client.
     */
    private MqttFilePersistence usePersistence = null;
    /**
     * Volatile because the sync thread assigns it while onStopped and the message callbacks read
     * it without locking. It is null when no client is active.
     */
    private volatile IMqttClient mqttClient = null;
    /**
     * Counted down by whichever finishes first, the sync thread or onStopped, to wake doWork.
     */
    private CountDownLatch countDownLatch;

    /**
     * WorkManager creates instances through this constructor with its own context and parameters.
     */
    public MqttDailyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueues the sync as a unique periodic request named by TAG.
     */
    public static void schedule() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Repeats every 23 hours, only while a network is connected. REPLACE under the unique name
        // cancels any existing request with that name, so each call to schedule restarts the
        // period.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MqttDailyWorker.class, 23, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(TAG)
                .build();

        WorkManager.getInstance(MyApplication.Companion.getContext()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    @Override
    public Result doWork() {
        // Proceeds if the worker is not stopped and it wins the shared flag from false to true. It
        // also proceeds when ConnectMutexChecker says the previous runtime expired, even though
        // the flag is still set. Otherwise it returns success without work.
        if ((!isStopped() && ConnectMutexChecker.sRunning.compareAndSet(false, true)) || ConnectMutexChecker.isRuntimeExpired()) {
            // Stores this run's start time for later isRuntimeExpired checks.
            ConnectMutexChecker.setRunTimestamp();
            try {
                // Each run needs a new latch, since a latch at zero stays there.
                countDownLatch = new CountDownLatch(1);
                // A separate thread does the sync and swallows every throwable. Its finally block
                // guarantees the countdown that doWork waits for.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Skips the whole sync while the app is in the foreground.
                            if (!MyApplication.Companion.isInForeground()) {
                                if (initMqttClient()) {
                                    if (connectToBroker()) {
                                        // Needed because initMqttClient and connectToBroker return
                                        // true without connecting when credentials or the user ID
                                        // and token are absent. Here such a run, or one without
                                        // network, stops before any request.
                                        if (ConnectionDetector.isConnected() && mqttClient != null && mqttClient.isConnected()) {
                                            // Notes the time of a successful connection.
                                            // MqttDefaultMessageJob compares against this to
                                            // suppress its fallback notification for 16 seconds.
                                            ConnectMutexChecker.setLastSyncTimestamp();
                                            if (MyUserManager.getInstance().isLoggedIn()) {
                                                MyUserManager.getInstance().setCurrentlyUpdatingInfo(true);
                                                // Kicks off the request chain that continues in
                                                // messageArrived. The sleep keeps the connection
                                                // open four seconds so replies can arrive before
                                                // cleanup.
                                                TagsManager.getAllTags(mqttClient);
                                                SystemClock.sleep(4000);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                };
                thread.start();
                try {
                    // Blocks until the latch is released, then joins so the client is not
                    // disconnected under the running thread. An interrupt skips the join and goes
                    // straight to cleanup.
                    countDownLatch.await();
                    thread.join();
                } catch (InterruptedException e) {

                }
            } finally {
                // Cleanup follows every run that passed the guard: disconnect, a sticky news
                // check, the updating flag and the shared flag.
                disconnectFromBroker();
                DbNewsManager.checkStickyNews();
                // only a run that updated ends the update: resetting it also resets a login's progress
                if (MyUserManager.getInstance().isCurrentlyUpdatingInfo()) MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                // Only clears the flag if it is still set, which matters when onStopped has
                // already cleared it.
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
            }
        }
        // Reports success whether or not a sync happened, so WorkManager does not retry.
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // A local copy guards against the field being nulled between the isConnected check and
        // disconnect.
        IMqttClient client = mqttClient;
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttPersistenceException mpe) {
        } catch (MqttException e) {
        }
        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
        LoginHelper.reset();
        ConnectMutexChecker.sRunning.compareAndSet(true, false);
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            // Bytes are decoded with the platform default charset.
            String content = new String(message.getPayload());
            MyMessageManager.getInstance().handleMessage(mqttClient, topic, content);

            if (MyMessageManager.isUserTopic(topic) && MyMessageManager.isFromMinion(content)) {
                MessageType messageType = MyMessageManager.getMessageType(content);
                // Any type not listed ends the chain for that message.
                switch (messageType) {
                    case MY_TAGS:
                        UserMessagesManager.getUsers(mqttClient, null);
                        break;
                    case ALL_TAGS:
                        LoginHelper.getInstance().setTagsLoaded();
                        TagsManager.getMyTags(mqttClient);
                        break;
                    case USERS:
                        LoginHelper.getInstance().setUsersLoaded();
                        UserMessagesManager.getUserProfile(mqttClient, MyUserManager.getInstance().getUserId());
                        break;
                    case USER_PROFILE:
                        GroupsManager.getMyGroups(mqttClient);
                        if (MyUserManager.getInstance().arePeerGroupsEnabled()) {
                            GroupsManager.getMyAdminPeerGroups(mqttClient);
                        }
                        if (MyUserManager.getInstance().areNewsEnabled()) {
                            // News and opinions are both requested with the same constant upper
                            // bound.
                            NewsManager.getNews(mqttClient, 4102358400000000L, null);
                        }
                        if (MyUserManager.getInstance().areOpinionsEnabled()) {
                            OpinionsManager.getOpinions(mqttClient, 4102358400000000L, null);
                        }
                        if (MyUserManager.getInstance().arePinboardsEnabled()) {
                            PinboardsManager.getMyPinboards(mqttClient);
                        }
                        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
                            MyMessageManager.getInstance().getBrokerSecret(mqttClient);
                        }
                        break;
                    case GET_NEWS:
                        NewsManager.getLikes(mqttClient);
                        break;
                }
            }

        } catch (MqttException e) {
            // An MqttException skips the rest of this message's follow-ups and is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ChatMessageManager.deliveryComplete(token);
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    /**
     * Creates a client for the company broker on port 8883 with the stored client ID, registering
     * this worker as its callback. It returns false only if creation throws, after nulling the
     * client. Without stored credentials it marks the user logged out and still returns true,
     * leaving mqttClient unchanged.
     */
    private boolean initMqttClient() {
        if (MyUserManager.getInstance().doCredentialsExist()) {
            try {
                // The persistence directory is fetched, and created if absent, only on the first
                // call per instance.
                if (usePersistence == null) {
                    File persistenceFile = MyApplication.Companion.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                    if (persistenceFile != null) {
                        usePersistence = new MqttFilePersistence(persistenceFile.getAbsolutePath());
                    }
                }

                mqttClient = new PahoMqttClientFactory().create(MyCompanyManager.getInstance().getBrokerHostName(), 8883, MyUserManager.getInstance().getClientId(), usePersistence);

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
     * Returns true without connecting when the user ID or token is null or empty. It returns false
     * when there is no client or connect throws, and true once connect returns. If the client's ID
     * differs from the stored client ID, that client is disconnected, discarded and rebuilt before
     * connecting.
     */
    private boolean connectToBroker() {
        if (MyUserManager.getInstance().getUserId() != null && MyUserManager.getInstance().getUserId().length() > 0 && MyUserManager.getInstance().getToken() != null && MyUserManager.getInstance().getToken().length() > 0) {
            try {
                IMqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                mqttConnectOptions.setKeepAliveInterval(60);

                if (mqttClient != null && !mqttClient.getClientId().equals(MyUserManager.getInstance().getClientId())) {
                    try {
                        if (mqttClient != null && mqttClient.isConnected()) {
                            mqttClient.disconnect();
                        }
                    } catch (MqttPersistenceException mpe) {
                    } catch (MqttException e) {
                    } finally {
                        mqttClient = null;
                    }
                    // The result is not checked. If the rebuild fails, mqttClient stays null and
                    // the method returns false.
                    initMqttClient();
                }

                if (mqttClient != null) {
                    // Clean session off keeps the broker-side session, subscriptions and queued
                    // messages, for this client ID from run to run.
                    mqttConnectOptions.setCleanSession(false);
                    mqttConnectOptions.setUserName(MyUserManager.getInstance().getUserId());
                    mqttConnectOptions.setPassword(MyUserManager.getInstance().getToken().toCharArray());

                    mqttClient.connect(mqttConnectOptions);
                    return true;
                }
            } catch (MqttException e) {
            }
            return false;
        }
        return true;
    }

    /**
     * mqttClient is nulled in the finally block, even when disconnect throws, so no later run
     * reuses a stale client.
     */
    private void disconnectFromBroker() {
        Log.i("mqtt", "disconnectFromBroker");
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
        } catch (MqttPersistenceException mpe) {
        } catch (MqttException e) {
        } finally {
            mqttClient = null;
        }
    }

}
