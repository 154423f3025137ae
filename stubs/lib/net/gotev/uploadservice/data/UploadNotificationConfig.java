// Stand-in for net.gotev uploadservice 4.x (UploadNotificationConfig), written from the app's callers.
// Plain data holder for an upload's notification settings (channel, ringtone, one config per state);
// UploadEngine shows it.
package net.gotev.uploadservice.data;

public class UploadNotificationConfig {

    public final String notificationChannelId;
    public final boolean isRingToneEnabled;
    public final UploadNotificationStatusConfig progress;
    public final UploadNotificationStatusConfig success;
    public final UploadNotificationStatusConfig error;
    public final UploadNotificationStatusConfig cancelled;

    public UploadNotificationConfig(String notificationChannelId, boolean isRingToneEnabled,
                                    UploadNotificationStatusConfig progress,
                                    UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error,
                                    UploadNotificationStatusConfig cancelled) {
        this.notificationChannelId = notificationChannelId;
        this.isRingToneEnabled = isRingToneEnabled;
        this.progress = progress;
        this.success = success;
        this.error = error;
        this.cancelled = cancelled;
    }
}
