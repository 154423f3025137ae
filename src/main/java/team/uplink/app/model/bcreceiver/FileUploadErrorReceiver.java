/*
 * Relays an upload error broadcast to the registered FileUploadErrorHandler callbacks, passing on
 * the topic and sender ID read from the intent extras. Handlers are added and removed through the
 * register methods and called in the order they were registered.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.FileUploadErrorHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

/**
 * This broadcast receiver propagates errors while uploading files to the server.
 */
public class FileUploadErrorReceiver extends LocalBroadcastReceiver {
    private List<FileUploadErrorHandler> mFileUploadErrorHandlers = new ArrayList<>();

    public void registerHandler(FileUploadErrorHandler handler){
        // A handler equal to one already registered is skipped, so it gets each error only once.
        if(!mFileUploadErrorHandlers.contains(handler)){
            mFileUploadErrorHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileUploadErrorHandler handler){
        mFileUploadErrorHandlers.remove(handler);
    }

    public void clearHandlers(){
        mFileUploadErrorHandlers.clear();
    }

    public boolean hasHandlers(){
        return mFileUploadErrorHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();

        // Bundle.getString returns null for a missing key, and dispatch still happens, so handlers
        // must accept a null topic or sender ID.
        String topic = extras.getString("FILE_UPLOAD_ERROR_TOPIC");
        String senderId = extras.getString("FILE_UPLOAD_ERROR_SENDER_ID");

        for (FileUploadErrorHandler handler: mFileUploadErrorHandlers) handler.handleFileUploadError(topic, senderId);
    }
}
