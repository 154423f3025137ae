/*
 * Forwards upload progress broadcasts to the registered FileUploadProgressHandler callbacks as an
 * upload ID and a progress value taken from the intent extras, in registration order.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.FileUploadProgressHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

public class FileUploadProgressReceiver extends LocalBroadcastReceiver {
    private List<FileUploadProgressHandler> mHandlers = new ArrayList<>();

    public void registerHandler(FileUploadProgressHandler handler){
        // Duplicates by equals are skipped, so one handler never receives the same progress update
        // twice.
        if(!mHandlers.contains(handler)){
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileUploadProgressHandler handler){
        mHandlers.remove(handler);
    }

    public void clearHandlers(){
        mHandlers.clear();
    }

    public boolean hasHandlers(){
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();

        String id = extras.getString("FILE_UPLOAD_PROGRESS_ID");
        // A missing progress extra reads as 0 from Bundle.getInt, and a missing ID reads as null.
        int progress = extras.getInt("FILE_UPLOAD_PROGRESS_PROGRESS");

        for (FileUploadProgressHandler handler: mHandlers) handler.handleFileUploadProgress(id, progress);
    }
}
