/*
 * Serves a fixed list of fragments to a ViewPager and remembers which page is selected. The pager
 * asks getItem for each page. When this adapter is registered as the page-change listener,
 * onPageSelected updates the position that getCurrentPosition and getCurrentItem read.
 */
package team.uplink.app.ui.controller.adapters;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import team.uplink.app.model.objects.OpinionResult;

public class OverviewDetailsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private int mCurrentPosition;
    private List<Fragment> mFragments;

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) {
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void update() {
    }

    public OverviewDetailsAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    @Override // androidx.fragment.app.FragmentPagerAdapter
    public Fragment getItem(int position) {
        // A position outside the list gives null instead of throwing.
        if (position < 0 || position >= this.mFragments.size()) {
            return null;
        }
        return this.mFragments.get(position);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getCount() {
        return this.mFragments.size();
    }

    public void handleOpinionResults(List<OpinionResult> result) {
    }

    public View getCurrentItem() {
        if (this.mFragments.size() > 0) {
            // Gives null when the list is empty, and also when the selected fragment has no view
            // yet or its view has been destroyed.
            Fragment fragment = this.mFragments.get(this.mCurrentPosition);
            return fragment.getView();
        }
        return null;
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    public List<Fragment> getFragments() {
        // Returns the same list passed to the constructor, so the caller's changes show up in
        // getCount and getItem.
        return this.mFragments;
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageSelected(int position) {
        this.mCurrentPosition = position;
    }
}
