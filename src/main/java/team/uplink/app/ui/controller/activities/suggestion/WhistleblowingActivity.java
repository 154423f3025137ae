/*
 * Shows the user's own suggestions, kept only when their type is WHISTLEBLOW, and reloads them on
 * every resume and on swipe-to-refresh through SuggestionsManager.getMySuggestions. Results, token
 * notices and errors come back as local broadcasts, which reach this activity through three
 * receivers that exist only between onResume and onPause. The handler callbacks hand all UI work
 * to runOnUiThread. Tapping a row opens the messaging screen with that suggestion serialized to
 * JSON, and the menu's new action opens the create screen preset to the whistleblow type.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.SuggestionsManager;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.model.objects.enums.SuggestionType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.MySuggestionsReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.SuggestionsTokenReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.suggestion.MySuggestionsHandler;
import team.uplink.app.mqtt.handler.suggestion.SuggestionsTokenHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;
import team.uplink.app.ui.controller.adapters.suggestion.SuggestionsAdapter;

public class WhistleblowingActivity extends BaseActivity
        implements View.OnClickListener, MySuggestionsHandler, SuggestionsTokenHandler,
        ErrorMessageHandler {
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Each receiver is created in its bind method and set back to null in its unbind method, so a
     * non-null field means it is currently registered.
     */
    private MySuggestionsReceiver mMySuggestionsReceiver;
    private SuggestionsTokenReceiver mSuggestionTokenReceiver;
    private ErrorMessageReceiver mErrorMsgRcv;
    private MinionResponseReceiver mMinionResponseRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);

        mRecyclerView = findViewById(R.id.suggestions_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        // With no item animator, adapter updates are drawn directly, with no change animations.
        mRecyclerView.setItemAnimator(null);
        // The adapter starts empty and takes this activity as its click listener; onClick later
        // reads the row's position from the clicked view's tag.
        SuggestionsAdapter adapter = new SuggestionsAdapter(new ArrayList<>(), this);
        mRecyclerView.setAdapter(adapter);
        mSwipeRefreshLayout = findViewById(R.id.suggestions_srl);
        initAppBar();
        MyMessageManager.getInstance().getBrokerSecret(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindMySuggestionsReceiver();
        bindSuggestionTokenReceiver();
        bindErrorMessageReceiver();
        // The refresh listener is set here and cleared in onPause, so a swipe can only start a
        // load while the activity is resumed.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setUpdating();
            }
        });
        // A spinner left running from an earlier session is stopped before setUpdating starts a
        // new one.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Every resume reloads the list, including the first one after onCreate.
        setUpdating();
    }

    @Override
    protected void onPause() {
        // Receivers are unbound before super.onPause, so no handler callback reaches this activity
        // after it has paused.
        unbindMySuggestionsReceiver();
        unbindSuggestionTokenReceiver();
        unbindErrorMessageReceiver();
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter is asked to drop its click listener before destruction; the instanceof check
        // covers a missing or different adapter.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null
                && mRecyclerView.getAdapter() instanceof SuggestionsAdapter) {
            ((SuggestionsAdapter) mRecyclerView.getAdapter()).removeOnClickListener();
        }
        super.onDestroy();
    }

    /**
     * Posts to the swipe layout's queue with a 50 ms delay, so the spinner and the request run on
     * the UI thread after the current callback returns. The spinner is stopped again in
     * handleMySuggestions or onPause.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            mSwipeRefreshLayout.postDelayed(() -> {
                mSwipeRefreshLayout.setRefreshing(true);
                SuggestionsManager.getMySuggestions();
            }, 50);
        }
    }

    private void bindMySuggestionsReceiver() {
        mMySuggestionsReceiver = new MySuggestionsReceiver();
        mMySuggestionsReceiver.registerHandler(this);
        // The action is the company prefix plus a fixed suffix, so only broadcasts built with the
        // same prefix match this filter.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_SUGGESTIONS_INTENT");
        // Priority 1000 puts this receiver ahead of lower-priority receivers of the same action
        // when OrderEnabledLocalBroadcastManager delivers in order.
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mMySuggestionsReceiver, filter);
    }

    private void unbindMySuggestionsReceiver() {
        // The null guard makes a second unbind, or an unbind without a bind, do nothing.
        if (mMySuggestionsReceiver != null) {
            mMySuggestionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMySuggestionsReceiver);
            mMySuggestionsReceiver = null;
        }
    }

    private void bindSuggestionTokenReceiver() {
        mSuggestionTokenReceiver = new SuggestionsTokenReceiver();
        mSuggestionTokenReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "SUGGESTIONS_TOKEN_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mSuggestionTokenReceiver, filter);
    }

    private void unbindSuggestionTokenReceiver() {
        if (mSuggestionTokenReceiver != null) {
            mSuggestionTokenReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mSuggestionTokenReceiver);
            mSuggestionTokenReceiver = null;
        }
    }

    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        // Unlike the other two receivers, this filter keeps the default priority.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mErrorMsgRcv, filter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.suggestions, menu);
        // The title is set here, after the menu is inflated, and not in initAppBar.
        getSupportActionBar().setTitle(R.string.internal_whistleblowing_system);
        return true;
    }

    private void initAppBar() {
        // Must run after setContentView, because the toolbar is looked up by id in the inflated
        // layout.
        Toolbar toolbar = findViewById(R.id.suggestions_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void handleMySuggestions(List<Suggestion> suggestions) {
        // Removes non-whistleblow entries in place from the caller's list, and steps i back so the
        // element that shifted into slot i is checked too. Example: [W, X, X, W] removes at i=1,
        // then again at i=1, leaving [W, W].
        for (int i = 0; i < suggestions.size(); i++) {
            if (suggestions.get(i).getType() != SuggestionType.WHISTLEBLOW) {
                suggestions.remove(i);
                i--;
            }
        }
        // The callback may come off the UI thread, so the adapter update and the spinner stop are
        // posted to it.
        runOnUiThread(() -> {
            ((SuggestionsAdapter) mRecyclerView.getAdapter()).update(suggestions);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void handleSuggestionsToken(MessageType tokenFor) {
        // Only a token for MY_SUGGESTIONS triggers a new request; tokens for other message types
        // are ignored.
        switch (tokenFor) {
            case MY_SUGGESTIONS:
                SuggestionsManager.getMySuggestions();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Errors for other message types are ignored here; the message is shown over the
        // activity's content view.
        if (messageType == MessageType.MY_SUGGESTIONS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                            statusCode, messageType);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_new: {
                Intent intent = new Intent(this, CreateSuggestionActivity.class);
                // The create screen receives the whistleblow type's value under the "type" extra.
                intent.putExtra("type", SuggestionType.WHISTLEBLOW.getValue());
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        // Every item, including ones already handled above, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, SuggestionMessagingActivity.class);
        // The view's tag is cast to int and used as the adapter position to fetch the suggestion.
        Suggestion like = ((SuggestionsAdapter) mRecyclerView.getAdapter())
                .getSuggestion((int) view.getTag());
        // The suggestion goes to the messaging screen as a Gson JSON string under the "json"
        // extra.
        intent.putExtra("json", new Gson().toJson(like, Suggestion.class));
        startActivity(intent);
    }
}
