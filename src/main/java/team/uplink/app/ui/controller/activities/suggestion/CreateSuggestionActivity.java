/*
 * Shows a form where the user enters a title and a text for a new suggestion or whistleblowing
 * report, then sends it through SuggestionsManager. The report type comes from saved state or from
 * the launching intent's "type" extra, and it picks both the info text and the toolbar title.
 * While the screen is resumed, three receivers are registered with the local broadcast manager
 * under company-prefixed actions. A creation result closes the screen, a CREATE_SUGGESTION error
 * shows a message and hides the progress views, and a snackbar message appears as a short toast.
 * Submitting shows the progress views until one of those results arrives.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.SuggestionsManager;
import team.uplink.app.model.objects.enums.SuggestionType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.SuggestionsCreatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.suggestion.SuggestionCreatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Acts as the handler for all three receivers it creates. Only handleErrorMessage moves its view
 * work onto the UI thread with runOnUiThread; the other two callbacks act on the activity
 * directly.
 */
public class CreateSuggestionActivity extends BaseActivity implements SuggestionCreatedHandler, ErrorMessageHandler,
        SnackBarMessageHandler, View.OnClickListener {

    // type
    private SuggestionType mType;
    // broadcast receivers
    private SuggestionsCreatedReceiver mSuggestionCreatedRcv;
    /**
     * Each receiver field is created in onResume and set back to null in onPause, so null means
     * that receiver is not registered.
     */
    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;
    // view
    private EditText mTitleEt;
    private EditText mTextEt;
    private ProgressBar mProgressBar;
    /**
     * Shown and hidden together with mProgressBar for as long as a create request is pending.
     */
    private View mProgressBarInterceptor;
    private View mDoneButton;

    /*********************** LIFECYCLE ************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_suggestion);

        // SUGGESTION is kept only when neither saved state nor extras exist. If a bundle exists
        // but has no "type" key, the default 0 is passed to fromInteger instead.
        mType = SuggestionType.SUGGESTION;
        if (savedInstanceState != null) {
            // Saved state is read before the intent, so a recreated screen keeps the type it was
            // saved with.
            mType = SuggestionType.fromInteger(savedInstanceState.getInt("type", 0));
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mType = SuggestionType.fromInteger(extras.getInt("type", 0));
            }
        }

        mTitleEt = findViewById(R.id.title_et);
        mTextEt = findViewById(R.id.text_et);

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        mDoneButton = findViewById(R.id.done_layout);
        mDoneButton.setOnClickListener(this);
        // Any other type leaves the info text as the layout defines it.
        switch (mType) {
            case SUGGESTION:
                final TextView infoTv = findViewById(R.id.info_tv);
                infoTv.setText(R.string.suggestion_info);
                break;
            case WHISTLEBLOW:
                final TextView infoTvWB = findViewById(R.id.info_tv);
                infoTvWB.setText(R.string.whistleblowing_info);
                break;
            default:
                break;
        }

        initAppBar();
    }

    @Override
    protected void onResume() {
        // A fresh receiver instance is bound on every resume and released in onPause, so results
        // are only handled while this screen is in the foreground.
        bindSuggestionCreatedReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();

        super.onResume();
    }


    @Override
    protected void onPause() {
        unbindSuggestionCreatedReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle extras = getIntent().getExtras();
        // Stores the type read from the intent extras, not mType, so the saved value is the same
        // one onCreate would read from the intent. A missing extra saves 0.
        outState.putInt("type", extras != null ? extras.getInt("type", 0) : 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // Repeats the title choice from initAppBar once the menu has been built.
        switch (mType) {
            case SUGGESTION:
                getSupportActionBar().setTitle(R.string.new_suggestion);
                break;
            case WHISTLEBLOW:
                getSupportActionBar().setTitle(R.string.internal_whistleblowing_system);
                break;
            default:
                break;
        }
        return true;
    }

    /*********************** INIT ************************/

    private void initAppBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        switch (mType) {
            case SUGGESTION:
                getSupportActionBar().setTitle(R.string.new_suggestion);
                break;
            case WHISTLEBLOW:
                getSupportActionBar().setTitle(R.string.internal_whistleblowing_system);
                break;
            default:
                break;
        }

    }

    /*********************** REGISTER RECEIVERS ************************/

    private void bindSuggestionCreatedReceiver() {
        mSuggestionCreatedRcv = new SuggestionsCreatedReceiver();
        mSuggestionCreatedRcv.registerHandler(this);
        // The action is the company prefix followed by CREATE_SUGGESTIONS_INTENT, so only
        // broadcasts built with the same prefix reach this receiver.
        IntentFilter suggestionCreatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "CREATE_SUGGESTIONS_INTENT");
        suggestionCreatedIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mSuggestionCreatedRcv, suggestionCreatedIntentFilter);
    }

    private void unbindSuggestionCreatedReceiver() {
        // The null check makes unbinding a no-op when bind never ran or unbind already ran.
        // Nulling the field afterwards keeps it that way.
        if (mSuggestionCreatedRcv != null) {
            mSuggestionCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mSuggestionCreatedRcv);
            mSuggestionCreatedRcv = null;
        }
    }

    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        // Unlike the other two receivers, this filter is registered without a priority.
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

    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter snackbarMessageIntentFilter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        snackbarMessageIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mSnackbarMessageRcv, snackbarMessageIntentFilter);
    }


    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    /*********************** ACTION ************************/

    @Override
    public void onClick(View v) {
        // Both fields need at least one character, and whitespace alone counts. If either field is
        // empty, the click does nothing and gives no feedback.
        if ((mTitleEt.getText().length() > 0) && (mTextEt.getText().length() > 0)) {
            createSuggestion(mTitleEt.getText().toString(), mTextEt.getText().toString());
        }
    }

    /*********************** REQUEST ************************/

    private void createSuggestion(String title, String text) {
        // The progress views are shown before the request goes out. Only the error handler hides
        // them again; on success, handleSuggestionCreated finishes the screen instead.
        showProgressBar();
        SuggestionsManager.createSuggestion(title, text, mType);
    }

    /*********************** VIEW ************************/

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    /*********************** HANDLER ************************/

    @Override
    public void handleSuggestionCreated(String suggestionId) {
        // Any creation result closes the screen; the returned suggestionId is not checked.
        finish();
    }

    @Override
    public void handleErrorMessage(StatusCode error, MessageType type) {
        // Errors tagged with other message types are ignored, so failures from unrelated requests
        // do not clear the progress views.
        if (type == MessageType.CREATE_SUGGESTION) {
            runOnUiThread(() -> {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                hideProgressBar();
            });
        }
    }

    @Override
    public void handleSnackbarMessage(String text) {
        // Snackbar text is shown as a short toast anchored on the content view.
        Toaster.showToastShort(findViewById(android.R.id.content), text);
    }
}
