/*
 * Passes the path and attachment id of a saved public image, read from a local broadcast, to each
 * registered handler in the order the handlers were added.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.media.PublicImgSavedHandler;

public class PublicImgSavedReceiver extends LocalBroadcastReceiver {

    private List<PublicImgSavedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(PublicImgSavedHandler handler) {
        if(! mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(PublicImgSavedHandler handler) {
        mHandlers.remove(handler);
    }


    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle bundle = intent.getExtras();
        // The path is stored in a variable called name. A missing path key gives null here, and a
        // missing id key gives 0 on the next line.
        String name = bundle.getString("PUBLIC_IMAGE_SAVED_PATH");
        long attachmentId = bundle.getLong("PUBLIC_IMAGE_SAVED_ID");
        // Handlers must not register or unregister themselves from inside the callback, because
        // changing the list during this loop makes the iterator throw
        // ConcurrentModificationException.
        for(PublicImgSavedHandler handler: mHandlers) {
            handler.handlePublicImgSaved(name, attachmentId);
        }
    }
}
