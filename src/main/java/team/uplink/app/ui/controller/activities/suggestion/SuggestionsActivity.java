/*
 * Lists the user's own suggestions and opens a chat screen for the one tapped. On each resume it
 * registers receivers for suggestion lists, token notices and errors, then starts a refresh that
 * calls SuggestionsManager.getMySuggestions. The list comes back through handleMySuggestions,
 * which may filter it, puts it in the adapter and stops the refresh spinner. A token notice for
 * MY_SUGGESTIONS sends the same request again. The toolbar's new action opens
 * CreateSuggestionActivity with the SUGGESTION type, and tapping an item sends that Suggestion as
 * JSON to SuggestionMessagingActivity.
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
import team.uplink.app.model.manager.MyUserManager;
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

public class SuggestionsActivity extends BaseActivity implements View.OnClickListener,
        MySuggestionsHandler, SuggestionsTokenHandler, ErrorMessageHandler {
    // receivers
    private MySuggestionsReceiver mMySuggestionsReceiver;
    private ErrorMessageReceiver mErrorMsgRcv;

    private SuggestionsTokenReceiver mSuggestionTokenReceiver;
    // minion response receiver
    private MinionResponseReceiver mMinionResponseRcv;
    // view
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /*********************** LIFECYCLE ************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);

        mRecyclerView = findViewById(R.id.suggestions_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mRecyclerView.setItemAnimator(null);
        // Starts with an empty list. The activity is passed in as the item click listener, which
        // routes taps to onClick.
        mRecyclerView.setAdapter(new SuggestionsAdapter(new ArrayList<>(), this));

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

        // The refresh listener is set on every resume and removed in onPause, so a pull only
        // triggers a request while the receivers are bound.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setUpdating();
            }
        });
        if (mSwipeRefreshLayout != null) {
            // Clears any spinner left over before setUpdating starts a new one.
            if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
        }
        setUpdating();
    }

    @Override
    protected void onPause() {
        unbindMySuggestionsReceiver();
        unbindSuggestionTokenReceiver();
        unbindErrorMessageReceiver();

        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshLayout.setRefreshing(false);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Asks the adapter to drop its click listener, which is this activity as passed in
        // onCreate, before the screen is destroyed.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null &&
                mRecyclerView.getAdapter() instanceof SuggestionsAdapter) {
            ((SuggestionsAdapter) mRecyclerView.getAdapter()).removeOnClickListener();
        }

        super.onDestroy();
    }

    /*********************** REQUEST ************************/

    private void setUpdating() {
        if (mRecyclerView != null) {
            // Showing the spinner and sending the request are posted 50 ms later on the refresh
            // layout. Both a resume and a pull go through this path, and each one sends its own
            // request.
            mSwipeRefreshLayout.postDelayed(() -> {
                mSwipeRefreshLayout.setRefreshing(true);
                // request updates
                SuggestionsManager.getMySuggestions();
            }, 50);
        }
    }

    /*********************** REGISTER RECEIVERS ************************/

    private void bindMySuggestionsReceiver() {
        mMySuggestionsReceiver = new MySuggestionsReceiver();
        mMySuggestionsReceiver.registerHandler(this);
        IntentFilter suggestionsIntentFilter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_SUGGESTIONS_INTENT");
        // The action is the company prefix followed by GET_SUGGESTIONS_INTENT, so only broadcasts
        // built with the same prefix are received.
        suggestionsIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mMySuggestionsReceiver, suggestionsIntentFilter);
    }

    private void unbindMySuggestionsReceiver() {
        if (mMySuggestionsReceiver != null) {
            mMySuggestionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMySuggestionsReceiver);
            // Nulling the field makes a second unbind a no-op. The same pattern is used for the
            // token and error receivers.
            mMySuggestionsReceiver = null;
        }
    }

    private void bindSuggestionTokenReceiver() {
        mSuggestionTokenReceiver = new SuggestionsTokenReceiver();
        mSuggestionTokenReceiver.registerHandler(this);
        IntentFilter suggestionTokenIntentFilter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "SUGGESTIONS_TOKEN_INTENT");
        suggestionTokenIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mSuggestionTokenReceiver, suggestionTokenIntentFilter);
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
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorMsgRcv,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    /*********************** MENU ************************/


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.suggestions, menu);
        getSupportActionBar().setTitle(R.string.my_suggestions);
        return true;
    }

    /*********************** INIT ************************/

    private void initAppBar() {
        final Toolbar toolbar = findViewById(R.id.suggestions_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /*********************** HANDLER ************************/

    @Override
    public void handleMySuggestions(final List<Suggestion> suggestions) {
        // When whistleblowing is enabled, every item whose type is not SUGGESTION is removed from
        // the received list itself. Stepping i back after each removal makes the loop check the
        // element that shifted into slot i. For example, with [S, W, W, S]: at i=1 the W is
        // removed and i drops to 0, then at i=1 the second W is removed, then the last S is kept,
        // leaving [S, S]. When whistleblowing is disabled, items of every type stay in the list.
        if (MyUserManager.getInstance().isWhistleblowingEnabled()) {
            for (int i = 0; i < suggestions.size(); i++) {
                if (suggestions.get(i).getType() != SuggestionType.SUGGESTION) {
                    suggestions.remove(i);
                    i--;
                }
            }
        }
        // The adapter is updated on the UI thread, and the spinner is only turned off if it is
        // still showing.
        runOnUiThread(() -> {
            final SuggestionsAdapter adapter = (SuggestionsAdapter) mRecyclerView.getAdapter();
            adapter.update(suggestions);
            if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    /*********************** TOKEN HANDLER ************************/

    @Override
    public void handleSuggestionsToken(MessageType type) {
        // Only a MY_SUGGESTIONS token triggers a new request; tokens of any other type are
        // ignored.
        switch (type) {
            case MY_SUGGESTIONS:
                SuggestionsManager.getMySuggestions();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType msgType) {
        // Only errors tagged MY_SUGGESTIONS are shown on this screen, and they are posted to the
        // UI thread first.
        if (msgType == MessageType.MY_SUGGESTIONS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, msgType);
                }
            });
        }
    }

    /*********************** ACTION ************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home is handled as back, and the method then still falls through to the
                // superclass call below.
                onBackPressed();
                break;
            case R.id.action_new:
                final Intent intent = new Intent(this, CreateSuggestionActivity.class);
                // The create screen always opens with the SUGGESTION type from here.
                intent.putExtra("type", SuggestionType.SUGGESTION.getValue());
                startActivity(intent);
                break;
            default:
                break;
        }

        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        final Intent intent = new Intent(this, SuggestionMessagingActivity.class);
        // The clicked view's tag must hold an Integer index into the adapter's list. The cast to
        // int unboxes that Integer, so a null tag would throw.
        Suggestion suggestion = ((SuggestionsAdapter) mRecyclerView.getAdapter())
                .getSuggestion((int) view.getTag());
        // The whole Suggestion is serialised with Gson and passed as a string under the "json"
        // extra.
        final String jsonSuggestion = new Gson().toJson(suggestion, Suggestion.class);
        intent.putExtra("json", jsonSuggestion);
        startActivity(intent);
    }
}
