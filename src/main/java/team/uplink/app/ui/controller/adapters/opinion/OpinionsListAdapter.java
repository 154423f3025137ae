/*
 * Shows a list of opinion polls as RecyclerView rows and lets the user vote in them. There are
 * five poll kinds: yes/no, multi, rating, open and multiple choice. Each row gets a layout chosen
 * by poll type and by whether its position is even or odd. A row shows voting controls or result
 * bars, decided by the opinion's stored vote and, for multiple choice, by the topics held in
 * mNotYetVoted. Option views carry their row position and option index as view tags, and every tap
 * on them goes to onClick and then changeOpinionVoteStatus, which saves the vote through DbManager
 * and OpinionsManager. Outside updates name an opinion by topic; the adapter finds it by linear
 * search, changes it, and redraws the row with notifyItemChanged, often after a short delay posted
 * to the main looper.
 */
package team.uplink.app.ui.controller.adapters.opinion;

import android.Manifest;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.listeners.BaseOpinionsClickedListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.fragments.opinion.OpinionsFragment;

/**
 * The adapter is its own View.OnClickListener, so stars, yes/no buttons, option rows and the
 * multiple choice vote button all share one handler that reads position and option index from
 * their tags.
 */
public class OpinionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Backing list indexed by adapter position. The first constructor stores the caller's list
     * itself rather than a copy, so inserts and removals here also change that list.
     */
    private List<BaseOpinion> mOpinions;
    /**
     * Topics whose rows still show voting controls. For multiple choice a topic can stay here
     * while its vote list already holds selected indices; the vote is only treated as done once
     * updateOpinion, setAlreadyVoted or setVoted removes the topic.
     */
    private List<String> mNotYetVoted;
    /**
     * Receives row taps through OpinionClickedListener. The third constructor does not assign it.
     */
    private BaseOpinionsClickedListener mListener;
    private Context mContext;

    private LayoutInflater mInflater;
    /**
     * Set on each row's mView during binding. It reads the topic tag and reloads the opinion from
     * DbManager before calling mListener.
     */
    private OpinionClickedListener mOnClickListener;
    /**
     * Given to the video icon only when the media status is DOWNLOADED; the icon's tag holds the
     * opinion topic for the listener to read.
     */
    private final View.OnClickListener mOnVideoClickedListener;
    private DoubleOptInListener mDoubleOptInListener;


    /**
     * View types for even positions. The *_ODD constants below are used for odd positions and
     * select alternate layouts with the same holder classes. The values are only keys shared by
     * getItemViewType and onCreateViewHolder, so they only need to be distinct from one another.
     */
    private final static int TYPE_YES_NO = 0;
    private final static int TYPE_MULTI = 1;
    private final static int TYPE_RATING = 2;
    private final static int TYPE_OPEN = 3;
    private final static int TYPE_MULTIPLE_CHOICE = 4;
    private final static int TYPE_YES_NO_ODD = 10;
    private final static int TYPE_MULTI_ODD = 111;
    private final static int TYPE_RATING_ODD = 12;
    private final static int TYPE_OPEN_ODD = 13;
    private final static int TYPE_MULTIPLE_CHOICE_ODD = 14;

    /**
     * Checked on every bind: the header shows creator name, avatar and date, and the footer shows
     * tags and the comment count.
     */
    private boolean mShowHeader;
    private boolean mShowFooter;

    /**
     * Builds mNotYetVoted from the supplied list. Any opinion that is not multiple choice is cast
     * to Opinion, so the list may only hold those two kinds.
     */
    public OpinionsListAdapter(Context context,
                               List<BaseOpinion> opinions,
                               OpinionsFragment.OnClickedOnOpinionListener listener,
                               View.OnClickListener onVideoClickedListener,
                               boolean showHeader,
                               boolean showFooter,
                               DoubleOptInListener doubleOptInListener) {
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOpinions = opinions;
        mNotYetVoted = new ArrayList<>();
        for (BaseOpinion opinion: mOpinions) {
            if (opinion.isMultipleChoice()) {
                // A multiple choice opinion counts as unvoted while its list of chosen indices is
                // empty.
                if (((MultipleChoiceOpinion) opinion).getVote().size() == 0) {
                    mNotYetVoted.add(opinion.getTopic());
                }
            } else if (((Opinion) opinion).getVote() == -1){
                mNotYetVoted.add(opinion.getTopic());
            }
        }
        mOnClickListener = new OpinionClickedListener();
        mOnVideoClickedListener = onVideoClickedListener;
        mDoubleOptInListener = doubleOptInListener;
        mShowHeader = showHeader;
        mShowFooter = showFooter;
    }
    /**
     * Starts with an empty list; rows arrive later through addOpinion, addOpinions,
     * addNewerOpinions or updateOpinions.
     */
    public OpinionsListAdapter(Context context,
                               BaseOpinionsClickedListener listener,
                               View.OnClickListener onVideoClickedListener,
                               boolean showHeader,
                               boolean showFooter,
                               DoubleOptInListener doubleOptInListener) {
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOpinions = new ArrayList<>();
        mNotYetVoted = new ArrayList<>();
        mOnClickListener = new OpinionClickedListener();
        mOnVideoClickedListener = onVideoClickedListener;
        mDoubleOptInListener = doubleOptInListener;
        mShowHeader = showHeader;
        mShowFooter = showFooter;
    }
    /**
     * Starts with an empty list and no row or video listener. mOnClickListener stays unassigned,
     * so binding sets a null click listener on each row view.
     */
    public OpinionsListAdapter(Context context,
                               boolean showHeader,
                               boolean showFooter,
                               DoubleOptInListener doubleOptInListener) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOpinions = new ArrayList<>();
        mNotYetVoted = new ArrayList<>();
        mOnVideoClickedListener = null;
        mDoubleOptInListener = doubleOptInListener;
        mShowHeader = showHeader;
        mShowFooter = showFooter;
    }

    /**
     * Callback that takes an opinion and an option position.
     */
    public interface DoubleOptInListener {
        void onDoubleOptInSelected(BaseOpinion opinion, int optionPosition);
    }

    /**
     * Maps each view type to a layout and its holder. Even and odd variants of a poll type share a
     * holder class and differ only in layout. The default label falls through to TYPE_YES_NO, so
     * an unknown type gets the even yes/no layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            default:
            case TYPE_YES_NO:
                return new OpinionYesNoViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.opinion_item_yes_no, parent, false));
            case TYPE_MULTI:
                return new OpinionMultiViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.opinion_item_multi, parent, false));
            case TYPE_RATING:
                return new OpinionRatingViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.opinion_item_rating, parent, false));
            case TYPE_OPEN:
                return new OpinionOpenViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.opinion_item_open, parent, false));
            case TYPE_MULTIPLE_CHOICE:
                return new OpinionMultipleChoiceViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.opinion_item_multiple_choice, parent, false));
            case TYPE_YES_NO_ODD:
                return new OpinionYesNoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.opinion_item_yes_no_odd, parent, false));
            case TYPE_MULTI_ODD:
                return new OpinionMultiViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.opinion_item_multi_odd, parent, false));
            case TYPE_RATING_ODD:
                return new OpinionRatingViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.opinion_item_rating_odd, parent, false));
            case TYPE_OPEN_ODD:
                return new OpinionOpenViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.opinion_item_open_odd, parent, false));
            case TYPE_MULTIPLE_CHOICE_ODD:
                return new OpinionMultipleChoiceViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.opinion_item_multiple_choice_odd, parent, false));
        }


    }

    /**
     * The payload overload. With no payloads it does a full bind. With payloads it only updates
     * the progress bar, which skips reloading images and replaying result animations. The payloads
     * come from updateDownloadProgress, and their content is not inspected.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.size() == 0) {
            onBindViewHolder(holder, position);
        } else {
            BaseOpinion opinion = mOpinions.get(position);
            // Uses the same media test as setMedia: media must be non-null with a non-empty src.
            // The status is set to DOWNLOADING so that a later full bind also shows the progress
            // state.
            if(opinion != null && opinion.getMedia() != null && opinion.getMedia().getSrc() != null && opinion.getMedia().getSrc().length() > 0) {
                mOpinions.get(position).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                OpinionViewHolder viewHolder = ((OpinionViewHolder) holder);
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                viewHolder.mProgressBar.setProgress(opinion.getDownloadProgress());
            }
        }
    }

    /**
     * Binds in a fixed order: media, header, title and text, row click tag, footer, anonymity
     * styling, then the controls or results for the poll type. Each step sets visibility in both
     * of its branches, because a recycled holder may still show the state of another opinion.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final BaseOpinion opinion = mOpinions.get(position);
        // The cast holds because onCreateViewHolder only creates OpinionViewHolder subclasses.
        OpinionViewHolder viewHolder = ((OpinionViewHolder) holder);

        setMedia(viewHolder, opinion);

        if (mShowHeader) {
            viewHolder.mHeader.setVisibility(View.VISIBLE);
            viewHolder.mUserTv.setText(opinion.getCreatorName());
            // The avatar uses the same placeholder drawable while loading and on error, so an
            // avatar that cannot be loaded looks like one that is still loading.
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(opinion.getCreator()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(viewHolder.mUserIv);
            // The stored publish timestamp is multiplied by 1,000,000 before DateHelper formats
            // it. addNewerOpinions and getOldestTimestamp compare the unscaled values.
            viewHolder.mDateTv.setText(DateHelper.getRelativeDateWithTodayTimeString(opinion.getPublishTimestamp() * 1000000L));
        } else {
            viewHolder.mHeader.setVisibility(View.GONE);
        }

        viewHolder.mTitleTv.setText(opinion.getTitle());
        if (opinion.getText() != null && opinion.getText().length() > 0) {
            viewHolder.mTextTv.setVisibility(View.VISIBLE);
            viewHolder.mTextTv.setText(opinion.getText());
        } else {
            viewHolder.mTextTv.setVisibility(View.GONE);
        }
        // The topic tag is what OpinionClickedListener reads back to look the opinion up in
        // DbManager.
        viewHolder.mView.setTag(opinion.getTopic());
        viewHolder.mView.setOnClickListener(mOnClickListener);

        if (mShowFooter) {
            viewHolder.mFooter.setVisibility(View.VISIBLE);
            // Removes tags left from whatever opinion this recycled holder showed before.
            viewHolder.mTagContainer.removeAllTags();
            viewHolder.mTagContainer.setTags(TagsHelper.getTagNames(opinion.getTags()));
            int count = opinion.getCommentsCount();
            // The comment count appears only when the board is active. A negative count is shown
            // as "0", so -1 displays "0" and 7 displays "7".
            if (opinion.isBoardActive()) {
                viewHolder.mCommentsTv.setVisibility(View.VISIBLE);
                viewHolder.mCommentsView.setVisibility(View.VISIBLE);
                if (count >= 0) {
                    viewHolder.mCommentsTv.setText(String.valueOf(count));
                } else {
                    viewHolder.mCommentsTv.setText("0");
                }
            } else {
                viewHolder.mCommentsTv.setVisibility(View.GONE);
                viewHolder.mCommentsView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.mFooter.setVisibility(View.GONE);
        }

        // Anonymous opinions get a transparent background and no "not anonymous" label. All others
        // get grey_light and the label.
        if (mOpinions.get(position).isAnonymous()) {
            viewHolder.mNotAnonymousView.setVisibility(View.GONE);
            viewHolder.mLayout.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), android.R.color.transparent));
        } else {
            viewHolder.mNotAnonymousView.setVisibility(View.VISIBLE);
            viewHolder.mLayout.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        }

        //result
        switch (opinion.getPollType()) {
            // For yes/no, rating and multi polls, a vote of 0 or more means the user has voted, so
            // results replace options. A negative vote shows the options and wires up their click
            // tags.
            case YES_NO:
                if(((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    setYesNoResult((Opinion) opinion, ((OpinionYesNoViewHolder) viewHolder));

                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);

                    setYesNoOptions(position, ((OpinionYesNoViewHolder) viewHolder));
                }
                break;
            // Rating follows the same rule. setRatingResult only draws when the poll has exactly
            // five options.
            case RATING:
                if(((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    setRatingResult((Opinion) opinion, ((OpinionRatingViewHolder) viewHolder));

                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);

                    setRatingOptions(position, (OpinionRatingViewHolder) viewHolder);
                }
                break;
            // Multi polls rebuild their result or option rows on each bind, because the number of
            // options differs between opinions.
            case MULTI:
                if(((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    setMultiResult((Opinion) opinion, viewHolder);

                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);

                    setMultiOptions(position, opinion, (OpinionMultiViewHolder) viewHolder);
                }
                break;
            // Open polls set the text in both branches and never change the visibility of
            // mOptionsView or mResultView.
            case OPEN:
                if(((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    ((OpinionOpenViewHolder)viewHolder).mTextTv.setText(opinion.getText());
                } else {
                    ((OpinionOpenViewHolder)viewHolder).mTextTv.setText(opinion.getText());
                }
                break;
            // Multiple choice decides by mNotYetVoted, not by the vote list. While the user is
            // still picking options, the list is non-empty but the topic is still present, so the
            // options stay visible with the chosen ones highlighted.
            case MULTIPLE_CHOICE:
                if(!mNotYetVoted.contains(opinion.getTopic())) {
                    setMultipleChoiceResult((MultipleChoiceOpinion) opinion, (OpinionMultipleChoiceViewHolder) viewHolder);

                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);

                    setMultipleChoiceOptions(position, (MultipleChoiceOpinion) opinion, (OpinionMultipleChoiceViewHolder) viewHolder);
                }
                break;
        }
    }

    /**
     * Draws a row's media. Media is present when it is non-null and its src is non-empty. An image
     * hides the video icon and progress bar and loads src. A video branches on its download
     * status. With no media, the image view stays visible on tablets and is hidden on other
     * devices.
     */
    private void setMedia(final OpinionViewHolder viewHolder, final BaseOpinion opinion) {
        if(opinion.getMedia() != null && opinion.getMedia().getSrc() != null && opinion.getMedia().getSrc().length() > 0) {
            viewHolder.mImageIv.setVisibility(View.VISIBLE);
            switch (opinion.getMedia().getType()) {
                case IMAGE:
                    viewHolder.mVideoIconView.setVisibility(View.GONE);
                    viewHolder.mProgressBar.setVisibility(View.GONE);
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getOpinionMediaGlideUrl(opinion.getMedia().getSrc(), opinion.getTopic()))
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(viewHolder.mImageIv);
                    break;
                case VIDEO:
                    // Only video media has a download status. Each status sets the progress bar
                    // and video icon itself, since a recycled holder may have shown another state.
                    switch (opinion.getMediaDownloadStatus()) {
                        case NOT_DOWNLOADED:
                        case TRANSMISSION_FAILED:
                            // Before the video file exists locally, the thumbnail comes from the
                            // src with "-preview.jpeg" appended.
                            GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getOpinionMediaGlideUrl(opinion.getMedia().getSrc() + "-preview.jpeg", opinion.getTopic()))
                                    .error(R.drawable.uplink_image_placeholder)
                                    .placeholder(R.drawable.uplink_image_placeholder)
                                    .skipMemoryCache(false)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(viewHolder.mImageIv);

                            viewHolder.mProgressBar.setVisibility(View.GONE);
                            // The click handler below reads this topic tag.
                            viewHolder.mVideoIconView.setTag(opinion.getTopic());
                            viewHolder.mVideoIconView.setVisibility(View.VISIBLE);
                            viewHolder.mVideoIconIv.setImageResource(R.drawable.ic_file_download);
                            viewHolder.mVideoIconView.setClickable(true);

                            // Reads the opinion from DbManager by topic so the check uses its
                            // current status, not the one captured at bind time. A download starts
                            // only from NOT_DOWNLOADED or TRANSMISSION_FAILED, and only with
                            // storage write permission; without permission a snackbar is broadcast
                            // instead. The row is set to DOWNLOADING and rebound before the
                            // download starts, so it switches to the progress state at once.
                            viewHolder.mVideoIconView.setOnClickListener(v -> {
                                String topic = (String)v.getTag();
                                BaseOpinion opinion1 = DbManager.getInstance().getOpinionWithTopic(topic);
                                if (opinion1.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED
                                        || opinion1.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED) {
                                    if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // Matches on topic, not on the bound position, because the
                                        // list may have shifted since the row was bound. It stops
                                        // at the first match.
                                        for (int i = 0; i < mOpinions.size(); i++) {
                                            if (mOpinions.get(i).getTopic().equals(opinion.getTopic())) {
                                                mOpinions.get(i).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                                notifyItemChanged(i);
                                                break;
                                            }
                                        }
                                        // The download is requested by media src with
                                        // MessageType.OPINION and the opinion's topic.
                                        MediaManager.getInstance().downloadMedia(opinion1.getMedia().getSrc(), MessageType.OPINION, opinion1.getTopic(), false);
                                    } else {
                                        MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
                                    }
                                }
                            });
                            break;
                        // While a download runs, the icon is hidden and made unclickable so it
                        // cannot start a second download. The progress bar shows, and the payload
                        // bind fills in its value.
                        case DOWNLOADING:
                            GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getOpinionMediaGlideUrl(opinion.getMedia().getSrc() + "-preview.jpeg", opinion.getTopic()))
                                    .error(R.drawable.uplink_image_placeholder)
                                    .placeholder(R.drawable.uplink_image_placeholder)
                                    .skipMemoryCache(false)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(viewHolder.mImageIv);
                            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                            viewHolder.mVideoIconView.setVisibility(View.GONE);
                            viewHolder.mVideoIconView.setClickable(false);
                            break;
                        // Once downloaded, the icon switches to play and hands taps to the
                        // external video listener. The thumbnail is loaded from the local path
                        // that MediaUtils.Storage gives for the VIDEO type with this src.
                        case DOWNLOADED:
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                            viewHolder.mVideoIconIv.setImageResource(R.drawable.ic_play_arrow);
                            viewHolder.mVideoIconView.setTag(opinion.getTopic());
                            viewHolder.mVideoIconView.setVisibility(View.VISIBLE);
                            viewHolder.mVideoIconView.setClickable(true);
                            viewHolder.mVideoIconView.setOnClickListener(mOnVideoClickedListener);

                            GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, opinion.getMedia().getSrc()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(viewHolder.mImageIv);
                            break;
                    }
                    break;
            }
        } else {
            // The tablet and non-tablet branches differ only in whether the empty image view keeps
            // its place.
            if(ViewUtils.isTablet()) {
                viewHolder.mImageIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mImageIv.setVisibility(View.GONE);
            }
            viewHolder.mVideoIconView.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads src into the image view for both image and video, using mContext for Glide. Unlike the
     * overload above, it leaves visibility, the progress bar and the video icon unchanged, and it
     * uses the full src rather than the preview for video.
     */
    private void setMedia(final OpinionViewHolder viewHolder, final BaseMedia media, String topic) {
        switch (media.getType()) {
            case IMAGE:
                GlideApp.with(mContext)
                        .load(MediaUtils.getOpinionMediaGlideUrl(media.getSrc(), topic))
                        .error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(viewHolder.mImageIv);

                break;
            case VIDEO:
                GlideApp.with(mContext)
                        .load(MediaUtils.getOpinionMediaGlideUrl(media.getSrc(), topic))
                        .error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(viewHolder.mImageIv);
                break;
        }
    }

    /**
     * Draws rating results only when there are exactly five options; index 0 is one star and index
     * 4 is five stars. With any other count the result views keep their previous content. It sums
     * the votes, computes a weighted mean, chooses the five star icons from the mean, then sizes
     * and colours one bar per star.
     */
    private void setRatingResult(@NotNull Opinion opinion, @NotNull OpinionRatingViewHolder viewHolder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int vote = opinion.getVote();

        if(resultOptions.size() == 5) {
            // The total number of votes across the five stars, shown as the vote count.
            long votes = resultOptions.get(0).getVotes() + resultOptions.get(1).getVotes() + resultOptions.get(2).getVotes() + resultOptions.get(3).getVotes() + resultOptions.get(4).getVotes();

            viewHolder.mVotesTv.setText(String.valueOf(votes));

            float mean;
            // With no votes, the weighted sum and the divisor would both be zero, so the mean is
            // fixed at 0 to avoid a NaN.
            if (votes == 0) {
                mean = 0f;
            } else {
                // Each star's votes are weighted by its star number (1 to 5) and divided by the
                // total. Example: two one-star votes and two five-star votes give (2*1 + 2*5) / 4
                // = 3.0.
                mean = (resultOptions.get(0).getVotes()*1f + resultOptions.get(1).getVotes()*2 + resultOptions.get(2).getVotes()*3 + resultOptions.get(3).getVotes()*4 + resultOptions.get(4).getVotes()*5) / votes;
            }

            // Two decimals in the default locale, so 3.0 shows as "3.00", or "3,00" where a comma
            // is the decimal separator.
            viewHolder.mMeanResultTv.setText(String.format(Locale.getDefault(), "%.2f", mean));

            // A mean below 0.5 only happens with zero votes, because any vote gives at least 1.0,
            // so all stars are outlined. Each later band fills the lower stars and chooses the
            // next star from the fraction: below .25 outline, .25 to just under .75 half, .75 and
            // up full. Example: a mean of 3.5 fills stars one to three, makes star four half, and
            // leaves star five outlined.
            if(mean < 0.5) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
            } else if(mean < 2) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);

                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 1.25) {
                    viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 1.75) {
                    viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            } else if(mean < 3) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);

                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 2.25) {
                    viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 2.75) {
                    viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            } else if(mean < 4) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);

                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 3.25) {
                    viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 3.75) {
                    viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            } else {
                // A mean of 4 or more fills stars one to four. Star five follows the fraction
                // rule, so 4.8 makes it full.
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 4.25) {
                    viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 4.75) {
                    viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            }


            // Bars are looked up by id inside mResultView on every bind. Each widthPercent is that
            // star's share of all votes, set on the PercentRelativeLayout params, and it applies
            // when the bar is next measured. Example: 3 five-star votes out of 12 give 0.25 and
            // the label "25.00%".
            View fiveStarView = viewHolder.mResultView.findViewById(R.id.opinion_option_five_star_bar);
            PercentLayoutHelper.PercentLayoutInfo fiveStarInfo = ((PercentRelativeLayout.LayoutParams) fiveStarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                fiveStarInfo.widthPercent = 0f;
            } else {
                fiveStarInfo.widthPercent = resultOptions.get(4).getVotes() / (float) votes;
            }
            // Vote indices are 0-based, so a stored vote of 4 means the user chose five stars. The
            // user's own bar gets the accent colour and the others are grey.
            if(4 == vote) {
                fiveStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                fiveStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            viewHolder.mFiveStarTv.setText(String.format(Locale.getDefault(), "%.2f", fiveStarInfo.widthPercent*100) + "%");
            // All bars slide in from the left. The durations grow from five stars (500 ms) to two
            // stars (800 ms), and the one-star bar also uses 500 ms.
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(fiveStarView);

            View fourStarView = viewHolder.mResultView.findViewById(R.id.opinion_option_four_star_bar);
            PercentLayoutHelper.PercentLayoutInfo fourStarInfo = ((PercentRelativeLayout.LayoutParams) fourStarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                fourStarInfo.widthPercent = 0f;
            } else {
                fourStarInfo.widthPercent = resultOptions.get(3).getVotes() / (float) votes;
            }
            if(3 == vote) {
                fourStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                fourStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            viewHolder.mFourStarTv.setText(String.format(Locale.getDefault(), "%.2f", fourStarInfo.widthPercent*100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(600).playOn(fourStarView);

            View threeStarView = viewHolder.mResultView.findViewById(R.id.opinion_option_three_star_bar);
            PercentLayoutHelper.PercentLayoutInfo threeStarInfo = ((PercentRelativeLayout.LayoutParams) threeStarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                threeStarInfo.widthPercent = 0f;
            } else {
                threeStarInfo.widthPercent = resultOptions.get(2).getVotes() / (float) votes;
            }
            if(2 == vote) {
                threeStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                threeStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            viewHolder.mThreeStarTv.setText(String.format(Locale.getDefault(), "%.2f", threeStarInfo.widthPercent*100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(700).playOn(threeStarView);

            View twoStarView = viewHolder.mResultView.findViewById(R.id.opinion_option_two_star_bar);
            PercentLayoutHelper.PercentLayoutInfo twoStarInfo = ((PercentRelativeLayout.LayoutParams) twoStarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                twoStarInfo.widthPercent = 0f;
            } else {
                twoStarInfo.widthPercent= resultOptions.get(1).getVotes() / (float) votes;
            }
            if(1 == vote) {
                twoStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                twoStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            viewHolder.mTwoStarTv.setText(String.format(Locale.getDefault(), "%.2f", twoStarInfo.widthPercent*100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(800).playOn(twoStarView);

            View oneStarView = viewHolder.mResultView.findViewById(R.id.opinion_option_one_star_bar);
            PercentLayoutHelper.PercentLayoutInfo oneStarInfo = ((PercentRelativeLayout.LayoutParams) oneStarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                oneStarInfo.widthPercent = 0f;
            } else {
                oneStarInfo.widthPercent= resultOptions.get(0).getVotes() / (float) votes;
            }
            // Vote index 0 is the one-star choice.
            if(vote == 0) {
                oneStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                oneStarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            viewHolder.mOneStarTv.setText(String.format(Locale.getDefault(), "%.2f", oneStarInfo.widthPercent*100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(oneStarView);
        }
    }

    /**
     * Rebuilds the multi result rows on every bind, because the holder is recycled and the option
     * count varies. It totals the votes first so that each row can show its share. The row whose
     * index equals the user's vote is drawn in the accent colour.
     */
    private void setMultiResult(@NotNull Opinion opinion, @NotNull OpinionViewHolder viewHolder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int optionsCount = resultOptions.size();
        AnimatorSet set = new AnimatorSet();

        // Without this, rows from a previously bound opinion would stay above the new ones.
        viewHolder.mResultLayout.removeAllViews();

        long votes = 0;

        for (PollOption option : resultOptions) {
            votes += option.getVotes();
        }
        viewHolder.mVotesTv.setText(String.valueOf(votes));

        int vote = opinion.getVote();
        long delay = 0;

        for(int i = 0; i < optionsCount; i++) {
            // Each row is inflated without a parent and then added to mResultLayout. The bar's
            // percent params come from the row layout itself, and the cast below relies on that.
            View resultOptionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView resultOptionTextTv = resultOptionView.findViewById(R.id.opinion_multi_result_item_tv);
            viewHolder.mResultLayout.addView(resultOptionView);

            resultOptionTextTv.setText(resultOptions.get(i).getText());

            View resultOptionBar = resultOptionView.findViewById(R.id.item_bar);
            PercentLayoutHelper.PercentLayoutInfo percentInfo = ((PercentRelativeLayout.LayoutParams) resultOptionBar.getLayoutParams()).getPercentLayoutInfo();
            // Zero total votes gives every bar zero width instead of dividing by zero.
            if (votes == 0) {
                percentInfo.widthPercent = 0f;
            } else {
                percentInfo.widthPercent = resultOptions.get(i).getVotes() / (float) votes;
            }
            if (i == vote) {
                resultOptionBar.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                resultOptionBar.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }

            ((TextView) resultOptionView.findViewById(R.id.opinion_multi_result_item_percent_tv)).setText(String.format(Locale.getDefault(), "%.2f", (percentInfo.widthPercent) * 100) + "%");
            // Each row animates 100 ms longer than the one before, so with three options the bars
            // take 500, 600 and 700 ms and finish in order from top to bottom.
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500 + delay).playOn(resultOptionBar);
            delay += 100;
        }
    }
    /**
     * Works like setMultiResult, but any index contained in the user's vote list is highlighted.
     * Percentages are shares of all selections counted across the options, so with totals 3 and 1
     * the rows show 75.00% and 25.00%.
     */
    private void setMultipleChoiceResult(@NotNull MultipleChoiceOpinion opinion, @NotNull OpinionViewHolder viewHolder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int amountOfOptions = resultOptions.size();
        AnimatorSet set = new AnimatorSet();

        viewHolder.mResultLayout.removeAllViews();

        long votes = 0;

        for (PollOption option : resultOptions) {
            votes += option.getVotes();
        }
        viewHolder.mVotesTv.setText(String.valueOf(votes));

        List<Integer> vote = opinion.getVote();
        long delay = 0;

        for(int i = 0; i < amountOfOptions; i++) {
            View resultOptionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView resultOptionTextTv = resultOptionView.findViewById(R.id.opinion_multi_result_item_tv);
            viewHolder.mResultLayout.addView(resultOptionView);

            resultOptionTextTv.setText(resultOptions.get(i).getText());

            View resultOptionBar = resultOptionView.findViewById(R.id.item_bar);
            PercentLayoutHelper.PercentLayoutInfo percentInfo = ((PercentRelativeLayout.LayoutParams) resultOptionBar.getLayoutParams()).getPercentLayoutInfo();
            if (votes == 0) {
                percentInfo.widthPercent = 0f;
            } else {
                percentInfo.widthPercent = resultOptions.get(i).getVotes() / (float) votes;
            }
            // A boxed Integer makes contains compare by value against the stored indices.
            if (vote.contains(new Integer(i))) {
                resultOptionBar.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                resultOptionBar.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }

            ((TextView) resultOptionView.findViewById(R.id.opinion_multi_result_item_percent_tv)).setText(String.format(Locale.getDefault(), "%.2f", (percentInfo.widthPercent) * 100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500 + delay).playOn(resultOptionBar);
            delay += 100;
        }
    }

    /**
     * Draws yes/no results only for exactly two options: index 0 is yes and index 1 is no.
     * Example: 3 yes and 1 no give bars of 0.75 and 0.25, labelled "75.00%" and "25.00%", with the
     * user's own choice in the accent colour.
     */
    private void setYesNoResult(@NotNull Opinion opinion, @NotNull OpinionYesNoViewHolder holder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int vote = opinion.getVote();

        if(resultOptions.size() == 2) {
            long votes = resultOptions.get(0).getVotes() + resultOptions.get(1).getVotes();
            holder.mVotesTv.setText(String.valueOf(votes));
            // The yes and no bars are fields of the holder, so unlike the rating bars they are not
            // looked up on each bind.
            PercentLayoutHelper.PercentLayoutInfo percentInfo = ((PercentRelativeLayout.LayoutParams) holder.mYesBarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                percentInfo.widthPercent = 0f;
            } else {
                percentInfo.widthPercent = resultOptions.get(0).getVotes() / (float) votes;
            }
            if(vote == 0) {
                holder.mYesBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                holder.mYesBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mYesTv.setText(String.format(Locale.getDefault(), "%.2f", percentInfo.widthPercent*100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(holder.mYesBarView);

            PercentLayoutHelper.PercentLayoutInfo percentInfo2 = ((PercentRelativeLayout.LayoutParams) holder.mNoBarView.getLayoutParams()).getPercentLayoutInfo();
            if (votes ==0) {
                percentInfo2.widthPercent = 0f;
            } else {
                percentInfo2.widthPercent = resultOptions.get(1).getVotes() / (float) votes;
            }
            if(1 == vote) {
                holder.mNoBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                holder.mNoBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mNoTv.setText(String.format(Locale.getDefault(), "%.2f", percentInfo2.widthPercent*100) + "%");
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(600).playOn(holder.mNoBarView);
        }
    }

    /**
     * Shows only the user's own rating. The mean is the vote index plus one, so index 2 gives 3.0:
     * stars one to three full, four and five outlined. Because the value is always a whole number,
     * its fraction is below .25 and no star is ever half. A negative vote leaves the views
     * unchanged.
     */
    private void setNotAnonymousRatingResult(Opinion opinion, OpinionRatingViewHolder viewHolder) {

        int vote = opinion.getVote();

        if(vote >= 0) {
            //Voted
            float mean = vote + 1f;

            //The votes field shows the user's own rating
            viewHolder.mVotesTv.setText(String.valueOf(mean));

            viewHolder.mMeanResultTv.setText(String.format(Locale.getDefault(), "%.2f", mean));
            if(mean < 0.5) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
            } else if(mean < 2) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);

                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 1.25) {
                    viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 1.75) {
                    viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            } else if(mean < 3) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);

                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 2.25) {
                    viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 2.75) {
                    viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            } else if(mean < 4) {
                viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);

                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 3.25) {
                    viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 3.75) {
                    viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            } else {
                viewHolder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                viewHolder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if(mean < 4.25) {
                    viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (mean >= 4.75) {
                    viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    viewHolder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }
            }
        }
    }
    /**
     * Shows only which option the user picked. The chosen row's bar is full width, the others have
     * zero width, and every bar uses the accent colour. Percentage labels are hidden and no total
     * is computed.
     */
    private void setNotAnonymousMultiResult(Opinion opinion, OpinionViewHolder viewHolder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int amountOfOptions = resultOptions.size();
        AnimatorSet set = new AnimatorSet();

        viewHolder.mResultLayout.removeAllViews();

        int vote = opinion.getVote();

        for(int i = 0; i < amountOfOptions; i++) {
            View resultOptionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView resultOptionTextTv = resultOptionView.findViewById(R.id.opinion_multi_result_item_tv);
            viewHolder.mResultLayout.addView(resultOptionView);

            resultOptionTextTv.setText(resultOptions.get(i).getText());

            View resultOptionBar = resultOptionView.findViewById(R.id.item_bar);
            PercentLayoutHelper.PercentLayoutInfo percentInfo = ((PercentRelativeLayout.LayoutParams) resultOptionBar.getLayoutParams()).getPercentLayoutInfo();
            if (i == vote) {
                percentInfo.widthPercent = 1f;
            } else {
                percentInfo.widthPercent = 0f;
            }

            resultOptionBar.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));

            ((TextView) resultOptionView.findViewById(R.id.opinion_multi_result_item_percent_tv)).setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(resultOptionBar);
        }
    }

    /**
     * The multiple choice form of the above: every index in the vote list gets a full-width bar,
     * and the rest get zero width.
     */
    private void setNotAnonymousMultipleChoiceResult(@NotNull MultipleChoiceOpinion opinion, @NotNull OpinionViewHolder viewHolder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int amountOfOptions = resultOptions.size();
        AnimatorSet set = new AnimatorSet();

        viewHolder.mResultLayout.removeAllViews();

        List<Integer> vote = opinion.getVote();

        for(int i = 0; i < amountOfOptions; i++) {
            View resultOptionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView resultOptionTextTv = resultOptionView.findViewById(R.id.opinion_multi_result_item_tv);
            viewHolder.mResultLayout.addView(resultOptionView);

            resultOptionTextTv.setText(resultOptions.get(i).getText());

            View resultOptionBar = resultOptionView.findViewById(R.id.item_bar);
            PercentLayoutHelper.PercentLayoutInfo percentInfo = ((PercentRelativeLayout.LayoutParams) resultOptionBar.getLayoutParams()).getPercentLayoutInfo();
            if (vote.contains(new Integer(i))) {
                percentInfo.widthPercent = 1f;
            } else {
                percentInfo.widthPercent = 0f;
            }

            resultOptionBar.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));

            ((TextView) resultOptionView.findViewById(R.id.opinion_multi_result_item_percent_tv)).setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(resultOptionBar);
        }
    }

    /**
     * Requires exactly two options. The chosen side (0 for yes, 1 for no) gets a full accent bar,
     * the other side zero width, and both percentage labels are hidden.
     */
    private void setNotAnonymousYesNoResult(Opinion opinion, OpinionYesNoViewHolder holder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int vote = opinion.getVote();

        if(resultOptions.size() == 2) {
            PercentLayoutHelper.PercentLayoutInfo percentInfo = ((PercentRelativeLayout.LayoutParams) holder.mYesBarView.getLayoutParams()).getPercentLayoutInfo();
            if (vote == 0) {
                percentInfo.widthPercent = 1f;
            } else {
                percentInfo.widthPercent = 0f;
            }
            holder.mYesBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            holder.mYesTv.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(holder.mYesBarView);

            PercentLayoutHelper.PercentLayoutInfo percentInfo2 = ((PercentRelativeLayout.LayoutParams) holder.mNoBarView.getLayoutParams()).getPercentLayoutInfo();
            if (vote == 1) {
                percentInfo2.widthPercent = 1f;
            } else {
                percentInfo2.widthPercent = 0f;
            }
            holder.mNoBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            holder.mNoTv.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft).delay(0).duration(600).playOn(holder.mNoBarView);
        }
    }

    /**
     * Returns the screen width in pixels, minus 110 dp, times the given fraction, cut to an int.
     * Example: a 1080 px screen where 110 dp is 330 px, with a fraction of 0.4, gives (1080 - 330)
     * * 0.4 = 300. The visibility argument does not affect the result.
     */
    private int getBarWidth(float mean, int visibility) {
        //Based off screen width
        WindowManager wm = (WindowManager) MyApplication.Companion.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x - DpToPxConverter.dpToPx(110);

        return Integer.valueOf((int) (width * mean));
    }

    /**
     * The view type depends on both poll type and position parity, so the same poll type
     * alternates layouts down the list. Example: a MULTI poll at position 3 gets TYPE_MULTI_ODD.
     * An unknown poll type falls to the yes/no type.
     */
    @Override
    public int getItemViewType(int position) {
        if(position%2 == 0) {
            switch (mOpinions.get(position).getPollType()) {
                default:
                case YES_NO:
                    return TYPE_YES_NO;
                case MULTI:
                    return TYPE_MULTI;
                case RATING:
                    return TYPE_RATING;
                case OPEN:
                    return TYPE_OPEN;
                case MULTIPLE_CHOICE:
                    return TYPE_MULTIPLE_CHOICE;
            }
        } else {
            switch (mOpinions.get(position).getPollType()) {
                default:
                case YES_NO:
                    return TYPE_YES_NO_ODD;
                case MULTI:
                    return TYPE_MULTI_ODD;
                case RATING:
                    return TYPE_RATING_ODD;
                case OPEN:
                    return TYPE_OPEN_ODD;
                case MULTIPLE_CHOICE:
                    return TYPE_MULTIPLE_CHOICE_ODD;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mOpinions.size();
    }

    /**
     * Puts one opinion at the top and records it as unvoted by the same rule the first constructor
     * uses. A null opinion is ignored.
     */
    public void addOpinion(BaseOpinion opinion) {
        if (opinion != null) {
            mOpinions.add(0, opinion);

            List<BaseOpinion> opinionInserted = new ArrayList<>();
            opinionInserted.add(opinion);

            if (opinion.isMultipleChoice()) {
                if(((MultipleChoiceOpinion) opinion).getVote().size() == 0) {
                    mNotYetVoted.add(opinion.getTopic());
                }
            } else if(((Opinion) opinion).getVote() == -1) {
                mNotYetVoted.add(opinion.getTopic());
            }
            notifyItemInserted(0);
        }
    }

    /**
     * Appends opinions after the existing ones and recomputes mNotYetVoted over the whole list.
     * Example: 10 existing and 5 new opinions notify an insert of 5 at positions 10 to 14. A null
     * or empty list is ignored.
     */
    public void addOpinions(final List<BaseOpinion> opinions){
        if(opinions != null && opinions.size() > 0) {
            final int oldSize = mOpinions.size();
            mOpinions.addAll(opinions);

            setNotYetVoted();

            notifyItemRangeInserted(oldSize, opinions.size());

        }
    }

    //Add Opinions that are newer than the first opinion of current mOpinions list
    public void addNewerOpinions(final List<BaseOpinion> opinions){
        // With an empty list, every incoming opinion is taken through addOpinions.
        if(mOpinions.size() == 0) {
            addOpinions(opinions);
        } else if(opinions != null && opinions.size() > 0) {
            final List<BaseOpinion> toBeAdded = new ArrayList<>();
            // Takes the leading run of incoming opinions whose timestamp is strictly greater than
            // the current first one, and stops at the first that is not. The input must therefore
            // be sorted newest first. Example: with the current head at 100, incoming 130, 120,
            // 100, 90 adds 130 and 120 at positions 0 and 1.
            for(int i = 0;
                i < opinions.size() && opinions.get(i).getPublishTimestamp() > mOpinions.get(0).getPublishTimestamp(); i++) {
                toBeAdded.add(opinions.get(i));
            }
            if (toBeAdded.size() > 0) {
                mOpinions.addAll(0, toBeAdded);

                setNotYetVoted();

                notifyItemRangeInserted(0, toBeAdded.size());
            }
        }
    }

    /**
     * First checks membership with the list's equals, then removes the first entry with the same
     * topic. Only one row is removed even if several share the topic. The topic is not taken out
     * of mNotYetVoted.
     */
    public void removeOpinion(Opinion opinion) {
        if (mOpinions.contains(opinion)) {
            for(int i = 0; i < mOpinions.size(); i++) {
                if(mOpinions.get(i).getTopic().equals(opinion.getTopic())) {
                    mOpinions.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes the first row with this topic. An unknown topic leaves the list unchanged.
     */
    public void removeOpinion(String topic) {
        for(int i = 0; i < mOpinions.size(); i++) {
            if(mOpinions.get(i).getTopic().equals(topic)) {
                mOpinions.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Handles taps on option views. Both tags must be present. The position tag was set at bind
     * time and the list may have shrunk since, so it is checked against the current size. The
     * option tag is the 0-based option index, or -1 for the multiple choice vote button.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag(R.string.opinions_position_key) != null && v.getTag(R.string.opinions_option_key) != null) {
            int position = (int) v.getTag(R.string.opinions_position_key);
            if(position >= 0 && position < mOpinions.size()) {
                int vote = (int) v.getTag(R.string.opinions_option_key);
                changeOpinionVoteStatus(position, vote);
            }
        }
    }

    /**
     * Multiple choice is handled only while its topic is in mNotYetVoted. A negative vote means
     * submit: an empty selection broadcasts a snackbar; otherwise the indices are saved and sent.
     * The topic stays in mNotYetVoted until a later update removes it. A non-negative vote toggles
     * that index. Other polls accept a vote only while their stored vote is negative; they save
     * and send it without calling notifyItemChanged.
     */
    private void changeOpinionVoteStatus(int position, int vote) {
        if (mOpinions.get(position).isMultipleChoice()) {
            if(mNotYetVoted.contains(mOpinions.get(position).getTopic())) {
                if(vote < 0) {
                    if(((MultipleChoiceOpinion) mOpinions.get(position)).getVote().size() == 0) {
                        MessageBroadcaster.broadcastSnackbarMessage(R.string.no_option_selected);
                    } else {
                        DbManager.getInstance().insertVotes(mOpinions.get(position).getTopic(), ((MultipleChoiceOpinion) mOpinions.get(position)).getVote());
                        OpinionsManager.sendVote(null, mOpinions.get(position).getTopic(), ((MultipleChoiceOpinion) mOpinions.get(position)).getVote());
                    }
                } else {
                    // The boxed Integer makes remove take the remove(Object) overload, so the
                    // value is removed rather than the element at that list index. Example: [0, 2]
                    // after tapping 2 becomes [0].
                    if(((MultipleChoiceOpinion) mOpinions.get(position)).getVote().contains(new Integer(vote))) {
                        ((MultipleChoiceOpinion) mOpinions.get(position)).getVote().remove(new Integer(vote));
                    } else {
                        ((MultipleChoiceOpinion) mOpinions.get(position)).getVote().add(vote);
                        // Sorting after each add keeps the indices ascending when they are saved
                        // and sent. Example: [2], then a tap on 0, gives [0, 2].
                        Collections.sort(((MultipleChoiceOpinion) mOpinions.get(position)).getVote());
                    }

                    // The redraw is posted to the main looper 30 ms later so the toggled highlight
                    // shows in the option rows.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        notifyItemChanged(position);
                    }, 30);
                }
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.already_voted);
            }
        } else {
            // A negative stored vote means not yet voted, and only then is the tap accepted. A
            // second tap broadcasts "already voted".
            if(((Opinion) mOpinions.get(position)).getVote() < 0) {
                ((Opinion) mOpinions.get(position)).setVote(vote);
                DbManager.getInstance().insertVote(mOpinions.get(position).getTopic(), vote);
                OpinionsManager.sendVote(null, mOpinions.get(position).getTopic(), vote);
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.already_voted);
            }
        }
    }

    /**
     * Replaces the row's opinion with a fresh copy from DbManager. If that copy holds a vote, the
     * topic leaves mNotYetVoted, which switches a multiple choice row to results. It never adds a
     * topic back. The row is redrawn 300 ms later on the main looper.
     */
    public void updateOpinion(String topic) {
        for (int i = 0; i < mOpinions.size(); i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                BaseOpinion updatedOpinion = DbManager.getInstance().getOpinionWithTopic(topic);
                mOpinions.set(i, updatedOpinion);
                if(updatedOpinion.isMultipleChoice()) {
                    if(((MultipleChoiceOpinion) updatedOpinion).getVote().size() > 0 ){
                        mNotYetVoted.remove(updatedOpinion.getTopic());
                    }
                } else {
                    if(((Opinion) updatedOpinion).getVote() >= 0) {
                        mNotYetVoted.remove(updatedOpinion.getTopic());
                    }
                }
                final int position = i;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    notifyItemChanged(position);
                }, 300);

                break;
            }
        }
    }

    /**
     * Replaces all contents with the given opinions, copied into mOpinions. mNotYetVoted is
     * cleared first, so setNotYetVoted has no earlier entries to carry over. Every old position is
     * reported as removed and every new one as inserted.
     */
    public void updateOpinions(List<BaseOpinion> opinions) {
        int previousListSize = mOpinions.size();

        mOpinions.clear();
        mOpinions.addAll(opinions);

        mNotYetVoted.clear();
        setNotYetVoted();

        notifyItemRangeRemoved(0, previousListSize);
        notifyItemRangeInserted(0, mOpinions.size());
    }

    /**
     * Rebuilds mNotYetVoted from mOpinions. A multiple choice topic stays if its vote list is
     * empty or if it was already listed, so a selection that has not been submitted is not
     * mistaken for a finished vote. Example: topic A with selection [1], still listed, remains
     * listed.
     */
    private void setNotYetVoted() {
        List<String> previous = new ArrayList<>(mNotYetVoted);
        mNotYetVoted.clear();
        for (BaseOpinion opinion: mOpinions) {
            if (opinion.isMultipleChoice()) {
                if (((MultipleChoiceOpinion) opinion).getVote().size() == 0 || previous.contains(opinion.getTopic())) {
                    mNotYetVoted.add(opinion.getTopic());
                }
            } else if (((Opinion) opinion).getVote() == -1){
                mNotYetVoted.add(opinion.getTopic());
            }
        }
    }

    /**
     * Reloads every opinion from DbManager. The argument is the same constant getOldestTimestamp
     * returns for an empty list.
     */
    public void updateList() {
        updateOpinions(DbManager.getInstance().getOpinions(4102358400000000L));
    }

    /**
     * Replaces the poll options of the first row with this topic and redraws it 300 ms later. The
     * vote and mNotYetVoted are left unchanged.
     */
    public void updateVote(String topic, List<PollOption> options) {
        int upperBound = mOpinions.size();
        for(int i = 0; i < upperBound; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                mOpinions.get(i).setPollOptions(options);
                final int position = i;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    notifyItemChanged(position);
                }, 300);
                break;
            }
        }
    }

    /**
     * Casts to Opinion, so it must only be called for single-vote topics. A vote of 0 or more also
     * removes the topic from mNotYetVoted. A negative vote is stored but does not add the topic
     * back.
     */
    public void setAlreadyVoted(String topic, int vote) {
        int upperBound = mOpinions.size();
        for(int i = 0; i < upperBound; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                ((Opinion)mOpinions.get(i)).setVote(vote);
                if(vote >= 0) {
                    mNotYetVoted.remove(mOpinions.get(i).getTopic());
                }
                final int position = i;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    notifyItemChanged(position);
                }, 300);
                break;
            }
        }
    }

    /**
     * Casts to MultipleChoiceOpinion. A non-empty list also removes the topic from mNotYetVoted,
     * which lets the row switch to results on the delayed redraw.
     */
    public void setAlreadyVoted(String topic, ArrayList<Integer> votes) {
        int upperBound = mOpinions.size();
        for(int i = 0; i < upperBound; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                ((MultipleChoiceOpinion)mOpinions.get(i)).setVote(votes);
                if(votes.size() > 0) {
                    mNotYetVoted.remove(mOpinions.get(i).getTopic());
                }
                final int position = i;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    notifyItemChanged(position);
                }, 300);
                break;
            }
        }
    }

    /**
     * Removes the topic from mNotYetVoted for any poll kind before redrawing. For multiple choice
     * this is what moves the row from options to results, because binding checks mNotYetVoted.
     */
    public void setVoted(String topic) {
        mNotYetVoted.remove(topic);
        int upperBound = mOpinions.size();
        for(int i = 0; i < upperBound; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                final int position = i;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    notifyItemChanged(position);
                }, 300);
                break;
            }
        }
    }

    /**
     * Copies poll options onto matching rows by topic, taking the first match for each incoming
     * opinion, then refreshes the whole list at once. Incoming opinions with no matching row are
     * skipped.
     */
    public void updateVotes(List<Opinion> opinions) {
        for(Opinion newOpinion : opinions) {
            for (BaseOpinion existingOpinion : mOpinions) {
                if (existingOpinion.getTopic().equals(newOpinion.getTopic())) {
                    existingOpinion.setPollOptions(newOpinion.getPollOptions());
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The OpinionResult form of updateVotes, with the same matching and a full refresh.
     */
    public void updateResults(List<OpinionResult> results) {
        for(OpinionResult newResult : results) {
            for (BaseOpinion existingOpinion : mOpinions) {
                if (existingOpinion.getTopic().equals(newResult.getTopic())) {
                    existingOpinion.setPollOptions(newResult.getPollOptions());
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Like updateResults, but redraws each matched row at once with notifyItemChanged, with no
     * delay and no full refresh.
     */
    public void handleOpinionResults(List<OpinionResult> opinionResults) {
        for (OpinionResult opinionResult: opinionResults) {
            for (int i = 0; i < mOpinions.size(); i++){
                if (opinionResult.getTopic().equals(mOpinions.get(i).getTopic())) {
                    ((BaseOpinion) mOpinions.get(i)).setPollOptions(opinionResult.getPollOptions());
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Handles a tap on a whole row. It reads the topic tag set during binding and reloads the
     * opinion from DbManager, so the listener gets the stored copy. A topic DbManager cannot find
     * is ignored.
     */
    public class OpinionClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String topic = (String)v.getTag();
            BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
            if(opinion != null) {
                mListener.onClickedOnOpinion(opinion);
            }
        }
    }

    /**
     * Returns the timestamp of the last row minus one; for example, a last row at 5000 gives 4999.
     * An empty list returns the same constant updateList uses.
     */
    public long getOldestTimestamp() {
        if (mOpinions.size() > 0) {
            return mOpinions.get(mOpinions.size() - 1).getPublishTimestamp() - 1;
        }

        return 4102358400000000L;
    }

    /**
     * Removes every row and reports the removal. mNotYetVoted is left as it is.
     */
    public void clear() {
        int previousSize = mOpinions.size();
        mOpinions.clear();
        notifyItemRangeRemoved(0, previousSize);
    }

    /**
     * Sets the progress on the first row with this topic that has media, then redraws with a
     * payload. The non-empty payload sends the bind to the overload that only updates the progress
     * bar.
     */
    public void updateDownloadProgress(String topic, int progress) {
        for(int i = 0; i < mOpinions.size(); i++) {
            if(mOpinions.get(i).getTopic().equals(topic) && mOpinions.get(i).getMedia() != null) {
                mOpinions.get(i).setDownloadProgress(progress);
                notifyItemChanged(i, "download progress");
                break;
            }
        }
    }

    /**
     * Finds the views that all opinion layouts share. The adapter is the enclosing class and reads
     * the private fields directly. mResultLayout is only looked up when the layout has a result
     * view.
     */
    public abstract class OpinionViewHolder extends RecyclerView.ViewHolder{
        final View mLayout;
        public View mView;
        public TagContainerLayout mTagContainer;
        ImageView mImageIv;
        private TextView mUserTv;
        private ImageView mUserIv;
        public TextView mTitleTv;
        public TextView mTextTv;
        public TextView mDateTv;
        public View mOptionsView;
        public View mResultView;
        public LinearLayout mResultLayout;

        TextView mVotesTv;
        View mVotesIv;

        private TextView mCommentsTv;
        private View mCommentsView;

        final View mVideoIconView;
        final ImageView mVideoIconIv;
        final ProgressBar mProgressBar;

        final View mNotAnonymousView;

        final View mFooter;
        final View mHeader;

        public OpinionViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.layout);

            mView = view.findViewById(R.id.opinion_item_ll);
            mTagContainer = view.findViewById(R.id.tag_container_layout);
            mImageIv = view.findViewById(R.id.image_iv);
            mUserTv = view.findViewById(R.id.opinion_item_user_tv);
            mUserIv = view.findViewById(R.id.opinion_item_user_iv);
            mTitleTv = view.findViewById(R.id.title_tv);
            mTextTv = view.findViewById(R.id.text_tv);
            mDateTv = view.findViewById(R.id.opinion_item_date_tv);

            mOptionsView = view.findViewById(R.id.opinion_options);
            mResultView = view.findViewById(R.id.opinion_result);
            if(mResultView != null){
                mResultLayout = mResultView.findViewById(R.id.opinion_result_ll);
            }

            mVotesTv = view.findViewById(R.id.opinion_item_votes);
            mVotesIv = view.findViewById(R.id.opinion_item_votes_iv);
            mCommentsTv = view.findViewById(R.id.opinion_item_comments);
            mCommentsView = view.findViewById(R.id.opinion_item_comments_iv);

            mVideoIconView = view.findViewById(R.id.video_icon);
            mVideoIconIv = view.findViewById(R.id.video_icon_iv);

            mProgressBar = view.findViewById(R.id.video_progressbar);

            mNotAnonymousView = view.findViewById(R.id.not_anonymous_tv);

            mFooter = view.findViewById(R.id.footer);
            mHeader = view.findViewById(R.id.header);
        }
    }


    /**
     * Yes and no buttons come from the options view, and bars and percent labels from the result
     * view, so yes/no layouts must contain both views.
     */
    public class OpinionYesNoViewHolder extends OpinionViewHolder {
        private View mYesBtn;
        private View mNoBtn;
        private View mYesBarView;
        private View mNoBarView;
        private TextView mYesTv;
        private TextView mNoTv;

        OpinionYesNoViewHolder(View view) {
            super(view);
            mYesBtn = mOptionsView.findViewById(R.id.yes_btn);
            mNoBtn = mOptionsView.findViewById(R.id.no_btn);
            mYesBarView = mResultView.findViewById(R.id.opinion_option_yes_bar);
            mNoBarView = mResultView.findViewById(R.id.opinion_option_no_bar);
            mYesTv = mResultView.findViewById(R.id.opinion_option_yes_percent_tv);
            mNoTv = mResultView.findViewById(R.id.opinion_option_no_percent_tv);
        }
    }

    /**
     * Holds the options container that setMultiOptions clears and refills on every bind.
     */
    public class OpinionMultiViewHolder extends OpinionViewHolder {
        private LinearLayout mOptionsLayout;
        OpinionMultiViewHolder(View view) {
            super(view);

            mOptionsLayout = mOptionsView.findViewById(R.id.opinion_multi_options_ll);
        }
    }

    /**
     * Holds the options container plus the vote button, whose option tag of -1 sends taps down the
     * submit path.
     */
    public class OpinionMultipleChoiceViewHolder extends OpinionViewHolder {
        private LinearLayout mOptionsLayout;
        private Button mVoteButton;
        OpinionMultipleChoiceViewHolder(View view) {
            super(view);

            mOptionsLayout = mOptionsView.findViewById(R.id.opinion_multi_options_ll);
            mVoteButton = mOptionsView.findViewById(R.id.vote_btn);
        }
    }

    /**
     * Holds the five tappable stars from the options view, and the result stars, percent labels
     * and mean text from the result view. The result bars are not kept here; setRatingResult looks
     * them up by id on each bind.
     */
    public class OpinionRatingViewHolder extends OpinionViewHolder {
        private View mStarOneView;
        private View mStarTwoView;
        private View mStarThreeView;
        private View mStarFourView;
        private View mStarFiveView;
        private TextView mFiveStarTv;
        private TextView mFourStarTv;
        private TextView mThreeStarTv;
        private TextView mTwoStarTv;
        private TextView mOneStarTv;
        private IconicsImageView mStarOneResultIv;
        private IconicsImageView mStarTwoResultIv;
        private IconicsImageView mStarThreeResultIv;
        private IconicsImageView mStarFourResultIv;
        private IconicsImageView mStarFiveResultIv;
        private TextView mMeanResultTv;
        final View mBars;
        OpinionRatingViewHolder(View view) {
            super(view);
            View options = view.findViewById(R.id.opinion_options);
            mBars = view.findViewById(R.id.bars);
            mStarOneView = options.findViewById(R.id.opinion_rating_star_one);
            mStarTwoView = options.findViewById(R.id.opinion_rating_star_two);
            mStarThreeView = options.findViewById(R.id.opinion_rating_star_three);
            mStarFourView = options.findViewById(R.id.opinion_rating_star_four);
            mStarFiveView = options.findViewById(R.id.opinion_rating_star_five);

            View result = view.findViewById(R.id.opinion_result);

            mFiveStarTv = result.findViewById(R.id.opinion_option_five_star_percent_tv);
            mFourStarTv = result.findViewById(R.id.opinion_option_four_star_percent_tv);
            mThreeStarTv = result.findViewById(R.id.opinion_option_three_star_percent_tv);
            mTwoStarTv = result.findViewById(R.id.opinion_option_two_star_percent_tv);
            mOneStarTv = result.findViewById(R.id.opinion_option_one_star_percent_tv);

            mStarOneResultIv = result.findViewById(R.id.opinion_rating_result_star_one);
            mStarTwoResultIv = result.findViewById(R.id.opinion_rating_result_star_two);
            mStarThreeResultIv = result.findViewById(R.id.opinion_rating_result_star_three);
            mStarFourResultIv = result.findViewById(R.id.opinion_rating_result_star_four);
            mStarFiveResultIv = result.findViewById(R.id.opinion_rating_result_star_five);

            mMeanResultTv = result.findViewById(R.id.opinion_rating_result_mean_tv);
        }
    }

    /**
     * Open polls only use the views of the base holder.
     */
    public class OpinionOpenViewHolder extends OpinionViewHolder {
        OpinionOpenViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Tags each star with the row position and a 0-based option index, so one star is 0 and five
     * stars is 4, and routes taps to onClick. The vote total is shown only when there are exactly
     * five options; otherwise the count is blank.
     */
    private void setRatingOptions(int position, OpinionRatingViewHolder holder) {
        holder.mStarOneView.setTag(R.string.opinions_position_key, position);
        holder.mStarOneView.setTag(R.string.opinions_option_key, 0);
        holder.mStarOneView.setOnClickListener(this);

        holder.mStarTwoView.setTag(R.string.opinions_position_key, position);
        holder.mStarTwoView.setTag(R.string.opinions_option_key, 1);
        holder.mStarTwoView.setOnClickListener(this);

        holder.mStarThreeView.setTag(R.string.opinions_position_key, position);
        holder.mStarThreeView.setTag(R.string.opinions_option_key, 2);
        holder.mStarThreeView.setOnClickListener(this);

        holder.mStarFourView.setTag(R.string.opinions_position_key, position);
        holder.mStarFourView.setTag(R.string.opinions_option_key, 3);
        holder.mStarFourView.setOnClickListener(this);

        holder.mStarFiveView.setTag(R.string.opinions_position_key, position);
        holder.mStarFiveView.setTag(R.string.opinions_option_key, 4);
        holder.mStarFiveView.setOnClickListener(this);

        List<PollOption> resultOptions = mOpinions.get(position).getPollOptions();

        if(resultOptions.size() == 5) {
            long votes = resultOptions.get(0).getVotes() + resultOptions.get(1).getVotes() + resultOptions.get(2).getVotes() + resultOptions.get(3).getVotes() + resultOptions.get(4).getVotes();
            holder.mVotesTv.setText(String.valueOf(votes));
        } else {
            holder.mVotesTv.setText("");
        }
    }

    /**
     * Clears and rebuilds one tappable row per option. Each row's text view carries the position
     * and option index. The vote total is summed over all options while the rows are built.
     */
    private void setMultiOptions(int position, BaseOpinion opinion, OpinionMultiViewHolder holder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int amountOfOptions = resultOptions.size();

        holder.mOptionsLayout.removeAllViews();

        long votes = 0;
        for(int i = 0; i < amountOfOptions; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
            TextView optionTextTv = optionView.findViewById(R.id.opinion_multi_option_item_tv);
            optionTextTv.setText(resultOptions.get(i).getText());
            optionTextTv.setTag(R.string.opinions_position_key, position);
            optionTextTv.setTag(R.string.opinions_option_key, i);
            optionTextTv.setOnClickListener(this);

            holder.mOptionsLayout.addView(optionView);

            votes += mOpinions.get(position).getPollOptions().get(i).getVotes();
        }
        holder.mVotesTv.setText(String.valueOf(votes));
    }

    /**
     * Rebuilds the option rows and shows each selected index with a grey card and white text. The
     * rows are freshly inflated on every bind, so unselected rows keep the layout's default look
     * without needing an else branch. The vote button is tagged -1 for submit.
     */
    private void setMultipleChoiceOptions(int position, MultipleChoiceOpinion opinion, OpinionMultipleChoiceViewHolder holder) {
        List<PollOption> resultOptions = opinion.getPollOptions();
        int amountOfOptions = resultOptions.size();

        holder.mOptionsLayout.removeAllViews();

        long votes = 0;
        for(int i = 0; i < amountOfOptions; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
            TextView optionTextTv = optionView.findViewById(R.id.opinion_multi_option_item_tv);
            optionTextTv.setText(resultOptions.get(i).getText());
            optionTextTv.setTag(R.string.opinions_position_key, position);
            optionTextTv.setTag(R.string.opinions_option_key, i);
            optionTextTv.setOnClickListener(this);
            if(opinion.getVote().contains(new Integer(i))) {
                ((CardView) optionView.findViewById(R.id.card_view)).setCardBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
                optionTextTv.setTextColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
            }

            holder.mOptionsLayout.addView(optionView);

            votes += mOpinions.get(position).getPollOptions().get(i).getVotes();
        }
        holder.mVoteButton.setTag(R.string.opinions_position_key, position);
        holder.mVoteButton.setTag(R.string.opinions_option_key, -1);
        holder.mVoteButton.setOnClickListener(this);
        holder.mVotesTv.setText(String.valueOf(votes));
    }

    /**
     * Tags yes as option 0 and no as option 1 for onClick. The vote total is shown only when the
     * poll has exactly two options.
     */
    private void setYesNoOptions(int position, OpinionYesNoViewHolder holder) {
        holder.mYesBtn.setTag(R.string.opinions_position_key, position);
        holder.mYesBtn.setTag(R.string.opinions_option_key, 0);
        holder.mYesBtn.setOnClickListener(this);

        holder.mNoBtn.setTag(R.string.opinions_position_key, position);
        holder.mNoBtn.setTag(R.string.opinions_option_key, 1);
        holder.mNoBtn.setOnClickListener(this);

        List<PollOption> resultOptions = mOpinions.get(position).getPollOptions();

        if(resultOptions.size() == 2) {
            long votes = resultOptions.get(0).getVotes() + resultOptions.get(1).getVotes();
            holder.mVotesTv.setText(String.valueOf(votes));
        } else {
            holder.mVotesTv.setText("");
        }
    }
}
