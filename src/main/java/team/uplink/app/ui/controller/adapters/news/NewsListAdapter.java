/*
 * Feeds a RecyclerView with news cards held in an in-memory list, binding each card's title, text,
 * author, counters, tags, confirmation label and media. Callers change the list through the add,
 * update, remove and clear methods, and each one sends the matching RecyclerView notification so
 * only the affected rows rebind. Newer items go to the front and older pages are appended at the
 * end, and getOldestTimestamp reads the last row to page further back. Media display follows each
 * item's download status: a progress-only change is sent as a payload, while a status change
 * triggers a full rebind through setMedia. Clicks carry the news topic in the view tag and are
 * resolved against DbNewsManager before reaching the listeners.
 */
package team.uplink.app.ui.controller.adapters.news;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DetectHtml;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Implements View.OnClickListener itself, so one adapter instance is the click handler for every
 * card's main view (see onClick).
 */
public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    /**
     * View types alternate by position parity, so even and odd rows inflate different layouts
     * (news_item and news_item_odd).
     */
    private static final int TYPE_NEWS_ITEM = 0;
    private static final int TYPE_NEWS_ITEM_ODD = 1;

    /**
     * Backing list owned by the adapter; an entry can become null after updateNews, which is why
     * binding and several lookups skip null entries.
     */
    private final List<News> mNewsList;
    /**
     * Not final because removeListener clears it; onClick then ignores item clicks.
     */
    private BaseNewsClickedListener mListener;
    private final NewsCommentClickedListener mNewsCommentClickedListener;
    private final View.OnClickListener mCommentClickListener;
    /**
     * Only read by updateList() when mAllMyTags is false, so it must be non-null in that case.
     */
    private final Tag mTag;
    private final boolean mAllMyTags;
    private final View.OnClickListener mOnVideoClickedListener;

    public NewsListAdapter(Tag tag,
                           boolean showAllMyTags,
                           BaseNewsClickedListener listener,
                           NewsCommentClickedListener newsCommentClickedListener,
                           View.OnClickListener onVideoClickedListener){
        mTag = tag;
        mNewsList = new ArrayList<>();
        mAllMyTags = showAllMyTags;
        mListener = listener;
        mNewsCommentClickedListener = newsCommentClickedListener;
        // A single comments listener instance is shared by all rows; it finds its item through the
        // view tag.
        mCommentClickListener = new CommentsClickedListener();
        mOnVideoClickedListener = onVideoClickedListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType){
            case TYPE_NEWS_ITEM:
                return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false));
            case TYPE_NEWS_ITEM_ODD:
                return  new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_odd, parent, false));
            // Unknown view types fall back to the even-row layout.
            default:
                return  new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.size() == 0) {
            onBindViewHolder(holder, position);
        } else {
            News news = mNewsList.get(position);
            if(news != null &&
                    news.getMedia() != null &&
                    news.getMedia().getSrc() != null &&
                    news.getMedia().getSrc().length() > 0){
                // Keeps the status at DOWNLOADING so that a later full rebind of this row goes
                // through the DOWNLOADING branch of setMedia.
                mNewsList.get(position).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
                newsViewHolder.mProgressBar.setVisibility(View.VISIBLE);
                newsViewHolder.mProgressBar.setProgress(news.getDownloadProgress());
                newsViewHolder.mVideoIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        News news = mNewsList.get(position);
        // Null entries are skipped rather than bound.
        if(news != null)
            setNewsItem((NewsViewHolder)holder, news);

    }

    /**
     * Binds every part of one card; visibility is set explicitly on both sides of each condition
     * because holders are recycled and would otherwise keep the previous item's state.
     */
    private void setNewsItem(final NewsViewHolder newsViewHolder, News news){
        newsViewHolder.mTitleTv.setText(news.getTitle());

        // Body text is shown only for NEWS_TEXT items with non-empty text, and the angle
        // decoration is shown and hidden together with it.
        if(news.getText() != null && news.getType() == MessageType.NEWS_TEXT && news.getText().length() != 0){
            newsViewHolder.mTextTv.setVisibility(View.VISIBLE);
            newsViewHolder.mAngleView.setVisibility(View.VISIBLE);
            setNewsText(newsViewHolder, news.getText());
        } else {
            newsViewHolder.mTextTv.setVisibility(View.GONE);
            newsViewHolder.mAngleView.setVisibility(View.GONE);
        }

        newsViewHolder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(news.getTimestamp() * 1000000L));
        newsViewHolder.mCreatorTv.setText(news.getCreatorName());
        // The creator's profile picture is loaded through Glide, with the person placeholder shown
        // while loading and on error.
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(news.getCreator()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontAnimate()
                .into(newsViewHolder.mCreatorIv);
        // The topic is stored as the view tag so the shared click handlers can look the item up in
        // DbNewsManager without holding a reference to the News object.
        newsViewHolder.mItemView.setTag(news.getTopic());
        newsViewHolder.mItemView.setOnClickListener(this);
        newsViewHolder.mCommentsView.setTag(news.getTopic());
        newsViewHolder.mCommentsView.setOnClickListener(mCommentClickListener);

        setMedia(newsViewHolder, news);

        // Old tags are cleared first because the container belongs to a recycled holder.
        newsViewHolder.mTagContainerLayout.removeAllTags();
        newsViewHolder.mTagContainerLayout.setTags(TagsHelper.getTagNames(news.getTags()));

        // Negative counters are shown as "0": a read count of -1 displays 0, while 0 or more is
        // shown as is; likes and comments follow the same rule.
        if(news.getReadCount() >= 0){
            newsViewHolder.mReadTv.setText(String.valueOf(news.getReadCount()));
        } else {
            newsViewHolder.mReadTv.setText("0");
        }

        if(news.getLikesCount() >= 0){
            newsViewHolder.mLikesTv.setText(String.valueOf(news.getLikesCount()));
        } else {
            newsViewHolder.mLikesTv.setText("0");
        }

        // The comment count and comment entry are visible only while the board is active;
        // CommentsClickedListener repeats this check on the DB copy.
        if(news.isBoardActive()){
            newsViewHolder.mCommentsTv.setVisibility(View.VISIBLE);
            newsViewHolder.mCommentsView.setVisibility(View.VISIBLE);
            if (news.getCommentsCount() >= 0) {
                newsViewHolder.mCommentsTv.setText(String.valueOf(news.getCommentsCount()));
            } else {
                newsViewHolder.mCommentsTv.setText("0");
            }
        } else {
            newsViewHolder.mCommentsTv.setVisibility(View.GONE);
            newsViewHolder.mCommentsView.setVisibility(View.GONE);
        }

        // Confirmation label: hidden for null or NONE; CONFIRM shows either the confirmed text or
        // a blinking prompt; REGISTER shows registered or not registered without animation.
        if(news.getConfirmationType() == null)
            newsViewHolder.mNewsConfirmTv.setVisibility(View.GONE);
        else switch (news.getConfirmationType()){
            case NONE:
                newsViewHolder.mNewsConfirmTv.setVisibility(View.GONE);
                break;

            case CONFIRM:
                newsViewHolder.mNewsConfirmTv.setVisibility(View.VISIBLE);
                if(news.isConfirmed()) {
                    newsViewHolder.mNewsConfirmTv.setText(MyApplication.Companion.getContext().getString(R.string.confirmed));
                } else {
                    newsViewHolder.mNewsConfirmTv.setText(MyApplication.Companion.getContext().getString(R.string.news_confirm_info));
                    // The blink animation is started on every full rebind, which is how
                    // blinkNotConfirmed restarts it for a range of rows.
                    newsViewHolder.mNewsConfirmTv.startAnimation(AnimationUtils.loadAnimation(MyApplication.Companion.getContext(), R.anim.blink));
                }
                break;

            case REGISTER:
                newsViewHolder.mNewsConfirmTv.setVisibility(View.VISIBLE);
                if(news.isConfirmed()) {
                    newsViewHolder.mNewsConfirmTv.setText(MyApplication.Companion.getContext().getString(R.string.registered));
                } else {
                    newsViewHolder.mNewsConfirmTv.setText(MyApplication.Companion.getContext().getString(R.string.not_registered));
                }
                break;
        }

        // The plus-opinion marker appears only when the item has at least one opinion.
        if(news.getOpinions() != null && news.getOpinions().size() > 0){
            newsViewHolder.mPlusOpinion.setVisibility(View.VISIBLE);
        } else {
            newsViewHolder.mPlusOpinion.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses what the media area shows from the media type and, for video, the download status.
     * Images load straight from the news media URL, while videos show a preview whose name is the
     * media source with "-preview.jpeg" appended. Items without a media source skip both.
     */
    private void setMedia(final NewsViewHolder newsViewHolder, News news){

        if(news.getMedia() != null &&
                news.getMedia().getSrc() != null &&
                news.getMedia().getSrc().length() > 0){

            newsViewHolder.mImageIv.setVisibility(View.VISIBLE);

            switch (news.getMedia().getType()){
                case IMAGE:
                    newsViewHolder.mVideoIconView.setVisibility(View.GONE);
                    newsViewHolder.mProgressBar.setVisibility(View.GONE);

                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc(), news.getTopic()))
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(newsViewHolder.mImageIv);
                    break;
                case VIDEO:

                    // DOWNLOADING shows the preview with the progress bar and a hidden,
                    // non-clickable icon; DOWNLOADED shows the play icon wired to
                    // mOnVideoClickedListener; failed or not-downloaded items show a download
                    // icon.
                    switch (news.getMediaDownloadStatus()){
                        case DOWNLOADING:
                            GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc() + "-preview.jpeg", news.getTopic()))
                                    .error(R.drawable.uplink_image_placeholder)
                                    .placeholder(R.drawable.uplink_image_placeholder)
                                    .skipMemoryCache(false)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(newsViewHolder.mImageIv);
                            newsViewHolder.mProgressBar.setVisibility(View.VISIBLE);

                            newsViewHolder.mVideoIconView.setVisibility(View.GONE);
                            newsViewHolder.mVideoIconView.setClickable(false);
                            break;

                        case DOWNLOADED:
                            newsViewHolder.mProgressBar.setVisibility(View.GONE);
                            newsViewHolder.mVideoIconIv.setImageResource(R.drawable.ic_play_arrow);
                            newsViewHolder.mVideoIconView.setTag(news.getTopic());
                            newsViewHolder.mVideoIconView.setVisibility(View.VISIBLE);
                            newsViewHolder.mVideoIconView.setClickable(true);
                            newsViewHolder.mVideoIconView.setOnClickListener(mOnVideoClickedListener);

                            // Glide tries the locally stored video file first and, if that fails,
                            // falls back to the remote preview image instead of a placeholder.
                            GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, news.getMedia().getSrc()))
                                    .error(
                                            GlideApp.with(MyApplication.Companion.getContext())
                                                    .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc() + "-preview.jpeg", news.getTopic())))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(newsViewHolder.mImageIv);
                            break;

                        case TRANSMISSION_FAILED:
                        case NOT_DOWNLOADED:
                            GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc() + "-preview.jpeg", news.getTopic()))
                                    .error(R.drawable.uplink_image_placeholder)
                                    .placeholder(R.drawable.uplink_image_placeholder)
                                    .skipMemoryCache(false)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(newsViewHolder.mImageIv);
                            newsViewHolder.mProgressBar.setVisibility(View.GONE);
                            newsViewHolder.mVideoIconView.setTag(news.getTopic());
                            newsViewHolder.mVideoIconView.setVisibility(View.VISIBLE);
                            newsViewHolder.mVideoIconIv.setImageResource(R.drawable.ic_file_download);
                            newsViewHolder.mVideoIconView.setClickable(true);
                            // Download click: the item is re-read from the DB by the tagged topic,
                            // and a download starts only if its stored status still allows one and
                            // write-storage permission is granted; without permission a snackbar
                            // message is broadcast instead.
                            newsViewHolder.mVideoIconView.setOnClickListener(view -> {
                                News newsItem = DbNewsManager.getNewsWithTopic((String) view.getTag());
                                if(newsItem != null && (newsItem.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED || newsItem.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED)){
                                    if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // The matching row is switched to DOWNLOADING and rebound
                                        // before the download is requested, so the progress bar
                                        // shows at once; only the first row with this topic is
                                        // changed.
                                        for(int i = 0; i < mNewsList.size(); i++){
                                            if(mNewsList.get(i).getTopic().equals(news.getTopic())){
                                                mNewsList.get(i).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                                notifyItemChanged(i);
                                                break;
                                            }
                                        }
                                        MediaManager.getInstance().downloadMedia(newsItem.getMedia().getSrc(), MessageType.NEWS_TEXT, newsItem.getTopic(), false);
                                    } else {
                                        MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
                                    }
                                }
                            });
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without media, tablets keep the image view visible while phones hide it; the video
            // icon and progress bar are hidden either way.
            if(ViewUtils.isTablet())
                newsViewHolder.mImageIv.setVisibility(View.VISIBLE);
            else
                newsViewHolder.mImageIv.setVisibility(View.GONE);
            newsViewHolder.mVideoIconView.setVisibility(View.GONE);
            newsViewHolder.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Text that DetectHtml reports as HTML is rendered as HTML: API level N and above use the
     * compact mode, and older versions use the single-argument fromHtml. Other text is set
     * unchanged.
     */
    private void setNewsText(final NewsViewHolder newsViewHolder, String text){
        if (DetectHtml.isHtml(text)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newsViewHolder.mTextTv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else {
                newsViewHolder.mTextTv.setText(Html.fromHtml(text));
            }
        } else {
            newsViewHolder.mTextTv.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }

    /**
     * Alternating layouts: position 0 gives TYPE_NEWS_ITEM, 1 gives TYPE_NEWS_ITEM_ODD, 2 gives
     * TYPE_NEWS_ITEM again, and so on.
     */
    @Override
    public int getItemViewType(int position) {
        if(position % 2 == 0)
            return TYPE_NEWS_ITEM;
        else
            return TYPE_NEWS_ITEM_ODD;
    }

    /**
     * Prepends a single item as the newest row; null is ignored.
     */
    public void addNews(News news){
        if(news != null) {
            mNewsList.add(0, news);
            notifyItemInserted(0);
        }
    }

    /**
     * Appends an older page at the end: with 10 rows and 5 new items it reports 5 insertions
     * starting at position 10. Null or empty lists are ignored.
     */
    public void addNewsList(List<News> newsList){
        if(newsList != null && newsList.size() > 0) {
            int oldSize = mNewsList.size();
            mNewsList.addAll(newsList);
            notifyItemRangeInserted(oldSize, newsList.size());
        }
    }

    /**
     * Prepends only items newer than the current first row. The copy stops at the first incoming
     * item that is not newer, so the incoming list is taken as sorted newest first: with a head
     * timestamp of 100 and incoming 120, 110, 90, 130, only 120 and 110 are added. An empty
     * adapter takes the whole list through addNewsList.
     */
    public void addNewerNews(List<News> newsList){
        if(mNewsList.size() == 0) {
            addNewsList(newsList);
        } else {
            if (newsList != null && newsList.size() > 0) {
                List<News> newsToBeAdded = new ArrayList<>();
                for (int i = 0; i < newsList.size() && newsList.get(i).getTimestamp() > mNewsList.get(0).getTimestamp(); i++) {
                    newsToBeAdded.add(newsList.get(i));
                }
                if (newsToBeAdded.size() > 0) {
                    mNewsList.addAll(0, newsToBeAdded);
                    notifyItemRangeInserted(0, newsToBeAdded.size());
                }
            }
        }
    }

    /**
     * Removes only the first row whose topic matches; null rows and null topics are skipped.
     */
    public void removeNews(String topic){
        for(int i = 0; i < mNewsList.size(); i++){
            if(mNewsList.get(i) != null && mNewsList.get(i).getTopic() != null && mNewsList.get(i).getTopic().equals(topic)){
                mNewsList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        String topicId = (String) v.getTag();
        News news = DbNewsManager.getNewsWithTopic(topicId);
        if(topicId != null && news != null && mListener != null)
            mListener.onClickedOnNews(topicId, news.getType());
    }

    /**
     * Non-static inner class so it can reach mNewsCommentClickedListener; the board check runs on
     * the DB copy, so a board that is no longer active does not open comments even when the row
     * shows an older state.
     */
    class CommentsClickedListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            String topicId = (String) view.getTag();
            News news = DbNewsManager.getNewsWithTopic(topicId);
            if(topicId != null &&
                    news != null &&
                    news.isBoardActive() &&
                    mNewsCommentClickedListener != null){
                mNewsCommentClickedListener.onClickedOnNewsComment(topicId, news.getType());
            }
        }
    }

    /**
     * Replaces the first matching row with a fresh copy from DbNewsManager and fully rebinds it;
     * if the lookup returns null the row holds null, which onBindViewHolder skips.
     */
    public void updateNews(String topicId){
        int size = mNewsList.size();
        for(int i = 0; i < size; i++){
            if(mNewsList.get(i) != null && mNewsList.get(i).getTopic().equals(topicId)){
                News newNews = DbNewsManager.getNewsWithTopic(topicId);
                mNewsList.set(i, newNews);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Marks the row DOWNLOADED in memory only and sends a full rebind, which makes setMedia show
     * the play button and load the local file.
     */
    public void updateNewsMediaDownloaded(String topic){
        int size = mNewsList.size();
        for(int i = 0; i < size; i++){
            if(mNewsList.get(i) != null && mNewsList.get(i).getTopic().equals(topic)){
                mNewsList.get(i).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Rebinds the inclusive range start to end when at least one row in it awaits a CONFIRM
     * confirmation, which restarts its blink; start 2 and end 5 notify 4 items from position 2.
     * Ranges that start below 0 or end past the last row are ignored.
     */
    public void blinkNotConfirmed(int start, int end){
        if(start < 0 || end >= mNewsList.size()){return;}
        boolean shouldUpdate = false;
        for(int i = start; i <= end; i++){
            if(mNewsList != null && mNewsList.get(i) != null &&
                    mNewsList.get(i).getConfirmationType() != null &&
                    mNewsList.get(i).getConfirmationType() == NewsConfirmationType.CONFIRM &&
                    !mNewsList.get(i).isConfirmed()){
                shouldUpdate = true;
                break;
            }
        }
        if(shouldUpdate)
            notifyItemRangeChanged(start, end - start + 1);
    }

    /**
     * Replaces all contents without diffing: the old size is reported as removed and the new size
     * as inserted.
     */
    public void updateList(List<News> list){
        int size = mNewsList.size();
        mNewsList.clear();
        mNewsList.addAll(list);
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mNewsList.size());
    }

    /**
     * Reloads from the DB: all news below the fixed upper bound when all tags are shown, otherwise
     * only the news of mTag.
     */
    public void updateList(){
        // upper timestamp bound in microseconds, far in the future
        updateList(mAllMyTags ? DbNewsManager.getNews(4102358400000000L, 0) : DbNewsManager.getNewsFromTag(mTag.getId()));
    }

    /**
     * Stores the progress on the first matching row that has media, forces its status to
     * DOWNLOADING and rebinds it with a payload, so only the payload overload of onBindViewHolder
     * runs and just the progress bar changes.
     */
    public void updateDownloadProgress(String topic, int progress){
        for(int i = 0; i < mNewsList.size(); i++){
            if(mNewsList.get(i).getTopic().equals(topic)){
                if(mNewsList.get(i).getMedia() != null) {
                    mNewsList.get(i).setDownloadProgress(progress);
                    mNewsList.get(i).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    notifyItemChanged(i, "download progress");
                    break;
                }
            }
        }
    }

    /**
     * Empties the list; no notification is sent when it was already empty.
     */
    public void clear() {
        int size = mNewsList.size();
        if(size > 0) {
            mNewsList.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Detaches the item click listener; onClick then drops clicks.
     */
    public void removeListener(){
        mListener = null;
    }

    /**
     * Upper bound for loading the next older page: one less than the last row's timestamp, so that
     * row is not fetched again (a last timestamp of 5000 gives 4999). With no rows it returns the
     * same far-future bound that updateList() uses.
     */
    public long getOldestTimestamp(){
        return mNewsList.size() > 0 ? mNewsList.get(getItemCount() - 1).getTimestamp() -1 : 4102358400000000L;
    }

    /**
     * Caches a card's child views once per inflated layout; both row layouts are looked up with
     * the same view IDs.
     */
    static class NewsViewHolder extends RecyclerView.ViewHolder{
        final TagContainerLayout mTagContainerLayout;
        final TextView mTitleTv;
        final TextView mTextTv;
        final View mAngleView;
        final ImageView mImageIv;
        final TextView mTimeTv;
        final TextView mCreatorTv;
        final ImageView mCreatorIv;
        final TextView mReadTv;
        final TextView mLikesTv;
        final TextView mCommentsTv;
        final View mCommentsView;
        final View mItemView;
        final TextView mNewsConfirmTv;
        final View mVideoIconView;
        final ImageView mVideoIconIv;
        final ProgressBar mProgressBar;
        final View mPlusOpinion;

        NewsViewHolder(View news){
            super(news);
            mTagContainerLayout = news.findViewById(R.id.news_item_tag_container_layout);
            mTitleTv = news.findViewById(R.id.news_item_title_tv);
            mTextTv = news.findViewById(R.id.news_item_text_tv);
            mAngleView = news.findViewById(R.id.angle_left);
            mImageIv = news.findViewById(R.id.news_item_image_iv);
            mTimeTv = news.findViewById(R.id.news_item_time_tv);
            mCreatorTv = news.findViewById(R.id.news_item_source_tv);
            mCreatorIv = news.findViewById(R.id.news_item_source_iv);
            mReadTv = news.findViewById(R.id.news_item_read);
            mLikesTv = news.findViewById(R.id.news_item_likes);
            mCommentsTv = news.findViewById(R.id.news_item_comments);
            mCommentsView = news.findViewById(R.id.news_item_comments_ll);
            mItemView = news.findViewById(R.id.news_item);
            mNewsConfirmTv = news.findViewById(R.id.news_item_confirm_tv);
            mVideoIconView = news.findViewById(R.id.video_icon);
            mVideoIconIv = news.findViewById(R.id.video_icon_iv);
            mProgressBar = news.findViewById(R.id.video_progressbar);
            mPlusOpinion = news.findViewById(R.id.news_item_plus_opinion);

        }
    }

}
