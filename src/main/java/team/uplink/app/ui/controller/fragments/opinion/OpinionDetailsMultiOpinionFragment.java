/*
 * Shows a multi-option poll for the opinion held by the hosting BoardMessagingActivity, either as
 * tappable option rows or as result bars with percentages. The voted option index comes from the
 * fragment arguments, and a negative value shows the options. Tapping an option stores and sends
 * the vote but leaves the options on screen. onVoteReceived or setAlreadyVoted later switches to
 * the results. Every read of the opinion casts getActivity(), so the fragment must be attached to
 * a BoardMessagingActivity whose opinion is set.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.OpinionsHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;

public class OpinionDetailsMultiOpinionFragment extends Fragment implements View.OnClickListener {

    private static final String VOTED_OPTION_KEY = "voted_option";

    private LinearLayout mOptionsLayout;
    /**
     * Index of the option the user voted for; negative means no vote yet. It selects which result
     * bar gets the accent colour.
     */
    private int mVotedOption;
    private LinearLayout mResultLayout;
    private View mOptionsView;
    private View mResultView;

    private TextView mVotesTv;
    private TextView mCommentsTv;

    private LayoutInflater mInflater;

    public static OpinionDetailsMultiOpinionFragment newInstance(int votedOption) {
        OpinionDetailsMultiOpinionFragment opinionDetailsMultiOpinionFragment = new OpinionDetailsMultiOpinionFragment();
        Bundle args = new Bundle(1);
        args.putInt(VOTED_OPTION_KEY, votedOption);
        opinionDetailsMultiOpinionFragment.setArguments(args);

        return opinionDetailsMultiOpinionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        View view = inflater.inflate(R.layout.opinion_multi_overview_details, container, false);

        // Requires the arguments bundle written by newInstance.
        mVotedOption = getArguments().getInt(VOTED_OPTION_KEY);
        mOptionsView = view.findViewById(R.id.opinion_options);
        mResultView = view.findViewById(R.id.opinion_result);

        mOptionsLayout = (LinearLayout) mOptionsView.findViewById(R.id.opinion_multi_options_ll);
        // Both containers use the same child id and are told apart only by the parent view they
        // are searched in.
        mResultLayout = (LinearLayout) mResultView.findViewById(R.id.opinion_multi_options_ll);

        mVotesTv = (TextView) view.findViewById(R.id.opinion_item_votes);
        mCommentsTv = (TextView) view.findViewById(R.id.opinion_item_comments);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<PollOption> pollOptions = ((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions();

        mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(pollOptions)));
        mCommentsTv.setText(String.valueOf(((BoardMessagingActivity) getActivity()).getOpinion().getCommentsCount()));

        int size = pollOptions.size();
        mOptionsLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            View child = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
            TextView textView = (TextView) child.findViewById(R.id.opinion_multi_option_item_tv);
            textView.setText(pollOptions.get(i).getText());
            // The tag carries the option's index, which onClick reads back as the vote value.
            textView.setTag(i);
            textView.setOnClickListener(this);
            mOptionsLayout.addView(child);
        }

        // Opening with an existing vote hides the options and shows results straight away.
        if (mVotedOption >= 0) {
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            setMultiResult(pollOptions);
        }
    }

    /**
     * Rebuilds one result row per poll option. Each bar's width percent is that option's votes
     * over the total: votes of 3 and 1 give 0.75 and 0.25, shown as 75.00% and 25.00%. With no
     * votes at all, every bar is 0%. Each bar slides in from the left over 500 ms.
     */
    private void setMultiResult(List<PollOption> pollOptions) {
        int size = pollOptions.size();

        AnimatorSet animatorSet = new AnimatorSet();

        mResultLayout.removeAllViews();
        long sumOfVotes = 0;
        for (PollOption pollOption : pollOptions) {
            sumOfVotes += pollOption.getVotes();
        }

        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            View child = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView textView = (TextView) child.findViewById(R.id.opinion_multi_result_item_tv);
            mResultLayout.addView(child);

            textView.setText(pollOptions.get(i).getText());
            View barView = child.findViewById(R.id.item_bar);

            if (i == mVotedOption) {
                barView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                barView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }

            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) barView.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();
            if (sumOfVotes == 0) {
                info.widthPercent = 0f;
            } else {
                info.widthPercent = (float) pollOptions.get(i).getVotes() / sumOfVotes;
            }

            TextView percentTextView = (TextView) child.findViewById(R.id.opinion_multi_result_item_percent_tv);
            // Formatted with the device locale, so the decimal separator follows the device
            // settings.
            percentTextView.setText(String.format(Locale.getDefault(), "%.2f", info.widthPercent * 100) + "%");

            YoYo.with(Techniques.SlideInLeft).delay(0).duration(500).playOn(barView);
        }

        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    @Override
    public void onClick(View v) {
        // Only records and sends the vote. The options stay visible until onVoteReceived or
        // setAlreadyVoted switches to results.
        mVotedOption = (int) v.getTag();
        String topic = ((BoardMessagingActivity) getActivity()).getOpinion().getTopic();
        DbManager.getInstance().insertVote(topic, mVotedOption);
        OpinionsManager.sendVote(null, topic, mVotedOption);
    }

    public void onVoteReceived(List<PollOption> pollOptions) {
        // Ignored until the view exists and a vote has been made, so results for others' votes are
        // not shown before the user votes.
        if (mOptionsView != null && mVotedOption >= 0) {
            setMultiResult(pollOptions);
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            if (mVotesTv != null && ((BoardMessagingActivity) getActivity()).getOpinion() != null) {
                mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions())));
            }
        }
    }

    /**
     * Switches to results with the given option highlighted, once the view has been created.
     */
    public void setAlreadyVoted(String topic, int votedOption) {
        if (mOptionsView != null) {
            mVotedOption = votedOption;
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            setMultiResult(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions());
        }
    }

    /**
     * Refreshes the vote total and comment count from the activity's current opinion, skipping any
     * text view not yet created.
     */
    public void updateOpinion() {
        if (mVotesTv != null) {
            mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions())));
        }

        if (mCommentsTv != null) {
            mCommentsTv.setText(String.valueOf(((BoardMessagingActivity) getActivity())
                    .getOpinion().getCommentsCount()));
        }
    }

    /**
     * Screen width in pixels minus 110 dp, scaled by percent: with 1000 px left after the
     * subtraction and a percent of 0.4, it returns 400.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private int getBarWidth(float percent, int padding) {
        WindowManager wm = (WindowManager) MyApplication.Companion.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x - DpToPxConverter.dpToPx(110);
        return (int) ((width) * percent);
    }
}
