// Stand-in for net.gotev uploadservice 4.x (UploadServiceConfig), written from the app's callers.
// Keeps the global settings the app passes at start-up (context, default notification channel,
// debug flag, idle timeout); Java reads the channel through the static getter.
package net.gotev.uploadservice

import android.content.Context

object UploadServiceConfig {

    /** Notification channel id given to [initialize]; read from Java as a static getter. */
    @JvmStatic
    var defaultNotificationChannel: String? = null
        private set

    private var appContext: Context? = null
    private var debugEnabled: Boolean = false
    private var idleTimeout: Int = 10

    @JvmStatic
    fun initialize(context: Context, defaultNotificationChannel: String, debug: Boolean) {
        appContext = context.applicationContext ?: context
        this.defaultNotificationChannel = defaultNotificationChannel
        debugEnabled = debug
    }

    @JvmStatic
    fun setIdleTimeoutSeconds(seconds: Int) {
        idleTimeout = seconds
    }
}
