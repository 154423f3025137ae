package team.uplink.app.ui.objects.listener;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves a footer view out of sight while the list is scrolled down and brings it back while it is
 * scrolled up, following the scrolled distance pixel by pixel. The footer's translationY stays
 * between 0 (fully shown) and the minimal footer translation (fully hidden). An optional section
 * view is moved by the same amount, so it keeps its place next to the footer.
 * Built with {@link Builder}.
 */
public class QuickReturnRecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {

    private final View mFooter;
    private final View mSection;
    private final int mMinFooterTranslation;

    /**
     * Current translation of the footer, between 0 and mMinFooterTranslation.
     */
    private int mFooterTranslation;

    private QuickReturnRecyclerViewOnScrollListener(Builder builder) {
        mFooter = builder.mFooter;
        mSection = builder.mSection;
        mMinFooterTranslation = Math.max(0, builder.mMinFooterTranslation);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (mFooter == null || dy == 0) {
            return;
        }

        int translation = Math.max(0, Math.min(mFooterTranslation + dy, mMinFooterTranslation));
        if (translation != mFooterTranslation) {
            mFooterTranslation = translation;
            mFooter.setTranslationY(translation);
            if (mSection != null) {
                mSection.setTranslationY(translation);
            }
        }
    }

    /**
     * Collects the views and the distance for a {@link QuickReturnRecyclerViewOnScrollListener}.
     */
    public static class Builder {

        private View mFooter;
        private View mSection;
        private int mMinFooterTranslation;

        public Builder footer(View footer) {
            mFooter = footer;
            return this;
        }

        public Builder section(View section) {
            mSection = section;
            return this;
        }

        /**
         * @param minFooterTranslation the distance in pixels the footer moves to be out of sight
         */
        public Builder minFooterTranslation(int minFooterTranslation) {
            mMinFooterTranslation = minFooterTranslation;
            return this;
        }

        public QuickReturnRecyclerViewOnScrollListener build() {
            return new QuickReturnRecyclerViewOnScrollListener(this);
        }
    }
}
