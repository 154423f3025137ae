/*
 * Binds a list of media items to a RecyclerView as image or video cells, loading thumbnails with
 * Glide from opinion or news URLs depending on the group type of the topic. getItemViewType picks
 * the cell type from each item's MediaType, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it. For news videos, the look of the cell follows the download status of
 * the news record. That record, mNews, is read once in the constructor and replaced through
 * update, and the download click handler changes its status before asking MediaManager to fetch
 * the video. Image taps go through onClick to the media listener, and taps on downloaded videos go
 * to the separate video listener.
 */
package team.uplink.app.ui.controller.adapters.opinion;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.fragments.misc.MediaDetailsFragment;

/**
 * The adapter itself is the click listener for image cells, so onClick must map a tapped view back
 * to a list position.
 */
public class MediaDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * View type ids. getItemViewType returns the same values as the literals 1 and 0, so both
     * places must change together.
     */
    private static final int IMAGE_TYPE = 0;
    private static final int VIDEO_TYPE = 1;
    private   List<BaseMedia> mMedia;
    private String mTopic;
    private MediaDetailsFragment.OnMediaClickedListener mOnMediaClickListener;
    /**
     * News record for the topic. It is null for non-news groups or when none was found, and its
     * download status decides how the video cell looks.
     */
    private News mNews;
    private View.OnClickListener mOnVideoClickedListener;

    public MediaDetailsAdapter(List<BaseMedia> media, String topic, MediaDetailsFragment.OnMediaClickedListener listener, View.OnClickListener videoListener) {
        this.mTopic = topic;
        this.mMedia = media;
        this.mOnMediaClickListener = listener;
        this.mOnVideoClickedListener = videoListener;

        // Only news groups get a news record here; for other group types mNews stays null until
        // update is called.
        if(GroupsHelper.getGroupType(mTopic)==GroupType.NEWS) {
            this.mNews = DbNewsManager.getNewsWithTopic(mTopic);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unknown view types fall back to the image layout, so the holder is always a
        // MediaViewHolder subclass.
        switch (viewType) {
            case IMAGE_TYPE:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_details_image_item, parent, false);
                return new ImageViewHolder(v);
            case VIDEO_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_details_video_item, parent, false);
                return new VideoViewHolder(v);
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_details_image_item, parent, false);
                return new ImageViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every type other than VIDEO, including IMAGE, maps to the image cell.
        MediaType mediaType = mMedia.get(position).getType();
        switch (mediaType) {
            case VIDEO: return 1;
            default: return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder casts below rely on this type matching the one onCreateViewHolder used for
        // the same position.
        int type = getItemViewType(position);

        switch (type) {
            case IMAGE_TYPE:
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                // The position tag is read back as an int in onClick to find the tapped item.
                imageViewHolder.mView.setTag(position);
                imageViewHolder.mView.setOnClickListener(this);

                // Group types other than OPINION and NEWS load nothing, leaving the image view as
                // it was.
                switch (GroupsHelper.getGroupType(mTopic)) {
                    case OPINION:
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getOpinionMediaGlideUrl(mMedia.get(position).getSrc(),mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(((MediaViewHolder) holder).mImageIv);
                        break;
                    case NEWS:
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getNewsMediaGlideUrl(mMedia.get(position).getSrc(),mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(((MediaViewHolder) holder).mImageIv);
                        break;
                }

                break;

            case VIDEO_TYPE:
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                // This position tag is overwritten in the news branches, with either the news
                // topic or the media source.
                videoHolder.mView.setTag(position);
                switch (GroupsHelper.getGroupType(mTopic)) {
                    case NEWS:
                        // Binding is skipped when no news record is loaded; otherwise the branch
                        // follows the stored download status.
                        if(mNews != null) switch (mNews.getMediaDownloadStatus()) {
                            case DOWNLOADED:
                                videoHolder.mProgressBar.setVisibility(View.GONE);
                                videoHolder.mVideoIconIv.setImageResource(R.drawable.ic_play_arrow);
                                // The video listener receives the news topic through this tag.
                                videoHolder.mView.setTag(mNews.getTopic());
                                videoHolder.mVideoIconView.setVisibility(View.VISIBLE);

                                // The icon overlay stays non-clickable so taps reach the item view
                                // and its listener.
                                videoHolder.mVideoIconView.setClickable(false);
                                videoHolder.mView.setOnClickListener(mOnVideoClickedListener);
                                // The thumbnail is read from the locally stored video file, at the
                                // storage path built from the media source.
                                GlideApp.with(MyApplication.Companion.getContext())
                                        .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mNews.getMedia().getSrc()))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .into(videoHolder.mImageIv);
                                break;

                            case DOWNLOADING:
                                // While downloading, a preview is requested through the news media
                                // URL, with -preview.jpeg appended to the source name.
                                GlideApp.with(MyApplication.Companion.getContext())
                                        .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc()+"-preview.jpeg",mNews.getTopic()))
                                        .error(R.drawable.uplink_image_placeholder)
                                        .placeholder(R.drawable.uplink_image_placeholder)
                                        .skipMemoryCache(false)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .into(videoHolder.mImageIv);
                                videoHolder.mProgressBar.setVisibility(View.VISIBLE);
                                videoHolder.mVideoIconView.setVisibility(View.GONE);
                                // Marking the item non-clickable keeps taps from starting a second
                                // download while the progress bar shows.
                                videoHolder.mView.setClickable(false);
                                break;

                            case NOT_DOWNLOADED:
                            case TRANSMISSION_FAILED:
                                GlideApp.with(MyApplication.Companion.getContext())
                                        .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc()+"-preview.jpeg",mNews.getTopic()))
                                        .error(R.drawable.uplink_image_placeholder)
                                        .placeholder(R.drawable.uplink_image_placeholder)
                                        .skipMemoryCache(false)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .into(videoHolder.mImageIv);

                                videoHolder.mProgressBar.setVisibility(View.GONE);
                                // The tag holds the media source so the click handler can find the
                                // item index by comparing sources.
                                videoHolder.mView.setTag(mMedia.get(position).getSrc());
                                videoHolder.mVideoIconView.setVisibility(View.VISIBLE);
                                videoHolder.mVideoIconIv.setImageResource(R.drawable.ic_file_download);

                                // Starts the video download when it has not been downloaded yet
                                videoHolder.mView.setOnClickListener(v -> {
                                    // Despite the variable name, this is the media source stored
                                    // as the tag above.
                                    String topic = (String) v.getTag();
                                    // The status is re-read from the database rather than taken
                                    // from mNews. A download starts only if the stored status is
                                    // failed or not downloaded; any other status makes the tap do
                                    // nothing.
                                    News news = DbNewsManager.getNewsWithTopic(this.mTopic);
                                    if(news.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED || news.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED) {
                                        // Without storage write permission, a snackbar message is
                                        // broadcast instead and the status stays unchanged.
                                        if(ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            for(int i=0; i < mMedia.size(); ++i)
                                                if(mMedia.get(i).getSrc().equals(topic)) {
                                                    // Setting the in-memory status to DOWNLOADING and
                                                    // refreshing that item rebinds it into the
                                                    // downloading branch, which shows the progress bar.
                                                    // If no source matches, no item is refreshed but the
                                                    // download still starts.
                                                    mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                                    notifyItemChanged(i);
                                                    break;
                                                }
                                            // The download is always requested for the news media
                                            // as a VIDEO under the news topic, whichever item was
                                            // tapped.
                                            MediaManager.getInstance().downloadMedia(mNews.getMedia().getSrc(),MessageType.VIDEO,mNews.getTopic(), false);
                                        } else {
                                            MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
                                        }
                                    }
                                });
                                break;
                        }
                        break;
                    case OPINION:
                        // Opinion videos only show a thumbnail from the opinion media URL; no
                        // click listener is set for them here.
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getOpinionMediaGlideUrl(mMedia.get(position).getSrc(),mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(((VideoViewHolder) holder).mImageIv);
                        break;
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mMedia.size();
    }

    @Override
    public void onClick(View view) {
        // onClick is only registered on image cells, whose tag is the Integer position set in
        // onBindViewHolder.
        int pos = (int) view.getTag();
        if (mOnMediaClickListener != null && mMedia != null) {
            mOnMediaClickListener.onMediaClicked(mMedia.get(pos), mTopic);
        }
    }

    /**
     * Shared holder base. Both layouts contain the same image view id, which is where Glide draws
     * the thumbnails.
     */
    public abstract static class MediaViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ImageView mImageIv;

        public MediaViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            this.mImageIv = itemView.findViewById(R.id.opinion_media_item_iv);
        }
    }

    public static class ImageViewHolder extends MediaViewHolder {

        public ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adds the overlay icon, its image and the progress bar from the video layout, which the news
     * branches show or hide.
     */
    public static class VideoViewHolder extends MediaViewHolder {

        View mVideoIconView;
        ImageView mVideoIconIv;
        ProgressBar mProgressBar;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mVideoIconView = itemView.findViewById(R.id.opinion_media_item_video_icon);
            mVideoIconIv = itemView.findViewById(R.id.opinion_media_item_video_icon_iv);
            mProgressBar = itemView.findViewById(R.id.opinion_media_item_video_progressbar);
        }
    }

    /**
     * Replaces the first list item with the news media and rebinds only that position. It expects
     * the news media to sit first in a list that has at least one entry and supports set. A null
     * news, or a news without media, still replaces mNews but refreshes nothing.
     */
    public void update(News news) {
        mNews = news;
        if(mNews!= null && mNews.getMedia()!=null) {
            mMedia.set(0, mNews.getMedia());
            notifyItemChanged(0);
        }
    }
}
