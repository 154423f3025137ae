/*
 * A single flag is read on every touch and decides whether the pager's own touch handling runs at
 * all; changes take effect from the next event.
 */
package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be switched off; setCurrentItem still changes pages.
 * Paging is enabled by default.
 */
public class PagingToggleViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public PagingToggleViewPager(Context context) {
        super(context);
    }

    public PagingToggleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With paging off, false is returned without calling super, so the pager neither consumes
        // the event nor starts a drag.
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves touches to the page's children, so their scrolling and clicks
        // still work.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
