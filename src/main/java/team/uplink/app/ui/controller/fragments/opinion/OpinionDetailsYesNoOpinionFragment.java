package team.uplink.app.ui.controller.fragments.opinion;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.PollOption;

/**
 * First page of the details pager of BoardMessagingActivity for a yes/no poll: a yes and a no
 * button until the user has voted, then one result bar per answer (share of the votes, vote count,
 * the user's own answer in the accent color). Option 0 is yes, option 1 is no, as in the polls list.
 * <p>
 * The opinion is read from the database by the topic the hosting activity was started with (its
 * "topic" extra), so this class does not depend on the activity; the activity pushes every change
 * through {@link #onVoteReceived(List)}, {@link #setAlreadyVoted(String, int)} and
 * {@link #updateOpinion()}.
 */
public class OpinionDetailsYesNoOpinionFragment extends OpinionDetailsVoteFragment {

    private static final int YES_OPTION = 0;
    private static final int NO_OPTION = 1;

    private Button mYesBtn;
    private Button mNoBtn;

    private View mYesBarView;
    private View mNoBarView;
    private TextView mYesLabelTv;
    private TextView mNoLabelTv;
    private TextView mYesPercentTv;
    private TextView mNoPercentTv;
    private TextView mYesVotesTv;
    private TextView mNoVotesTv;

    public static OpinionDetailsYesNoOpinionFragment newInstance(int votedOption) {
        return withVotedOption(new OpinionDetailsYesNoOpinionFragment(), votedOption);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_opinion_details_yes_no;
    }

    @Override
    void bindViews(View view) {
        mYesBtn = mOptionsView.findViewById(R.id.yes_btn);
        mNoBtn = mOptionsView.findViewById(R.id.no_btn);

        mYesBarView = mResultView.findViewById(R.id.opinion_option_yes_bar);
        mNoBarView = mResultView.findViewById(R.id.opinion_option_no_bar);
        mYesLabelTv = mResultView.findViewById(R.id.opinion_option_yes_label_tv);
        mNoLabelTv = mResultView.findViewById(R.id.opinion_option_no_label_tv);
        mYesPercentTv = mResultView.findViewById(R.id.opinion_option_yes_percent_tv);
        mNoPercentTv = mResultView.findViewById(R.id.opinion_option_no_percent_tv);
        mYesVotesTv = mResultView.findViewById(R.id.opinion_option_yes_votes_tv);
        mNoVotesTv = mResultView.findViewById(R.id.opinion_option_no_votes_tv);
    }

    @Override
    void initOptions() {
        String yesText = getOptionText(YES_OPTION, R.string.opinion_details_yes);
        String noText = getOptionText(NO_OPTION, R.string.opinion_details_no);
        mYesBtn.setText(yesText);
        mNoBtn.setText(noText);
        mYesLabelTv.setText(yesText);
        mNoLabelTv.setText(noText);

        mYesBtn.setTag(YES_OPTION);
        mYesBtn.setOnClickListener(this);
        mNoBtn.setTag(NO_OPTION);
        mNoBtn.setOnClickListener(this);
    }

    @Override
    void setResult(List<PollOption> pollOptions) {
        int yesVotes = getVotes(pollOptions, YES_OPTION);
        int noVotes = getVotes(pollOptions, NO_OPTION);
        long sumOfVotes = yesVotes + noVotes;

        setResultBar(mYesBarView, mYesPercentTv, mYesVotesTv, yesVotes, sumOfVotes, mVotedOption == YES_OPTION, 500);
        setResultBar(mNoBarView, mNoPercentTv, mNoVotesTv, noVotes, sumOfVotes, mVotedOption == NO_OPTION, 600);
    }

    private String getOptionText(int index, int fallbackResId) {
        if (mPollOptions != null && index < mPollOptions.size()) {
            String text = mPollOptions.get(index).getText();
            if (text != null && text.trim().length() > 0) {
                return text;
            }
        }
        return MyApplication.Companion.getContext().getString(fallbackResId);
    }
}
