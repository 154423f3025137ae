package team.uplink.app.ui.controller.helper;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scroll reaches far positions quickly: when the target lies
 * more than {@link #MAX_SMOOTH_ITEMS} items away it first jumps close to it and then scrolls the
 * rest smoothly, a little faster than RecyclerView's default speed.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    private static final int MAX_SMOOTH_ITEMS = 15;
    private static final float MILLIS_PER_INCH = 15f;

    private final Context mContext;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }

        int firstVisible = findFirstVisibleItemPosition();
        if (firstVisible != RecyclerView.NO_POSITION && Math.abs(position - firstVisible) > MAX_SMOOTH_ITEMS) {
            scrollToPosition(position > firstVisible ? position - MAX_SMOOTH_ITEMS : position + MAX_SMOOTH_ITEMS);
        }

        Context context = recyclerView != null ? recyclerView.getContext() : mContext;
        LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLIS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
