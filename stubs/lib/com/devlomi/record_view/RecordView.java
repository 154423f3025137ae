// Stand-in for com.devlomi.record-view (RecordView), written from the app's callers.
// A horizontal LinearLayout (inflated from layouts) that shows, while a recording runs, a red
// dot with the elapsed time (m:ss, updated every second) and "< Slide to cancel"; when idle its
// content is invisible (the view itself keeps its place and visibility). Its RecordButton
// (RecordButton.setRecordView) feeds it the gesture: press -> onStart; release -> onFinish(ms)
// or, under 1 s, onLessThanSecond; a slide to the left by more than a third of this view's width
// -> onCancel, then a short discard ("basket") animation of the timer, then the
// OnBasketAnimationEnd listener.
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class RecordView extends LinearLayout {

    private static final long BASKET_ANIMATION_MS = 400;

    private final TextView mTimer;
    private final TextView mSlideHint;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnRecordListener mOnRecordListener;
    private OnBasketAnimationEnd mOnBasketAnimationEnd;
    private boolean mRecording;
    private long mStartedAt;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mRecording) {
                showElapsed();
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));

        mTimer = new TextView(context);
        mTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTimer.setPadding(padding, 0, padding, 0);
        addView(mTimer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSlideHint = new TextView(context);
        mSlideHint.setText("< Slide to cancel");
        mSlideHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSlideHint.setTextColor(Color.GRAY);
        mSlideHint.setGravity(Gravity.CENTER);
        addView(mSlideHint, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        showContent(false);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mOnRecordListener = listener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd listener) {
        mOnBasketAnimationEnd = listener;
    }

    /** Button pressed: the recording starts. */
    void onPressed() {
        mTimer.animate().cancel();
        mTimer.setAlpha(1f);
        mTimer.setScaleX(1f);
        mTimer.setScaleY(1f);
        mRecording = true;
        mStartedAt = SystemClock.elapsedRealtime();
        showElapsed();
        showContent(true);
        mHandler.postDelayed(mTick, 1000);
        if (mOnRecordListener != null) {
            mOnRecordListener.onStart();
        }
    }

    /**
     * Finger moved by dx (negative = left) since the press. Returns true when this cancelled
     * the recording.
     */
    boolean onMoved(float dx, int fallbackWidth) {
        if (!mRecording) {
            return false;
        }
        int width = getWidth() > 0 ? getWidth() : fallbackWidth;
        if (-dx > width / 3f) {
            stop();
            if (mOnRecordListener != null) {
                mOnRecordListener.onCancel();
            }
            playBasketAnimation();
            return true;
        }
        return false;
    }

    /** Button released (or the gesture was taken away) without a cancel. */
    void onReleased() {
        if (!mRecording) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartedAt;
        stop();
        showContent(false);
        if (mOnRecordListener != null) {
            if (elapsed < 1000) {
                mOnRecordListener.onLessThanSecond();
            } else {
                mOnRecordListener.onFinish(elapsed);
            }
        }
    }

    private void stop() {
        mRecording = false;
        mHandler.removeCallbacks(mTick);
    }

    private void playBasketAnimation() {
        mSlideHint.setVisibility(INVISIBLE);
        mTimer.setText("\uD83D\uDDD1"); // wastebasket
        mTimer.animate().alpha(0f).scaleX(0.3f).scaleY(0.3f).setDuration(BASKET_ANIMATION_MS)
                .withEndAction(() -> {
                    showContent(false);
                    mTimer.setAlpha(1f);
                    mTimer.setScaleX(1f);
                    mTimer.setScaleY(1f);
                    if (mOnBasketAnimationEnd != null) {
                        mOnBasketAnimationEnd.onAnimationEnd();
                    }
                }).start();
    }

    private void showElapsed() {
        long seconds = (SystemClock.elapsedRealtime() - mStartedAt) / 1000;
        mTimer.setText(String.format(Locale.ROOT, "\u25CF %d:%02d", seconds / 60, seconds % 60));
        mTimer.setTextColor(Color.RED);
    }

    private void showContent(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mTimer.setVisibility(visibility);
        mSlideHint.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
