package team.uplink.app.model.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.gotev.uploadservice.UploadService;

import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.model.util.MediaUtils;

/**
 * This class is used for sending notification actions back to the upload service.
 * This is needed for user input when uploading files to the server.
 */
public class UploadNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && MediaUtils.INTENT_ACTION.equals(intent.getAction())) {
            final String uploadAction = intent.getStringExtra("upload_action");
            if ("cancelUpload".equals(uploadAction)) {
                // Retrieve the upload ID and the upload type from the notification
                final String uploadId = intent.getStringExtra("upload_id");
                final UploadType uploadType = UploadType.fromInteger(intent.getIntExtra("upload_type", 0));
                onUserRequestedUploadCancellation(context, uploadId, uploadType);
            }
        }
    }

    /**
     * This method gets called if a user decided to cancel a file upload.
     *
     * @param context Context to access resources
     * @param uploadId String with the ID of an upload that should be canceled.
     * @param uploadType Type of the upload to be canceled.
     */
    private void onUserRequestedUploadCancellation(Context context, String uploadId, UploadType uploadType) {
        Log.e("CANCEL_UPLOAD", "User requested cancellation of upload with ID: " + uploadId);

        UploadService.stopUpload(uploadId);
    }
}
