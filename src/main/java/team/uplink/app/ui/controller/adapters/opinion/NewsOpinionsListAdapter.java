/*
 * Shows a list of opinion polls in a RecyclerView. Each poll is one of five kinds: yes/no, multi,
 * rating, open or multiple choice. Each row is bound either as voting controls or as a results
 * panel. For single-vote opinions the stored vote index decides which one appears; for
 * multiple-choice opinions the topic's presence in mNotYetVoted decides it. Option views carry
 * their row position and option index as view tags, and onClick passes them to
 * changeOpinionVoteStatus, which stores the vote through DbManager and sends it through
 * OpinionsManager. The public add, remove and update methods change mOpinions and mNotYetVoted by
 * topic and then notify the adapter, often through a delayed post to the main looper.
 */
package team.uplink.app.ui.controller.adapters.opinion;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

/**
 * The adapter is itself the click listener for every star, yes/no button, option row and vote
 * button in all rows, so one listener instance is shared and the clicked row is identified only by
 * the tags set during binding.
 */
public class NewsOpinionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    /**
     * Used to inflate the per-option child rows built at bind time; onCreateViewHolder inflates
     * whole items through the parent's inflater instead.
     */
    private LayoutInflater mInflater;
    /**
     * Adapter position equals the index in this list. The list-taking constructor stores the
     * caller's list object itself, so later adds and removals here also change that caller's list.
     */
    private List<BaseOpinion> mOpinions;
    /**
     * Topics the user has not finished voting on. Multiple-choice rows depend on it: their vote
     * list fills while the user toggles options before submitting, so an empty vote list cannot
     * serve as the test. Single-vote rows are tested by getVote() during binding instead.
     */
    private List<String> mNotYetVoted;
    /**
     * Even positions use these base values and odd positions use the *_ODD values, so alternating
     * rows inflate different layouts. All ten values must stay distinct because RecyclerView pools
     * recycled holders by view type.
     */
    private static final int TYPE_YES_NO = 0;
    private static final int TYPE_MULTI = 1;
    private static final int TYPE_RATING = 2;
    private static final int TYPE_OPEN = 3;
    private static final int TYPE_MULTIPLE_CHOICE = 4;
    private static final int TYPE_YES_NO_ODD = 10;
    private static final int TYPE_RATING_ODD = 12;
    private static final int TYPE_OPEN_ODD = 13;
    private static final int TYPE_MULTIPLE_CHOICE_ODD = 14;
    private static final int TYPE_MULTI_ODD = 111;


    /**
     * Seeds mNotYetVoted from the given list. A multiple-choice opinion counts as unvoted when its
     * vote list is empty, and any other opinion when its vote is -1. Each element must be a
     * MultipleChoiceOpinion when isMultipleChoice() is true and an Opinion otherwise, or the casts
     * throw.
     */
    public NewsOpinionsListAdapter(Context context, List<BaseOpinion> opinions) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOpinions = opinions;
        mNotYetVoted = new ArrayList<>();
        for (BaseOpinion opinion : mOpinions) {
            if (opinion.isMultipleChoice()) {
                if (((MultipleChoiceOpinion) opinion).getVote().size() == 0) {
                    mNotYetVoted.add(opinion.getTopic());
                }
            } else if (((Opinion) opinion).getVote() == -1) {
                mNotYetVoted.add(opinion.getTopic());
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder class follows the poll type and the odd flag only selects a different layout
        // resource, e.g. TYPE_RATING_ODD (12) gives an OpinionRatingViewHolder over
        // opinion_item_rating_odd. Unknown types fall back to the yes/no layout. Each layout must
        // contain the view ids its holder constructor looks up.
        switch (viewType) {
            case TYPE_YES_NO_ODD:
                return new OpinionYesNoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_yes_no_odd, parent, false));
            case TYPE_MULTI_ODD:
                return new OpinionMultiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_multi_odd, parent, false));
            case TYPE_RATING_ODD:
                return new OpinionRatingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_rating_odd, parent, false));
            case TYPE_OPEN_ODD:
                return new OpinionOpenViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_open_odd, parent, false));
            case TYPE_MULTIPLE_CHOICE_ODD:
                return new OpinionMultipleChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_multiple_choice_odd, parent, false));
            case TYPE_YES_NO:
                return new OpinionYesNoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_yes_no, parent, false));
            case TYPE_MULTI:
                return new OpinionMultiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_multi, parent, false));
            case TYPE_RATING:
                return new OpinionRatingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_rating, parent, false));
            case TYPE_OPEN:
                return new OpinionOpenViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_open, parent, false));
            case TYPE_MULTIPLE_CHOICE:
                return new OpinionMultipleChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_multiple_choice, parent, false));
            default:
                return new OpinionYesNoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_item_yes_no, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payload) {
        // With no payload RecyclerView expects a full bind, so this delegates to the two-argument
        // overload.
        if(payload.size() == 0){
            onBindViewHolder(holder, position);
        }else{
            BaseOpinion baseOpinion=mOpinions.get(position);
            // Only opinions whose media has a non-empty src get the progress bar. Others ignore
            // the payload and keep their current views.
            if(baseOpinion!=null && baseOpinion.getMedia()!=null && baseOpinion.getMedia().getSrc()!=null &&
                    baseOpinion.getMedia().getSrc().length()>0){
                // Marks the opinion as downloading on every progress payload. The status is not
                // reset anywhere in this adapter.
                mOpinions.get(position).setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                // Every holder created in onCreateViewHolder extends OpinionViewHolder, so this
                // cast holds for all view types.
                OpinionViewHolder mHolder=(OpinionViewHolder) holder;
                mHolder.mProgressBar.setVisibility(View.VISIBLE);
                mHolder.mProgressBar.setProgress(baseOpinion.getDownloadProgress());
            }
        }
    }

    /**
     * Full bind. It resets the shared views first, then shows the title and optional text, and
     * finally chooses between the options panel and the results panel by poll type and vote state.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseOpinion opinion = mOpinions.get(position);
        OpinionViewHolder viewHolder = (OpinionViewHolder) holder;
        // Visibility is reset on every bind because a recycled holder may still show the image,
        // video icon, progress bar or header of the row it displayed before.
        setMedia(viewHolder, opinion);
        removeNonUsedFields(viewHolder);
        viewHolder.mTitleTv.setText(opinion.getTitle());
        // Null or empty text hides the text view entirely, so no empty gap is left in the row.
        if (opinion.getText() != null && opinion.getText().length() > 0) {
            viewHolder.mTextTv.setVisibility(View.VISIBLE);
            viewHolder.mTextTv.setText(opinion.getText());
        } else {
            viewHolder.mTextTv.setVisibility(View.GONE);
        }

        // For single-vote polls getVote() holds the chosen option index, and a negative value
        // means the user has not voted yet.
        switch (opinion.getPollType()) {
            case YES_NO:
                // mOpinions.get(position) is the same object as opinion; a vote of 0 or more shows
                // the results panel with real percentages.
                if (((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    setNotAnonymousYesNoResult((Opinion) opinion, (OpinionYesNoViewHolder) viewHolder);
                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);
                    // Sets the position and option tags on the yes/no buttons so that onClick
                    // knows which row and answer were pressed.
                    setYesNoOptions(position, (OpinionYesNoViewHolder) viewHolder);
                }
                break;
            case MULTI:
                if (((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    setNotAnonymousMultiResult((Opinion) opinion, viewHolder);
                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);
                    // Rebuilds the option rows on every bind, because the holder may previously
                    // have shown a poll with a different number of options.
                    setMultiOptions(position, opinion, (OpinionMultiViewHolder) viewHolder);
                }
                break;
            case OPEN:
                // Open opinions only set the text again; the visibility of the options and results
                // panels is left as the layout defines it.
                if (((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    ((OpinionOpenViewHolder) viewHolder).mTextTv.setText(opinion.getText());
                } else {
                    ((OpinionOpenViewHolder) viewHolder).mTextTv.setText(opinion.getText());
                }
                break;
            case RATING:
                // Rating results need exactly five poll options; with any other count
                // setNotAnonymousRatingResult changes nothing, but the results panel is still
                // shown.
                if (((Opinion) mOpinions.get(position)).getVote() >= 0) {
                    setNotAnonymousRatingResult((Opinion) opinion, (OpinionRatingViewHolder) viewHolder);
                    viewHolder.mOptionsView.setVisibility(View.GONE);
                    viewHolder.mResultView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mOptionsView.setVisibility(View.VISIBLE);
                    viewHolder.mResultView.setVisibility(View.GONE);
                    setRatingOptions(position, (OpinionRatingViewHolder) viewHolder);
                }
                break;
            case MULTIPLE_CHOICE:
                // Membership in mNotYetVoted decides the panel, not the vote list. A user who
                // toggled options 0 and 2 but has not pressed vote still sees the options, with
                // those two highlighted.
                if (!mNotYetVoted.contains(opinion.getTopic())) {
                    setNotAnonymousMultipleChoiceResult((MultipleChoiceOpinion) opinion, (OpinionMultipleChoiceViewHolder) viewHolder);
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
     * Header, footer and tag container are hidden for every row in this list. Every item layout
     * must contain these ids, because a missing view would be null here.
     */
    private void removeNonUsedFields(OpinionViewHolder viewHolder) {
        viewHolder.mFooter.setVisibility(View.GONE);
        viewHolder.mTagContainer.setVisibility(View.GONE);
        viewHolder.mHeader.setVisibility(View.GONE);
    }

    private void setMedia(OpinionViewHolder holder, BaseOpinion opinion) {
        // The image view is shown only on tablets. Its content is not set by this adapter.
        if (ViewUtils.isTablet()) {
            holder.mImageIv.setVisibility(View.VISIBLE);
        } else {
            holder.mImageIv.setVisibility(View.GONE);
        }
        // The video icon and progress bar start hidden; the payload bind path shows the progress
        // bar again while a download is reported.
        holder.mVideoIconView.setVisibility(View.GONE);
        holder.mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Fills the rating results from the five option counts, where option i stands for i+1 stars.
     * The mean is the vote-weighted star value. Example: counts [1,0,0,2,1] give total 4 and mean
     * (1+0+0+8+5)/4 = 3.5, shown as "3.50", with stars one to three full, star four half and star
     * five outlined.
     */
    private void setNotAnonymousRatingResult(Opinion opinion, OpinionRatingViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int vote = opinion.getVote();
        if (options.size() == 5) {
            // The sum runs only when there are exactly five options; otherwise the whole method
            // does nothing and the result views keep earlier values.
            long total = options.get(0).getVotes() + options.get(1).getVotes() + options.get(2).getVotes() + options.get(3).getVotes() + options.get(4).getVotes();
            holder.mVotesTv.setText(String.valueOf(total));

            double meanResult;
            // A zero total would divide by zero, so the mean is forced to 0, which then shows
            // "0.00" and all stars outlined.
            if (total == 0) {
                meanResult = 0;
            } else {
                // The 1f factor makes the weighted sum a float, so the division keeps its
                // fraction; 14 / 4 gives 3.5 rather than a truncated 3.
                meanResult = (1f * options.get(0).getVotes() + 2 * options.get(1).getVotes() + 3 * options.get(2).getVotes() + 4 * options.get(3).getVotes() + 5 * options.get(4).getVotes()) / total;
            }
            float meanResultFloat = (float) meanResult;
            // Formats with the device locale, so the decimal separator may be a comma, as in
            // "3,50".
            holder.mMeanResultTv.setText(String.format(Locale.getDefault(), "%.2f", meanResultFloat));
            // With at least one vote the mean lies between 1 and 5, so this all-outline branch is
            // reached only through the zero-total case.
            if (meanResult < 0.5) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
            } else if (meanResult < 2) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 1.25) {
                    holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 1.75) {
                    holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            } else if (meanResult < 3) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 2.25) {
                    holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 2.75) {
                    holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            } else if (meanResult < 4) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 3.25) {
                    holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 3.75) {
                    holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            } else {
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 4.25) {
                    holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 4.75) {
                    holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            }


            // The per-star bars are looked up by id inside the results panel on each bind. Each
            // width is that star's share of all votes, e.g. 1 of 4 votes gives widthPercent 0.25
            // and the label "25.00%".
            final View fiveStarBarView = holder.mResultView.findViewById(R.id.opinion_option_five_star_bar);
            // The percent info belongs to the bar's existing layout params and is edited in place;
            // the bar's parent must be a PercentRelativeLayout or the cast throws.
            PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) fiveStarBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(4).getVotes() / total;
            }
            // Vote index 4 is the five-star bar, matching the option tag 4 that setRatingOptions
            // puts on star five. The user's own choice is painted in the accent color and all
            // other bars in grey.
            if (4 == vote) {
                fiveStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                fiveStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mFiveStarTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            // Slides the bar in from the left; the growing durations (500, 600, 700, 800 ms) make
            // the bars arrive one after another.
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(fiveStarBarView);

            // Same steps as the five-star bar, using option index 3.
            final View fourStarBarView = holder.mResultView.findViewById(R.id.opinion_option_four_star_bar);
            pInfo = ((PercentRelativeLayout.LayoutParams) fourStarBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(3).getVotes() / total;
            }
            if (3 == vote) {
                fourStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                fourStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mFourStarTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(600)
                    .playOn(fourStarBarView);

            // Same steps using option index 2.
            final View threeStarBarView = holder.mResultView.findViewById(R.id.opinion_option_three_star_bar);
            pInfo = ((PercentRelativeLayout.LayoutParams) threeStarBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(2).getVotes() / total;
            }
            if (2 == vote) {
                threeStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                threeStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mThreeStarTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(700)
                    .playOn(threeStarBarView);

            // Same steps using option index 1.
            final View twoStarBarView = holder.mResultView.findViewById(R.id.opinion_option_two_star_bar);
            pInfo = ((PercentRelativeLayout.LayoutParams) twoStarBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(1).getVotes() / total;
            }
            if (1 == vote) {
                twoStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                twoStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mTwoStarTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(800)
                    .playOn(twoStarBarView);

            // Same steps using option index 0, the one-star option.
            final View oneStarBarView = holder.mResultView.findViewById(R.id.opinion_option_one_star_bar);
            pInfo = ((PercentRelativeLayout.LayoutParams) oneStarBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(0).getVotes() / total;
            }
            if (0 == vote) {
                oneStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                oneStarBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mOneStarTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(oneStarBarView);

        }
    }

    /**
     * Builds one result row per option with its share of the total, e.g. counts [3,1] give 75.00%
     * and 25.00%. The option whose index equals the user's vote is drawn in the accent color.
     */
    private void setNotAnonymousMultiResult(Opinion opinion, OpinionViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int n = options.size();
        AnimatorSet animations = new AnimatorSet();
        // Clears the rows left from the holder's previous binding; without this, recycled rows
        // would pile up.
        holder.mResultLayout.removeAllViews();

        long total = 0;
        for (PollOption option : options) {
            total += option.getVotes();
        }
        holder.mVotesTv.setText(String.valueOf(total));
        int vote = opinion.getVote();
        long delay = 0;
        for (int i = 0; i < n; i++) {
            // The row is inflated without a parent and added afterwards. item_bar's parent inside
            // this row layout must be a PercentRelativeLayout for the layout-params cast below.
            View optionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView optionTv = (TextView) optionView.findViewById(R.id.opinion_multi_result_item_tv);
            holder.mResultLayout.addView(optionView);
            optionTv.setText(options.get(i).getText());
            final View optionBarView = optionView.findViewById(R.id.item_bar);
            final PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) optionBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(i).getVotes() / total;
            }
            if (i == vote) {
                optionBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                optionBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            final TextView optionPercentTv = optionView.findViewById(R.id.opinion_multi_result_item_percent_tv);
            optionPercentTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            // Each row's slide-in takes 100 ms longer than the one before (500, 600, 700 ms ...),
            // giving a staggered reveal.
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500 + delay)
                    .playOn(optionBarView);
            delay += 100;
        }
    }

    /**
     * Same rendering as the multi result, except that every index in the vote list is highlighted,
     * so several bars can carry the accent color.
     */
    private void setNotAnonymousMultipleChoiceResult(MultipleChoiceOpinion opinion, OpinionViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int n = options.size();
        AnimatorSet animations = new AnimatorSet();
        holder.mResultLayout.removeAllViews();

        long total = 0;
        for (PollOption option : options) {
            total += option.getVotes();
        }
        holder.mVotesTv.setText(String.valueOf(total));
        List<Integer> vote = opinion.getVote();
        long delay = 0;
        for (int i = 0; i < n; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView optionTv = optionView.findViewById(R.id.opinion_multi_result_item_tv);
            holder.mResultLayout.addView(optionView);
            optionTv.setText(options.get(i).getText());
            final View optionBarView = optionView.findViewById(R.id.item_bar);
            final PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) optionBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(i).getVotes() / total;
            }
            // The Integer wrapper makes List.contains compare by value, so index i is matched
            // against the stored Integer entries.
            if (vote.contains(new Integer(i))) {
                optionBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                optionBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            final TextView optionPercentTv = optionView.findViewById(R.id.opinion_multi_result_item_percent_tv);
            optionPercentTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500 + delay)
                    .playOn(optionBarView);
            delay += 100;
        }
    }

    /**
     * Needs exactly two options, with index 0 for yes and 1 for no. Example: counts [2,6] give
     * total 8 and bars of 25.00% and 75.00%. With any other option count nothing is changed.
     */
    private void setNotAnonymousYesNoResult(Opinion opinion, OpinionYesNoViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int vote = opinion.getVote();

        if (options.size() == 2) {
            long total = options.get(0).getVotes() + options.get(1).getVotes();
            holder.mVotesTv.setText(String.valueOf(total));
            final PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) holder.mYesBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfo.widthPercent = 0f;
            } else {
                pInfo.widthPercent = (float) options.get(0).getVotes() / total;
            }

            if (0 == vote) {
                holder.mYesBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                holder.mYesBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mYesTv.setText(String.format(Locale.getDefault(), "%.2f", pInfo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(holder.mYesBarView);

            // The no bar has its own layout params, so it needs a second percent info object.
            final PercentLayoutHelper.PercentLayoutInfo pInfoo = ((PercentRelativeLayout.LayoutParams) holder.mNoBarView.getLayoutParams()).getPercentLayoutInfo();
            if (total == 0) {
                pInfoo.widthPercent = 0f;
            } else {
                pInfoo.widthPercent = (float) options.get(1).getVotes() / total;
            }

            // Highlights the no bar only when the stored vote is 1.
            if (1 == vote) {
                holder.mNoBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                holder.mNoBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            holder.mNoTv.setText(String.format(Locale.getDefault(), "%.2f", pInfoo.widthPercent * 100) + "%");
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(600)
                    .playOn(holder.mNoBarView);
        }
    }

    /**
     * Shows the user's own rating instead of the average: the mean is vote+1, so vote 2 shows
     * "3.00" with three full stars. It runs only for a vote of 0 or more and reads five options
     * without checking the count, so it expects at least five poll options.
     */
    private void setRatingResult(Opinion opinion, OpinionRatingViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int vote = opinion.getVote();

        if (vote >= 0) {
            long total = options.get(0).getVotes() + options.get(1).getVotes() + options.get(2).getVotes() + options.get(3).getVotes() + options.get(4).getVotes();
            holder.mVotesTv.setText(String.valueOf(total));

            // For whole-number means the quarter thresholds below never give a half star; each
            // value 1 to 5 fills exactly that many stars.
            double meanResult = vote + 1;
            float meanResultFloat = (float) meanResult;
            holder.mMeanResultTv.setText(String.format(Locale.getDefault(), "%.2f", meanResultFloat));
            if (meanResult < 0.5) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
            } else if (meanResult < 2) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 1.25) {
                    holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 1.75) {
                    holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            } else if (meanResult < 3) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 2.25) {
                    holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 2.75) {
                    holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            } else if (meanResult < 4) {
                holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 3.25) {
                    holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 3.75) {
                    holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            } else {
                holder.mStarFourResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarThreeResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarTwoResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                holder.mStarOneResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                if (meanResult < 4.25) {
                    holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_outline);
                } else if (meanResult >= 4.75) {
                    holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star);
                } else {
                    holder.mStarFiveResultIv.getIcon().icon(CommunityMaterial.Icon2.cmd_star_half);
                }

            }
        }
    }

    /**
     * Shows only the user's own choice: the chosen option's bar is full width and all others are
     * zero. Every bar uses the accent color and the percent text is hidden. Rows are rebuilt from
     * scratch for the same reason as in the other result builders.
     */
    private void setMultiResult(Opinion opinion, OpinionViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int n = options.size();
        AnimatorSet animations = new AnimatorSet();
        holder.mResultLayout.removeAllViews();

        int vote = opinion.getVote();
        for (int i = 0; i < n; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView optionTv = optionView.findViewById(R.id.opinion_multi_result_item_tv);
            holder.mResultLayout.addView(optionView);
            optionTv.setText(options.get(i).getText());
            final View optionBarView = optionView.findViewById(R.id.item_bar);
            final PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) optionBarView.getLayoutParams()).getPercentLayoutInfo();
            // A vote of -1 matches no index, which leaves every bar empty.
            if (i == vote) {
                pInfo.widthPercent = 1.0f;
            } else {
                pInfo.widthPercent = 0f;
            }
            optionBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            final TextView optionPercentTv = optionView.findViewById(R.id.opinion_multi_result_item_percent_tv);
            optionPercentTv.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(optionBarView);

        }
    }

    /**
     * Multiple-choice form of the own-choice view: every index in the vote list gets a full-width
     * bar and the rest get none.
     */
    private void setMultipleChoiceResult(MultipleChoiceOpinion opinion, OpinionViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int n = options.size();
        AnimatorSet animations = new AnimatorSet();
        holder.mResultLayout.removeAllViews();

        List<Integer> vote = opinion.getVote();
        for (int i = 0; i < n; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView optionTv = optionView.findViewById(R.id.opinion_multi_result_item_tv);
            holder.mResultLayout.addView(optionView);
            optionTv.setText(options.get(i).getText());
            final View optionBarView = optionView.findViewById(R.id.item_bar);
            final PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) optionBarView.getLayoutParams()).getPercentLayoutInfo();
            if (vote.contains(new Integer(i))) {
                pInfo.widthPercent = 1.0f;
            } else {
                pInfo.widthPercent = 0f;
            }
            optionBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            final TextView optionPercentTv = optionView.findViewById(R.id.opinion_multi_result_item_percent_tv);
            optionPercentTv.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(optionBarView);

        }
    }

    /**
     * Own-choice view for yes/no: the chosen answer's bar is full and the other is empty. Percent
     * labels are hidden, and nothing happens unless there are exactly two options.
     */
    private void setYesNoResult(Opinion opinion, OpinionYesNoViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int vote = opinion.getVote();
        if (options.size() == 2) {
            final PercentLayoutHelper.PercentLayoutInfo pInfo = ((PercentRelativeLayout.LayoutParams) holder.mYesBarView.getLayoutParams()).getPercentLayoutInfo();
            if (vote == 0) {
                pInfo.widthPercent = 1.0f;
            } else {
                pInfo.widthPercent = 0f;
            }
            holder.mYesBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            holder.mYesTv.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(holder.mYesBarView);

            final PercentLayoutHelper.PercentLayoutInfo pInfoo = ((PercentRelativeLayout.LayoutParams) holder.mNoBarView.getLayoutParams()).getPercentLayoutInfo();
            if (vote == 1) {
                pInfoo.widthPercent = 1.0f;
            } else {
                pInfoo.widthPercent = 0f;
            }
            holder.mNoBarView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            holder.mNoTv.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(600)
                    .playOn(holder.mNoBarView);

        }
    }

    /**
     * Tags each star with the row position and an option index from 0 for one star to 4 for five
     * stars; onClick reads both tags back. The vote total is shown only when there are exactly
     * five options and is blank otherwise.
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

        List<PollOption> options = mOpinions.get(position).getPollOptions();
        if (options.size() == 5) {
            long total = options.get(0).getVotes() + options.get(1).getVotes() + options.get(2).getVotes() + options.get(3).getVotes() + options.get(4).getVotes();
            holder.mVotesTv.setText(String.valueOf(total));
        } else {
            holder.mVotesTv.setText("");
        }
    }

    /**
     * Rebuilds one clickable text row per option. The text view, not the row container, carries
     * the tags and the listener, so only taps on it count. The vote total is summed along the way.
     */
    private void setMultiOptions(int position, BaseOpinion opinion, OpinionMultiViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int n = options.size();
        holder.mOptionsLayout.removeAllViews();
        long total = 0;
        for (int i = 0; i < n; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
            TextView optionTv = optionView.findViewById(R.id.opinion_multi_option_item_tv);
            optionTv.setText(options.get(i).getText());
            optionTv.setTag(R.string.opinions_position_key, position);
            optionTv.setTag(R.string.opinions_option_key, i);
            optionTv.setOnClickListener(this);
            holder.mOptionsLayout.addView(optionView);
            total += opinion.getPollOptions().get(i).getVotes();
        }
        holder.mVotesTv.setText(String.valueOf(total));
    }

    /**
     * Like setMultiOptions, but options already in the vote list get a grey card with white text.
     * This shows the user's pending selection before it is submitted with the vote button.
     */
    private void setMultipleChoiceOptions(int position, MultipleChoiceOpinion opinion, OpinionMultipleChoiceViewHolder holder) {
        List<PollOption> options = opinion.getPollOptions();
        int n = options.size();
        holder.mOptionsLayout.removeAllViews();
        long total = 0;
        for (int i = 0; i < n; i++) {
            View optionView = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
            TextView optionTv = optionView.findViewById(R.id.opinion_multi_option_item_tv);
            optionTv.setText(options.get(i).getText());
            optionTv.setTag(R.string.opinions_position_key, position);
            optionTv.setTag(R.string.opinions_option_key, i);
            optionTv.setOnClickListener(this);
            if (opinion.getVote().contains(new Integer(i))) {
                // opinion_multi_options_item_item must contain card_view for the highlight to
                // apply.
                final CardView cardView = optionView.findViewById(R.id.card_view);
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
                optionTv.setTextColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
            }
            holder.mOptionsLayout.addView(optionView);
            total += opinion.getPollOptions().get(i).getVotes();
        }
        // The vote button uses option -1, which changeOpinionVoteStatus reads as "submit the
        // current selection" rather than as a toggle.
        holder.mVoteButton.setTag(R.string.opinions_position_key, position);
        holder.mVoteButton.setTag(R.string.opinions_option_key, -1);
        holder.mVoteButton.setOnClickListener(this);
        holder.mVotesTv.setText(String.valueOf(total));
    }

    /**
     * Yes carries option 0 and no carries option 1, the same indices the yes/no result methods
     * compare against. The total is shown only when there are exactly two options.
     */
    private void setYesNoOptions(int position, OpinionYesNoViewHolder holder) {
        holder.mYesBtn.setTag(R.string.opinions_position_key, position);
        holder.mYesBtn.setTag(R.string.opinions_option_key, 0);
        holder.mYesBtn.setOnClickListener(this);
        holder.mNoBtn.setTag(R.string.opinions_position_key, position);
        holder.mNoBtn.setTag(R.string.opinions_option_key, 1);
        holder.mNoBtn.setOnClickListener(this);
        List<PollOption> options = mOpinions.get(position).getPollOptions();
        if (options.size() == 2) {
            long total = options.get(0).getVotes() + options.get(1).getVotes();
            holder.mVotesTv.setText(String.valueOf(total));
        } else {
            holder.mVotesTv.setText("");
        }
    }

    /**
     * Chooses a view type from the poll type and the parity of the position. Example: a rating
     * poll at position 3 gives TYPE_RATING_ODD (12), and at position 4 gives TYPE_RATING (2). Poll
     * types with no case fall back to the yes/no types.
     */
    @Override
    public int getItemViewType(int position) {
        if (position % 2 == 0) {
            switch (mOpinions.get(position).getPollType()) {
                case OPEN:
                    return TYPE_OPEN;
                case YES_NO:
                    return TYPE_YES_NO;
                case MULTI:
                    return TYPE_MULTI;
                case MULTIPLE_CHOICE:
                    return TYPE_MULTIPLE_CHOICE;
                case RATING:
                    return TYPE_RATING;
                default:
                    return TYPE_YES_NO;
            }
        } else {
            switch (mOpinions.get(position).getPollType()) {
                case OPEN:
                    return TYPE_OPEN_ODD;
                case YES_NO:
                    return TYPE_YES_NO_ODD;
                case MULTI:
                    return TYPE_MULTI_ODD;
                case MULTIPLE_CHOICE:
                    return TYPE_MULTIPLE_CHOICE_ODD;
                case RATING:
                    return TYPE_RATING_ODD;
                default:
                    return TYPE_YES_NO_ODD;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mOpinions.size();
    }

    /**
     * Looks up the views shared by every item layout. mResultLayout is set only when the layout
     * has an opinion_result view. Fields whose ids are absent stay null, and the bind code
     * dereferences title, text, image, video icon, progress bar, header, footer and tag container
     * for every row.
     */
    public abstract class OpinionViewHolder extends RecyclerView.ViewHolder {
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
        private TextView mCommentsTv;
        private View mCommentsView;
        final View mVideoIconView;
        final ImageView mVideoIconIv;
        final ProgressBar mProgressBar;
        final View mFooter;
        final View mHeader;

        public OpinionViewHolder(View itemView) {
            super(itemView);
            mView = itemView.findViewById(R.id.opinion_item_ll);
            mTagContainer = itemView.findViewById(R.id.tag_container_layout);
            mImageIv = itemView.findViewById(R.id.image_iv);
            mUserTv = (TextView) itemView.findViewById(R.id.opinion_item_user_tv);
            mUserIv = (ImageView) itemView.findViewById(R.id.opinion_item_user_iv);
            mTitleTv = (TextView) itemView.findViewById(R.id.title_tv);
            mTextTv = itemView.findViewById(R.id.text_tv);
            mDateTv = (TextView) itemView.findViewById(R.id.opinion_item_date_tv);
            mOptionsView = itemView.findViewById(R.id.opinion_options);
            mResultView = itemView.findViewById(R.id.opinion_result);
            if (mResultView != null) {
                mResultLayout = (LinearLayout) mResultView.findViewById(R.id.opinion_result_ll);
            }
            mVotesTv = (TextView) itemView.findViewById(R.id.opinion_item_votes);
            mCommentsTv = (TextView) itemView.findViewById(R.id.opinion_item_comments);
            mCommentsView = itemView.findViewById(R.id.opinion_item_comments_iv);
            mVideoIconView = itemView.findViewById(R.id.video_icon);
            mVideoIconIv = (ImageView) itemView.findViewById(R.id.video_icon_iv);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.video_progressbar);
            mFooter = itemView.findViewById(R.id.footer);
            mHeader = itemView.findViewById(R.id.header);
        }

    }

    /**
     * Requires both opinion_options and opinion_result in the layout, since the buttons and the
     * result bars are looked up inside them. The default view type also uses this holder.
     */
    public class OpinionYesNoViewHolder extends OpinionViewHolder {
        private View mYesBtn;
        private View mNoBtn;
        private View mYesBarView;
        private View mNoBarView;
        private TextView mYesTv;
        private TextView mNoTv;

        OpinionYesNoViewHolder(View itemView) {
            super(itemView);
            mYesBtn = mOptionsView.findViewById(R.id.yes_btn);
            mNoBtn = mOptionsView.findViewById(R.id.no_btn);
            mYesBarView = mResultView.findViewById(R.id.opinion_option_yes_bar);
            mNoBarView = mResultView.findViewById(R.id.opinion_option_no_bar);
            mYesTv = mResultView.findViewById(R.id.opinion_option_yes_percent_tv);
            mNoTv = mResultView.findViewById(R.id.opinion_option_no_percent_tv);
        }
    }

    /**
     * Option rows are added to the container nested inside opinion_options.
     */
    public class OpinionMultiViewHolder extends OpinionViewHolder {
        private LinearLayout mOptionsLayout;

        OpinionMultiViewHolder(View v) {
            super(v);
            mOptionsLayout = v.findViewById(R.id.opinion_options).findViewById(R.id.opinion_multi_options_ll);
        }
    }

    /**
     * Holds the five clickable stars from the options panel, plus the percent labels, star icons
     * and mean label from the results panel. The result bars are looked up at bind time instead of
     * here.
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

        OpinionRatingViewHolder(View itemView) {
            super(itemView);
            final View optionsView = itemView.findViewById(R.id.opinion_options);
            mStarOneView = optionsView.findViewById(R.id.opinion_rating_star_one);
            mStarTwoView = optionsView.findViewById(R.id.opinion_rating_star_two);
            mStarThreeView = optionsView.findViewById(R.id.opinion_rating_star_three);
            mStarFourView = optionsView.findViewById(R.id.opinion_rating_star_four);
            mStarFiveView = optionsView.findViewById(R.id.opinion_rating_star_five);

            final View resultView = itemView.findViewById(R.id.opinion_result);
            mFiveStarTv = resultView.findViewById(R.id.opinion_option_five_star_percent_tv);
            mFourStarTv = resultView.findViewById(R.id.opinion_option_four_star_percent_tv);
            mThreeStarTv = resultView.findViewById(R.id.opinion_option_three_star_percent_tv);
            mTwoStarTv = resultView.findViewById(R.id.opinion_option_two_star_percent_tv);
            mOneStarTv = resultView.findViewById(R.id.opinion_option_one_star_percent_tv);
            mStarOneResultIv = resultView.findViewById(R.id.opinion_rating_result_star_one);
            mStarTwoResultIv = resultView.findViewById(R.id.opinion_rating_result_star_two);
            mStarThreeResultIv = resultView.findViewById(R.id.opinion_rating_result_star_three);
            mStarFourResultIv = resultView.findViewById(R.id.opinion_rating_result_star_four);
            mStarFiveResultIv = resultView.findViewById(R.id.opinion_rating_result_star_five);
            mMeanResultTv = resultView.findViewById(R.id.opinion_rating_result_mean_tv);
        }
    }

    /**
     * Uses only the shared views of the base holder.
     */
    public class OpinionOpenViewHolder extends OpinionViewHolder {
        OpinionOpenViewHolder(View v) {
            super(v);
        }
    }

    /**
     * The option container and the vote button are both found under opinion_options.
     */
    public class OpinionMultipleChoiceViewHolder extends OpinionViewHolder {
        private Button mVoteButton;
        private LinearLayout mOptionsLayout;

        OpinionMultipleChoiceViewHolder(View v) {
            super(v);
            mOptionsLayout = v.findViewById(R.id.opinion_options).findViewById(R.id.opinion_multi_options_ll);
            mVoteButton = v.findViewById(R.id.opinion_options).findViewById(R.id.vote_btn);
        }
    }

    /**
     * Starts with empty lists, which are later filled by addOpinion, addOpinions, addNewerOpinions
     * or updateOpinions.
     */
    public NewsOpinionsListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOpinions = new ArrayList<>();
        mNotYetVoted = new ArrayList<>();
    }

    /**
     * Puts a single opinion at the top (position 0) and registers its topic as unvoted if it has
     * no vote yet. A null opinion is ignored.
     */
    public void addOpinion(BaseOpinion opinion) {
        if (opinion != null) {
            mOpinions.add(0, opinion);
            List<BaseOpinion> temp = new ArrayList<>();
            temp.add(opinion);
            if (opinion.isMultipleChoice()) {
                if (((MultipleChoiceOpinion) opinion).getVote().size() == 0) {
                    mNotYetVoted.add(opinion.getTopic());
                }
            } else if (((Opinion) opinion).getVote() == -1) {
                mNotYetVoted.add(opinion.getTopic());
            }
            notifyItemInserted(0);
        }
    }

    /**
     * Appends a batch at the end and recomputes mNotYetVoted. position is captured before addAll,
     * so it is the index of the first new item; e.g. 10 existing plus 5 new posts
     * notifyItemRangeInserted(10, 5).
     */
    public void addOpinions(final List<BaseOpinion> opinions) {
        if (opinions != null && opinions.size() > 0) {
            final int position = mOpinions.size();
            mOpinions.addAll(opinions);
            setNotYetVoted();
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one. The notification runs on a later pass of that looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (position > 0) {
                        notifyItemRangeInserted(position, opinions.size());
                    }
                }
            });
        }
    }

    /**
     * Prepends only opinions newer than the current first one. The incoming list is scanned from
     * its start and the scan stops at the first item that is not newer, so it should be ordered
     * newest first. Example: head timestamp 100 and incoming [130, 120, 100, 90] insert 130 and
     * 120 at positions 0 and 1.
     */
    public void addNewerOpinions(List<BaseOpinion> opinions) {
        // An empty list has no head timestamp to compare with, so the whole batch is appended
        // instead.
        if (mOpinions.size() == 0) {
            addOpinions(opinions);
        } else if (opinions != null && opinions.size() > 0) {
            final List<BaseOpinion> newOpinions = new ArrayList<>();
            int i = 0;
            while (i < opinions.size() && (opinions.get(i).getPublishTimestamp() > mOpinions.get(0).getPublishTimestamp())) {
                newOpinions.add(opinions.get(i));
                i++;
            }
            if (newOpinions.size() > 0) {
                mOpinions.addAll(0, newOpinions);
                setNotYetVoted();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemRangeInserted(0, newOpinions.size());
                    }
                });
            }
        }
    }

    /**
     * The contains check uses the opinion's equals, but the actual removal matches by topic and
     * stops at the first match.
     */
    public void removeOpinion(Opinion opinion) {
        if (mOpinions.contains(opinion)) {
            for (int i = 0; i < mOpinions.size(); i++) {
                if (mOpinions.get(i).getTopic().equals(opinion.getTopic())) {
                    mOpinions.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes only the first opinion with this topic and notifies that single position.
     */
    public void removeOpinion(String topic) {
        for (int i = 0; i < mOpinions.size(); i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                mOpinions.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Views without both tags are ignored, and so are positions outside the current list, because
     * a tag can be stale after items were removed.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag(R.string.opinions_position_key) != null && v.getTag(R.string.opinions_option_key) != null) {
            // The tags were stored as boxed Integers, so the cast unboxes them.
            int position = ((int) v.getTag(R.string.opinions_position_key));
            if (position >= 0 && position < mOpinions.size()) {
                int option = ((int) v.getTag(R.string.opinions_option_key));
                changeOpinionVoteStatus(position, option);
            }
        }
    }

    /**
     * Multiple-choice opinions accept clicks only while their topic is in mNotYetVoted. An option
     * of -1 submits the selection and an option of 0 or more toggles that index. Single-vote
     * opinions accept one vote, and only while the stored vote is negative. All other clicks raise
     * an "already voted" snackbar.
     */
    private void changeOpinionVoteStatus(int position, int option) {
        if (mOpinions.get(position).isMultipleChoice()) {
            if (mNotYetVoted.contains(mOpinions.get(position).getTopic())) {
                // Submitting an empty selection only shows a snackbar. Otherwise the list is
                // stored and sent, but the topic stays in mNotYetVoted; setVoted, setAlreadyVoted
                // or updateOpinion take it out.
                if (option < 0) {
                    if (((MultipleChoiceOpinion) mOpinions.get(position)).getVote().size() == 0) {
                        MessageBroadcaster.broadcastSnackbarMessage(R.string.no_option_selected);
                    } else {
                        DbManager.getInstance().insertVotes(mOpinions.get(position).getTopic(), ((MultipleChoiceOpinion) mOpinions.get(position)).getVote());
                        OpinionsManager.sendVote(null, mOpinions.get(position).getTopic(), ((MultipleChoiceOpinion) mOpinions.get(position)).getVote());
                    }
                } else {
                    // The Integer wrapper makes remove pick the object overload; remove(int) would
                    // delete by list index instead. Example: vote [0, 2] and option 2 give [0].
                    if (((MultipleChoiceOpinion) mOpinions.get(position)).getVote().contains(new Integer(option))) {
                        ((MultipleChoiceOpinion) mOpinions.get(position)).getVote().remove(new Integer(option));
                    } else {
                        ((MultipleChoiceOpinion) mOpinions.get(position)).getVote().add(option);
                        // Keeps the selection ascending, e.g. [2] plus option 0 becomes [0, 2].
                        Collections.sort(((MultipleChoiceOpinion) mOpinions.get(position)).getVote());
                    }
                    // Rebinds the row on the main looper after 30 ms, so the toggled card's
                    // highlight is redrawn.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        notifyItemChanged(position);
                    }, 30);
                }
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.already_voted);
            }
        } else {
            // The vote is set locally, written to the database and sent. No notify happens here,
            // so the row switches to results on its next bind.
            if (((Opinion) mOpinions.get(position)).getVote() < 0) {
                ((Opinion) mOpinions.get(position)).setVote(option);
                DbManager.getInstance().insertVote(mOpinions.get(position).getTopic(), option);
                OpinionsManager.sendVote(null, mOpinions.get(position).getTopic(), option);
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.already_voted);
            }

        }
    }

    /**
     * Replaces the first opinion with this topic by a fresh copy from DbManager and removes the
     * topic from mNotYetVoted if the stored copy carries a vote. The copy is assumed non-null. The
     * row is rebound 300 ms later on the main looper.
     */
    public void updateOpinion(String topic) {
        for (int i = 0, n = mOpinions.size(); i < n; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                final BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
                mOpinions.set(i, opinion);
                if (opinion.isMultipleChoice()) {
                    if (((MultipleChoiceOpinion) opinion).getVote().size() > 0) {
                        mNotYetVoted.remove(opinion.getTopic());
                    }
                } else if (((Opinion) opinion).getVote() >= 0) {
                    mNotYetVoted.remove(opinion.getTopic());
                }
                final int changedPosition = i;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyItemChanged(changedPosition);
                }, 300);
                break;
            }
        }
    }

    /**
     * Replaces the whole content. mNotYetVoted is cleared first, so setNotYetVoted keeps no
     * earlier multiple-choice entries and rebuilds from the votes alone. The old range is notified
     * as removed and the new one as inserted.
     */
    public void updateOpinions(List<BaseOpinion> opinions) {
        int oldSize = mOpinions.size();
        mOpinions.clear();
        mOpinions.addAll(opinions);
        mNotYetVoted.clear();
        setNotYetVoted();
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mOpinions.size());
    }

    /**
     * Rebuilds mNotYetVoted from mOpinions. A multiple-choice topic that was already listed stays
     * listed even when its vote list is non-empty, because those entries may be toggled but
     * unsubmitted choices. Example: topic A with pending selection [1] keeps its options panel
     * after addOpinions.
     */
    private void setNotYetVoted() {
        List<String> previous = new ArrayList<>(mNotYetVoted);
        mNotYetVoted.clear();
        for (BaseOpinion opinion : mOpinions) {
            if (opinion.isMultipleChoice()) {
                if (((MultipleChoiceOpinion) opinion).getVote().size() == 0 || previous.contains(opinion.getTopic())) {
                    mNotYetVoted.add(opinion.getTopic());
                }
            } else if (((Opinion) opinion).getVote() == -1) {
                mNotYetVoted.add(opinion.getTopic());
            }
        }
    }

    /**
     * Reloads all opinions from the database, passing the same constant that getOldestTimestamp
     * returns for an empty list, and swaps them in through updateOpinions.
     */
    public void updateList() {
        final List<BaseOpinion> opinions = DbManager.getInstance().getOpinions(4102358400000000L);
        updateOpinions(opinions);
    }

    /**
     * Copies new option counts into the first opinion with this topic and rebinds it after 300 ms
     * so its bars and totals are redrawn.
     */
    public void updateVote(String topic, List<PollOption> options) {
        for (int i = 0, n = mOpinions.size(); i < n; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                mOpinions.get(i).setPollOptions(options);
                final int changedPosition = i;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyItemChanged(changedPosition);
                }, 300);
                break;
            }
        }
    }

    /**
     * Sets a single vote on the matching opinion, which must be an Opinion and not multiple
     * choice. Only a vote of 0 or more removes the topic from mNotYetVoted; a negative one leaves
     * the list unchanged. The row rebinds after 300 ms.
     */
    public void setAlreadyVoted(String topic, int option) {
        for (int i = 0, n = mOpinions.size(); i < n; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                ((Opinion) mOpinions.get(i)).setVote(option);
                if (option >= 0) {
                    mNotYetVoted.remove(mOpinions.get(i).getTopic());
                }
                final int changedPosition = i;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyItemChanged(changedPosition);
                }, 300);
                break;
            }
        }
    }

    /**
     * Multiple-choice form: stores the given selection list and removes the topic from
     * mNotYetVoted only when the list is non-empty.
     */
    public void setAlreadyVoted(String topic, ArrayList<Integer> option) {
        for (int i = 0, n = mOpinions.size(); i < n; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                ((MultipleChoiceOpinion) mOpinions.get(i)).setVote(option);
                if (option.size() > 0) {
                    mNotYetVoted.remove(mOpinions.get(i).getTopic());
                }
                final int changedPosition = i;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyItemChanged(changedPosition);
                }, 300);
                break;
            }
        }
    }

    /**
     * Removing the topic before the delayed rebind is what moves a multiple-choice row from its
     * options panel to its results panel.
     */
    public void setVoted(String topic) {
        mNotYetVoted.remove(topic);
        for (int i = 0, n = mOpinions.size(); i < n; i++) {
            if (mOpinions.get(i).getTopic().equals(topic)) {
                final int changedPosition = i;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyItemChanged(changedPosition);
                }, 300);
                break;
            }
        }
    }

    /**
     * Each incoming opinion's counts go to the first local opinion with the same topic; unmatched
     * ones are ignored. A single notifyDataSetChanged after the loop rebinds every row at once.
     */
    public void updateVotes(List<Opinion> opinions) {
        for (Opinion opinion : opinions) {
            for (BaseOpinion mOpinion : mOpinions) {
                if (mOpinion.getTopic().equals(opinion.getTopic())) {
                    mOpinion.setPollOptions(opinion.getPollOptions());
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same as updateVotes, but takes OpinionResult objects.
     */
    public void updateResults(List<OpinionResult> opinions) {
        for (OpinionResult opinion : opinions) {
            for (BaseOpinion mOpinion : mOpinions) {
                if (mOpinion.getTopic().equals(opinion.getTopic())) {
                    mOpinion.setPollOptions(opinion.getPollOptions());
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike updateResults, this notifies each matched position immediately and without delay, so
     * only the changed rows rebind.
     */
    public void handleOpinionResults(List<OpinionResult> opinions) {
        for (OpinionResult opinion : opinions) {
            for (int i = 0; i < mOpinions.size(); i++) {
                if (opinion.getTopic().equals(mOpinions.get(i).getTopic())) {
                    mOpinions.get(i).setPollOptions(opinion.getPollOptions());
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns one less than the last item's publish timestamp, e.g. 5000 becomes 4999; the last
     * item is the oldest when the list runs newest first. An empty list returns the same constant
     * that updateList uses.
     */
    public long getOldestTimestamp() {
        if (mOpinions.size() > 0) {
            return mOpinions.get(mOpinions.size() - 1).getPublishTimestamp() - 1;
        }
        return 4102358400000000L;
    }

    /**
     * Empties the list and notifies removal of the previous item count.
     */
    public void clear() {
        int size = mOpinions.size();
        mOpinions.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Stores the progress on the first opinion with this topic that has media, then notifies with
     * a payload. The payload routes the rebind through the partial onBindViewHolder, which updates
     * only the progress bar.
     */
    public void updateDownloadProgress(String opinionTopic, int progress) {
        for (int i = 0; i < mOpinions.size(); i++) {
            if (mOpinions.get(i).getTopic().equals(opinionTopic) && mOpinions.get(i).getMedia() != null) {
                mOpinions.get(i).setDownloadProgress(progress);
                notifyItemChanged(i, "download progress");
                break;
            }
        }
    }

}
