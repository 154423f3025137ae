// Stand-in for net.gotev uploadservice 4.x (UploadNotificationAction), written from the app's callers.
// Plain data holder for a notification button (icon, title, intent); UploadEngine adds it to the upload notification.
package net.gotev.uploadservice.data;

import android.app.PendingIntent;

public class UploadNotificationAction {

    public final int icon;
    public final String title;
    public final PendingIntent intent;

    public UploadNotificationAction(int icon, String title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
