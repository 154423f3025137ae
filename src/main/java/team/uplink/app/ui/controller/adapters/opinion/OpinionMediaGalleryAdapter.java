/*
 * Supplies ViewPager pages for a media gallery, one page per item: it inflates an image or video
 * layout by MediaType and loads the item's source into the page's image view with Glide. The page
 * view itself is the key object returned from instantiateItem, so isViewFromObject compares by
 * identity and destroyItem removes that same view. The add and remove methods change the list the
 * adapter was given, then notify the pager.
 */
package team.uplink.app.ui.controller.adapters.opinion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.R;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;

class OpinionMediaGalleryAdapter extends PagerAdapter {

    private List<BaseMedia> mMedia;
    private Context mContext;

    public OpinionMediaGalleryAdapter(List<BaseMedia> media, Context context) {
        this.mMedia = media;
        this.mContext = context;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MediaType mediaType = mMedia.get(position).getType();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Types other than IMAGE and VIDEO leave layout null, so no page is added and null is
        // returned as the key.
        ViewGroup layout = null;

        switch (mediaType) {
            case IMAGE:
                layout = (ViewGroup) inflater.inflate(R.layout.opinion_image_item, container, false);
                break;

            case VIDEO:
                layout = (ViewGroup) inflater.inflate(R.layout.opinion_video_item, container, false);
                break;
        }

        if(layout != null) {
            // The page is attached to the container here because the pager expects instantiateItem
            // to add its own view.
            container.addView(layout);

            ImageView mediaIv = layout.findViewById(R.id.opinion_media_item_iv);
            // The source is passed straight to Glide, without building an opinion or news URL.
            GlideApp.with(mContext)
                    .load(mMedia.get(position).getSrc())
                    .error(R.drawable.group_image_placeholder)
                    .placeholder(R.drawable.group_image_placeholder)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(mediaIv);
        }

        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mMedia.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Page titles come from each item's geName value.
        return mMedia.get(position).geName();
    }

    public void addMedia(BaseMedia media) {
        mMedia.add(media);
        notifyDataSetChanged();
    }

    public void addAllMedia(List<BaseMedia> media) {
        mMedia.addAll(media);
        notifyDataSetChanged();
    }

    /**
     * Items after the removed position shift down by one.
     */
    public void removeMedia(int position) {
        mMedia.remove(position);
        notifyDataSetChanged();
    }
}
