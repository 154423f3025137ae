package team.uplink.app.ui.controller.fragments.opinion;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.OpinionsHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * First page of the details pager of BoardMessagingActivity for a rating poll: a row of five stars
 * until the user has voted, then the average rating (as a number and as stars) and the share and
 * count of votes of every rating, the user's own rating in the accent color. As in the polls list,
 * the option index is the rating less one (option 0 = one star, option 4 = five stars) and the
 * average is the sum of (index + 1) * votes over the number of votes.
 * <p>
 * The opinion is read from the database by the topic the hosting activity was started with (its
 * "topic" extra), so this class does not depend on the activity; the activity pushes every change
 * through {@link #onVoteReceived(List)}, {@link #setAlreadyVoted(String, int)} and
 * {@link #updateOpinion()}.
 */
public class OpinionDetailsRatingOpinionFragment extends Fragment implements View.OnClickListener {

    private static final String VOTED_OPTION_KEY = "voted_option";
    // the extra BoardMessagingActivity is started with and keeps in its saved state
    private static final String TOPIC_KEY = "topic";

    private static final int STARS_COUNT = 5;
    private static final int STAR_SIZE_DP = 36;
    private static final int RESULT_STAR_SIZE_DP = 20;

    // indexed by option: one star first
    private static final int[] STAR_IDS = {R.id.opinion_rating_star_one, R.id.opinion_rating_star_two,
            R.id.opinion_rating_star_three, R.id.opinion_rating_star_four, R.id.opinion_rating_star_five};
    private static final int[] RESULT_STAR_IDS = {R.id.opinion_rating_result_star_one, R.id.opinion_rating_result_star_two,
            R.id.opinion_rating_result_star_three, R.id.opinion_rating_result_star_four, R.id.opinion_rating_result_star_five};
    private static final int[] BAR_IDS = {R.id.opinion_option_one_star_bar, R.id.opinion_option_two_star_bar,
            R.id.opinion_option_three_star_bar, R.id.opinion_option_four_star_bar, R.id.opinion_option_five_star_bar};
    private static final int[] LABEL_IDS = {R.id.opinion_option_one_star_label_tv, R.id.opinion_option_two_star_label_tv,
            R.id.opinion_option_three_star_label_tv, R.id.opinion_option_four_star_label_tv, R.id.opinion_option_five_star_label_tv};
    private static final int[] PERCENT_IDS = {R.id.opinion_option_one_star_percent_tv, R.id.opinion_option_two_star_percent_tv,
            R.id.opinion_option_three_star_percent_tv, R.id.opinion_option_four_star_percent_tv, R.id.opinion_option_five_star_percent_tv};
    private static final int[] VOTES_IDS = {R.id.opinion_option_one_star_votes_tv, R.id.opinion_option_two_star_votes_tv,
            R.id.opinion_option_three_star_votes_tv, R.id.opinion_option_four_star_votes_tv, R.id.opinion_option_five_star_votes_tv};

    private String mTopic;
    private BaseOpinion mOpinion;
    private List<PollOption> mPollOptions;
    private int mVotedOption = -1;

    private View mOptionsView;
    private View mResultView;
    private final IconicsImageView[] mStarViews = new IconicsImageView[STARS_COUNT];
    private final IconicsImageView[] mResultStarViews = new IconicsImageView[STARS_COUNT];
    private final View[] mBarViews = new View[STARS_COUNT];
    private final TextView[] mPercentTvs = new TextView[STARS_COUNT];
    private final TextView[] mOptionVotesTvs = new TextView[STARS_COUNT];
    private TextView mMeanTv;

    private TextView mVotesTv;
    private TextView mCommentsTv;
    private View mCommentsLayout;

    public static OpinionDetailsRatingOpinionFragment newInstance(int votedOption) {
        OpinionDetailsRatingOpinionFragment fragment = new OpinionDetailsRatingOpinionFragment();
        Bundle args = new Bundle(1);
        args.putInt(VOTED_OPTION_KEY, votedOption);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVotedOption = getArguments().getInt(VOTED_OPTION_KEY, -1);
        }

        if (savedInstanceState != null) {
            mTopic = savedInstanceState.getString(TOPIC_KEY, null);
        }
        if (mTopic == null) {
            mTopic = getHostTopic();
        }
        loadOpinion();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_opinion_details_rating, container, false);

        mOptionsView = view.findViewById(R.id.opinion_options);
        mResultView = view.findViewById(R.id.opinion_result);

        for (int i = 0; i < STARS_COUNT; i++) {
            mStarViews[i] = mOptionsView.findViewById(STAR_IDS[i]);
            mResultStarViews[i] = mResultView.findViewById(RESULT_STAR_IDS[i]);
            mBarViews[i] = mResultView.findViewById(BAR_IDS[i]);
            mPercentTvs[i] = mResultView.findViewById(PERCENT_IDS[i]);
            mOptionVotesTvs[i] = mResultView.findViewById(VOTES_IDS[i]);
            ((TextView) mResultView.findViewById(LABEL_IDS[i])).setText(MyApplication.Companion.getContext().getResources()
                    .getQuantityString(R.plurals.opinion_details_stars, i + 1, i + 1));
        }
        mMeanTv = mResultView.findViewById(R.id.opinion_rating_result_mean_tv);

        mVotesTv = view.findViewById(R.id.opinion_item_votes);
        mCommentsTv = view.findViewById(R.id.opinion_item_comments);
        mCommentsLayout = view.findViewById(R.id.opinion_item_comments_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        for (int i = 0; i < STARS_COUNT; i++) {
            mStarViews[i].setTag(i);
            mStarViews[i].setOnClickListener(this);
            mStarViews[i].setContentDescription(MyApplication.Companion.getContext().getResources()
                    .getQuantityString(R.plurals.opinion_details_stars, i + 1, i + 1));
        }
        setStars(mVotedOption);

        setVotesCount();
        setCommentsCount();

        if (mVotedOption >= 0) {
            showResult();
        } else {
            mOptionsView.setVisibility(View.VISIBLE);
            mResultView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TOPIC_KEY, mTopic);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOptionsView = null;
        mResultView = null;
        mVotesTv = null;
        mCommentsTv = null;
        mCommentsLayout = null;
    }

    @Override
    public void onClick(View v) {
        int option = (int) v.getTag();
        if (mVotedOption >= 0) {
            MessageBroadcaster.broadcastSnackbarMessage(R.string.already_voted);
            return;
        }

        if (mTopic == null) {
            return;
        }

        // Without a connection the vote is not recorded, so that it can be given again later
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.OPINION_VOTE);
            return;
        }

        setVotedOption(option);
        setStars(option);
        DbManager.getInstance().insertVote(mTopic, option);
        OpinionsManager.sendVote(null, mTopic, option);
    }

    /**
     * New results of this poll (the answer to the own vote, or someone else's vote): keeps them and,
     * once the user has voted, shows the average and the distribution.
     */
    public void onVoteReceived(List<PollOption> pollOptions) {
        if (pollOptions != null) {
            mPollOptions = pollOptions;
        }

        if (mOptionsView != null) {
            setVotesCount();
            if (mVotedOption >= 0) {
                showResult();
            }
        }
    }

    /**
     * The server answered that the user had already voted, with the rating given then: shows the
     * results with that rating marked.
     */
    public void setAlreadyVoted(String topic, int votedOption) {
        if (mTopic == null && topic != null) {
            mTopic = topic;
            loadOpinion();
        }

        setVotedOption(votedOption);
        if (mOptionsView != null && mVotedOption >= 0) {
            setStars(mVotedOption);
            showResult();
        }
    }

    /**
     * The opinion changed in the database (the comment count): reads it again and refreshes the
     * counters. The results stay those last received.
     */
    public void updateOpinion() {
        if (mTopic != null) {
            BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(mTopic);
            if (opinion != null) {
                mOpinion = opinion;
            }
        }

        if (mOptionsView != null) {
            setVotesCount();
            setCommentsCount();
        }
    }

    private void showResult() {
        mOptionsView.setVisibility(View.GONE);
        mResultView.setVisibility(View.VISIBLE);
        setRatingResult(mPollOptions);
    }

    private void setRatingResult(List<PollOption> pollOptions) {
        long sumOfVotes = 0;
        long sumOfRatings = 0;
        for (int i = 0; i < STARS_COUNT; i++) {
            int votes = getVotes(pollOptions, i);
            sumOfVotes += votes;
            sumOfRatings += (long) (i + 1) * votes;
        }

        float mean = sumOfVotes == 0 ? 0f : (float) sumOfRatings / sumOfVotes;
        mMeanTv.setText(String.format(Locale.getDefault(), "%.2f", mean));

        // star i is full from i + 0.75 on and half from i + 0.25 on, as in the polls list
        for (int i = 0; i < STARS_COUNT; i++) {
            IIcon icon;
            if (mean >= i + 0.75f) {
                icon = CommunityMaterial.Icon2.cmd_star;
            } else if (mean >= i + 0.25f) {
                icon = CommunityMaterial.Icon2.cmd_star_half;
            } else {
                icon = CommunityMaterial.Icon2.cmd_star_outline;
            }
            setStarIcon(mResultStarViews[i], icon, RESULT_STAR_SIZE_DP);
        }

        // five stars are on top: their bars come in first
        for (int i = 0; i < STARS_COUNT; i++) {
            setResultBar(mBarViews[i], mPercentTvs[i], mOptionVotesTvs[i], getVotes(pollOptions, i), sumOfVotes,
                    i == mVotedOption, 500 + (STARS_COUNT - 1 - i) * 100);
        }
    }

    private void setResultBar(View barView, TextView percentTv, TextView votesTv, int votes, long sumOfVotes, boolean voted, long duration) {
        if (voted) {
            barView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
        } else {
            barView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
        }

        PercentLayoutHelper.PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) barView.getLayoutParams()).getPercentLayoutInfo();
        if (sumOfVotes == 0) {
            info.widthPercent = 0f;
        } else {
            info.widthPercent = (float) votes / sumOfVotes;
        }
        barView.requestLayout();

        percentTv.setText(String.format(Locale.getDefault(), "%.2f", info.widthPercent * 100) + "%");
        votesTv.setText(MyApplication.Companion.getContext().getResources()
                .getQuantityString(R.plurals.opinion_details_option_votes, votes, votes));

        YoYo.with(Techniques.SlideInLeft).delay(0).duration(duration).playOn(barView);
    }

    /**
     * Fills the stars of the options row up to the given option (none for -1).
     */
    private void setStars(int option) {
        for (int i = 0; i < STARS_COUNT; i++) {
            if (mStarViews[i] != null) {
                setStarIcon(mStarViews[i], i <= option ? CommunityMaterial.Icon2.cmd_star : CommunityMaterial.Icon2.cmd_star_outline,
                        STAR_SIZE_DP);
            }
        }
    }

    private void setStarIcon(IconicsImageView starView, IIcon icon, int sizeDp) {
        starView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                .icon(icon)
                .color(IconicsColor.colorRes(R.color.accent))
                .size(IconicsSize.dp(sizeDp)));
    }

    private void setVotesCount() {
        if (mVotesTv != null) {
            mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(mPollOptions)));
        }
    }

    private void setCommentsCount() {
        if (mCommentsTv == null || mCommentsLayout == null) {
            return;
        }

        // As in the polls list: the comment count only where the board of the opinion is active
        if (mOpinion != null && mOpinion.isBoardActive()) {
            mCommentsLayout.setVisibility(View.VISIBLE);
            mCommentsTv.setText(String.valueOf(Math.max(mOpinion.getCommentsCount(), 0)));
        } else {
            mCommentsLayout.setVisibility(View.GONE);
        }
    }

    private void setVotedOption(int votedOption) {
        mVotedOption = votedOption;
        // kept in the arguments too, so that a recreated fragment still knows the vote
        if (getArguments() != null) {
            getArguments().putInt(VOTED_OPTION_KEY, votedOption);
        }
    }

    private void loadOpinion() {
        if (mTopic != null) {
            mOpinion = DbManager.getInstance().getOpinionWithTopic(mTopic);
        }

        if (mOpinion != null && mOpinion.getPollOptions() != null) {
            mPollOptions = mOpinion.getPollOptions();
        } else if (mPollOptions == null) {
            mPollOptions = new ArrayList<>();
        }
    }

    private String getHostTopic() {
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            return activity.getIntent().getExtras().getString(TOPIC_KEY, null);
        }
        return null;
    }

    private static int getVotes(List<PollOption> pollOptions, int index) {
        if (pollOptions != null && index < pollOptions.size()) {
            return pollOptions.get(index).getVotes();
        }
        return 0;
    }
}
