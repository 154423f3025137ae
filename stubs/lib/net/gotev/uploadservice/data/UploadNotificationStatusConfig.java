// Stand-in for net.gotev uploadservice 4.x (UploadNotificationStatusConfig), written from the app's callers.
// Plain data holder for how one upload state (progress/success/error/cancelled) would be shown;
// UploadEngine shows it.
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A plain class here, unlike the library's data class, so equals and hashCode compare object
 * identity rather than field values.
 */
public class UploadNotificationStatusConfig {

    public final String title;
    public final String message;
    public final int iconResourceID;
    public final int iconColorInt;
    public final Bitmap largeIcon;
    public final PendingIntent clickIntent;
    public final ArrayList<UploadNotificationAction> actions;
    public final boolean clearOnAction;
    public final boolean autoClear;

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID,
                                          int iconColorInt, Bitmap largeIcon,
                                          PendingIntent clickIntent,
                                          ArrayList<UploadNotificationAction> actions,
                                          boolean clearOnAction, boolean autoClear) {
        this.title = title;
        this.message = message;
        this.iconResourceID = iconResourceID;
        this.iconColorInt = iconColorInt;
        this.largeIcon = largeIcon;
        this.clickIntent = clickIntent;
        this.actions = actions;
        this.clearOnAction = clearOnAction;
        this.autoClear = autoClear;
    }

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID,
                                          int iconColorInt, Bitmap largeIcon,
                                          PendingIntent clickIntent,
                                          ArrayList<UploadNotificationAction> actions,
                                          boolean clearOnAction) {
        this(title, message, iconResourceID, iconColorInt, largeIcon, clickIntent, actions,
                clearOnAction, false);
    }
}
