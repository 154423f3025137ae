package team.uplink.app.model.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the soft keyboard opens or closes. On every layout of the window it
 * compares the visible part of the window with the height of the root view: when more than
 * {@link #KEYBOARD_MIN_RATIO} of it is covered, the keyboard counts as open and the covered
 * height as the keyboard height.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Part of the window height that must be covered before the keyboard counts as open; smaller
     * differences are the status and navigation bars.
     */
    private static final float KEYBOARD_MIN_RATIO = 0.15f;

    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<>();
    private final View mRootView;
    private final Rect mVisibleFrame = new Rect();
    private boolean mKeyboardOpened;

    public SoftKeyboardStateHelper(View rootView) {
        mRootView = rootView;
        if (mRootView != null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        View windowRoot = mRootView.getRootView();
        int windowHeight = windowRoot.getHeight();
        if (windowHeight <= 0) {
            return;
        }

        mRootView.getWindowVisibleDisplayFrame(mVisibleFrame);
        int coveredHeight = windowHeight - mVisibleFrame.bottom;

        if (!mKeyboardOpened && coveredHeight > windowHeight * KEYBOARD_MIN_RATIO) {
            mKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : new ArrayList<>(mListeners)) {
                listener.onSoftKeyboardOpened(coveredHeight);
            }
        } else if (mKeyboardOpened && coveredHeight <= windowHeight * KEYBOARD_MIN_RATIO) {
            mKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : new ArrayList<>(mListeners)) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Told when the soft keyboard opens (with its height in pixels) or closes.
     */
    public interface SoftKeyboardStateListener {

        void onSoftKeyboardOpened(int keyboardHeight);

        void onSoftKeyboardClosed();
    }
}
