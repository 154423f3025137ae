/*
 * Runs one background MQTT sync as an Android-Job job. scheduleJob queues it for when a network is
 * connected. onRunJob then claims the shared ConnectMutexChecker run flag and starts a worker
 * thread, which builds a Paho-backed client, connects with the user's id and token, and holds the
 * session open briefly so broker messages reach messageArrived. The calling thread waits on a
 * latch and a join, then always disconnects and releases the flag. mqttClient and countDownLatch
 * are shared by the job thread, the worker thread and the callbacks, and onCancel releases both
 * the flag and the latch.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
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
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

public class MqttSyncJob extends Job implements IMqttCallback {

    /**
     * Also the tag given to cancelAllForTag; MqttSyncWorker uses the same string.
     */
    public static final String TAG = "job_mqtt_tag";
    /**
     * Created at most once per instance in initMqttClient and reused when the client is rebuilt.
     */
    private MqttFilePersistence usePersistence = null;
    private IMqttClient mqttClient = null;
    private CountDownLatch countDownLatch;

    public static void scheduleJob(){
        Log.i("job_mqtt_tag", "job scheduled");
        // Scheduling is skipped while another run holds the flag, unless that run's time budget
        // has expired, so a stale flag cannot block rescheduling.
        if(!ConnectMutexChecker.sRunning.get() || ConnectMutexChecker.isRuntimeExpired()) {
        	// On API 21+ the job may start from 10 ms up to one day later; older devices get a 10
        	// to 100 ms window. setUpdateCurrent replaces a pending job with this tag instead of
        	// adding a second one.
        	if(Build.VERSION.SDK_INT >= 21) {
        		new JobRequest.Builder(MqttSyncJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setExecutionWindow(10L, TimeUnit.DAYS.toMillis(1))
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            } else {
                new JobRequest.Builder(MqttSyncJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setExecutionWindow(10L, 100)
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            }
        }
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
    	// A one-element array lets the anonymous worker thread record its outcome, because
    	// captured locals must be effectively final.
    	final boolean[] success = {false};
        Log.i("MqttSyncJob", "alreadyRunning: " + ConnectMutexChecker.sRunning.get());
        if(ConnectMutexChecker.isRuntimeExpired()) {
        	Log.i("MqttSyncJob", "runtime expired: true");
        } else {
        	Log.i("MqttSyncJob", "runtime expired: false");
        }
        Log.i("MqttSyncJob", "last running: " + ConnectMutexChecker.getLastRunTimestamp());
        // compareAndSet claims the flag atomically, so two runs never both pass on a free flag. An
        // expired runtime lets this run proceed even though the flag is still held, taking over
        // from the earlier run.
        if(!isCanceled() && (ConnectMutexChecker.sRunning.compareAndSet(false, true) || ConnectMutexChecker.isRuntimeExpired())) {
            ConnectMutexChecker.setRunTimestamp();
        	try {
                countDownLatch = new CountDownLatch(1);
                Thread worker = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // A cancellation seen before any work counts as success, so the job is
                            // not rescheduled.
                            if (isCanceled()) {
                                success[0] = true;
                            } else {
                                // Syncs only while the app is in the background; in the foreground
                                // nothing connects and the run ends with RESCHEDULE.
                                if (!MyApplication.Companion.isInForeground()) {
                                    if (initMqttClient()) {
                                        // connectToBroker also returns true when no user id or
                                        // token is stored, so the isConnected check below decides
                                        // success.
                                        if (connectToBroker() && ConnectionDetector.isConnected()) {
                                            if(mqttClient != null && mqttClient.isConnected()) {
                                                ConnectMutexChecker.setLastSyncTimestamp();
                                                success[0] = true;
                                                // Keeps the connection open for 4 s so messages held
                                                // for this session can arrive through messageArrived
                                                // before the finally block disconnects.
                                                SystemClock.sleep(4000);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        } finally {
                            // Counting down in finally releases the waiting thread even if the
                            // sync throws.
                            countDownLatch.countDown();
                        }
                    }

                };
                worker.start();
                try {
                    // Returns when either the worker or onCancel counts down; join then still
                    // waits for the worker thread to end before the disconnect.
                    countDownLatch.await();
                    worker.join();
                } catch (InterruptedException ignored) { }
            } catch (Throwable ignored) {
            } finally {
                // Runs on every path, so the client is closed and the flag released even after an
                // exception. compareAndSet leaves an already cleared flag untouched.
                disconnectFromBroker();
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
            }
            // A failure returns RESCHEDULE so the library retries later; a success also records
            // the sync time.
            if(success[0]) {
                ConnectMutexChecker.setLastSyncTimestamp();
                return Job.Result.SUCCESS;
            } else {
                return Job.Result.RESCHEDULE;
            }
        } else {
            // Reached when another run holds an unexpired flag or the job was cancelled; SUCCESS
            // avoids queuing a retry.
            return Job.Result.SUCCESS;
        }
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Frees the flag and the latch so the waiting onRunJob thread can move on to its cleanup.
        ConnectMutexChecker.sRunning.compareAndSet(true, false);
        if(countDownLatch != null) {
        	countDownLatch.countDown();
        }
    }

    @Override
    protected void onReschedule(int newJobId) {
        super.onReschedule(newJobId);
        // A rescheduled run is dropped while the app is in the foreground, since onRunJob would
        // not sync then anyway.
        if(MyApplication.Companion.isInForeground()) {
            JobManager.instance().cancelAllForTag(MqttSyncJob.TAG);
        }
    }

    @Override
    public void connectionLost(Throwable throwable) { }

    @Override
    public void messageArrived(String topic, IMqttMessage mqttMessage) {
        try {
        	// Decodes the payload with the platform default charset. The live client is passed
        	// along so the handler can use the connection.
        	String message = new String(mqttMessage.getPayload());
        	MyMessageManager.getInstance().handleMessage(mqttClient, topic, message);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
    	ChatMessageManager.deliveryComplete(mqttDeliveryToken);
    }

    private boolean initMqttClient() {
        // Without stored credentials no client is built and the user is marked logged out, but the
        // method still returns true; any client built earlier stays in mqttClient.
        if(MyUserManager.getInstance().doCredentialsExist()) {
            try {
                if (usePersistence == null) {
                    File baseDir = MyApplication.Companion.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                    if (baseDir != null) {
                        usePersistence = new MqttFilePersistence(baseDir.getAbsolutePath());
                    }
                }
                // 8883 is the registered port for MQTT over TLS. connectToBroker later compares
                // the client id used here with the current one to detect a change.
                mqttClient = new PahoMqttClientFactory().create(MyCompanyManager.getInstance().getBrokerHostName(), 8883, MyUserManager.getInstance().getClientId(), usePersistence);
                if (mqttClient != null) {
                    mqttClient.setCallback(MqttSyncJob.this);
                }
            } catch (MqttException e) {
                // A failed creation leaves no client and returns false, so the worker thread stops
                // before connecting.
                mqttClient = null;
                return false;
            }
        } else {
            MyUserManager.getInstance().setLoggedIn(false);
        }
        return true;
    }

    private boolean connectToBroker() {
        // With no user id or token there is nothing to authenticate with, so this returns true
        // without connecting.
        if(MyUserManager.getInstance().getUserId() == null || MyUserManager.getInstance().getUserId().length() <= 0 || MyUserManager.getInstance().getToken() == null || MyUserManager.getInstance().getToken().length() <= 0) {
            return true;
        }
        try {
            IMqttConnectOptions connectOptions = new MqttConnectOptions();
            connectOptions.setKeepAliveInterval(60);
            // If the user's client id changed since the client was built, the old client is
            // disconnected and rebuilt. Disconnect errors are ignored because that client is
            // dropped either way.
            if(mqttClient != null && !mqttClient.getClientId().equals(MyUserManager.getInstance().getClientId())) {
                try {
                    if (mqttClient != null && mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                } catch (MqttPersistenceException e) {
                } catch (MqttException e) {
                } finally {
                    mqttClient = null;
                }
                initMqttClient();
            }
            if (mqttClient != null) {
                // With clean session off, the broker keeps this client's subscriptions and queued
                // messages between runs.
                connectOptions.setCleanSession(false);
                connectOptions.setUserName(MyUserManager.getInstance().getUserId());
                connectOptions.setPassword(MyUserManager.getInstance().getToken().toCharArray());
                mqttClient.connect(connectOptions);
                return true;
            }
        } catch (MqttException e) {
        }
        // Reached when the rebuild left no client or connect threw.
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
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        } finally {
            // Always cleared, so the next run starts from a fresh client.
            mqttClient = null;
        }
    }

}
