// Stand-in for net.gotev uploadservice 4.x (GlobalRequestObserver), written from the app's callers.
// Creating one registers the delegate to hear about every upload of the app (see UploadEngine).
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.UploadEngine;

public class GlobalRequestObserver {

    public GlobalRequestObserver(Context context, RequestObserverDelegate delegate) {
        UploadEngine.register(context, delegate);
    }
}
