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
 * First page of the details pager of BoardMessagingActivity for a poll with one vote (yes/no, rating):
 * the options until the user has voted, then the results with the own vote in the accent color. It keeps
 * the poll's topic, its results and the vote; subclasses bind their options and show their results.
 */
public abstract class OpinionDetailsVoteFragment extends Fragment implements View.OnClickListener {

    private static final String VOTED_OPTION_KEY = "voted_option";
    // the extra BoardMessagingActivity is started with and keeps in its saved state
    private static final String TOPIC_KEY = "topic";

    String mTopic;
    BaseOpinion mOpinion;
    List<PollOption> mPollOptions;
    int mVotedOption = -1;

    View mOptionsView;
    View mResultView;

    private TextView mVotesTv;
    private TextView mCommentsTv;
    private View mCommentsLayout;

    static <T extends OpinionDetailsVoteFragment> T withVotedOption(T fragment, int votedOption) {
        Bundle args = new Bundle(1);
        args.putInt(VOTED_OPTION_KEY, votedOption);
        fragment.setArguments(args);

        return fragment;
    }

    /** The layout, with opinion_options, opinion_result and the counters. */
    abstract int getLayoutId();

    /** Looks up the own views of options and result. */
    abstract void bindViews(View view);

    /** Labels the options and makes them vote (tag = option index, this as listener). */
    abstract void initOptions();

    abstract void setResult(List<PollOption> pollOptions);

    /** The option the user gave is marked on the options (when voting, or told that he had voted). */
    void markVotedOption(int option) {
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
        View view = inflater.inflate(getLayoutId(), container, false);

        mOptionsView = view.findViewById(R.id.opinion_options);
        mResultView = view.findViewById(R.id.opinion_result);
        bindViews(view);

        mVotesTv = view.findViewById(R.id.opinion_item_votes);
        mCommentsTv = view.findViewById(R.id.opinion_item_comments);
        mCommentsLayout = view.findViewById(R.id.opinion_item_comments_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initOptions();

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
        markVotedOption(option);
        DbManager.getInstance().insertVote(mTopic, option);
        OpinionsManager.sendVote(null, mTopic, option);
    }

    /**
     * New results of this poll (the answer to the own vote, or someone else's vote): keeps them and,
     * once the user has voted, shows the results.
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
     * The server answered that the user had already voted, with the option given then: shows the
     * results with that option marked.
     */
    public void setAlreadyVoted(String topic, int votedOption) {
        if (mTopic == null && topic != null) {
            mTopic = topic;
            loadOpinion();
        }

        setVotedOption(votedOption);
        if (mOptionsView != null && mVotedOption >= 0) {
            markVotedOption(mVotedOption);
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
        setResult(mPollOptions);
    }

    void setResultBar(View barView, TextView percentTv, TextView votesTv, int votes, long sumOfVotes, boolean voted, long duration) {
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

    static int getVotes(List<PollOption> pollOptions, int index) {
        if (pollOptions != null && index < pollOptions.size()) {
            return pollOptions.get(index).getVotes();
        }
        return 0;
    }
}
