// Stand-in for AudioSensei (com.rygelouv.audiosensei.player.AudioSenseiPlayerView), written from the app's callers.
// A horizontal LinearLayout (inflated from layouts) with a play/pause ImageButton (getPlayButton)
// and a SeekBar showing the progress. setAudioTarget(path, id) names the local audio file and its
// id; the play button toggles it through the shared MediaPlayerHolder, which reports the id to its
// completion listener when the track ends. Dragging the SeekBar seeks the playing track.
// setEnabled(false) also disables the button and the SeekBar.
package com.rygelouv.audiosensei.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AudioSenseiPlayerView extends LinearLayout {

    private static final long PROGRESS_INTERVAL_MS = 200;

    private final ImageButton mPlayButton;
    private final SeekBar mSeekBar;
    private String mPath;
    private String mId;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            MediaPlayerHolder holder = MediaPlayerHolder.peekInstance();
            if (holder != null && holder.isCurrent(AudioSenseiPlayerView.this)) {
                mSeekBar.setMax(holder.getDuration());
                mSeekBar.setProgress(holder.getPosition());
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public AudioSenseiPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mPlayButton = new ImageButton(context);
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayButton.setBackground(null);
        mPlayButton.setOnClickListener(v ->
                MediaPlayerHolder.getInstance(getContext()).toggle(this, mPath, mId));
        addView(mPlayButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MediaPlayerHolder holder = MediaPlayerHolder.peekInstance();
                if (fromUser && holder != null && holder.isCurrent(AudioSenseiPlayerView.this)) {
                    holder.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setAudioTarget(String path, String id) {
        mPath = path;
        mId = id;
        MediaPlayerHolder.getInstance(getContext()).bind(this, id);
    }

    public ImageButton getPlayButton() {
        return mPlayButton;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }

    /** Called by MediaPlayerHolder: shows play or pause and follows the progress while current. */
    void showState(boolean playing) {
        mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        removeCallbacks(mProgressUpdater);
        MediaPlayerHolder holder = MediaPlayerHolder.peekInstance();
        if (holder != null && holder.isCurrent(this)) {
            mSeekBar.setMax(holder.getDuration());
            mSeekBar.setProgress(holder.getPosition());
            if (playing) {
                postDelayed(mProgressUpdater, PROGRESS_INTERVAL_MS);
            }
        } else {
            mSeekBar.setProgress(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mProgressUpdater);
        super.onDetachedFromWindow();
    }
}
