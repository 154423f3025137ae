/*
 * Shows a screen where typed text is matched against stored chat messages, and results are listed
 * as the user types or submits. Each query change goes through doSearch to
 * DbChatsManager.queryMessages, and the adapter is refilled with the matches. Long-pressing a
 * result builds a menu of actions that depends on the message's status, type and sender. Each
 * choice is sent to a helper that forwards, copies, deletes, resends, reloads, marks or reports. A
 * message-updated broadcast receiver and a Glide-pausing scroll listener are attached in onResume
 * and detached in onPause, so row refreshes and image loading only run while the screen is in the
 * foreground.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.chat.MessageUpdatedReceiver;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.SearchMessagesAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

public class SearchMessagesActivity extends MessagesAcrossActivtiy
        implements MessageUpdatedHandler, LongClickedOnMessageListener, SearchView.OnQueryTextListener {

    /**
     * Receives each search result list through update, and single-row refreshes through
     * updateMessage when a message changes.
     */
    private SearchMessagesAdapter mSearchMessagesAdapter;
    private RecyclerView mRecyclerView;
    private SearchView mSearchView;
    /**
     * Latest text from the search view, set on every change or submit; starts as an empty string
     * so doSearch never sees null before the first keystroke.
     */
    private String mSearchQueryString;
    /**
     * True only between onCreate and the first onResume, so that first resume keeps the search
     * view focused and the keyboard open.
     */
    private boolean mOnCreateCalled;
    /**
     * Created once and reused, so the same instance that onResume adds is the one onPause removes.
     */
    private MyScrollListener mOnScrollListener;
    /**
     * Non-null only while registered; bind and unbind use this to stay idempotent across repeated
     * resume and pause calls.
     */
    private MessageUpdatedReceiver mMessageUpdatedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_search_messages);

        // Starts with an empty list; rows appear only after the first non-empty query.
        mSearchMessagesAdapter = new SearchMessagesAdapter(new ArrayList<>(),
                SearchMessagesActivity.this, new SearchMessagesActivity.MediaClickListener(),
                new SearchMessagesActivity.OnForwardClickListener(),
                new SearchMessagesActivity.OnQuoteClickListener(),
                new SearchMessagesActivity.OnReactionsClickListener());

        mRecyclerView = findViewById(R.id.search_messages_recycler_view);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change, since
        // results are swapped wholesale on every keystroke.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new ScrollingLinearLayoutManager(SearchMessagesActivity.this,
                LinearLayoutManager.VERTICAL, true));
        // removing all item animation
        mRecyclerView.setItemAnimator(null);

        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        // Configured to start expanded and focused, with touch focus requested so the keyboard is
        // ready on first open.
        mSearchView = findViewById(R.id.messages_search_sv);
        mSearchQueryString = "";
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        // Must run after the content view is set, because it looks up the toolbar by id.
        initAppBar();

        mOnCreateCalled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and removed on every pause, so update broadcasts are only
        // handled while the screen is visible.
        bindMessageUpdatedReceiver();

        if (mOnScrollListener == null) {
            mOnScrollListener = new SearchMessagesActivity.MyScrollListener();
        }

        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // On a return to the screen, such as coming back from a chat opened from a result, the
        // search view loses focus and the keyboard stays hidden, so the results are not covered.
        if (!mOnCreateCalled) {
            mSearchView.clearFocus();
            // Keep the soft keyboard hidden when coming back to this screen
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Cleared here so only the resume that directly follows onCreate is treated as the first
        // one.
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause() {

        unbindMessageUpdatedReceiver();

        // Removes the listener that onResume added, so no listener is left behind after the screen
        // is paused.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        super.onPause();
    }

    //
    // Menu
    //
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);

        // Sets the visible title here, after initAppBar has already set one on the same action
        // bar, so this one is what shows once the menu is created.
        getSupportActionBar().setTitle(R.string.search_messages);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow sends android.R.id.home, which is routed to the same path as
            // the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //
    // Private
    //
    private void initAppBar() {
        Toolbar myToolbar = findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.users);
    }

    @Override
    public void onBackPressed() {
        // Ends this screen directly instead of running the default back handling.
        finish();
    }

    /**
     * Hides soft keyboard, provide keyboard token
     */
    private void hideSofKeyboard(IBinder token) {
        // Uses the supplied window token; in this class that is the search view's token, taken on
        // submit.
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Do search in db
     */
    private void doSearch() {
        // Runs the database query on the calling thread, which is the UI thread for query listener
        // callbacks, and replaces the adapter contents with the result.
        if (mSearchQueryString != null) {
            mSearchMessagesAdapter.update(DbChatsManager.queryMessages(mSearchQueryString));
        }
    }

    //
    // Query submit listeners
    //
    public void onQueryFocusChanged(View v, boolean hasFocus) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Stored before branching so doSearch reads the submitted text, not an older value.
        mSearchQueryString = query;

        // An empty submission clears the results and puts back the hint instead of querying for
        // everything.
        if (query.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_messages));
            mSearchMessagesAdapter.clear();
        }

        // Hide the keyboard after submitting
        hideSofKeyboard(mSearchView.getWindowToken());

        // Returning true marks the submit as handled, so SearchView takes no default action of its
        // own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change, including each typed or deleted character, triggers a fresh query;
        // clearing the field to an empty string empties the list instead.
        mSearchQueryString = newText;

        if (newText.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_messages));
            mSearchMessagesAdapter.clear();
        }

        return true;
    }

    void copyToClipboard(String messageId) {
        // The message is re-read from the database by id, so the text copied is the stored text,
        // not what the row displayed.
        CommMessage myMessage = DbChatsManager.getMessage(messageId);
        if (myMessage != null) {
            String text = myMessage.getText();
            // Non-text messages can have no text; in that case nothing is copied and no toast is
            // shown.
            if (text != null) {
                ClipboardManager clipboard = (ClipboardManager)
                        MyApplication.Companion.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("uplink message", text);
                // The toast is shown only after the clip is actually set, so it never reports a
                // copy that did not happen.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toaster.showToastShort(findViewById(android.R.id.content),
                            getString(R.string.copied_to_clipboard));
                }
            }
        }
    }

    private void closeSoftKeyboard() {
        // Hides the keyboard for whichever view holds focus; when nothing is focused there is no
        // token and nothing is done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void goToGroupActivity(String topic) {
        // Picks the chat screen from the locally stored group's type, passing the topic as the
        // "topic" extra in every case.
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            // Types not listed in the switch fall through without opening anything.
            switch (group.getGroupType()) {
                case TAG: {
                    Intent intent = new Intent(MyApplication.Companion.getContext(),
                            TagGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
                break;
                case PEER: {
                    // For a peer group, only its owner goes straight to the peer group chat;
                    // anyone else is sent to PeerGroupsActivity with the same topic.
                    if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        Intent intent = new Intent(MyApplication.Companion.getContext(),
                                PeerGroupMessagingActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyApplication.Companion.getContext(),
                                PeerGroupsActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);
                    }
                }
                break;
                case USER: {
                    Intent intent = new Intent(MyApplication.Companion.getContext(),
                            UserGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
                break;
                case ONE_ON_ONE: {
                    Intent intent = new Intent(MyApplication.Companion.getContext(),
                            OneOnOneMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
                break;
            }
        } else {
            // When the group is not stored locally, a stored peer group owner is looked up; the
            // chat is opened only if the owner is known and is not the current user, and the
            // "from_search" flag marks where it came from.
            String ownerId = DbManager.getInstance().getPeerGroupOwner(topic);
            if (ownerId != null && !MyUserManager.getInstance().isMyUserId(ownerId)) {
                Intent intent = new Intent(MyApplication.Companion.getContext(),
                        PeerGroupMessagingActivity.class);
                intent.putExtra("topic", topic);
                intent.putExtra("from_search", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLongClickedOnMessage(final String messageId, final String userId) {
        // The message is read from the database again, so the menu reflects its current status and
        // done marks rather than the row's possibly older state.
        final CommMessage message = DbChatsManager.getMessage(messageId);
        if (message != null) {
            // A mutable copy is needed because entries for actions that do not apply are removed
            // one by one below.
            List<String> options = new LinkedList<>(Arrays.asList(getResources().getStringArray(
                    R.array.clicked_on_message_item)));

            boolean forward = false;
            boolean copy = false;
            boolean delete = false;
            boolean mark = false;
            boolean unmark = false;
            boolean resend = false;
            boolean reload = false;
            boolean profile = false;
            boolean inappropriate = false;
            boolean spam = false;

            // A pending message, one not yet sent, offers only copy and resend; done marks,
            // forwarding, profile and report options are left out.
            if (message.getStatus() == MessageStatus.PENDING) {
                copy = true;
                resend = true;
            } else {
                // Text messages can be copied, while any other type gets reload instead, for its
                // media.
                if (message.getType() == MessageType.TEXT) {
                    copy = true;
                } else {
                    reload = true;
                }
                // Only one of mark and unmark is offered, chosen by whether the current user
                // already has a done mark on the message.
                if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                    if (isSelfMarked(message.getDoneMarks())) {
                        unmark = true;
                    } else {
                        mark = true;
                    }
                }
                // Messages from other users can be forwarded, and their sender can be viewed or
                // reported; for the user's own messages, forwarding is always allowed and deletion
                // only in one-on-one or user groups.
                if (!MyUserManager.getInstance().isMyUserId(userId)) {
                    forward = true;
                    profile = true;
                    inappropriate = true;
                    spam = true;
                } else {
                    forward = true;
                    if (message.getTopic() != null && (GroupsHelper.getGroupType(message.getTopic()) == GroupType.ONE_ON_ONE || GroupsHelper.getGroupType(message.getTopic()) == GroupType.USER)) {
                        delete = true;
                    }
                }
            }

            // The resource array is walked in a fixed order: forward, reply, delete, copy, resend,
            // reload, mark, unmark, profile, inappropriate, spam. At each step, count is both the
            // position of the current entry and the next dialog index. A kept entry records count
            // as its index and moves count on; a dropped entry is removed at count, so later
            // entries shift down into that slot. Example: a pending message drops forward, reply
            // and delete at position 0, keeps copy at 0 and resend at 1, and drops the rest at 1,
            // leaving [copy, resend].
            int count = 0;
            int forwardIndex = -1;
            if (forward) {
                forwardIndex = count;
                count++;
            } else {
                options.remove(0);
            }

            // Stays -1, so no dialog position can match it and the save branch in the callback is
            // never taken from this menu.
            int saveMediaIndex = -1;

            // the reply item is never offered here
            options.remove(count);

            int deleteIndex = -1;
            if (delete) {
                deleteIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int copyIndex = -1;
            if (copy) {
                copyIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int resendIndex = -1;
            if (resend) {
                resendIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int reloadIndex = -1;
            if (reload) {
                reloadIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int markIndex = -1;
            if (mark) {
                markIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int unmarkIndex = -1;
            if (unmark) {
                unmarkIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int profileIndex = -1;
            if (profile) {
                profileIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            int inappropriateIndex = -1;
            if (inappropriate) {
                inappropriateIndex = count;
                count++;
            } else {
                options.remove(count);
            }

            // Spam is the last entry, so its index is recorded without moving count on.
            int spamIndex = -1;
            if (spam) {
                spamIndex = count;
            } else {
                options.remove(count);
            }

            // Spam is only set together with profile, which does advance count, so any message
            // with options reaches this point with count above zero.
            if (count > 0) {
                // The callback can only capture effectively final locals, hence these final copies
                // of the computed indices.
                final int forwardIndex2 = forwardIndex;

                final int saveIndex2 = saveMediaIndex;

                final int deleteIndex2 = deleteIndex;

                final int copyIndex2 = copyIndex;

                final int resendIndex2 = resendIndex;

                final int reloadIndex2 = reloadIndex;

                final int markIndex2 = markIndex;

                final int unmarkIndex2 = unmarkIndex;

                final int profileIndex2 = profileIndex;

                final int inappropriateIndex2 = inappropriateIndex;

                final int spamIndex2 = spamIndex;

                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(options)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, final int which,
                                                    CharSequence text) {
                                // Here which is the position in the trimmed list. Unused actions
                                // hold -1 and never match. Example: another user's text message
                                // with done marks off gives forward 0, copy 1, profile 2,
                                // inappropriate 3, spam 4.
                                if (which == forwardIndex2) {
                                    forwardMessage(messageId);
                                } else if (which == saveIndex2) {
                                    // The cast assumes a media message; the save index is never
                                    // assigned, so this branch is not reached from the menu built
                                    // above.
                                    saveMediaPublic((MediaMessage) message);
                                } else if (which == deleteIndex2) {
                                    ChatMessageManager.deleteMessage(messageId);
                                } else if (which == copyIndex2) {
                                    copyToClipboard(messageId);
                                } else if (which == resendIndex2) {
                                    resendMessage(message);
                                } else if (which == reloadIndex2) {
                                    // Reload is only offered for non-text messages, which this
                                    // cast assumes are media messages.
                                    reloadMedia((MediaMessage) message);
                                } else if (which == markIndex2) {
                                    // The boolean argument sets the current user's done mark on
                                    // (true) or off (false); the changed message is expected to
                                    // come back through the message-updated broadcast.
                                    ChatMessageManager.updateCommMessage(null, messageId, null, true);
                                } else if (which == unmarkIndex2) {
                                    ChatMessageManager.updateCommMessage(null, messageId, null, false);
                                } else if (which == profileIndex2) {
                                    showUserProfile(userId);
                                } else if (which == inappropriateIndex2) {
                                    reportUser(userId, message.getTopic(), UserCrime.INAPPROPRIATE);
                                } else if (which == spamIndex2) {
                                    reportUser(userId, message.getTopic(), UserCrime.SPAM);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    private boolean isSelfMarked(List<DoneMark> doneMarks) {
        // Returns at the first mark made by the current user; an empty list gives false. The list
        // itself must not be null, since the loop would throw.
        for (DoneMark doneMark : doneMarks) {
            if (MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private void reportUser(String userId, String topic, UserCrime crime) {
        // Reporting needs the user to be known in the local database; otherwise a short toast is
        // shown and nothing is sent.
        if (userId == null || DbManager.getInstance().getUser(userId) == null) {
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
            return;
        }
        UserMessagesManager.reportUser(null, userId, topic, crime);
    }

    private void showUserProfile(String userId) {
        // The same local lookup guards the profile screen, so it is never opened for a user id
        // that cannot be resolved.
        if (userId == null || DbManager.getInstance().getUser(userId) == null) {
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
            return;
        }
        Intent intent2 = new Intent(SearchMessagesActivity.this, UserProfileActivity.class);
        intent2.putExtra("userId", userId);
        startActivity(intent2);
    }

    private void forwardMessage(String id) {
        // The forward screen receives only the message id, under the "id" extra, and loads the
        // message itself.
        Intent intent = new Intent(SearchMessagesActivity.this, ForwardMessageActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    private void saveMediaPublic(MediaMessage mediaMessage) {
        // Copies the chat's cached media file to the storage path built with the flag set to true.
        // A missing source does nothing, and a copy failure is only printed.
        if (MediaUtils.fileExists(MediaUtils.getChatMessageGetUrl(
                mediaMessage.getMediaSrc(), mediaMessage.getTopic()))) {
            try {
                DataUtils.copyFile(MediaUtils.getChatMessageGetUrl(mediaMessage.getMediaSrc(),
                        mediaMessage.getTopic()), MediaUtils.Storage.getMediaMessageStoragePath(
                        mediaMessage, true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void reloadMedia(final MediaMessage msg) {
        if (msg != null) {
            // Glide requires disk-cache clearing off the main thread and memory clearing on it,
            // which is why the two calls are split between doInBackground and onPostExecute.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Glide.get(MyApplication.Companion.getContext()).clearDiskCache();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    Glide.get(MyApplication.Companion.getContext()).clearMemory();
                    // The status is set and saved before the row refresh, so the adapter redraws
                    // the row as downloading. The local file is deleted first, so the download
                    // starts clean.
                    msg.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    MediaUtils.Storage.deleteFileOrFolder(MediaUtils.Storage.getMediaMessageStoragePath(msg,
                            false));
                    DbChatsManager.insertMessage(msg);
                    ((SearchMessagesAdapter) mRecyclerView.getAdapter()).updateMessage(msg.getId());
                    // The final true argument is passed through to MediaManager's download call
                    // unchanged.
                    MediaManager.getInstance().downloadChatMedia(msg.getMediaSrc(), msg.getId(),
                            msg.getTopic(), true);
                }
            }.execute();
        }
    }

    private void resendMessage(CommMessage message) {
        if (message instanceof MediaMessage) {
            MediaMessage mediaMessage = (MediaMessage) message;
            // A media message still marked as uploading is reset to not uploaded and saved, so the
            // send below starts from a consistent stored state.
            if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.UPLOADING) {
                mediaMessage.setDownloadStatus(MediaDownloadStatus.NOT_UPLOADED);
                DbChatsManager.insertMessage(message);
            }
        }
        // Sending is only attempted while connected; offline, a no-connection error is shown and
        // the message stays pending.
        if (ConnectionDetector.isConnected()) {
            MyMessageManager.getInstance().sendPendingMessage(null, message);
        } else {
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                    StatusCode.NO_CONNECTION, MessageType.UNKNOWN);
        }
    }

    private void bindMessageUpdatedReceiver() {
        if (mMessageUpdatedReceiver == null) {
            mMessageUpdatedReceiver = new MessageUpdatedReceiver();
            mMessageUpdatedReceiver.registerHandler(this);
            // The action is the company prefix plus a fixed suffix, so only update broadcasts for
            // the current company's prefix reach this receiver.
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mMessageUpdatedReceiver, new IntentFilter(MyCompanyManager.getInstance().getPrefix()
                            + "MESSAGE_UPDATED_INTENT"));
        }
    }

    private void unbindMessageUpdatedReceiver() {
        if (mMessageUpdatedReceiver != null) {
            // The handler is detached before the receiver is unregistered, and the field is
            // cleared so the next resume registers a fresh receiver.
            mMessageUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(
                    mMessageUpdatedReceiver);
            mMessageUpdatedReceiver = null;
        }
    }

    @Override
    public void handleMessageUpdated(final String id, String topic) {
        // Receiver callbacks may arrive off the UI thread, while adapter changes must run on it,
        // so the row refresh is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSearchMessagesAdapter.updateMessage(id);
            }
        });
    }

    protected class OnForwardClickListener implements View.OnClickListener {
        public OnForwardClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Rows store their message id as a view tag under the key R.string.tag_msg_id; the
            // forward screen is only opened when that id still resolves to a stored message.
            String messageId = (String) v.getTag(R.string.tag_msg_id);
            CommMessage message = DbChatsManager.getMessage(messageId);
            if (message != null) {
                Intent intent = new Intent(SearchMessagesActivity.this, ForwardMessageActivity.class);
                intent.putExtra("id", messageId);
                startActivity(intent);
            }
        }
    }

    public class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Image requests are paused during any vertical movement and resumed when a scroll
            // step has no vertical change, so decoding does not compete with scrolling.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            // Resuming again when scrolling settles ensures requests paused during a fling are
            // always restarted, even if no zero-movement step was reported.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
}
