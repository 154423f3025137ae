/*
 * Shows one application record, found by its topic, and lets the user change its state with a
 * spinner and open the chat for that topic from a bottom skittle button. onCreate takes the topic
 * from the saved state or the launch extras and loads the record from the local database. It
 * finishes when the record is missing or has no text, and otherwise builds the views. While the
 * screen is resumed, two local broadcast receivers pass state updates and error messages to the
 * handler methods. Those methods rebuild the spinner on the UI thread. A spinner choice sends the
 * new state id through ApplicationsManager.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.adapters.application.StatesSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.NDSpinner;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

public class ApplicationActivity extends BaseActivity implements ApplicationUpdatedHandler, ErrorMessageHandler {

    /**
     * Record on display. handleApplicationUpdated replaces it, and handleErrorMessage and
     * onRestoreInstanceState reload it from the database.
     */
    Application mApplication;
    BottomSkittlesView mSkittlesView;

    /**
     * Maps a spinner position to an ApplicationState through getItem, which onItemSelected uses to
     * build the update it sends.
     */
    private StatesSpinAdapter mStateSpinAdapter;
    private NDSpinner mStatesSpinner;

    /**
     * Both receivers are created in onResume and set to null in onPause, so each resume registers
     * fresh ones. The null checks in the unbind methods skip unregistering when nothing is bound.
     */
    private ApplicationUpdatedReceiver mApplicationUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);

        // Saved state wins over the launch intent so a recreated screen reopens the same record.
        // The key "topic" is the one written in onSaveInstanceState and passed on by goToChat.
        String topic = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                topic = extras.getString("topic", null);
        } else
            topic = savedInstanceState.getString("topic", null);


        if (topic != null)
            mApplication = DbApplicationsManager.getApplicationWithTopic(topic);

        // A missing record, or one without text, closes the screen before any view is bound, so
        // the init methods can rely on mApplication being non-null.
        if (mApplication == null || mApplication.getText() == null) {
            finish();
        } else {
            initView();
            initSkittles();
            initAppBar();
            initSpinner();

            NestedScrollView nestedScrollView = findViewById(R.id.scroll);
            // Scrolling up (scrollY falling) shows the skittles and scrolling down hides them. An
            // unchanged scrollY leaves them as they are. The visibility checks avoid calling show
            // or hide when they are already in that state.
            nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (scrollY < oldScrollY) {
                    if (!mSkittlesView.areSkittlesVisible()) {
                        mSkittlesView.showSkittles();
                    }
                } else if (scrollY > oldScrollY) {
                    if (mSkittlesView.areSkittlesVisible()) {
                        mSkittlesView.hideSkittles();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindApplicationUpdatedReceiver();
        bindErrorReceiver();
        NotificationsManager.getInstance().resetNotifications(4);
    }

    @Override
    protected void onPause() {
        // Receivers are released before super.onPause, so broadcasts sent while the screen is
        // paused reach neither handler.
        unbindApplicationUpdatedReceiver();
        unbindErrorReceiver();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the topic is saved, and the record is read again from the database on recreation.
        savedInstanceState.putString("topic", mApplication.getTopic());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String topic = savedInstanceState.getString("topic");
        mApplication = DbApplicationsManager.getApplicationWithTopic(topic);
    }

    private void initView() {
        TextView title = findViewById(R.id.item_title_tv);
        TextView text = findViewById(R.id.item_text_tv);
        TextView time = findViewById(R.id.item_time_tv);
        TextView source = findViewById(R.id.item_source_tv);

        title.setText(mApplication.getTitle());
        text.setText(mApplication.getText());
        // The record's timestamp is in microseconds and DateHelper formats it for display.
        time.setText(DateHelper.getDateFormattedFromMicros(mApplication.getTimestamp()));
        source.setText(mApplication.getCreatorName());
    }


    private void initAppBar() {
    }

    void initSkittles() {
        mSkittlesView = findViewById(R.id.item_skittles_view);
        // The skittles start visible, and the scroll listener in onCreate toggles them afterwards.
        // A click opens the chat through goToChat.
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(v -> goToChat());
        mSkittlesView.addSkittleView(new BottomSkittlesItem(this,
                FontAwesome.Icon.faw_comments,
                R.color.white,
                R.color.accent,
                0));
    }

    private void initSpinner() {

        // Finds the position of the current state by comparing ids. For example, states with ids
        // [a, b, c] and a current id c give index 2. With no current state, or an id not in the
        // list, index stays 0.
        List<ApplicationState> states = DbApplicationsManager.getAllApplicationStates();
        int index = 0;

        if (mApplication.getState() != null)
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i).getId().equals(mApplication.getState().getId())) {
                    index = i;
                    break;
                }
            }

        // The adapter gets its list from a second call to getAllApplicationStates, so index lines
        // up with its positions as long as both calls return the same order. The last flag tells
        // the adapter whether the record already has a state.
        mStateSpinAdapter = new StatesSpinAdapter(this, R.layout.spinner_text_item, DbApplicationsManager.getAllApplicationStates(), true, mApplication.getState() != null);
        mStatesSpinner = findViewById(R.id.states_spinner);
        mStatesSpinner.setAdapter(mStateSpinAdapter);
        // The initial position is set without animation, before the selection listener is
        // attached.
        mStatesSpinner.setSelection(index, false);
        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Updates the in-memory record first, then sends the chosen state id for this
                // topic. The first argument is passed as null.
                mApplication.setState(mStateSpinAdapter.getItem(position));
                ApplicationsManager.updateApplicationState(null, mApplication.getTopic(), mApplication.getState().getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void goToChat() {
    // Without write-storage permission, Dexter requests it; the chat opens only once it is
    // granted, and a denial shows a toast. On either path, a missing read-storage permission is
    // requested with code 42, and the chat is then started straight away without waiting for that
    // answer.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
        Dexter.withContext(MyApplication.Companion.getContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (ContextCompat.checkSelfPermission(ApplicationActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ApplicationActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    42);
                        }
                        Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                        intent.putExtra("topic", mApplication.getTopic());
                        startActivity(intent);
                    }
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toaster.showToastShort(findViewById(android.R.id.content),
                                R.string.storage_permission_denied);
                    }
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on to the system prompt instead of showing a rationale
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    } else {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    42);
        }
        Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
        intent.putExtra("topic", mApplication.getTopic());
        startActivity(intent);
    }
    }

    private void bindApplicationUpdatedReceiver() {
        mApplicationUpdatedReceiver = new ApplicationUpdatedReceiver();
        mApplicationUpdatedReceiver.registerHandler(this);
        // The action is the company prefix followed by UPDATE_APPLICATION_INTENT. The filter gets
        // priority 1000 for delivery through OrderEnabledLocalBroadcastManager.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mApplicationUpdatedReceiver, intentFilter);
    }

    private void unbindApplicationUpdatedReceiver() {
        if (mApplicationUpdatedReceiver != null) {
            mApplicationUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mApplicationUpdatedReceiver);
            mApplicationUpdatedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        // Same pattern as the update receiver, with ERROR_INTENT after the company prefix.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * A null application is ignored. mApplication is replaced before the UI work is posted, so
     * initSpinner reads the received state.
     */
    @Override
    public void handleApplicationUpdated(Application application) {
        if (application != null) {
            mApplication = application;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Detaches the listener so that rebuilding the spinner for the received state
                    // is not handled as a user choice.
                    mStatesSpinner.setOnItemSelectedListener(null);
                    initSpinner();
                    Toaster.showToastShort(findViewById(android.R.id.content),
                            R.string.application_state_updated);
                }
            });
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {

        // Nothing to reload without a record, because the reload below needs its topic.
        if (mApplication == null)
            return;

        // Reloads the record from the database so the spinner is rebuilt from the stored state,
        // not from the state set in memory in onItemSelected.
        mApplication = DbApplicationsManager.getApplicationWithTopic(mApplication.getTopic());
        runOnUiThread(() -> {
            // Only UPDATE_APPLICATION_STATE errors are acted on; other message types pass without
            // effect.
            switch (messageType) {
                case UPDATE_APPLICATION_STATE:
                    mStatesSpinner.setOnItemSelectedListener(null);
                    initSpinner();
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    break;
            }
        });
    }


}
