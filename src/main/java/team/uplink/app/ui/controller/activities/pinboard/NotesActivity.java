/*
 * Shows the notes of one pinboard, picked by the "id" extra, and lets the user post new notes that
 * carry an expiry date chosen in a date picker. setUpdating asks PinboardsManager for the notes.
 * The reply comes back through a broadcast receiver to handleNotesAllocated, which fills
 * NotesAdapter and stops the refresh spinner. Six receivers are bound in onResume and unbound in
 * onPause, so note events, responses and errors reach this screen only while it is in the
 * foreground. Create, update and delete responses start a reload. An update first records the note
 * id so that the next load patches only that row.
 */
package team.uplink.app.ui.controller.activities.pinboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.view.IconicsImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.NoteCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.NoteDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.NoteUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.NotesAllocatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.pinboard.NoteCreatedHandler;
import team.uplink.app.mqtt.handler.pinboard.NoteDeletedHandler;
import team.uplink.app.mqtt.handler.pinboard.NoteUpdatedHandler;
import team.uplink.app.mqtt.handler.pinboard.NotesAllocatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.pinboard.NotesAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The activity is also the handler for every receiver it binds, and the listener for the send
 * button, the keyboard action and text changes. The three text-change callbacks are empty.
 */
public class NotesActivity extends BaseActivity implements NotesAllocatedHandler, NoteCreatedHandler,
        NoteUpdatedHandler, NoteDeletedHandler, MinionResponseHandler, ErrorMessageHandler,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * mPinboardId is fixed in onCreate and compared against each incoming event, so events for
     * other pinboards are ignored. mUpdatedNoteId is set by handleNoteUpdated and is read and
     * cleared by the next handleNotesAllocated.
     */
    private String mPinboardTitle,
                   mPinboardId,
                   mUpdatedNoteId;

    private NotesAdapter mNotesAdapter;

    /**
     * Each receiver field is non-null only between its bind call in onResume and its unbind call
     * in onPause.
     */
    private NotesAllocatedReceiver mNotesReceiver;
    private NoteCreatedReceiver mNoteCreatedReceiver;
    private NoteUpdatedReceiver mNoteUpdatedReceiver;
    private NoteDeletedReceiver mNoteDeletedReceiver;
    private MinionResponseReceiver mMinionResponseRcv;
    private ErrorMessageReceiver mErrorRcv;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created lazily in onResume and set to null in onPause, so pull-to-refresh is only wired
     * while the screen is resumed.
     */
    private NotesSwipeRefreshListener mSwipeRefreshListener;

    private EmojiEditText mInputEt;
    private View mInputEnter, mEmojiBtn;
    private CardView mEmojiBtnCardView;
    private IconicsImageView mEmojiBtnIv;

    /**
     * Built in initEmojiView against the root view and the input field. The keyboard-close and
     * dismiss callbacks read it as well.
     */
    private EmojiPopup popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        // Reset first so that a missing id in both the extras and the saved bundle leads to the
        // finish() branch below.
        mPinboardId = null;

        // A fresh start reads the id and title from the launching intent. A recreation reads them
        // from the saved bundle under the same "id" and "title" keys.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                mPinboardId = extras.getString("id", null);
                mPinboardTitle = extras.getString("title", null);
            }

        } else {
            mPinboardId = savedInstanceState.getString("id");
            mPinboardTitle = savedInstanceState.getString("title");
        }

        // Views and adapter are set up only when a pinboard id exists. Otherwise the activity
        // closes, and mRecyclerView stays null, which makes setUpdating a no-op.
        if (mPinboardId != null) {
            // The adapter gets three callbacks. MediaClickListener opens attachments,
            // ListItemClickListener ignores taps, and OnNoteClickListener shows the per-note
            // action dialog.
            mNotesAdapter = new NotesAdapter(new MediaClickListener(), new ListItemClickListener(),
                    new OnNoteClickListener());

            mRecyclerView = findViewById(R.id.notes_recycler_view);
            mRecyclerView.setLayoutManager(
                    new ScrollingLinearLayoutManager(this, RecyclerView.VERTICAL, true));
            mRecyclerView.setAdapter(mNotesAdapter);

            mSwipeRefreshLayout = findViewById(R.id.notes_srl);
            mInputEt = findViewById(R.id.message_prompt_et);
            // The keyboard's done action and the send button both go to sendNote with the current
            // input text.
            mInputEt.setOnEditorActionListener(this);
            mInputEt.addTextChangedListener(this);
            mInputEnter = findViewById(R.id.message_prompt_enter);
            mInputEnter.setOnClickListener(this);
            mInputEnter.setTag(10);
            mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(),
                    R.color.primary));

            mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
            mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
            mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);

            // initEmojiView must run after mInputEt and the emoji views are looked up, because it
            // builds the popup on the input field and colours the button views.
            initEmojiView();
            initAppBar();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are re-created on every resume, which pairs with the unbind calls in onPause
        // that drop them again.
        bindNotesAllocatedReceiver();
        bindNoteCreatedReceiver();
        bindNoteUpdatedReceiver();
        bindNoteDeletedReceiver();
        bindMinionResponseReceiver();
        bindErrorReceiver();

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new NotesSwipeRefreshListener();
        }

        // The listener is attached here, and setUpdating then starts a load so the list is fresh
        // each time the screen returns to the foreground.
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        setUpdating();

        NotificationsManager.getInstance().resetNotifications(5);
    }

    @Override
    protected void onPause() {
        // Unbinding mirrors onResume so that no handler callback reaches the activity while it is
        // paused. super.onPause runs last.
        unbindNotesAllocatedReceiver();
        unbindNoteCreatedReceiver();
        unbindNoteUpdatedReceiver();
        unbindNoteDeletedReceiver();
        unbindMinionResponseReceiver();
        unbindErrorReceiver();

        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // The title is set again after the menu is inflated, using the title read in onCreate. It
        // may be null when no title extra was given.
        getSupportActionBar().setTitle(mPinboardTitle);

        return true;
    }

    /**
     * Installs the toolbar as the action bar with the pinboard title and an up arrow.
     */
    private void initAppBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.notes_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mPinboardTitle);
    }

    private void initEmojiView() {
        // The emoji click and backspace callbacks are empty. Only the keyboard-close and
        // popup-dismiss callbacks act, and both reset the button to its idle colours.
        popup = EmojiPopup.Builder.fromRootView(findViewById(R.id.activity_notes_root)).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView emojiImageView, Emoji emoji) {
            }
        }).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View view) {
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                // When the soft keyboard closes, an open emoji popup is dismissed as well, so the
                // popup never stays up without the keyboard.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                changeEmojiKeyboard(R.color.primary, R.color.grey_light);
            }
        }).setIconColor(ContextCompat.getColor(MyApplication.Companion.getContext(),
                R.color.grey)).build(mInputEt);

        // The colours are switched before toggle(), based on the popup's state beforehand. If it
        // was showing (about to close), the button gets the idle colours: primary icon on a
        // grey_light card. If it was hidden, the colours are swapped: grey_light icon on a primary
        // card.
        mEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    NotesActivity.this.changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                } else {
                    NotesActivity.this.changeEmojiKeyboard(R.color.grey_light, R.color.primary);
                }
                popup.toggle();
            }
        });

        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
    }

    /**
     * Takes colour resource ids, not colour values. The first tints the icon and the second fills
     * the card behind it.
     */
    private void changeEmojiKeyboard(int iconToBeChanged, int colorToBeChanged) {
        mEmojiBtnIv.getIcon().color(IconicsColor.colorRes(iconToBeChanged));
        mEmojiBtnCardView.setCardBackgroundColor(
                ContextCompat.getColor(MyApplication.Companion.getContext(), colorToBeChanged));
    }

    /**
     * Empty input does nothing. Otherwise a date picker opens on today with today as the minimum
     * date, and the note is only sent from its callback. The months are zero-based as in Calendar.
     */
    private void sendNote(String inputStr) {
        if (inputStr.length() > 0) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calSet = Calendar.getInstance();
                    // The expiry is pinned to 23:59:59 local time on the chosen day. For example,
                    // picking monthOfYear 2 and day 12 gives the last second of 12 March in that
                    // year.
                    calSet.set(year, monthOfYear, dayOfMonth, 23, 59, 59);

                    // The millisecond time is multiplied by 1000 before it is passed on.
                    // setNoteExpiration scales the current time by the same factor, so the
                    // comparison there uses one unit.
                    setNoteExpiration(calSet.getTimeInMillis() * 1000);
                }
            }, year, month, day);

            dpd.setTitle(MyApplication.Companion.getContext().getString(R.string.valid_until));
            dpd.setMinDate(c);
            dpd.show(getSupportFragmentManager(), "Date Picker");
        }
    }

    /**
     * Re-reads the input field when the date is picked rather than using the string given to
     * sendNote. Text edited while the picker was open is what gets sent.
     */
    public void setNoteExpiration(long millis) {
        String inputStr = mInputEt.getText().toString();

        // A note is created only if the expiry lies after now and the text is non-empty. Picking
        // today still passes until 23:59:59, since the expiry is the end of that day.
        if (System.currentTimeMillis() * 1000 < millis && inputStr.length() > 0) {
            PinboardsManager.createNote(null, mPinboardId, inputStr, millis);
            // The input is cleared right after the request. The list itself is not updated here; a
            // later create response triggers the reload.
            mInputEt.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every bind method follows one pattern. It makes a new receiver, registers this activity as
     * its handler, filters on the company prefix plus a fixed action name at priority 1000, and
     * registers with OrderEnabledLocalBroadcastManager.
     */
    private void bindNotesAllocatedReceiver() {
        mNotesReceiver = new NotesAllocatedReceiver();
        mNotesReceiver.registerHandler(this);

        IntentFilter allocNotesFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "ALLOCATE_NOTES_INTENT");
        allocNotesFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mNotesReceiver, allocNotesFilter);
    }

    /**
     * Every unbind method checks for null first, so calling it twice or before binding does
     * nothing. It unregisters the handler and the receiver, then drops the reference.
     */
    private void unbindNotesAllocatedReceiver() {
        if (mNotesReceiver != null) {
            mNotesReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mNotesReceiver);
            mNotesReceiver = null;
        }
    }

    private void bindNoteCreatedReceiver() {
        mNoteCreatedReceiver = new NoteCreatedReceiver();
        mNoteCreatedReceiver.registerHandler(this);

        IntentFilter createNoteFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "CREATE_NOTE_INTENT");
        createNoteFilter.setPriority(1000);

        // Unlike the other five receivers, this one is registered with the activity's own
        // registerReceiver. Its unbind method uses the matching unregisterReceiver.
        registerReceiver(mNoteCreatedReceiver, createNoteFilter);
    }

    private void unbindNoteCreatedReceiver() {
        if (mNoteCreatedReceiver != null) {
            mNoteCreatedReceiver.unregisterHandler(this);
            unregisterReceiver(mNoteCreatedReceiver);
            mNoteCreatedReceiver = null;
        }
    }

    private void bindNoteUpdatedReceiver() {
        mNoteUpdatedReceiver = new NoteUpdatedReceiver();
        mNoteUpdatedReceiver.registerHandler(this);

        IntentFilter updatedNoteFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "UPDATE_NOTE_INTENT");
        updatedNoteFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mNoteUpdatedReceiver, updatedNoteFilter);
    }

    private void unbindNoteUpdatedReceiver() {
        if (mNoteUpdatedReceiver != null) {
            mNoteUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mNoteUpdatedReceiver);
            mNoteUpdatedReceiver = null;
        }
    }

    private void bindNoteDeletedReceiver() {
        mNoteDeletedReceiver = new NoteDeletedReceiver();
        mNoteDeletedReceiver.registerHandler(this);

        IntentFilter deletedNoteFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "DELETE_NOTE_INTENT");
        deletedNoteFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mNoteDeletedReceiver, deletedNoteFilter);
    }

    private void unbindNoteDeletedReceiver() {
        if (mNoteDeletedReceiver != null) {
            mNoteDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mNoteDeletedReceiver);
            mNoteDeletedReceiver = null;
        }
    }

    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);

        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mMinionResponseRcv, filter);
    }

    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Only mInputEnter has this activity as its click listener, so every click here is a send.
     */
    @Override
    public void onClick(View view) {
        sendNote(mInputEt.getText().toString());

    }

    @Override
    public void handleNotesAllocated(String pinboardId, List<Note> candidates) {
        // Events for other pinboards are ignored. mPinboardId is non-null here because the
        // receivers are bound only after onCreate has kept the activity alive with an id.
        if (mPinboardId.equals(pinboardId)) {
            // After an update event only the changed note is patched. For example,
            // handleNoteUpdated("p1", "n7") stores "n7", the reload returns a list with "n7" at
            // index 3, and updateNote receives candidates.get(3). The loop does not break, so each
            // matching entry posts its own patch.
            if (mUpdatedNoteId != null) {
                for (int i = 0; i < candidates.size(); i++) {
                    if (candidates.get(i).getId().equals(mUpdatedNoteId)) {
                        final int pos = i;
                        runOnUiThread(() -> {
                            mNotesAdapter.updateNote(candidates.get(pos));

                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }

                // Cleared even when no candidate matched, so the next load replaces the whole list
                // again.
                mUpdatedNoteId = null;
            } else {
                // Without a pending update, the adapter takes the full list.
                runOnUiThread(() -> {
                    mNotesAdapter.update(candidates);

                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    @Override
    public void handleNoteCreated(CreateNoteResponse response) {
        // A created note is not added locally. The spinner is reset and the whole pinboard is
        // reloaded so that the new note comes from the server.
        if (mPinboardId.equals(response.getPinboardId())) {
            runOnUiThread(() -> {
                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                setUpdating();
            });
        }
    }

    @Override
    public void handleNoteUpdated(String pinboardId, String noteId) {
        if (mPinboardId.equals(pinboardId)) {
            // Stored before the reload is posted, so the handleNotesAllocated that answers it sees
            // the id and patches one row.
            mUpdatedNoteId = noteId;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                setUpdating();
                }
            });
        }
    }

    @Override
    public void handleNoteDeleted(String noteId) {
        // Searches the adapter's current notes for the id and removes the first match only. The
        // index is captured now and used later on the UI thread. Deletions of notes not in the
        // list are ignored and show no toast.
        if (mNotesAdapter != null) {
            List<Note> notes = mNotesAdapter.getNotes();
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getId().equals(noteId)) {
                    final int pos = i;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNotesAdapter.deleteNote(pos);
                            Toaster.showToastShort(findViewById(android.R.id.content),
                                    getString(R.string.note_deleted));
                        }
                    });

                    break;
                }
            }
        }
    }

    @Override
    public void handleMinionResponse(MessageType type) {
        // For CREATE_NOTE, UPDATE_NOTE and DELETE_NOTE responses, this stops any running spinner
        // and reloads the list. Every other message type falls through the switch with no effect.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // refresh list again after a change
            switch (type) {
                case CREATE_NOTE:
                case UPDATE_NOTE:
                case DELETE_NOTE:
                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    setUpdating();
                    break;
                }
            }
        });
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType type) {
        // A failed notes load only needs its spinner stopped. It is posted on the layout so that
        // the change runs on the UI thread.
        if (type == MessageType.ALLOCATE_NOTES) {
            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
        }
        // With NO_CONNECTION, only CREATE_NOTE and REPORT_USER errors are shown. Any other status
        // also shows errors for UPDATE_NOTE, DELETE_NOTE and MY_PINBOARDS. Types not listed stay
        // silent.
        switch (statusCode) {
            case NO_CONNECTION:
                switch (type) {
                    case CREATE_NOTE:
                    case REPORT_USER:
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                statusCode, type);
                        break;
                }
            break;
            default:
                switch (type) {
                    case CREATE_NOTE:
                    case UPDATE_NOTE:
                    case DELETE_NOTE:
                    case REPORT_USER:
                    case MY_PINBOARDS:
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                statusCode, type);
                        break;
                }
        }
    }

    /**
     * Skipped when onCreate found no pinboard id. After 50 ms it turns the spinner on and requests
     * the notes. The answer arrives in handleNotesAllocated, or in handleErrorMessage for
     * ALLOCATE_NOTES, and both turn the spinner off.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    PinboardsManager.allocateNotes(null, mPinboardId);
                }
            }, 50);
        }
    }

    private void copyToClipboard(Note note) {
        // Does nothing if the note, its message or the message text is null, so media notes
        // without text copy nothing and show no toast.
        if (note != null && note.getMsg() != null) {
            String str = note.getMsg().getText();

            if (str != null) {
                android.content.ClipboardManager clipboard =
                        (ClipboardManager) MyApplication.Companion.getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("uplink message", str);
                clipboard.setPrimaryClip(clip);

                Toaster.showToastShort(findViewById(android.R.id.content),
                        getString(R.string.copied_to_clipboard));
            }
        }
    }

    /**
     * Only IME_ACTION_DONE is consumed by returning true. Other editor actions return false and
     * keep their default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendNote(mInputEt.getText().toString());
            return true;
        }
        return false;
    }

    //region text listener
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    //endregion

    public class OnNoteClickListener {
        /**
         * The dialog's item indexes must match the order of the string arrays. For the user's own
         * notes, 0 deletes, 1 copies and 2 opens the profile. For other users' notes, 0 copies and
         * 1 opens the profile.
         */
        public void onClick(final Note note) {
            if (MyUserManager.getInstance().isMyUserId(note.getUserId())) {
                new MaterialDialog.Builder(NotesActivity.this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_note_self)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (which) {
                                    case 0:
                                        // Deletion is only requested here. The row is removed
                                        // later by handleNoteDeleted when the matching event
                                        // arrives.
                                        PinboardsManager.deleteNote(null, note.getId());
                                        break;

                                    case 1:
                                        copyToClipboard(note);
                                        break;

                                    case 2:
                                        Intent intent = new Intent(NotesActivity.this, UserProfileActivity.class);
                                        intent.putExtra("userId", note.getUserId());
                                        startActivity(intent);
                                        break;
                                }
                            }
                        }).show();
            } else {
                new MaterialDialog.Builder(NotesActivity.this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_note_other)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (which) {
                                    case 0:
                                        copyToClipboard(note);
                                        break;

                                    case 1:
                                        Intent intent = new Intent(NotesActivity.this, UserProfileActivity.class);
                                        intent.putExtra("userId", note.getUserId());
                                        startActivity(intent);
                                        break;
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * The clicked view's tag must hold the adapter position as an Integer. The note's message is
     * cast to MediaMessage in the IMAGE, VIDEO and FILE cases, and any other message type is
     * ignored.
     */
    class MediaClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int pos = (int) view.getTag();
            Note note = mNotesAdapter.getNote(pos);

            switch (note.getMsg().getType()) {
                case IMAGE:
                    // A file is opened only when its status is DOWNLOADED or UPLOADED. Any other
                    // status shows a toast, with separate texts for the user's own messages and
                    // for other users' messages.
                    switch (((MediaMessage) note.getMsg()).getDownloadStatus()) {
                        case DOWNLOADED:
                        case UPLOADED:
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The file path is turned into a content URI through the FileProvider
                            // authority built from the package name plus ".provider". The
                            // read-grant flag lets the viewing app open it.
                            intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                                    MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                                    new java.io.File(((MediaMessage) note.getMsg()).getMediaSrc())), "image/*");
                            startActivity(intent);
                            break;

                        default:
                            if (MyUserManager.getInstance().isMyUserId(note.getMsg().getUserId())) {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        getString(R.string.img_not_uploaded));
                            } else {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        R.string.img_not_downloaded);
                            }
                            break;
                    }
                    break;

                case VIDEO:
                    switch (((MediaMessage) note.getMsg()).getDownloadStatus()) {
                        case DOWNLOADED:
                        case UPLOADED:
                            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            videoIntent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                                    MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                                    new java.io.File(((MediaMessage) note.getMsg()).getMediaSrc())), "video/*");
                            startActivity(videoIntent);
                            break;

                        default:
                            if (MyUserManager.getInstance().isMyUserId(note.getMsg().getUserId())) {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        getString(R.string.video_not_uploaded));
                            } else {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        R.string.video_not_downloaded);
                            }
                            break;
                    }
                    break;

                case FILE:
                    switch (((MediaMessage) note.getMsg()).getDownloadStatus()) {
                        case DOWNLOADED:
                        case UPLOADED:
                            String filePath = ((MediaMessage) note.getMsg()).getMediaSrc();
                            // Unlike the image and video cases, a generic file uses the MIME type
                            // that DataUtils derives from its path.
                            String mimeType = DataUtils.getMimeType(filePath);

                            Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                                    MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                                    new File(filePath)), mimeType);
                            startActivity(fileIntent);
                            break;

                        default:
                            if (MyUserManager.getInstance().isMyUserId(note.getMsg().getUserId())) {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        getString(R.string.video_not_uploaded));
                            } else {
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        R.string.video_not_downloaded);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Passed to NotesAdapter in onCreate as the list-item listener. Taps on list items have no
     * effect; note actions go through OnNoteClickListener instead.
     */
    private class ListItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
// DO NOTHING
        }
    }

    /**
     * Pull-to-refresh runs the same load as onResume, so the spinner is cleared by the same
     * handlers.
     */
    private class NotesSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            setUpdating();
        }
    }
}
