/*
 * Supplies the ViewPager pages that preview media attached to a new opinion, one page per
 * BaseMedia entry. Each page inflates an image or video layout according to the media type, loads
 * the item's source into its ImageView through Glide, and tags its views with the page position.
 * The adapter also tracks the selected page as a page-change listener. Callers change the shown
 * list through setMedia and removeMedia, which refresh the pager.
 */
package team.uplink.app.ui.controller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;

class CreateOpinionMediaGalleryAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Context mContext;
    /**
     * Set only by onPageSelected, so it stays 0 unless this adapter is registered as the pager's
     * page-change listener.
     */
    private int mCurrentPosition;
    private List<BaseMedia> mMedia;

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) {
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public CreateOpinionMediaGalleryAdapter(List<BaseMedia> media, Context context) {
        this.mMedia = media;
        this.mCurrentPosition = 0;
        this.mContext = context;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup layout;
        MediaType type = this.mMedia.get(position).getType();
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        // Only IMAGE and VIDEO get a page; any other type yields null, and nothing is added to the
        // container.
        switch (type) {
            case IMAGE:
                layout = (ViewGroup) inflater.inflate(R.layout.create_opinion_image_item, container, false);
                break;
            case VIDEO:
                layout = (ViewGroup) inflater.inflate(R.layout.create_opinion_video_item, container, false);
                break;
            default:
                layout = null;
                break;
        }
        if (layout != null) {
            container.addView(layout);
            ImageView imageView = (ImageView) layout.findViewById(R.id.opinion_media_item_iv);
            // Both layouts must contain opinion_media_item_iv, and video sources load into the
            // same ImageView. Skipping the memory cache means each new page fetches its image
            // again rather than reusing one held in memory.
            GlideApp.with(MyApplication.Companion.getContext()).load(this.mMedia.get(position).getSrc()).skipMemoryCache(true).into(imageView);
            View mediaLayout = layout.findViewById(R.id.opinion_media_item_layout);
            // The position tags let click handlers tell which media entry a view belongs to.
            mediaLayout.setTag(Integer.valueOf(position));
            mediaLayout.setOnClickListener(this);
            View deleteView = layout.findViewById(R.id.opinion_media_item_delete_rl);
            deleteView.setTag(Integer.valueOf(position));
        }
        return layout;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned; isViewFromObject treats that same view
        // as the page's key.
        container.removeView((View) object);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getCount() {
        return this.mMedia.size();
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public CharSequence getPageTitle(int position) {
        return this.mMedia.get(position).geName();
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
    }

    public void clickedOnViewPager(boolean shouldStopVideo) {
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public void onPageSelected(int position) {
        this.mCurrentPosition = position;
    }

    public void setMedia(BaseMedia media) {
        // The list from the constructor is held by reference, so clearing it here also empties the
        // caller's list, after which exactly one item is shown.
        this.mMedia.clear();
        this.mMedia.add(media);
        notifyDataSetChanged();
    }

    public void removeMedia(int pos) {
        // pos must be a valid index in mMedia; otherwise List.remove throws before the pager is
        // notified.
        this.mMedia.remove(pos);
        notifyDataSetChanged();
    }
}
