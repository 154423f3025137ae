// Stand-in for AudioSensei (com.rygelouv.audiosensei.player.MediaPlayerHolder), written from the app's callers.
// The one android.media.MediaPlayer shared by every AudioSenseiPlayerView: playing a track stops
// the one before, play/pause toggles the current one, and when a track ends it calls the
// registered OnCompletionListener with that track's id (the id given to setAudioTarget).
// The listener is held strongly until the next setOnCompletionListener call.
package com.rygelouv.audiosensei.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerHolder {

    /** Told when a track has played to its end; nextId is the id of the track that ended. */
    public interface OnCompletionListener {
        void onCompletion(String nextId);
    }

    private static final String TAG = "MediaPlayerHolder";
    private static MediaPlayerHolder sInstance;

    private MediaPlayer mPlayer;
    private String mCurrentId;
    private boolean mPaused;
    private AudioSenseiPlayerView mCurrentView;
    private OnCompletionListener mOnCompletionListener;

    private MediaPlayerHolder() {
    }

    /** The shared holder; the context is not kept (the player plays local file paths). */
    public static synchronized MediaPlayerHolder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaPlayerHolder();
        }
        return sInstance;
    }

    /** The instance if one was made, else null (for the lifecycle observer). */
    static synchronized MediaPlayerHolder peekInstance() {
        return sInstance;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /** Play button of view pressed: pause/resume its track if it is the current one, else start it. */
    void toggle(AudioSenseiPlayerView view, String path, String id) {
        if (path == null) {
            return;
        }
        if (mPlayer != null && id != null && id.equals(mCurrentId)) {
            attach(view);
            if (mPaused) {
                mPlayer.start();
                mPaused = false;
            } else {
                mPlayer.pause();
                mPaused = true;
            }
            view.showState(!mPaused);
            return;
        }
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + path, e);
            player.release();
            view.showState(false);
            return;
        }
        player.setOnCompletionListener(mp -> onTrackEnded());
        mPlayer = player;
        mCurrentId = id;
        mPaused = false;
        attach(view);
        player.start();
        view.showState(true);
    }

    /** Stops and releases the player; the view that showed it goes back to "not playing". */
    void stop() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException ignored) {
                // not started: release is enough
            }
            mPlayer.release();
            mPlayer = null;
        }
        mCurrentId = null;
        mPaused = false;
        if (mCurrentView != null) {
            mCurrentView.showState(false);
            mCurrentView = null;
        }
    }

    private void onTrackEnded() {
        String endedId = mCurrentId;
        stop();
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(endedId);
        }
    }

    /** A (possibly recycled) view now shows track id: it takes over the progress if that track plays. */
    void bind(AudioSenseiPlayerView view, String id) {
        if (mCurrentView == view && (id == null || !id.equals(mCurrentId))) {
            mCurrentView = null;
        }
        if (mPlayer != null && id != null && id.equals(mCurrentId)) {
            attach(view);
            view.showState(!mPaused);
        } else {
            view.showState(false);
        }
    }

    private void attach(AudioSenseiPlayerView view) {
        if (mCurrentView != null && mCurrentView != view) {
            mCurrentView.showState(false);
        }
        mCurrentView = view;
    }

    boolean isCurrent(AudioSenseiPlayerView view) {
        return mPlayer != null && mCurrentView == view;
    }

    int getPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mPlayer == null ? 0 : Math.max(0, mPlayer.getDuration());
    }

    void seekTo(int positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
        }
    }
}
