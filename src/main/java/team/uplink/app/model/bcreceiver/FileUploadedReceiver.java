/*
 * Turns a finished upload broadcast into calls on the registered FileUploadedHandler callbacks. It
 * reads topic, sender ID and ID from the intent extras and dispatches only when a topic is
 * present.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

public class FileUploadedReceiver extends LocalBroadcastReceiver {
    private List<FileUploadedHandler> mFileUploadedHandlers = new ArrayList<>();

    public void registerHandler(FileUploadedHandler handler){
        // Registering the same handler twice has no effect, because contains compares with equals.
        if(!mFileUploadedHandlers.contains(handler)){
            mFileUploadedHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileUploadedHandler handler){
        mFileUploadedHandlers.remove(handler);
    }

    public void clearHandlers(){
        mFileUploadedHandlers.clear();
    }

    public boolean hasHandlers(){
        return mFileUploadedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();

        String topic = extras.getString("FILE_UPLOADED_TOPIC");
        String senderId = extras.getString("FILE_UPLOADED_SENDER_ID");
        String id = extras.getString("FILE_UPLOADED_ID");

        // A null topic drops the event without calling any handler. The sender ID and ID are
        // passed on even when null, so handlers must accept null for those two.
        if(topic != null) for (FileUploadedHandler handler: mFileUploadedHandlers) handler.handleFileUploaded(topic, senderId, id);
    }
}
