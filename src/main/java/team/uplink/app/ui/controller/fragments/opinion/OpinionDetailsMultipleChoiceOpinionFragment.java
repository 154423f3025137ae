/*
 * Shows a multiple-choice poll for the opinion held by the hosting BoardMessagingActivity, either
 * as a list of tappable options or as result bars sized by each option's share of all votes. The
 * argument list of voted option indices is shared state: before voting it is the user's pending
 * selection, and afterwards it marks which bars are highlighted. A nonempty list at creation
 * starts the fragment in result mode. Tapping options toggles indices and redraws the list, while
 * the vote button stores and sends the selection and marks the fragment as voted. The public
 * update methods rebuild the results from current poll options and are ignored until onCreateView
 * has set the views.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.OpinionsHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;

public class OpinionDetailsMultipleChoiceOpinionFragment extends Fragment implements View.OnClickListener {

    private LayoutInflater mInflater;
    private View mOptionsView, mResultView;
    private LinearLayout mOptionsLayout, mResultLayout;
    private Button mVoteButton;
    /**
     * Option indices kept in ascending order; before voting this is the pending selection, after
     * voting the submitted or received set used to colour result bars.
     */
    private List<Integer> mVotedOptions;
    /**
     * Refuses a second submission and is the condition onVoteReceived needs before it switches to
     * results.
     */
    private boolean mAlreadyVoted;
    private TextView mCommentsTv, mVotesTv;

    private static final String VOTED_OPTION_KEY = "voted_option";

    /**
     * The selection travels in the arguments so it is read back in onCreateView; an empty list
     * means no vote yet and the option list is shown.
     */
    public static OpinionDetailsMultipleChoiceOpinionFragment newInstance(ArrayList<Integer> votedOptions) {
        OpinionDetailsMultipleChoiceOpinionFragment fragment = new OpinionDetailsMultipleChoiceOpinionFragment();
        Bundle bundle = new Bundle(1);
        bundle.putIntegerArrayList(VOTED_OPTION_KEY, votedOptions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View rootView = inflater.inflate(R.layout.opinion_multiple_choice_overview_details, container, false);

        // Assumes the fragment was built through newInstance, since the arguments must hold this
        // key.
        mVotedOptions = getArguments().getIntegerArrayList(VOTED_OPTION_KEY);
        mAlreadyVoted = mVotedOptions.size() > 0;
        mOptionsView = rootView.findViewById(R.id.opinion_options);
        mResultView = rootView.findViewById(R.id.opinion_result);
        mOptionsLayout = mOptionsView.findViewById(R.id.opinion_multi_options_ll);
        mVoteButton = mOptionsView.findViewById(R.id.vote_btn);
        // Both included layouts reuse the same child id, so each is looked up inside its own
        // parent rather than from the root.
        mResultLayout = mResultView.findViewById(R.id.opinion_multi_options_ll);
        mVotesTv = rootView.findViewById(R.id.opinion_item_votes);
        mCommentsTv = rootView.findViewById(R.id.opinion_item_comments);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Poll data comes from the host activity's opinion, so the fragment must be attached to
        // BoardMessagingActivity.
        List<PollOption> pollOptions = ((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions();
        mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(pollOptions)));
        mCommentsTv.setText(String.valueOf( ((BoardMessagingActivity) getActivity()).getOpinion().getCommentsCount()));
        int optionsCount = pollOptions.size();
        // Cleared first so a second call does not append a duplicate set of options.
        mOptionsLayout.removeAllViews();
        for (int i = 0; i < optionsCount; i++) {
            View v = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
            TextView tv = v.findViewById(R.id.opinion_multi_option_item_tv);
            tv.setText(pollOptions.get(i).getText());
            // The tag carries the option index that onClick reads back to toggle the selection.
            tv.setTag(i);
            tv.setOnClickListener(this);
            // Selected options get a grey card with white text; the boxed Integer makes contains
            // compare by value.
            if (mVotedOptions.contains(new Integer(i))) {
                CardView cv = v.findViewById(R.id.card_view);
                cv.setCardBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
                tv.setTextColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
            }
            mOptionsLayout.addView(v);
        }

        // A negative tag marks the vote button; option views carry their index
        mVoteButton.setTag(-1);
        mVoteButton.setOnClickListener(this);

        if (mAlreadyVoted) {
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            setMultipleChoiceResult(pollOptions);
        }
    }

    /**
     * Rebuilds one bar per option, colouring voted options with the accent colour and sizing each
     * bar's percent width to its share of the total votes.
     */
    private void setMultipleChoiceResult(List<PollOption> pollOptions) {
        int optionsCount = pollOptions.size();
        AnimatorSet animatorSet = new AnimatorSet();
        mResultLayout.removeAllViews();
        long votesSum = 0;
        for (PollOption c : pollOptions) {
            votesSum += c.getVotes();
        }
        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i < optionsCount; i++) {
            int index = i;
            View v = mInflater.inflate(R.layout.opinion_multi_result_item_item, null);
            TextView tv = v.findViewById(R.id.opinion_multi_result_item_tv);
            mResultLayout.addView(v);

            tv.setText(pollOptions.get(i).getText());
            final View barView = v.findViewById(R.id.item_bar);
            if (mVotedOptions.contains(new Integer(index))) {
                barView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));
            } else {
                barView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
            }
            PercentLayoutHelper.PercentLayoutInfo info =
                    ((PercentRelativeLayout.LayoutParams) barView.getLayoutParams())
                            .getPercentLayoutInfo();
            // With no votes at all, every bar gets zero width instead of dividing by zero.
            if (votesSum == 0) {
                info.widthPercent = 0f;
            } else {
                // For example, 3 votes out of a total of 12 give 0.25, shown as 25.00 with the
                // locale's decimal separator.
                info.widthPercent = (float) pollOptions.get(i).getVotes() / (float) votesSum;
            }

            TextView percentTv = v.findViewById(R.id.opinion_multi_result_item_percent_tv);
            percentTv.setText(String.format(Locale.getDefault(), "%.2f", info.widthPercent * 100f) + "%");

            // Each bar slides in from the left over 500 ms, starting right away.
            YoYo.with(Techniques.SlideInLeft)
                    .delay(0)
                    .duration(500)
                    .playOn(barView);
        }

        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    /**
     * Scales the screen width, less a 110 dp margin, by the given fraction; for example, 0.5 on a
     * 1080 px screen with a 330 px margin gives 375 px.
     */
    private int getBarWidth(float percent, int integerNumberOfVotesBiggestOption) {
        WindowManager wm = (WindowManager) MyApplication.Companion.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthLimit = size.x - DpToPxConverter.dpToPx(110);
        int width = (int) (widthLimit * percent);
        return width;
    }

    @Override
    public void onClick(View view) {
        // The vote button carries a tag of -1 and every option carries its index of 0 or more, so
        // the sign picks the branch.
        int index = (int) view.getTag();
        if (index < 0) {
            if (mAlreadyVoted) {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.already_voted);
                return;
            }
            if (mVotedOptions.isEmpty()) {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.no_option_selected);
                return;
            }
            String topic = ((BoardMessagingActivity) getActivity()).getOpinion().getTopic();
            // Set before storing and sending, so another tap on the button is refused with the
            // already-voted message.
            mAlreadyVoted = true;
            DbManager.getInstance().insertVotes(topic, mVotedOptions);
            OpinionsManager.sendVote(null, topic, mVotedOptions);
        } else {
            // The boxed index makes remove act by value rather than by position, so tapping option
            // 2 removes the entry 2 wherever it sits.
            if (mVotedOptions.contains(new Integer(index))) {
                mVotedOptions.remove(new Integer(index));
            } else {
                mVotedOptions.add(index);
                // Keeps the list ascending; selecting 2 and then 0 gives [0, 2].
                Collections.sort(mVotedOptions);
            }

            List<PollOption> pollOptions = ((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions();
            int optionsCount = pollOptions.size();
            // The whole option list is rebuilt so card colours match the new selection.
            mOptionsLayout.removeAllViews();
            for (int i = 0; i < optionsCount; i++) {
                View v = mInflater.inflate(R.layout.opinion_multi_options_item_item, null);
                TextView tv = v.findViewById(R.id.opinion_multi_option_item_tv);
                tv.setText(pollOptions.get(i).getText());
                tv.setTag(i);
                tv.setOnClickListener(this);
                if (mVotedOptions.contains(new Integer(i))) {
                    CardView cv = v.findViewById(R.id.card_view);
                    cv.setCardBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
                    tv.setTextColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
                }
                mOptionsLayout.addView(v);
            }

        }
    }

    /**
     * Switches to refreshed results only once this fragment has voted; before onCreateView, or
     * while still choosing, the call does nothing.
     */
    public void onVoteReceived(List<PollOption> pollOptions) {
        if(mOptionsView != null && mAlreadyVoted) {
            setMultipleChoiceResult(pollOptions);
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            if(mVotesTv != null && ((BoardMessagingActivity) getActivity()).getOpinion() != null) {
                mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions())));
            }
        }
    }

    /**
     * Replaces the selection with the given indices, marks the fragment as voted and shows the
     * results for them.
     */
    public void setAlreadyVoted(List<Integer> votedOptions) {
        if(mOptionsView != null) {
            mVotedOptions = votedOptions;
            mAlreadyVoted = true;
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            setMultipleChoiceResult(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions());
        }
    }

    /**
     * Like setAlreadyVoted, but keeps the current selection as the voted set.
     */
    public void setVoted() {
        if(mOptionsView != null) {
            mAlreadyVoted = true;
            mOptionsView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);
            setMultipleChoiceResult(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions());
        }
    }

    /**
     * Refreshes only the vote and comment counters from the host's opinion, each skipped while its
     * view is not yet created.
     */
    public void updateOpinion() {
        if (mVotesTv != null) {
            mVotesTv.setText(String.valueOf(OpinionsHelper.getVotesSum(((BoardMessagingActivity) getActivity()).getOpinion().getPollOptions())));
        }
        if (mCommentsTv != null) {
            mCommentsTv.setText(String.valueOf( ((BoardMessagingActivity) getActivity()).getOpinion().getCommentsCount()));
        }
    }
}
