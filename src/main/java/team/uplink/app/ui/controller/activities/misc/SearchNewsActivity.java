/*
 * Shows a search box over a list of news items and refills the list from DbNewsManager.queryNews
 * on every keystroke or submit, or empties it when the query is blank. The list adapter gets three
 * inner listeners. A tap on a news item opens a viewer chosen by message type. A tap on a comment
 * goes through goToChat, which handles storage permissions and then opens BoardMessagingActivity.
 * A tap on a video opens VideoActivity. A long press builds one of several option dialogs,
 * depending on whether the message is the user's own, whether done marks are enabled, and whether
 * the user already marked it. onCreate and onResume share the mOnCreateCalled flag so the keyboard
 * shows only on first display, while the scroll listener is attached in onResume and removed in
 * onPause so that Glide loading pauses during scrolling.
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
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

public class SearchNewsActivity extends BaseActivity implements LongClickedOnMessageListener, SearchView.OnQueryTextListener {

    /**
     * Holds the result list; the scroll listener is added to it in every onResume and removed in
     * every onPause.
     */
    RecyclerView mRecyclerView;
    private SearchView mSearchView;
    /**
     * Latest text reported by either query callback; doSearch reads it, and onCreate sets it to an
     * empty string so it is never null once the activity exists.
     */
    private String mSearchQueryString;
    /**
     * Built once in onCreate with a null list; doSearch replaces its contents and a blank query
     * empties it through clear.
     */
    private NewsListAdapter mSearchMessagesAdapter;
    /**
     * Created lazily on the first onResume and then reused, so the instance removed in onPause is
     * the same one added in the next onResume.
     */
    private MyScrollListener mOnScrollListener;
    /**
     * True only between onCreate and the onResume that directly follows it; onResume always resets
     * it, so every later resume counts as a return to the screen.
     */
    private boolean mOnCreateCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);

        // The three listeners are inner classes, so their callbacks can start activities and show
        // toasts from this activity.
        mSearchMessagesAdapter = new NewsListAdapter(null, true, new OnClickedOnNewsListener(), new OnNewsCommentClickedListener(), new OnVideoClickedListener());

        mRecyclerView = (RecyclerView) findViewById(R.id.search_messages_recycler_view);
        // Tells RecyclerView that adapter changes never change its own size, so the frequent list
        // swaps while typing skip a relayout of the parent.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new ScrollingLinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        mRecyclerView.setLayoutManager(llm);
        // With no item animator, the list replaced on each keystroke redraws at once instead of
        // animating every changed row.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        mSearchView = (SearchView) findViewById(R.id.messages_search_sv);
        mSearchQueryString = "";
        mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_news));
        // Expanded, focusable and focused at creation so the user can type immediately;
        // setIconified(false) keeps it from collapsing to an icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);


        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        // initAppBar sets the title to the news string; onCreateOptionsMenu later replaces it with
        // the search title once the menu is built.
        initAppBar();

        // Read by the onResume that runs right after this; this is the only place the flag becomes
        // true.
        mOnCreateCalled = true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Lazy creation means a single listener instance survives pause/resume cycles instead of a
        // new one per resume.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // On resumes that do not follow onCreate, such as coming back from an opened news item,
        // focus is cleared and the keyboard forced hidden; the first resume keeps the focus
        // requested in onCreate so the keyboard can open.
        if (!mOnCreateCalled) {
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        mOnCreateCalled = false;


    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no scroll callbacks pause Glide while the screen is
        // hidden; together with the add in onResume this keeps exactly one registration.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onPause();
    }

    /**
     * Same flow as onQueryTextChange plus hiding the keyboard; returning true tells SearchView the
     * submit is already handled, so it takes no default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQueryString = query;

        // A blank query restores the hint and empties the list instead of calling the database
        // with an empty string.
        if (query.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_news));
            mSearchMessagesAdapter.clear();
        }


        hideSofKeyboard(mSearchView.getWindowToken());
        return true;
    }

    /**
     * Runs on every keystroke, so typing "abc" calls doSearch three times, with "a", "ab" and
     * "abc", each replacing the whole list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQueryString = newText;

        // Deleting the last character arrives here with length 0 and clears the list, matching the
        // submit path.
        if (newText.length() > 0) {
            doSearch();

        } else {
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_news));
            mSearchMessagesAdapter.clear();
        }
        return true;
    }

    public void onQueryFocusChanged(View v, boolean hasFocus) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An empty menu is inflated so the toolbar shows only the up arrow; the title switches to
        // the search string here, after initAppBar set the news title.
        getMenuInflater().inflate(R.menu.empty_menu, menu);

        getSupportActionBar().setTitle(R.string.search_news);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the up arrow enabled in initAppBar; it goes through onBackPressed,
        // so both exits simply finish this activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initAppBar(){
        Toolbar mToolbar = (Toolbar) findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.news);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, so leaving never does more than closing this
        // screen.
        finish();
    }

    /**
     * Takes the search view's window token; flag 0 asks for no special hide behaviour.
     */
    private void hideSofKeyboard(IBinder token) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Hide the soft keyboard
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Swaps the adapter's list for the query result for the current string; the null check means
     * nothing happens before onCreate set the field.
     */
    private void doSearch() {
        if (mSearchQueryString != null) {
            mSearchMessagesAdapter.updateList(DbNewsManager.queryNews(mSearchQueryString));
        }
    }

    /**
     * Looks up the chat message by id and copies its text under the label "uplink message"; a
     * missing message, null text or missing clipboard service ends silently, and the toast appears
     * only after the clip was set.
     */
    void copyToClipboard(String messageId) {
        CommMessage msg = DbChatsManager.getMessage(messageId);
        if (msg != null) {
            String str = msg.getText();

            if (str != null) {
                ClipboardManager clipboard = (ClipboardManager) MyApplication.Companion.getContext().getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("uplink message", str);

                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard));
                }
            }
        }
    }

    /**
     * Resolves a topic to a screen: a known group opens by its type, where only USER and TAG open
     * anything. Otherwise the topic is treated as a peer group, which opens only when it has an
     * owner who is not the current user, with from_search set so the target knows where it came
     * from.
     */
    private void goToGroupActivity(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            switch (group.getGroupType()) {
                case USER: {
                    Intent i = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    startActivity(i);
                    break;
                }
                case TAG: {
                    Intent i = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    startActivity(i);
                    break;
                }
            }
        } else {
            String peerId = DbManager.getInstance().getPeerGroupOwner(topic);
            if (peerId != null && !MyUserManager.getInstance().isMyUserId(peerId)) {
                Intent i = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                i.putExtra("topic", topic);
                i.putExtra("from_search", true);
                startActivity(i);
            }
        }
    }


    /**
     * Chooses the dialog from three facts: whether userId is the current user, whether done marks
     * are enabled, and whether the current user has a done mark on the message. Each `which` index
     * must match the position of the entry in the chosen string array, so reordering an array
     * changes which action runs.
     */
    @Override
    public void onLongClickedOnMessage(String messageId, String userId) {
        if (MyUserManager.getInstance().isMyUserId(userId)) {
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                // The message is fetched here because the dialog callbacks read its topic for
                // group navigation.
                CommMessage msg = DbChatsManager.getMessage(messageId);
                boolean selfDoneMarked = false;
                // Scans the message's done marks for one by the current user and stops at the
                // first match.
                for (DoneMark mark : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(mark.getUserId())) {
                        selfDoneMarked = true;
                        break;
                    }
                }

                // The two own-message dialogs differ only in their item array and in the last
                // argument to updateCommMessage at index 2: false here, where a self mark exists,
                // and true in the other branch.
                if (selfDoneMarked) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            // ForwardMessageActivity receives the message id under
                                            // the "id" extra.
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1: {
                                            copyToClipboard(messageId);
                                            break;
                                        }
                                        case 2: {
                                            ChatMessageManager.updateCommMessage(null, messageId, null, false);
                                            break;
                                        }
                                        case 3: {
                                            // Uses the topic of the message captured from the
                                            // enclosing method, not the query, to find the group
                                            // screen.
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        }
                                        case 4: {
                                            // The profile opens only when DbManager knows the
                                            // user; otherwise a "user not found" toast is shown.
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            })
                            .show();
                } else {
                    // Same five actions as the marked dialog, in the same order: forward, copy,
                    // done-mark update, go to group, profile.
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1: {
                                            copyToClipboard(messageId);
                                            break;
                                        }
                                        case 2: {
                                            ChatMessageManager.updateCommMessage(null, messageId, null, true);
                                            break;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            } else {
                // For the user's own message with done marks off, the long press copies the text
                // straight away and shows no dialog.
                copyToClipboard(messageId);
            }
        } else {
            // Fetched before the done-marks check because all three dialogs for other users'
            // messages read its topic.
            CommMessage msg = DbChatsManager.getMessage(messageId);
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean selfDoneMarked = false;
                for (DoneMark mark : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(mark.getUserId())) {
                        selfDoneMarked = true;
                        break;
                    }
                }

                // Dialogs for other users' messages add two report entries at indices 5 and 6
                // after the five own-message actions.
                if (selfDoneMarked) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0: {
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1: {
                                            copyToClipboard(messageId);
                                            break;
                                        }
                                        case 2: {
                                            ChatMessageManager.updateCommMessage(null, messageId, null, false);
                                            break;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        // Reports the sender as INAPPROPRIATE in the context of
                                        // the message's topic, only when the sender is a known
                                        // user.
                                        case 5: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        // Same as index 5 but reports SPAM.
                                        case 6: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }

                                            break;
                                        }
                                        default:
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
                                    switch (which) {
                                        case 0: {
                                            Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1: {
                                            copyToClipboard(messageId);
                                            break;
                                        }
                                        case 2: {
                                            // Passes true, since the current user has no done mark
                                            // on this message yet.
                                            ChatMessageManager.updateCommMessage(null, messageId, null, true);
                                            break;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                                intent.putExtra("userId", userId);
                                                startActivity(intent);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        case 5: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        case 6: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }

                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            } else {
                // With done marks off there is no done-mark entry and no group entry, so indices
                // shift: profile is 2 and the reports are 3 and 4; indices with no case do
                // nothing.
                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0: {
                                        Intent intent = new Intent(SearchNewsActivity.this, ForwardMessageActivity.class);
                                        intent.putExtra("id", messageId);
                                        startActivity(intent);
                                        break;
                                    }
                                    case 1: {
                                        copyToClipboard(messageId);
                                        break;
                                    }
                                    case 2: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            Intent intent = new Intent(SearchNewsActivity.this, UserProfileActivity.class);
                                            intent.putExtra("userId", userId);
                                            startActivity(intent);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }

                                        break;
                                    }
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Pauses Glide image requests while the list moves and resumes them when it stops, so fast
     * scrolling does not start loads for rows that scroll past.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            // Any vertical movement pauses; a callback with dy 0, as RecyclerView sends after a
            // layout pass, resumes loading.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }


        @Override
        public void onScrollStateChanged(final RecyclerView view, int newState) {
            // Idle resumes requests after a fling ends, since the last onScrolled of a fling
            // usually had a nonzero dy and left loading paused.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }


    /**
     * Opens the board chat for a topic after making sure write storage permission is granted, and
     * asks for read permission on the way. The read request is asynchronous, so the chat activity
     * starts right after it is fired, whatever its outcome.
     */
    private void goToChat(final String topic) {
        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Write permission is missing: Dexter asks for it, and the chat opens only from the
            // granted callback; denial shows a toast and stays on this screen.
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // The same read check and chat start as the already-granted branch
                            // below, repeated inside the granted callback.
                            if (ContextCompat.checkSelfPermission(SearchNewsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(SearchNewsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }
                            Intent i = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            i.putExtra("topic", topic);
                            startActivity(i);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the request straight away, so the system prompt appears
                            // again without any rationale screen in between.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            // Write permission is already granted: the read check and the chat start run at once,
            // without Dexter.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }
            Intent i = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            i.putExtra("topic", topic);
            startActivity(i);
        }
    }

    /**
     * Maps a tapped news item's message type to its viewer: text, link or PDF. Any other type
     * leaves the intent null, so nothing opens; the viewer gets the topic and calling_activity set
     * to 0.
     */
    public class OnClickedOnNewsListener implements BaseNewsClickedListener {

        @Override
        public void onClickedOnNews(String topic, MessageType messageType) {
            Intent intent = null;
            switch (messageType) {
                case NEWS_TEXT: {
                    intent = new Intent(MyApplication.Companion.getContext(), NewsActivity.class);
                    break;
                }
                case NEWS_LINK: {
                    intent = new Intent(MyApplication.Companion.getContext(), WebNewsActivity.class);
                    break;
                }
                case NEWS_PDF: {
                    intent = new Intent(MyApplication.Companion.getContext(), PdfNewsActivity.class);
                    break;
                }
            }

            if (intent != null) {
                intent.putExtra("topic", topic);
                intent.putExtra("calling_activity", 0);

                startActivity(intent);
            }
        }
    }

    /**
     * Reads the news topic from the tapped view's tag and opens VideoActivity only when the topic
     * and its news exist and the media type is VIDEO. The media source and topic are passed along,
     * with the type set to the NEWS_TEXT value.
     */
    public class OnVideoClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            News news = DbNewsManager.getNewsWithTopic(topic);

            if (topic != null && news != null) {
                if (news.getMedia().getType() == MediaType.VIDEO) {
                    Intent i = new Intent(SearchNewsActivity.this, VideoActivity.class);
                    i.putExtra("media_src", news.getMedia().getSrc());
                    i.putExtra("topic", news.getTopic());
                    i.putExtra("type", MessageType.NEWS_TEXT.getValue());
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Forwards comment taps to goToChat, so permissions are handled before the board opens; a null
     * topic is ignored.
     */
    public class OnNewsCommentClickedListener implements NewsCommentClickedListener {

        @Override
        public void onClickedOnNewsComment(String topic, MessageType messageType) {
            if (topic != null) {
                goToChat(topic);
            }

        }
    }
}
