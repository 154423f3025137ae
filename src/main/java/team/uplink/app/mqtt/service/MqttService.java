/*
 * Keeps one MQTT client connection for the logged-in user alive inside an Android service and
 * carries out what start intents ask for: publishing, subscribing, unsubscribing, pinging and
 * disconnecting. Each start request is queued on a single-thread executor, where initMqttClient
 * builds the client if needed, handleStart connects when there is no live connection, and
 * handleStartAction dispatches on the intent action, whose names are all the company prefix plus a
 * fixed suffix. Incoming messages are queued on the same executor and handed to the message
 * manager under a partial wake lock. Every status change goes through changeStatus, which records
 * the time, mirrors the status to the user manager, sends pending messages on a fresh connection
 * and may arm a reconnect timer; broadcastServiceStatus then reports the status to the UI.
 * mqttClient and connectionStatus are shared by the executor thread, the client callbacks and
 * timer threads.
 */
package team.uplink.app.mqtt.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.dbobjects.SavedMessage;
import team.uplink.app.mqtt.bcreceiver.PingReceiver;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.helper.MqttPersistenceChecker;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttMessage;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.interfaces.IMqttTopic;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Service that holds the MQTT client connection to the broker and handles
 * publish, subscribe, ping and disconnect requests sent to it as intents.
 */
public class MqttService extends Service implements IMqttCallback {

    /**
     * Binder handed out by onBind; created in onCreate, then closed and cleared in onDestroy, so
     * an onBind after destroy returns null.
     */
    private LocalBinder<MqttService> mBinder;

    /**
     * Besides tagging logs, this is the name of the private directory that initMqttClient uses for
     * the client's file persistence, so changing it points new clients at a different, empty
     * store.
     */
    public static final String TAG = "MqttConnection";

    /**
     * Set once in onCreate to the Paho-based factory and used for every client creation and
     * re-creation.
     */
    private IMqttClientFactory mqttClientFactory;
    /**
     * Current client, or null when none exists: credentials missing, creation failed, or
     * disconnectFromBroker cleared it. It is read and replaced from the executor thread, timer
     * threads and client callbacks.
     */
    private IMqttClient mqttClient;
    /**
     * Last status passed to changeStatus; its ordinal is what broadcastServiceStatus sends as
     * STATUS_CODE.
     */
    private MqttUtils.ConnectionStatus connectionStatus =
            MqttUtils.ConnectionStatus.INITIAL;

    /**
     * Time of the last changeStatus call; onCreate calls changeStatus before anything formats it,
     * so getConnectionChangeTimestamp has a value once onCreate has run.
     */
    private Timestamp connectionStatusChangeTime;
    private PingReceiver pingSender;
    /**
     * True while a one-second reconnect timer from changeStatus is pending, so a burst of drops
     * schedules only one timer; the timer clears it when it runs.
     */
    private boolean mReconnecting;
    private int mConnRetryCount = 0;

    /**
     * File store for the client's in-flight messages; created by the first initMqttClient that
     * gets past the credential check, reused by every later client of this service instance, and
     * scanned by MqttPersistenceChecker after a connect.
     */
    private MqttDefaultFilePersistence mPersistence = null;

    // single worker for start requests and incoming messages
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i( "mqtt", "on create" );
        // The status is set before the first broadcast because broadcastServiceStatus reads
        // connectionStatus and the later status texts read the change time that changeStatus
        // records.
        changeStatus( MqttUtils.ConnectionStatus.INITIAL, false );

        // let's broadcast the initial status, as the UI needs something
        // to display
        broadcastServiceStatus( "Initial" );
        mBinder = new LocalBinder( this );
        mqttClientFactory = new PahoMqttClientFactory();

        // doStart calls isShutdown on this executor, so it must exist before any start request;
        // the service lifecycle runs onCreate before onStartCommand.
        executor = Executors.newFixedThreadPool( 1 );
    }

    @Override
    public void onStart(Intent intent, int startId) {
        doStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStart(intent, startId);
        Log.i( "mqtt", "on start command" );
        // With START_STICKY the system restarts a killed service and calls onStartCommand with a
        // null intent; doStart then only reconnects, because handleStartAction ignores a null
        // intent.
        return START_STICKY;
    }

    private void doStart(Intent intent, int startId) {
        // Submitting to a shut-down executor throws RejectedExecutionException; this check drops
        // the request instead, for example one from a reconnect timer that fires after onDestroy.
        if (executor.isShutdown()) return;
        // The client is created or kept before handleStart runs, because handleStart stops the
        // service when mqttClient is still null.
        executor.submit( () -> {
            initMqttClient();
            handleStart(intent, startId);
        } );
    }

    private void onConnect() {
        // reset retry loop on success
        mConnRetryCount = 0;
    }

    /**
     * Connects if needed and then performs the intent's action. It is synchronized on the service
     * instance, like handlePublishCommMessageIntent, so the two never interleave. The action runs
     * even when connecting failed; each handler that needs the connection checks it itself.
     */
    private synchronized void handleStart(Intent intent, int startId) {

        Log.i( "mqtt", "handle start" );
        // before we start - check for a couple of reasons why we should stop

        if (mqttClient == null) {
            // we were unable to define the MQTT client connection, so we stop
            // immediately - there is nothing that we can do
            stopSelf();
            // Reached when initMqttClient found no credentials or failed to build the client; a
            // later start request starts over from initMqttClient.
            return;
        }

        if (connectionStatus ==
                MqttUtils.ConnectionStatus.NOTCONNECTED_USERDISCONNECT) {
            // user has explicitly disconnect, so do nothing
            return;
        }

        // The action is matched case-insensitively against the prefix plus "DISCONNECT"; returning
        // here means handleStartAction never receives this action.
        if (intent != null && (MyCompanyManager.getInstance().getPrefix() +
                "DISCONNECT").equalsIgnoreCase(intent.getAction())) {
            // no need to connect just to disconnect again
            disconnect();
            return;
        }

        // connect to broker if needed only
        if (!isConnected()) {
            // we try to connect to the broker

            changeStatus(MqttUtils.ConnectionStatus.CONNECTING, false);
            // The CONNECTING status set just above matters to changeStatus later: a successful
            // connect is then a fresh transition into CONNECTED, which sends pending messages, and
            // a failed one does not arm the foreground reconnect timer, because the old status is
            // not CONNECTED.
            broadcastServiceStatus("Connecting");

            // The device network is checked first, so no connect attempt is made while offline.
            if (ConnectionDetector.isConnected()) {

                // connectToBroker broadcasts its own outcome and schedules the next ping when
                // connect succeeds or throws; only a true result resets the retry count.
                if(connectToBroker())
                {
                    onConnect();
                }

            } else {

                // this means we couldnt connect coz the network was't there,
                // so
                // wait for the network
                changeStatus(MqttUtils.ConnectionStatus
                        .NOTCONNECTED_WAITINGFORINTERNET, false);
                broadcastServiceStatus(
                        "Waiting for network connection @ "
                                + getConnectionChangeTimestamp());
            }
        }

        // Runs even when connecting failed or there was no network; the publish, subscribe and
        // ping handlers then see isConnected() false and skip the work or report failure.
        handleStartAction(intent);
    }

    /**
     * Each comparison is the company prefix plus a fixed suffix, ignoring case; with prefix "p."
     * the action "P.SEND_MSG" selects handlePublishMessageIntent. The result is false only for a
     * null intent or null action; an unmatched action does nothing and still returns true.
     */
    private boolean handleStartAction(Intent intent) {

        if (intent == null) return false;

        String action = intent.getAction();

        if (action == null) return false;

        if (action.equalsIgnoreCase(
                MyCompanyManager.getInstance().getPrefix() +
                "SEND_COMMMSG"))
            handlePublishCommMessageIntent(intent);
        else if (action.equalsIgnoreCase(
                MyCompanyManager.getInstance().getPrefix() +
                        "SEND_MSG"))
            handlePublishMessageIntent(intent);
        else if (action.equalsIgnoreCase(
                MyCompanyManager.getInstance().getPrefix() +
                "SBSCRB_TOPICS"))
            handleSubscribeTopicsIntent(intent);
        else if (action.equalsIgnoreCase(
                MyCompanyManager.getInstance().getPrefix() +
                "UNSBSCRB_TOPICS"))
            handleUnsubscribeTopicsIntent(intent);
        else if (action.equalsIgnoreCase(
                MyCompanyManager.getInstance().getPrefix() +
                "DISCONNECT"))
            disconnect();
        else if (action.equalsIgnoreCase(
                MyCompanyManager.getInstance().getPrefix() +
                "PING_INTENT"))
            ping();

        return true;
    }

    @Override
    public void onDestroy() {
        Log.i( "mqttService", "onDestroy" );
        // The client is dropped first, then the status is marked not connected and broadcast. If
        // the service was CONNECTED and the app is in the foreground, changeStatus arms a
        // one-second reconnect timer, but by the time it fires the executor below is shut down and
        // doStart ignores it.
        disconnectFromBroker();
        changeStatus(
                MqttUtils.ConnectionStatus.NOTCONNECTED_UNKNOWNREASON, false);
        broadcastServiceStatus("Disconnected @ " +
                getConnectionChangeTimestamp());
        // shutdown lets tasks already queued finish and refuses new ones, which doStart detects
        // through isShutdown.
        executor.shutdown();
        // close() drops the binder's reference to the service, and clearing mBinder makes a later
        // onBind return null.
        if (mBinder != null) {
            mBinder.close();
            mBinder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void setRestartAlarm() {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this
                .getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService
                (getApplicationContext(), 1, restartServiceIntent, PendingIntent
                        .FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000000,
                restartServicePendingIntent);
    }

    /**
     * Sends an ordered local broadcast with action prefix + "STATUS", carrying the current
     * status's ordinal under STATUS_CODE and the free text under STATUS_MSG. Receivers get the
     * status only as an enum position, so reordering the ConnectionStatus constants changes what
     * they decode. Callers that change status call changeStatus first, so the code matches the
     * text.
     */
    private void broadcastServiceStatus(String statusMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MyCompanyManager.getInstance().getPrefix() +
                "STATUS");
        broadcastIntent.putExtra("STATUS_CODE",
                connectionStatus.ordinal());
        broadcastIntent.putExtra("STATUS_MSG", statusMsg);

        OrderEnabledLocalBroadcastManager.getInstance(
                MyApplication.Companion.getContext()).
                sendOrderedBroadcastSync
                        (broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Bound callers reach the service through this binder's getService(); after onDestroy this
        // returns null.
        return mBinder;
    }

    public MqttUtils.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    private void rebroadcastStatus() {

        String status = "";

        switch (connectionStatus) {
            case INITIAL:
                status = "Please wait";
                break;
            case CONNECTING:
                status = "Connecting @ " + getConnectionChangeTimestamp();
                break;
            case CONNECTED:
                status = "Connected @ " + getConnectionChangeTimestamp();
                break;
            case NOTCONNECTED_UNKNOWNREASON:
                status =
                        "Not connected - waiting for network connection @ " +
                                getConnectionChangeTimestamp();
                break;
            case NOTCONNECTED_USERDISCONNECT:
                status = "Disconnected @ " + getConnectionChangeTimestamp();
                break;
            case NOTCONNECTED_DATADISABLED:
                status = "Not connected - background data disabled @ " +
                        getConnectionChangeTimestamp();
                break;
            case NOTCONNECTED_WAITINGFORINTERNET:
                status = "Unable to connect @ " +
                        getConnectionChangeTimestamp();
                break;
            case NOTCONNECTED_WAITING_FOR_LOGIN:
                status = "Not connected - waiting ofr login @ "
                        + getConnectionChangeTimestamp();
                break;
        }

        broadcastServiceStatus(status);

    }

    // Disconnect from the MQTT broker
    public void disconnect() {

        disconnectFromBroker();
        // The status becomes NOTCONNECTED_WAITING_FOR_LOGIN, not NOTCONNECTED_USERDISCONNECT, so
        // handleStart does not turn later start requests away: the next one rebuilds the client
        // and reconnects. changeStatus also clears the connected flag and broadcasts a
        // NO_CONNECTION error, but does not arm a reconnect timer for this state.
        changeStatus(MqttUtils.ConnectionStatus.NOTCONNECTED_WAITING_FOR_LOGIN, false);
        broadcastServiceStatus("Disconnected");
    }

    public void ping() {
        // only send pings if data connection available and we're connected
        // to MQTT
        if (ConnectionDetector.isConnected() && isConnected()) {

            try {

                // On failure the client is discarded and a start request with a null intent is
                // queued. When this runs through PING_INTENT it is already on the single executor
                // thread, so that request waits until the current one finishes, then rebuilds the
                // client and reconnects.
                mqttClient.ping();

            } catch (MqttException e) {
                // assume the client connection is broken - trash it
                disconnect();

                // reconnect
                doStart(null, -1);
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {

        // we protect against the phone switching off
        // by requesting a wake lock - we request the minimum possible wake
        // lock - just enough to keep the CPU running until we've finished
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getApplicationContext().getPackageName() + "_MQTT");
        // The lock is acquired without a timeout; the finally block below is what guarantees its
        // release even if a status listener throws.
        wl.acquire();

        try {
            // Without network the status only waits for internet. With network it becomes
            // NOTCONNECTED_UNKNOWNREASON, which, when the previous status was CONNECTED and the
            // app is in the foreground, makes changeStatus queue a reconnect one second later; the
            // next ping is scheduled as well.
            if (!ConnectionDetector.isConnected()) {
                changeStatus(
                        MqttUtils.ConnectionStatus.
                                NOTCONNECTED_WAITINGFORINTERNET, false);
                broadcastServiceStatus(
                        "Connection lost - no network connection");
            } else {
                changeStatus(
                        MqttUtils.ConnectionStatus.
                                NOTCONNECTED_UNKNOWNREASON, false);
                broadcastServiceStatus("Connection lost - reconnecting...");
                PingReceiver.scheduleNextPing();
            }
        } finally {
            wl.release();
        }
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        // Handing the message to the executor returns from the client callback at once and
        // processes messages one at a time in arrival order, interleaved with start requests.
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                PowerManager pm = (PowerManager) getSystemService(Context
                        .POWER_SERVICE);
                @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                getApplicationContext().getPackageName() +
                                        "MQTT");
                wl.acquire();


                try {
                    // The payload bytes are decoded with the platform default charset before
                    // reaching the message manager.
                    MyMessageManager.getInstance().handleMessage(null, topic,
                            new String(message.getPayload()));

                } catch (MqttException e) {
                    e.printStackTrace();
                } finally {

                    // Runs whether or not handling threw, so a failing message still reschedules
                    // the ping and the wake lock is always released.
                    PingReceiver.scheduleNextPing();
                    wl.release();

                }
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        // Passes the client's delivery token straight to ChatMessageManager; no state of this
        // service changes.
        ChatMessageManager.deliveryComplete(iMqttDeliveryToken);
    }


    // Creates the MQTT client for the broker and the current user's client
    // id, with file persistence in the app's private directory
    private void initMqttClient() {

        // Without stored credentials the user is marked logged out and no client is made; when
        // reached from doStart, handleStart then stops the service.
        if (!MyUserManager.getInstance().doCredentialsExist()) {
            MyUserManager.getInstance().setLoggedIn(false);
            return;
        }


        // An existing client is kept as is; connectToBroker is where it is replaced when the
        // user's client id has changed.
        if (mqttClient != null)
            return;


        try {
            // get db path for persistence
            if (mPersistence == null) {
                // getDir creates the directory if it is missing. The store is built only while
                // mPersistence is null, so clients recreated for a new client id reuse the same
                // store.
                File db = getDir(MqttService.TAG, Context.MODE_PRIVATE);
                if (null != db) {
                    mPersistence =
                            new MqttDefaultFilePersistence(
                                    db.getAbsolutePath());
                }
            }
            // The host comes from company settings and the client id from the current user; the
            // port is fixed.
            mqttClient = mqttClientFactory.create(
                    MyCompanyManager.getInstance().getBrokerHostName(),
                    8883, MyUserManager.getInstance().getClientId(), mPersistence);

            // Registers this service for connectionLost, messageArrived and deliveryComplete on
            // the new client.
            mqttClient.setCallback(this);

        } catch (MqttException e) {
            // Both failures leave mqttClient null and report NOTCONNECTED_UNKNOWNREASON without
            // the parameter flag; when reached from doStart, handleStart then stops the service.
            mqttClient = null;
            changeStatus(MqttUtils.ConnectionStatus
                    .NOTCONNECTED_UNKNOWNREASON, false);
            broadcastServiceStatus("Invalid connection parameters");

        } catch (IllegalArgumentException e) {
            mqttClient = null;
            changeStatus(MqttUtils.ConnectionStatus
                    .NOTCONNECTED_UNKNOWNREASON, false);
            broadcastServiceStatus("Unknown reason");
        }
    }


    // Connect to broker
    private boolean connectToBroker() {

        // Same guard as in initMqttClient; returning false here skips the status broadcast and
        // ping scheduling, leaving the CONNECTING status set by handleStart.
        if (!MyUserManager.getInstance().doCredentialsExist()) {
            MyUserManager.getInstance().setLoggedIn(false);
            return false;
        }


        try {
            IMqttConnectOptions options = new MqttConnectOptions();
            options.setKeepAliveInterval(60);

            // recreate the client if the user's client id has changed
            if (!mqttClient.getClientId().equals(MyUserManager.getInstance().getClientId())) {
                try {
                    if (mqttClient != null && mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                } catch (MqttPersistenceException | MqttException e) {
                } finally {
                    mqttClient = null;
                }
                initMqttClient();
                // If the rebuild failed, initMqttClient has already reported why; this attempt
                // ends after scheduling the next ping.
                if (mqttClient == null) {
                    PingReceiver.scheduleNextPing();
                    return false;
                }
            }

            // With clean session off, MQTT session rules let the broker keep this client id's
            // subscriptions and queued QoS 1 and 2 messages while offline and deliver them after
            // reconnecting.
            options.setCleanSession(false);
            // The user id is the user name and the token is the password; getToken() must not be
            // null here.
            options.setUserName( MyUserManager.getInstance().getUserId() );
            options.setPassword( MyUserManager.getInstance().getToken().toCharArray() );

            mqttClient.connect(options);
            // The status changes before the broadcast and ping below. Coming from handleStart the
            // old status is CONNECTING, so changeStatus also marks the user connected and logged
            // in and sends pending messages.
            changeStatus(MqttUtils.ConnectionStatus.CONNECTED, false);

            Log.i("persistence", "set");

            // While a login is in progress no check is scheduled. Otherwise a new java.util.Timer
            // thread waits 1000 ms and then, only if the app is in the foreground and the user is
            // logged in, has MqttPersistenceChecker scan the stored inbound messages.
            if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mPersistence != null && (MyApplication.Companion
                                .isInForeground() &&
                                MyUserManager.getInstance().isLoggedIn())) {
                            Log.i("persistence", "check");
                            MqttPersistenceChecker checker = new
                                    MqttPersistenceChecker();
                            checker.checkInboundMessages(mPersistence);
                        }
                    }
                }, 1000);
            }
            Log.i("mqtt", "connected");
            Log.i( "mqtt", "client id: " + MyUserManager.getInstance().getClientId() );

            broadcastServiceStatus("Connected @ " +
                    getConnectionChangeTimestamp());

            PingReceiver.scheduleNextPing();
            return true;
        } catch (MqttException e) {

            // An MqttSecurityException cause with reason code 4 or 5 counts as bad parameters, so
            // changeStatus broadcasts INVALID_PARAMS. A persistence failure restarts the whole app
            // process through ProcessPhoenix without a status change. Any other failure reports
            // NO_CONNECTION; since the old status is CONNECTING when reached from handleStart, no
            // reconnect timer is armed.
            if (e.getCause() != null
                    && e.getCause() instanceof MqttSecurityException &&
                        (((MqttSecurityException) e.getCause()).getReasonCode() ==
                                5 ||
                                ((MqttSecurityException) e.getCause()).getReasonCode()
                                        == 4)) {
                changeStatus(
                        MqttUtils.ConnectionStatus.NOTCONNECTED_UNKNOWNREASON, true);
            } else if (e.getCause() instanceof MqttPersistenceException) {
                ProcessPhoenix.triggerRebirth(MyApplication.Companion.getContext());
            } else {
                changeStatus(
                        MqttUtils.ConnectionStatus.NOTCONNECTED_UNKNOWNREASON, false);
            }
            broadcastServiceStatus("Unable to connect @ " +
                    getConnectionChangeTimestamp());

            // The ping is scheduled after a failed connect as well as after a successful one.
            PingReceiver.scheduleNextPing();
            return false;
        }

    }

    // Schedule application level retry with a longer timeout
    private void scheduleConnectionRetry() {

        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent("PING"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, mConnRetryCount * 60);

        AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        aMgr.set(
                AlarmManager.
                        RTC_WAKEUP,
                wakeUpTime.getTimeInMillis(),
                pi);
    }

    private void disconnectFromBroker() {

        Log.i("mqtt", "disconnectFromBroker");

        // Errors from disconnect are ignored and an unconnected client is dropped without a call;
        // the finally block clears mqttClient in every case, so the next initMqttClient call
        // builds a new client instead of reusing this one.
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
        } catch (MqttPersistenceException | MqttException e) {
        } finally {
            mqttClient = null;
        }

    }

    // Checks if the MQTT client thinks it has an active connection
    private boolean isConnected() {

        return mqttClient != null && mqttClient.isConnected();

    }

    /**
     * Updates the connection status, stores it for the user and reports
     * connection errors; schedules a reconnect when a live connection drops
     * while the app is in the foreground.
     */
    private void changeStatus(MqttUtils.ConnectionStatus connectionStatus,
                              boolean
            problemWithParameters) {
        // This first switch only logs; all five NOTCONNECTED states write the same line.
        switch (connectionStatus) {
            case INITIAL:
                Log.i("connection status", "intial");
                break;
            case CONNECTING:
                Log.i("connection status", "connecting");
                break;
            case CONNECTED:
                Log.i("connection status", "connected");
                break;
            case NOTCONNECTED_UNKNOWNREASON:
            case NOTCONNECTED_USERDISCONNECT:
            case NOTCONNECTED_DATADISABLED:
            case NOTCONNECTED_WAITINGFORINTERNET:
            case NOTCONNECTED_WAITING_FOR_LOGIN:
                Log.i("connection status", "not connected");
                break;
        }
        // The previous status is kept so the CONNECTED and NOTCONNECTED_UNKNOWNREASON branches
        // react only to transitions: CONNECTING to CONNECTED sends pending messages, CONNECTED to
        // CONNECTED does not.
        MqttUtils.ConnectionStatus oldStatus = this.connectionStatus;
        Log.i("status", "changeStatus -> " + connectionStatus.toString());
        this.connectionStatus = connectionStatus;
        // Every call refreshes the time, even for an unchanged status, so the "@" texts show the
        // last call, not the first entry into the state.
        this.connectionStatusChangeTime =
                new Timestamp(new Date().getTime());
        // The user manager receives every status before any of the side effects below run.
        MyUserManager.getInstance().setConnectionStatus(this.connectionStatus);
        switch (connectionStatus) {
            case CONNECTED:
                Log.i("check", "connected");
                // Without a client object, CONNECTED only updates the stored status, not the
                // connected or logged-in flags.
                if (mqttClient != null) {
                    MyUserManager.getInstance().setConnected(true);
                    if (!MyUserManager.getInstance().isLoggedIn()) {
                        MyUserManager.getInstance().setLoggedIn(true);
                    }
                    if (oldStatus != MqttUtils.ConnectionStatus.CONNECTED) {
                        MyMessageManager.getInstance().sendPendingMessages(null);
                    }
                }
                break;
            case NOTCONNECTED_UNKNOWNREASON:
                // problemWithParameters is read only in this branch; all other states ignore it.
                if (problemWithParameters) {
                    MyUserManager.getInstance().setConnected(false);
                    MessageBroadcaster.broadcastError(StatusCode
                            .INVALID_PARAMS, MessageType.CONNECT);
                } else {
                    MyUserManager.getInstance().setConnected(false);
                    MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CONNECT);
                    // A reconnect is tried only for a drop from CONNECTED while in the foreground:
                    // connectionLost with network up after CONNECTED arms the timer, while a
                    // failed first connect from CONNECTING does not.
                    if (MyApplication.Companion.isInForeground() && oldStatus ==
                            MqttUtils.ConnectionStatus.CONNECTED) {
                        Log.i("change status", "try reconnect");
                        // The flag is set before scheduling and cleared by the timer thread after
                        // it runs, whether or not it queued a reconnect.
                        if (!mReconnecting) {
                            mReconnecting = true;
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // After 1000 ms the conditions are checked again, reading the
                                    // live status through MqttService.this because the parameter
                                    // hides the field; if the connection came back, the user
                                    // logged out or the app went to the background, nothing is
                                    // queued.
                                    if (MyApplication.Companion
                                            .isInForeground() &&
                                            MyUserManager.getInstance()
                                            .isLoggedIn() && MqttService.this.connectionStatus !=
                                            MqttUtils.ConnectionStatus
                                                    .CONNECTED) {
                                        Log.i("change status - timer", "try " +
                                                "reconnect");

                                        // Queues the same work as a start request with no intent:
                                        // build the client if needed, then connect.
                                        doStart(null, -1);
                                    }
                                    mReconnecting = false;
                                }
                            }, 1000);
                        }
                    }
                }
                break;
            // This and the remaining not-connected states clear the connected flag and broadcast
            // NO_CONNECTION on every call, repeated ones included.
            case NOTCONNECTED_USERDISCONNECT:
                MyUserManager.getInstance().setConnected(false);
                MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CONNECT);
                break;
            case NOTCONNECTED_DATADISABLED:
                MyUserManager.getInstance().setConnected(false);
                MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CONNECT);

                break;
            case NOTCONNECTED_WAITINGFORINTERNET:
                MyUserManager.getInstance().setConnected(false);
                MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CONNECT);

                break;
            case NOTCONNECTED_WAITING_FOR_LOGIN:
                MyUserManager.getInstance().setConnected(false);
                MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CONNECT);
                break;
        }
    }

    private void sendSignedMessages() {
        Log.i("mqtt", "send signed messages");
        List<CommMessage> messages =
                DbChatsManager.getMessagesWithStatus(MessageStatus.SIGNED);
        if (messages.size() > 0) {
            Collections.reverse(messages);
            for (CommMessage message : messages) {
                message.setSenderId(message.getId());
                switch (message.getType()) {
                    case TEXT:
                        sendCommMessage(message);
                        break;
                    case IMAGE:
                        MediaMessage imageMessage =
                                (MediaMessage) message;
                        if (imageMessage.getDownloadStatus() ==
                                MediaDownloadStatus.NOT_UPLOADED) {
                            imageMessage.setDownloadStatus(
                                    MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.
                                    deleteMessageTokenWithMessageId(
                                    message.getId());
                            DbChatsManager.updateMessage(message);
                        }
                        break;
                    case VIDEO:
                        MediaMessage videoMessage =
                                (MediaMessage) message;
                        if (videoMessage.getDownloadStatus() ==
                                MediaDownloadStatus.NOT_UPLOADED) {
                            videoMessage.setDownloadStatus(
                                    MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.
                                    deleteMessageTokenWithMessageId(
                                    message.getId());
                            DbChatsManager.updateMessage(message);
                        }
                        break;
                    case FILE:
                        MediaMessage fileMessage =
                                (MediaMessage) message;
                        if (fileMessage.getDownloadStatus() ==
                                MediaDownloadStatus.NOT_UPLOADED) {
                            fileMessage.setDownloadStatus(
                                    MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.
                                    deleteMessageTokenWithMessageId(
                                    message.getId());
                            DbChatsManager.updateMessage(message);
                        }
                        break;
                }

            }
        }
    }


    private void sendCommMessage(CommMessage message) {
        Log.i("mqttMessage send", "topic: " +
                message.getTopic() + ", message: " +
                new String(MessagePayloadCreator.getBytesWithExcludes(message)));
        MessageToken token = new MessageToken(message.getId(),
                -1, MessageStatus.SIGNED);
        DbChatsManager.insertMessageToken(token);
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() +
                "SEND_COMMMSG");
        intent.putExtra("SEND_COMMMSG_TOPIC", message.getTopic());
        intent.putExtra("SEND_COMMMSG_ID", message.getId());
        intent.putExtra("SEND_COMMMSG_MSG", MessagePayloadCreator
                .getBytesWithExcludes(message));
        handlePublishCommMessageIntent(intent);
    }

    /**
     * Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff in the default
     * time zone.
     */
    private String getConnectionChangeTimestamp() {
        return connectionStatusChangeTime.toString();
    }

    // Publish a message to the broker
    private void handlePublishMessageIntent(Intent startIntent) {

        // Publishing needs both the device network and a live client; otherwise this call
        // publishes nothing.
        if (ConnectionDetector.isConnected() && isConnected()) {

            // get the message, topic and qos

            byte[] message = startIntent
                    .getByteArrayExtra("SEND_MSG_MSG");
            String topic = startIntent
                    .getStringExtra("SEND_MSG_TOPIC");
            // QoS defaults to 2 and retained to false when the extras are missing; topic and
            // payload have no defaults.
            int qos = startIntent.getIntExtra("SEND_MSG_QOS", 2);
            boolean retained = startIntent.getBooleanExtra(
                    "SEND_MSG_RETAINED", false);

            try {

                MqttMessage
                        mqttMessage = new MqttMessage(
                        message, retained);
                mqttMessage.setQoS(qos);
                mqttClient.publish(
                        new MqttTopic(topic),
                        mqttMessage);

            } catch (MqttException e) {
                e.printStackTrace();
                // Only an exception whose cause has a FileNotFoundException as its own cause drops
                // the client and reports NOTCONNECTED_UNKNOWNREASON, which can arm changeStatus's
                // reconnect timer in the foreground; other publish errors are only printed.
                if (e.getCause() != null
                        && e.getCause().getCause() instanceof FileNotFoundException)
                {
                    disconnectFromBroker();
                    changeStatus(
                            MqttUtils.ConnectionStatus.
                                    NOTCONNECTED_UNKNOWNREASON, false);
                    broadcastServiceStatus("Unknown reason");
                }
            }
        } else if (ConnectionDetector.isConnected()) {
            // With network up but no live client, the client object is discarded and rebuilt
            // without connecting; connecting waits for a later start request, where handleStart
            // sees isConnected() false.
            if (mqttClient != null)
                mqttClient = null;
            initMqttClient();
        }
    }

    // Publish a message to the broker
    private synchronized void handlePublishCommMessageIntent(Intent startIntent) {

        // Same preconditions as handlePublishMessageIntent, but QoS is fixed at 2 and retained is
        // always off.
        if (ConnectionDetector.isConnected() && isConnected()) {

            // get the message, topic and id

            byte[] message = startIntent
                    .getByteArrayExtra("SEND_COMMMSG_MSG");
            String topic = startIntent
                    .getStringExtra("SEND_COMMMSG_TOPIC");

            String messageId = startIntent.getStringExtra("SEND_COMMMSG_ID");
            // A missing id is sent as "-1", so publish always receives a non-null id.
            if (messageId == null)
                messageId = "-1";

            try {

                MqttMessage
                        mqttMessage = new MqttMessage(
                        message, 2, false);
                mqttClient.publish(
                        new MqttTopic(topic),
                        mqttMessage, messageId);

            } catch (MqttException e) {
                // Failures are only printed; unlike handlePublishMessageIntent, no status change
                // follows.
                e.printStackTrace();
            }
        }
    }

    // Subscribe to a topic
    private void handleSubscribeTopicsIntent(Intent startIntent) {

        List<String> topicsList = startIntent
                .getStringArrayListExtra("SBSCRB_TOPICS_KEY");

        // get the QOS
        int qos = startIntent.getIntExtra("SBSCRB_QOS_KEY", -1);

        // SBSCRB_QOS_KEY defaults to -1, so a missing or negative QoS selects the overload that
        // builds topics without one; a QoS of 1 gives every topic in the list QoS 1.
        if (qos < 0)
            subscribeToTopics(topicsList);
        else
            subscribeToTopics(topicsList, qos);


    }


    private void subscribeToTopics(List<String> topics) {

        // subscribed stays false when not connected or when building topics or subscribing throws,
        // and only then is "Unable to subscribe" broadcast.
        boolean subscribed = false;

        if (isConnected()) {

            try {

                List<IMqttTopic> mqttTopiclist =
                        new ArrayList<IMqttTopic>();

                for (String topicStr :
                        topics) {

                    mqttTopiclist.add(new MqttTopic(topicStr));
                }

                // All topics go in one subscribe call; an empty list skips the call but still
                // counts as success, so no failure is broadcast.
                if (mqttTopiclist.size() > 0)
                    mqttClient.subscribe(
                            mqttTopiclist.toArray(new IMqttTopic[mqttTopiclist
                                    .size()]));

                subscribed = true;

            } catch (IllegalArgumentException | MqttException e) {
                // reported below as an unsuccessful subscription
            }
        }

        // notify the UI if the subscription was unsuccessful
        if (!subscribed)
            broadcastServiceStatus("Unable to subscribe @ " +
                    getConnectionChangeTimestamp());

    }

    // Subscribe to a topic
    private void subscribeToTopics(List<String> topics, int qos) {

        boolean subscribed = false;

        if (isConnected()) {
            try {

                List<IMqttTopic> mqttTopiclist =
                        new ArrayList<IMqttTopic>();

                for (String topicStr :
                        topics) {

                    // Same as the other overload except that each topic carries the given QoS and
                    // exceptions are printed before being reported as failure.
                    mqttTopiclist.add(new MqttTopic(topicStr, qos));

                }

                if (mqttTopiclist.size() > 0)
                    mqttClient.subscribe(
                            mqttTopiclist.toArray(new IMqttTopic[mqttTopiclist
                                    .size()]));
                subscribed = true;

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            }

        }

        // notify the UI if the subscription was unsuccessful
        if (!subscribed)
            broadcastServiceStatus("Unable to subscribe @ " +
                    getConnectionChangeTimestamp());
    }

    // Unsubscribe from a topic
    private void handleUnsubscribeTopicsIntent(Intent startIntent) {

        boolean unsubscribed = false;
        if (isConnected()) {

            try {

                // get the topics
                List<IMqttTopic> topicsList = new ArrayList<IMqttTopic>();
                // The topic list is read only after the connection check, so nothing is parsed
                // when offline; as in subscribeToTopics, an empty list counts as success.
                List<String> list = startIntent
                        .getStringArrayListExtra("UNSBSCRB_TOPICS_KEY");

                for (String topicStr :
                        list) {
                    topicsList.add(new MqttTopic(topicStr));
                }

                if (topicsList.size() > 0)
                    mqttClient.unsubscribe(topicsList
                            .toArray(new IMqttTopic[topicsList.size()]));

                unsubscribed = true;

            } catch (IllegalArgumentException | MqttException e) {
                // reported below as an unsuccessful unsubscribe
            }
        }

        // notify the UI if the unsubscribe was unsuccessful
        if (!unsubscribed)
            broadcastServiceStatus("Unable to unsubscribe @ " +
                    getConnectionChangeTimestamp());

    }

    private void publishMessages(List<SavedMessage> messages) {
        if (ConnectionDetector.isConnected() && isConnected()) {
            try {
                for (SavedMessage message : messages) {
                    if (message.getTopic() == null ||
                            message.getMessage() == null) {
                        continue;
                    }
                    mqttClient.publish(
                            new MqttTopic(message.getTopic(),
                                    message.getQos()),
                            new MqttMessage(
                                    message.getMessage(),
                                    message.getQos(),
                                    false));
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binder that onBind returns, giving bound callers the service through getService(); it holds
     * the service through a WeakReference, and close() from onDestroy drops that reference.
     */
    public class LocalBinder<S> extends Binder {
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<S>(service);
        }

        /**
         * WeakReference.get() returns null once the service has been garbage-collected.
         */
        public S getService() {
            return mService.get();
        }

        public void close() {
            mService = null;
        }
    }
}
