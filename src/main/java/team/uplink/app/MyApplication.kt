/*
 * Sets up process-wide state when the app starts and reacts to the whole process moving between
 * foreground and background. onCreate stores the application context in the companion, then builds
 * a shared image loader and sets up job scheduling, the upload service, emoji, notification
 * channels and the MQTT workers. The companion members read that stored context, so they must not
 * run before onCreate. The foreground flag is changed by the lifecycle callbacks and read by a
 * delayed timer task, with both sides going through one lock. Moving to background stops the MQTT
 * service and clears both the foreground flag and the unlocked preference.
 */
package team.uplink.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.decode.VideoFrameDecoder
import com.evernote.android.job.JobManager
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.ios.IosEmojiProvider
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import net.gotev.uploadservice.UploadServiceConfig
import net.gotev.uploadservice.observer.request.GlobalRequestObserver
import team.uplink.app.model.bcreceiver.GlobalUploadObserver
import team.uplink.app.model.manager.MyUserManager
import team.uplink.app.model.manager.messages.MyMessageManager
import team.uplink.app.mqtt.MqttDailyWorker
import team.uplink.app.mqtt.MqttJobCreator
import team.uplink.app.mqtt.MqttPeriodicWorker
import team.uplink.app.mqtt.MqttSyncWorker
import team.uplink.app.mqtt.service.MqttServiceDelegate
import team.uplink.app.mqtt.util.MqttUtils

class MyApplication : MultiDexApplication(), LifecycleObserver {

    companion object {
        /**
         * Monitor shared by isInForeground and setForeground, so reads and writes of the
         * foreground flag cannot overlap.
         */
        private val lock = Any()
        /**
         * Null until onCreate assigns it; the getters and setters below that use context!! would
         * throw before then.
         */
        var context: Context? = null
            private set

        /**
         * Starts false and is set to true only by the ON_START callback.
         */
        private val sForeground = AtomicBoolean(false)

        /**
         * Called from the timer thread in onMoveToForeground, so it takes both the companion
         * monitor and the shared lock.
         */
        @Synchronized
        fun isInForeground(): Boolean {
            synchronized(lock) {
                return sForeground.get()
            }
        }

        @JvmStatic
        var isForegroundUnlocked: Boolean
            /**
             * When pin-on-foreground is off this always returns true. When it is on, it reads the
             * stored flag under the resource-named key and defaults to false, so a fresh install
             * counts as locked.
             */
            @Synchronized get() {
                return if (MyUserManager.getInstance().isPinOnForegroundEnabled()) {
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context!!.getString(R.string.pref_foreground_unlocked), false);
                } else true
            }
            /**
             * Writes are dropped while pin-on-foreground is off, which is consistent with the
             * getter returning true in that case. apply updates the in-memory preferences at once
             * and writes them to disk in the background.
             */
            @Synchronized set(unlocked) {
                if (MyUserManager.getInstance().isPinOnForegroundEnabled()) {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    prefs.putBoolean(context!!.getString(R.string.pref_foreground_unlocked), unlocked)
                    prefs.apply()
                }
            }

        /**
         * Null until onCreate builds it, so callers must not read it earlier.
         */
        var imageLoader: ImageLoader? = null
            private set
    }

    @Synchronized
    private fun setForeground(foreground: Boolean) {
        // compareAndSet from the opposite value has the same effect as a plain set. For example,
        // with the flag false, setForeground(true) makes it true, and calling setForeground(true)
        // again leaves it unchanged.
        synchronized(lock) { sForeground.compareAndSet(!foreground, foreground) }
    }


    override fun onCreate() {
        super.onCreate()
        Log.i("onApplicationStart", "start");
        val startTime = System.currentTimeMillis()
        // Must be assigned first, because the image loader and initNotificationChannels both read
        // context.
        context = getApplicationContext()
        imageLoader = ImageLoader.Builder(context!!)
                .components {
                    add(VideoFrameDecoder.Factory())
                    // On API 28 and newer, ImageDecoderDecoder handles animated images; older
                    // versions fall back to GifDecoder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        add(ImageDecoderDecoder.Factory())
                    } else {
                        add(GifDecoder.Factory())
                    }
                    add(SvgDecoder.Factory())
                }
                .build()
        // Registering with the process owner delivers ON_START and ON_STOP for the app as a whole,
        // not for each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // The job creator is registered before initWorker runs.
        JobManager.create(this).addJobCreator(MqttJobCreator())
        // This channel id must match the "Default" channel created in initNotificationChannels.
        UploadServiceConfig.initialize(
                context = this,
                defaultNotificationChannel = "uplink_default_messages_id",
                debug = false)
        // The upload service is allowed to stay idle for 3 seconds.
        UploadServiceConfig.setIdleTimeoutSeconds(3)
        GlobalRequestObserver(this, GlobalUploadObserver())


        EmojiManager.install(IosEmojiProvider())

        initFFMpeg()
        initNotificationChannels()
        initWorker()
        Log.i("onApplicationStart", "end: " + (System.currentTimeMillis() - startTime))
    }

    private fun initWorker() {
        MqttSyncWorker.scheduleJob()
        MqttPeriodicWorker.schedule()
        MqttDailyWorker.schedule()
    }

    private fun initFFMpeg() {
    }

    override fun onTerminate() {
        super.onTerminate();
    }

    /**
     * Channels exist only on API 26 and newer. Each group is guarded by its own stored flag, so
     * each group is created once. On a first launch all three blocks run. On a later launch where
     * applications have just been enabled, only the last block runs.
     */
    private fun initNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var channelsInitialized = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("channelsInitialized", false)
            if (!channelsInitialized) {
                val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
                var channel = NotificationChannel("uplink_chat_messages_id", "Chat messages", IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.lightColor = Color.GREEN;
                channel.vibrationPattern = longArrayOf(0, 100, 10, 50)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel);

                channel = NotificationChannel("uplink_opinions_id", "Polls", IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.lightColor = Color.GREEN;
                channel.vibrationPattern = longArrayOf(0, 100, 10, 50)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel);

                channel = NotificationChannel("uplink_news_id", "News", IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.lightColor = Color.GREEN;
                channel.vibrationPattern = longArrayOf(0, 100, 10, 50)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel);

                channel = NotificationChannel("uplink_pinboards_id", "Notes", IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.lightColor = Color.GREEN;
                channel.vibrationPattern = longArrayOf(0, 100, 10, 50)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel);

                PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
                    putBoolean("channelsInitialized", true)
                    apply()
                }

            }

            channelsInitialized = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("defaultChannelsInitialized", false)
            // This block has its own flag, separate from the chat channels, so it can run on a
            // launch where the chat channels already exist.
            if (!channelsInitialized) {
                val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
                val channel = NotificationChannel("uplink_default_messages_id", "Default", IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.lightColor = Color.GREEN;
                channel.vibrationPattern = longArrayOf(0, 100, 10, 50)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel);

                PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
                    putBoolean("defaultChannelsInitialized", true)
                    apply()
                }

            }

            // The applications channel is created only while applications are enabled. Its flag
            // stays false until then, so enabling them later creates the channel on the next
            // start.
            if (MyUserManager.getInstance().areApplicationsEnabled()) {
                channelsInitialized = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("applicationChannelsInitialized", false)
                if (!channelsInitialized) {
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
                    val channel = NotificationChannel("uplink_applications_id", "Applications", IMPORTANCE_DEFAULT);
                    channel.enableLights(true);
                    channel.lightColor = Color.GREEN;
                    channel.vibrationPattern = longArrayOf(0, 100, 10, 50)
                    channel.enableVibration(false)
                    notificationManager.createNotificationChannel(channel);

                    PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
                        putBoolean("applicationChannelsInitialized", true)
                        apply()
                    }

                }
            }

        }

    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext, before onCreate, so that classes from secondary dex
        // files can be loaded during startup.
        MultiDex.install(this)
    }

    private fun appExited() {
        MqttServiceDelegate.stopService(context)
    }



    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // app moved to foreground
        setForeground(true);
        Log.i("app lifecycle", "on start")
        // Each time the app comes to the foreground, the connection status starts over from
        // INITIAL.
        MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.INITIAL);
        // This one-shot timer waits 500 ms and then checks isInForeground again. If the app
        // stopped within that window, no active message is sent. Calling cancel inside run ends
        // the timer thread after its single run.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (isInForeground()) {
                    if (MyUserManager.getInstance().isLoggedIn()) {
                        MyMessageManager.getInstance().sendActive(null)
                    }
                }
            }
        }, 500);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        // app moved to background

        Log.i("app lifecycle", "on stop")
        // The MQTT service is stopped here, while the app is in the background.
        MqttServiceDelegate.stopService(context)
        // Clearing the flag makes any pending 500 ms task skip sendActive.
        setForeground(false);
        // The next time the app comes to the foreground it counts as locked again, but only while
        // pin-on-foreground is enabled.
        isForegroundUnlocked = false

        MyUserManager.getInstance().setConnectionStatus(MqttUtils.ConnectionStatus.INITIAL);

    }
}
