/*
 * Lets the user search stored opinions and act on what is found. Each change or submit of the
 * search text is stored in mSearchQueryString, and doSearch passes it to DbManager.queryOpinions
 * and hands the result to the list adapter. Tapping an opinion opens its board after the storage
 * permission checks. Tapping a video tile opens the video player, and picking a poll option asks
 * for confirmation before the vote is stored and sent. The mOnCreateCalled flag, set in onCreate
 * and read and cleared in onResume, keeps the keyboard hidden on every resume except the first one
 * after creation. The scroll listener is added in onResume and removed in onPause, and it pauses
 * Glide image loading while the list moves.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.BaseOpinionsClickedListener;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.opinion.OpinionsListAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Search screen that also acts as the SearchView's text listener and implements the long-press
 * listener for messages. Its state is the current query, the result adapter and the scroll
 * listener.
 */
@SuppressWarnings("ConstantConditions")
public class SearchOpinionsActivity extends BaseActivity implements LongClickedOnMessageListener,
        SearchView.OnQueryTextListener {
    /**
     * Holds the current results. updateOpinions replaces them after a query, and clear empties
     * them when the search text becomes empty.
     */
    private OpinionsListAdapter mSearchMessagesAdapter;

    /**
     * Found in onCreate; onResume and onPause attach and detach the scroll listener on it, so it
     * must exist before the first resume.
     */
    RecyclerView mRecyclerView;
    /**
     * Created once in the first onResume and reused afterwards, so onPause removes the same
     * instance that was added.
     */
    private MyScrollListener mOnScrollListener;
    private SearchView mSearchView;
    /**
     * Last text reported by either query callback; doSearch reads it rather than taking a
     * parameter.
     */
    private String mSearchQueryString;
    /**
     * True only between onCreate and the next onResume, which lets onResume tell a fresh start
     * from a return to an existing screen.
     */
    private boolean mOnCreateCalled;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);

        // The adapter gets this activity's opinion, video and poll-option listeners; the two
        // boolean flags are passed to the adapter as they are.
        mSearchMessagesAdapter = new OpinionsListAdapter(MyApplication.Companion.getContext(),
                (BaseOpinionsClickedListener)new OnClickedOnOpinionListener(),
                new OnVideoClickedListener(),
                true,
                true,
                new OnDoubleOptInListener());

        mRecyclerView = findViewById(R.id.search_messages_recycler_view);

        // Result updates change only the content of the list, not the size of the RecyclerView
        // itself, so layout of the view can be skipped when items change.
        mRecyclerView.setHasFixedSize(true);
        ScrollingLinearLayoutManager scrollingLinearLayoutManager =
                new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(scrollingLinearLayoutManager);
        // With no item animator, each keystroke's new result set replaces the old one without
        // change animations running over each other.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        mSearchView = findViewById(R.id.messages_search_sv);
        // doSearch skips work only when the query is null, so it starts as a non-null value before
        // any text arrives.
        mSearchQueryString = "";
        mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_opinions));
        // Shows the search field expanded and focused at start so the user can type at once; the
        // setIconified(false) and focus request below work together with this.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        // Registers this activity, so both onQueryTextChange and onQueryTextSubmit come here.
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        // Toolbar must be installed before onCreateOptionsMenu runs, because that method calls
        // getSupportActionBar and would get null otherwise.
        initAppBar();

        // Set last so onResume, which follows onCreate, can see that the screen was just created.
        mOnCreateCalled = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onResume() {
        super.onResume();

        // Lazy creation keeps one listener instance for the life of the activity; a new one on
        // each resume would leave onPause removing a different object.
        if (null == mOnScrollListener) {
            mOnScrollListener = new MyScrollListener();
        }
        // Added on every resume and removed in the matching onPause, so at most one registration
        // exists at a time.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // Keep the keyboard hidden when coming back to an already created screen
        if (!mOnCreateCalled) {
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Cleared on every resume, so any later resume without a new onCreate takes the
        // keyboard-hiding branch above.
        mOnCreateCalled = false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPause() {
        // Detaches the listener while the screen is not visible so scroll callbacks stop toggling
        // Glide for the whole app context.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is empty; the title set here replaces the one set in initAppBar when
        // the options menu is created.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.search_opinions);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home because initAppBar enables it, and
        // it is handled like the back button.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Installs the layout's toolbar as the action bar, showing the title and the up arrow; the
     * title is later replaced in onCreateOptionsMenu.
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.opinions);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, so the search state is not kept for a later visit.
        finish();
    }

    /**
     * Hides the soft keyboard for the window that owns the given token; the flag 0 adds no extra
     * conditions.
     */
    private void hideSofKeyboard(IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Runs a database query with the stored text and replaces the adapter's content with the
     * result. A null query does nothing and leaves the list as it is.
     */
    private void doSearch() {
        if(mSearchQueryString != null) {
            mSearchMessagesAdapter.updateOpinions(DbManager.getInstance().queryOpinions(mSearchQueryString));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        mSearchQueryString = s;
        if(s.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_opinions));
            mSearchMessagesAdapter.clear();
        }
        // Runs on both branches, so the keyboard closes even when an empty query is submitted.
        hideSofKeyboard(mSearchView.getWindowToken());
        // Returning true tells SearchView the submit is handled here, so it does not take its own
        // default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        mSearchQueryString = s;
        if(s.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_opinions));
            mSearchMessagesAdapter.clear();
        }
        return true;
    }

    public void onQueryFocusChanged(View view, boolean b) {

    }

    /**
     * Pauses Glide requests while the list is moving and resumes them when it stops, so images
     * load after scrolling rather than during it.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Any vertical movement, in either direction, pauses loading: dy of 12 or -12 pauses,
            // and dy of 0 resumes.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Resuming again on the idle state covers the end of a fling, where the last
            // onScrolled call still had a non-zero dy and left requests paused.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    @Override
    public void onLongClickedOnMessage(String id, String userId) {
        // Splits own messages from others; only messages from others get the report entries.
        boolean isSelf = MyUserManager.getInstance().isMyUserId(userId);
        if (isSelf) {
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {

                // The message is looked up by id from the chat store, and its topic is used later
                // by the go-to-group entry.
                CommMessage msg = DbChatsManager.getMessage(id);
                // Becomes true as soon as one done mark carries the current user's id; this picks
                // between the dialog with an unmark entry and the one with a mark entry.
                boolean seenByMe = false;
                for (DoneMark doneMark : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                        seenByMe = true;
                        break;
                    }
                }
                if (seenByMe) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // Indices follow the self-marked array: forward, copy, unmark,
                                    // go to group, view profile.
                                    switch(which) {
                                        case 0: // forward
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", id);
                                            startActivity(intent);
                                            break;
                                        case 1: // copy
                                            copyToClipboard(id);
                                            break;
                                        case 2: // unmark as done
                                            // The boolean argument sets the done state for the
                                            // message id; false here removes the user's mark.
                                            ChatMessageManager.updateCommMessage(null, id, null, false);
                                            break;
                                        case 3: // go to group
                                            // Uses the topic of the message fetched above to find
                                            // and open its group screen.
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4: // view profile
                                            // The profile opens only when a user id is given and
                                            // that user exists in the local database; otherwise a
                                            // short toast says the user was not found.
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent i = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                                i.putExtra("userId", userId);
                                                startActivity(i);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // Same layout as the marked dialog, but entry 2 sets the done
                                    // mark instead of removing it.
                                    switch(which) {
                                        case 0: // forward
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", id);
                                            startActivity(intent);
                                            break;
                                        case 1: // copy
                                            copyToClipboard(id);
                                            break;
                                        case 2: // mark as done
                                            // true sets the done mark for this message id.
                                            ChatMessageManager.updateCommMessage(null, id, null, true);
                                            break;
                                        case 3: // go to group
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4: // view profile
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent i = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                                i.putExtra("userId", userId);
                                                startActivity(i);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            } else { // own message without done marks: just copy
                copyToClipboard(id);
            }
        } else {
            // Fetched before the done-mark check because every dialog in this branch uses the
            // message topic for go-to-group or the report entries.
            CommMessage msg = DbChatsManager.getMessage(id);

            // With done marks enabled, the dialogs for others' messages have seven entries: the
            // five own-message actions plus two report entries at indices 5 and 6.
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean seenByMe = false;
                for (DoneMark doneMark : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                        seenByMe = true;
                        break;
                    }
                }
                if (seenByMe) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // Indices follow the other-self-marked array, where entries 5
                                    // and 6 report the sender.
                                    switch (which) {
                                        case 0: // forward
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", id);
                                            startActivity(intent);
                                            break;
                                        case 1: // copy
                                            copyToClipboard(id);
                                            break;
                                        case 2: // unmark as done
                                            ChatMessageManager.updateCommMessage(null, id, null, false);
                                            break;
                                        case 3: // go to group
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4: // view profile
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent i = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                                i.putExtra("userId", userId);
                                                startActivity(i);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                        case 5: // report inappropriate
                                            // A report is sent only for a user known locally, with
                                            // the message topic and the crime type; unknown users
                                            // get the not-found toast instead.
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                        case 6: // report spam
                                            // Same check as the previous entry, but the report is
                                            // sent with the spam crime type.
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // Indices match the unmarked array for others' messages; entry
                                    // 2 sets the done mark.
                                    switch(which) {
                                        case 0: // forward
                                            Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", id);
                                            startActivity(intent);
                                            break;
                                        case 1: // copy
                                            copyToClipboard(id);
                                            break;
                                        case 2: // mark as done
                                            ChatMessageManager.updateCommMessage(null, id, null, true);
                                            break;
                                        case 3: // go to group
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        case 4: // view profile
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent i = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                                i.putExtra("userId", userId);
                                                startActivity(i);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                        case 5: // report inappropriate
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                        case 6: // report spam
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                        SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                            }
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            } else {
                // without mark as done
                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // With no done-mark entry and no go-to-group entry, the indices
                                // shift: profile is 2 and the two reports are 3 and 4.
                                switch(which)
                                {
                                    case 0 : // forward
                                        Intent intent = new Intent(SearchOpinionsActivity.this, ForwardMessageActivity.class);
                                        intent.putExtra("id", id);
                                        startActivity(intent);
                                        break;
                                    case 1 : // copy
                                        copyToClipboard(id);
                                        break;
                                    case 2 : // view profile
                                        if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            Intent i = new Intent(SearchOpinionsActivity.this, UserProfileActivity.class);
                                            i.putExtra("userId", userId);
                                            startActivity(i);
                                        } else {
                                            Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                    SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                        }
                                        break;
                                    case 3 : // report inappropriate
                                        if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                        } else {
                                            Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                    SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                        }
                                        break;
                                    case 4 : // report spam
                                        if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                        } else {
                                            Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                                                    SearchOpinionsActivity.this.getString(R.string.user_not_found));
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Copies the stored text of a message. Nothing happens and no toast is shown if the message is
     * not found, has no text, or the clipboard service is unavailable; the toast appears only
     * after a copy. Both own messages with done marks disabled and the dialog copy entries use
     * this method.
     */
    void copyToClipboard(String id) {
        CommMessage msgToCopy = DbChatsManager.getMessage(id);
        if(msgToCopy != null) {
            String textToCopy = msgToCopy.getText();
            if(textToCopy != null) {
                ClipboardManager clipboard =
                        (ClipboardManager) MyApplication.Companion.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The first argument is only the clip's user-visible label; the copied content is
                // the message text.
                ClipData clip = ClipData.newPlainText("uplink message", textToCopy);

                if(clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard));
                }
            }
        }
    }

    /**
     * Opens the chat screen for a topic. A stored group opens the tag or user group screen by its
     * type, and any other group type does nothing. When no group is stored, a peer group is tried:
     * it opens only if an owner is known and that owner is not the current user, with a flag
     * telling the peer screen it was reached from search.
     */
    private void goToGroupActivity(String topic) {
        Group grp = DbManager.getInstance().getGroup(topic);
        if(grp != null) {
            switch(grp.getGroupType()) {
                case TAG:
                    Intent intent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    intent.putExtra("topic", grp.getTopic());
                    startActivity(intent);
                    break;
                case USER:
                    Intent intent2 = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    intent2.putExtra("topic", grp.getTopic());
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        } else {
            // Reached only when no Group row exists for the topic, so the topic is then treated as
            // a possible peer group.
            String peerGroupOwner = DbManager.getInstance().getPeerGroupOwner(topic);
            if(peerGroupOwner != null && !MyUserManager.getInstance().isMyUserId(peerGroupOwner)) {
                Intent intent2 = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                intent2.putExtra("topic", topic);
                intent2.putExtra("from_search", true);
                startActivity(intent2);

            }
        }
    }

    /**
     * Opens the board screen for a topic after storage permissions are handled. Without write
     * permission, Dexter asks for it first and navigation happens only when it is granted. With
     * write permission, the read permission is requested if missing, and the board activity starts
     * right away without waiting for that answer.
     */
    private void goToChat(String topic) {
        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Copy of the topic that the anonymous permission listener below uses.
            final String tpc = topic;
            // Dexter runs the write-permission request and reports the outcome through the three
            // listener methods below.
            Dexter.withContext(MyApplication.Companion.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // After write is granted, read is requested if missing, and the board still
                    // opens right after the request is made.
                    if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                42);
                    }
                    Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                    intent.putExtra("topic", tpc);
                    startActivity(intent);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // On denial only a toast is shown; the board is not opened.
                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // No rationale dialog is shown; the system request simply continues.
                    token.continuePermissionRequest();
                }
            }).check();
        } else {

            // Same read-permission step as in the granted callback, used when write permission was
            // already held.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }

            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", topic);
            startActivity(intent);

        }
    }

    /**
     * Opens the board of the tapped opinion only while its board is active, using the same
     * write-then-read permission flow as goToChat with the opinion's topic. An inactive board
     * shows a toast and does not navigate.
     */
    public class OnClickedOnOpinionListener implements BaseOpinionsClickedListener {
        @Override
        public void onClickedOnOpinion(BaseOpinion opinion) {
            if (opinion.isBoardActive()) {
                if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Write permission is missing, so navigation waits for Dexter's result; on
                    // denial the user gets a toast and stays here.
                    Dexter.withContext(MyApplication.Companion.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }
                            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            intent.putExtra("topic", opinion.getTopic());
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system prompt without showing any
                            // explanation first.
                            token.continuePermissionRequest();
                        }
                    }).check();
                } else {

                    // Write permission is already held, so the read permission is requested if
                    // needed and the board opens immediately.
                    if (ContextCompat.checkSelfPermission(SearchOpinionsActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SearchOpinionsActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                42);
                    }

                    Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                    intent.putExtra("topic", opinion.getTopic());
                    startActivity(intent);

                }
            } else {
                Toaster.showToastShort(SearchOpinionsActivity.this.findViewById(android.R.id.content),
                        R.string.opinion_board_inactive);
            }
        }
    }

    /**
     * Reads the opinion topic from the clicked view's tag and opens the video player only when an
     * opinion with that topic exists and its media type is video. Any other case does nothing.
     */
    public class OnVideoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
            if (null != topic && null != opinion && opinion.getMedia().getType() == MediaType.VIDEO) {

                Intent intent = new Intent(SearchOpinionsActivity.this, VideoActivity.class);
                // The player gets the media source, the topic, and the opinion message type as its
                // numeric value.
                intent.putExtra("media_src", opinion.getMedia().getSrc());
                intent.putExtra("topic", opinion.getTopic());
                intent.putExtra("type", MessageType.OPINION.getValue());
                startActivity(intent);
            }
        }
    }

    /**
     * Handles a poll option chosen in a result. position indexes the opinion's poll options; for
     * example, position 1 shows the second option's text in the confirmation dialog and, if the
     * user confirms, records vote 1. Cancel or dismiss records nothing.
     */
    private class OnDoubleOptInListener implements OpinionsListAdapter.DoubleOptInListener {
        @Override
        public void onDoubleOptInSelected(BaseOpinion opinion, int position) {
            // The option text is placed into the localized confirmation template through
            // String.format.
            String text = String.format(MyApplication.Companion.getContext().getString(R.string.option_selected_content),
                    ((PollOption) opinion.getPollOptions().get(position)).getText());

            MaterialDialog materialDialog = new MaterialDialog.Builder(SearchOpinionsActivity.this)
                    .title(R.string.option_selected)
                    .content(text)
                    .positiveText(R.string.send)
                    .negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .onPositive((dialog, which) -> {
                        // The vote is saved in the local database first and then sent for the same
                        // topic and option index.
                        DbManager.getInstance().insertVote(opinion.getTopic(), position);
                        OpinionsManager.sendVote(null, opinion.getTopic(), position);
                    })
                    .show();
        }
    }
}
