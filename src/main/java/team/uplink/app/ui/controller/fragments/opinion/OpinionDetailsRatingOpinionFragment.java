package team.uplink.app.ui.controller.fragments.opinion;

import android.view.View;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.PollOption;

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
public class OpinionDetailsRatingOpinionFragment extends OpinionDetailsVoteFragment {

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

    private final IconicsImageView[] mStarViews = new IconicsImageView[STARS_COUNT];
    private final IconicsImageView[] mResultStarViews = new IconicsImageView[STARS_COUNT];
    private final View[] mBarViews = new View[STARS_COUNT];
    private final TextView[] mPercentTvs = new TextView[STARS_COUNT];
    private final TextView[] mOptionVotesTvs = new TextView[STARS_COUNT];
    private TextView mMeanTv;

    public static OpinionDetailsRatingOpinionFragment newInstance(int votedOption) {
        return withVotedOption(new OpinionDetailsRatingOpinionFragment(), votedOption);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_opinion_details_rating;
    }

    @Override
    void bindViews(View view) {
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
    }

    @Override
    void initOptions() {
        for (int i = 0; i < STARS_COUNT; i++) {
            mStarViews[i].setTag(i);
            mStarViews[i].setOnClickListener(this);
            mStarViews[i].setContentDescription(MyApplication.Companion.getContext().getResources()
                    .getQuantityString(R.plurals.opinion_details_stars, i + 1, i + 1));
        }
        setStars(mVotedOption);
    }

    @Override
    void markVotedOption(int option) {
        setStars(option);
    }

    @Override
    void setResult(List<PollOption> pollOptions) {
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
}
