// Stand-in for com.devlomi.record-view (RecordButton), written from the app's callers.
// An AppCompatImageView (inflated from layouts; a microphone icon unless the layout sets one).
// When listening for record (setListenForRecord(true)) and joined to a RecordView
// (setRecordView), it turns its touches into a recording gesture for that view: press starts,
// release finishes, sliding left (the button follows the finger) by more than a third of the
// RecordView's width cancels. When not listening, a click calls the OnRecordClickListener.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RecordButton extends AppCompatImageView {

    private RecordView mRecordView;
    private boolean mListenForRecord = true;
    private OnRecordClickListener mOnRecordClickListener;
    private float mDownX;
    private boolean mInGesture;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageDrawable(context.getDrawable(android.R.drawable.ic_btn_speak_now));
        }
        setClickable(true);
        super.setOnClickListener(v -> {
            if (!mListenForRecord && mOnRecordClickListener != null) {
                mOnRecordClickListener.onClick(v);
            }
        });
    }

    public void setRecordView(RecordView recordView) {
        mRecordView = recordView;
    }

    public void setListenForRecord(boolean listenForRecord) {
        mListenForRecord = listenForRecord;
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        mOnRecordClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mListenForRecord || mRecordView == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mInGesture = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mRecordView.onPressed();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mInGesture) {
                    float dx = event.getRawX() - mDownX;
                    setTranslationX(Math.min(0f, dx));
                    int fallback = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
                    if (mRecordView.onMoved(dx, fallback)) {
                        endGesture();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInGesture) {
                    endGesture();
                    mRecordView.onReleased();
                }
                return true;
            default:
                return true;
        }
    }

    private void endGesture() {
        mInGesture = false;
        setTranslationX(0f);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
}
