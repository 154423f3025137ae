package team.uplink.app.ui.objects.views.skittles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of round buttons ("skittles") at the bottom of a screen. Skittles are
 * {@link BottomSkittlesItem}s; every method that takes an index means the index the skittle was
 * created with (its tag), not its position in the row, so a skittle left out leaves a gap.
 * Click listeners receive the clicked BottomSkittlesItem, whose tag is its index.
 */
public class BottomSkittlesView extends FrameLayout {

    private static final int SKITTLE_SIZE_DP = 48;
    private static final int SKITTLE_MARGIN_DP = 8;

    private final List<View.OnClickListener> mOnClickListeners = new ArrayList<>();
    private final View.OnClickListener mSkittleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // a copy, so a listener may add or remove listeners while being called
            for (View.OnClickListener listener : new ArrayList<>(mOnClickListeners)) {
                listener.onClick(v);
            }
        }
    };

    private LinearLayout mSkittlesLayout;
    private boolean mSkittlesVisible = true;

    private boolean mSelectionEnabled = false;
    private int mSelectedIconColorRes;
    private int mSelectedBackgroundColorRes;
    private int mUnselectedIconColorRes;
    private int mUnselectedBackgroundColorRes;
    private int mSelectedIndex;

    public BottomSkittlesView(Context context) {
        super(context);
        init();
    }

    public BottomSkittlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomSkittlesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSkittlesLayout = new LinearLayout(getContext());
        mSkittlesLayout.setOrientation(LinearLayout.HORIZONTAL);
        mSkittlesLayout.setGravity(Gravity.CENTER_VERTICAL);
        int margin = dpToPx(SKITTLE_MARGIN_DP);
        mSkittlesLayout.setPadding(margin, margin, margin, margin);
        // room for the skittles' elevation shadow
        mSkittlesLayout.setClipToPadding(false);
        setClipToPadding(false);
        setClipChildren(false);
        addView(mSkittlesLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * Appends a skittle to the end of the row.
     */
    public void addSkittleView(BottomSkittlesItem item) {
        int size = dpToPx(SKITTLE_SIZE_DP);
        int margin = dpToPx(SKITTLE_MARGIN_DP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        item.setOnClickListener(mSkittleClickListener);
        mSkittlesLayout.addView(item, params);
        if (mSelectionEnabled) {
            applySelectionColors(item);
        }
    }

    /**
     * The listener is called with the clicked skittle; an already added listener is not added again.
     */
    public void addOnClickListener(View.OnClickListener listener) {
        if (listener != null && !mOnClickListeners.contains(listener)) {
            mOnClickListeners.add(listener);
        }
    }

    public void removeOnClickListener(View.OnClickListener listener) {
        mOnClickListeners.remove(listener);
    }

    public void showSkittles() {
        setSkittlesVisible(true);
    }

    public void hideSkittles() {
        setSkittlesVisible(false);
    }

    public boolean areSkittlesVisible() {
        return mSkittlesVisible;
    }

    /**
     * Whether the row starts out shown (true) or hidden until showSkittles is called (false).
     */
    public void setSkittlesOnStartVisible(boolean visible) {
        setSkittlesVisible(visible);
    }

    /**
     * Recolors the skittle with the given index.
     *
     * @param iconColorRes       color resource of the icon
     * @param backgroundColorRes color resource of the round background
     * @param index              the index the skittle was created with
     */
    public void setCustomColors(@ColorRes int iconColorRes, @ColorRes int backgroundColorRes, int index) {
        BottomSkittlesItem item = findSkittle(index);
        if (item != null) {
            item.setColors(iconColorRes, backgroundColorRes);
        }
    }

    /**
     * Turns on selection: from now on the selected skittle is drawn with the selected colors and
     * every other skittle with the unselected colors, replacing the colors they were created with.
     *
     * @param selectedIconColorRes         icon color resource of the selected skittle
     * @param selectedBackgroundColorRes   background color resource of the selected skittle
     * @param unselectedIconColorRes       icon color resource of the other skittles
     * @param unselectedBackgroundColorRes background color resource of the other skittles
     * @param selectedIndex                index of the skittle selected at first
     */
    public void setSelectionColors(@ColorRes int selectedIconColorRes, @ColorRes int selectedBackgroundColorRes,
                                   @ColorRes int unselectedIconColorRes, @ColorRes int unselectedBackgroundColorRes,
                                   int selectedIndex) {
        mSelectionEnabled = true;
        mSelectedIconColorRes = selectedIconColorRes;
        mSelectedBackgroundColorRes = selectedBackgroundColorRes;
        mUnselectedIconColorRes = unselectedIconColorRes;
        mUnselectedBackgroundColorRes = unselectedBackgroundColorRes;
        changeSelectedSkittle(selectedIndex);
    }

    /**
     * Marks the skittle with the given index as selected. Changes colors only once
     * setSelectionColors has been called.
     */
    public void changeSelectedSkittle(int index) {
        mSelectedIndex = index;
        if (mSelectionEnabled) {
            for (int i = 0; i < mSkittlesLayout.getChildCount(); i++) {
                View child = mSkittlesLayout.getChildAt(i);
                if (child instanceof BottomSkittlesItem) {
                    applySelectionColors((BottomSkittlesItem) child);
                }
            }
        }
    }

    /**
     * Starts the animation on the skittle with the given index.
     */
    public void animateSkittle(int index, Animation animation) {
        BottomSkittlesItem item = findSkittle(index);
        if (item != null && animation != null) {
            item.startAnimation(animation);
        }
    }

    private void applySelectionColors(BottomSkittlesItem item) {
        if (item.getIndex() == mSelectedIndex) {
            item.setColors(mSelectedIconColorRes, mSelectedBackgroundColorRes);
        } else {
            item.setColors(mUnselectedIconColorRes, mUnselectedBackgroundColorRes);
        }
    }

    private BottomSkittlesItem findSkittle(int index) {
        for (int i = 0; i < mSkittlesLayout.getChildCount(); i++) {
            View child = mSkittlesLayout.getChildAt(i);
            if (child instanceof BottomSkittlesItem && ((BottomSkittlesItem) child).getIndex() == index) {
                return (BottomSkittlesItem) child;
            }
        }
        return null;
    }

    private void setSkittlesVisible(boolean visible) {
        mSkittlesVisible = visible;
        mSkittlesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }
}
