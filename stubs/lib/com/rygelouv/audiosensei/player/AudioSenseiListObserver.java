// Stand-in for AudioSensei (com.rygelouv.audiosensei.player.AudioSenseiListObserver), written from the app's callers.
// registerLifecycle(lifecycle) watches a screen's lifecycle: on ON_STOP and ON_DESTROY it stops
// the shared MediaPlayerHolder's playback (the views go back to "not playing"); on ON_DESTROY it
// also stops watching that lifecycle.
package com.rygelouv.audiosensei.player;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class AudioSenseiListObserver {

    private static final AudioSenseiListObserver INSTANCE = new AudioSenseiListObserver();

    private AudioSenseiListObserver() {
    }

    public static AudioSenseiListObserver getInstance() {
        return INSTANCE;
    }

    public void registerLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                    MediaPlayerHolder holder = MediaPlayerHolder.peekInstance();
                    if (holder != null) {
                        holder.stop();
                    }
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
    }
}
