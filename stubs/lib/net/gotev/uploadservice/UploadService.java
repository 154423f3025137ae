// Stand-in for net.gotev uploadservice 4.x (UploadService), written from the app's callers.
// The manifest names it as a service; the app only calls stopUpload(id), which cancels the
// running HTTP call of that upload (see UploadEngine), the observer then gets
// onError with a UserCancelledUploadException.
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UploadService extends Service {

    public static void stopUpload(String uploadId) {
        UploadEngine.cancel(uploadId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
