/*
 * Receives content shared into the app and forwards it to members of one peer group that the user
 * picks. onCreate sorts the incoming intent extras, or the saved state, into five lists by MIME
 * type. It then loads the group's entries minus the own user, puts a synthetic "all" entry in
 * front, and shows them in a RecyclerView whose touch listener toggles entries in mSelectedGroups.
 * The Done view appears once an entry is selected, and its click sends every collected text and
 * file to the topic of every selected entry, then finishes. An error receiver is registered in
 * onResume and released in onPause.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.ShareHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToPeerGroupsAdapter;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class ShareToPeerGroupActivity extends BaseActivity implements View.OnClickListener, ErrorMessageHandler {

    private PeerGroup mPeerGroup;
    /**
     * Topic id of the group, taken from the "topic" extra or from saved state; when it is null,
     * onCreate sets up no list, no Done button and no toolbar.
     */
    private String mPeerGroupId;

    private ShareToPeerGroupsAdapter mAdapter;
    private ErrorMessageReceiver mErrorRcv;

    private View mDoneButton;
    private boolean mIsMultiSelect = false;
    /**
     * The adapter highlights the entries in this list. The first long press may replace it with a
     * fresh list, so refreshAdapter hands the current reference back to the adapter each time.
     */
    private List<PeerGroupEntry> mSelectedGroups = new ArrayList<>();

    private List<PeerGroupEntry> mAllEntries;
    private String mAction;
    private String mType;

    /**
     * Content to send, filled once in onCreate and kept across recreation by onSaveInstanceState;
     * onClick sends each list to every selected entry.
     */
    private List<String> texts = new ArrayList<>();
    private List<String> gifPaths = new ArrayList<>();
    private List<String> imagePaths = new ArrayList<>();
    private List<String> videoPaths = new ArrayList<>();
    private List<String> filePaths = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_groups);

        // When ShareHelper.currentlyInMessageActivity() reports true, the activity closes at once,
        // without parsing the intent or building the list.
        if (ShareHelper.currentlyInMessageActivity()) {
            finish();
        } else {

            mPeerGroupId = null;
            // A fresh start parses the share intent; a recreated activity instead refills the five
            // lists from the bundle that onSaveInstanceState wrote.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mPeerGroupId = extras.getString("topic", null);
                    mAction = extras.getString("action", null);
                    mType = extras.getString("type", null);

                    // For a single item the MIME type picks the list. "image/gif" is tested before
                    // the "image/" prefix, because otherwise GIFs would land in imagePaths. For
                    // example, "image/png" goes to imagePaths and "application/pdf" goes to
                    // filePaths.
                    if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
                        if (mType.equals("text/plain")) {
                            texts.add(extras.getString(Intent.EXTRA_TEXT));
                        } else if (mType.equals("image/gif")) {
                            gifPaths.add(extras.getString(Intent.EXTRA_STREAM));
                        } else if (mType.startsWith("image/")) {
                            imagePaths.add(extras.getString(Intent.EXTRA_STREAM));
                        } else if (mType.startsWith("video/")) {
                            videoPaths.add(extras.getString(Intent.EXTRA_STREAM));
                        } else {
                            filePaths.add(extras.getString(Intent.EXTRA_STREAM));
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(mAction)) {
                        // Handle multiple items being sent
                        if (mType != null) {
                            if (mType.equals("image/gif")) {
                                gifPaths.addAll(extras.getStringArrayList(Intent.EXTRA_STREAM));
                            } else if (mType.startsWith("image/")) {
                                imagePaths.addAll(extras.getStringArrayList(Intent.EXTRA_STREAM));
                            } else if (mType.startsWith("video/")) {
                                videoPaths.addAll(extras.getStringArrayList(Intent.EXTRA_STREAM));
                            } else {
                                // For any other shared type, the stream is read as Uri objects,
                                // and each one gets its own MIME lookup and path resolution. A
                                // mixed batch of a photo and a PDF therefore splits into
                                // imagePaths and filePaths. mType is overwritten for each item and
                                // ends up holding the last item's type.
                                for (Uri uri: extras.<Uri>getParcelableArrayList(Intent.EXTRA_STREAM)) {
                                    mType = RealPathUtil.getMimeType(uri);
                                    // The constant is compared first and the later branches check
                                    // for null, so a Uri with no known type falls through to
                                    // filePaths.
                                    if ("image/gif".equals(mType)) {
                                        gifPaths.add(RealPathUtil.getFilePathFromURI(uri));
                                    } else if (mType != null && mType.startsWith("image/")) {
                                        imagePaths.add(RealPathUtil.getFilePathFromURI(uri));
                                    } else if (mType != null && mType.startsWith("video/")) {
                                        videoPaths.add(RealPathUtil.getFilePathFromURI(uri));
                                    } else {
                                        filePaths.add(RealPathUtil.getFilePathFromURI(uri));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                mPeerGroupId = savedInstanceState.getString("topic");
                // These calls rely on onSaveInstanceState having stored all five keys; a missing
                // key would pass null to addAll.
                texts.addAll(savedInstanceState.getStringArrayList("texts"));
                gifPaths.addAll(savedInstanceState.getStringArrayList("gifs"));
                imagePaths.addAll(savedInstanceState.getStringArrayList("images"));
                videoPaths.addAll(savedInstanceState.getStringArrayList("videos"));
                filePaths.addAll(savedInstanceState.getStringArrayList("files"));
            }

            mPeerGroupId = null;
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mPeerGroupId = extras.getString("topic", null);
                }
            } else {
                mPeerGroupId = savedInstanceState.getString("topic");
            }

            // Without a group id nothing below runs: no list, Done button, touch listener or
            // toolbar is set up.
            if (mPeerGroupId != null) {
                mPeerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
                mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);


                // all group users without me
                for (int i = 0; i < mAllEntries.size(); i++) {
                    if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                        mAllEntries.remove(i);
                        break;
                    }
                }

                // Adds a synthetic first entry whose user id and detail topic are "all", labelled
                // with the overview string and reusing the group of the first remaining entry. It
                // is added only when at least one other member remains, since get(0) needs an
                // element.
                if (mAllEntries.size() > 0) {
                    mAllEntries.add(0, new PeerGroupEntry(new AdminPeerGroupDetail(mPeerGroupId, "all"), mAllEntries.get(0).getGroup(), new User("all", MyApplication.Companion.getContext().getString(R.string.overview), null, null, null, UserType.USER, -1L, UserRole.USER, "", "", UserState.ABSENT, null, null)));
                }

                mDoneButton = findViewById(R.id.done_layout);
                mDoneButton.setOnClickListener(this);
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.groups_recycler_view);
                recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
                // With no item animator, notifyDataSetChanged in refreshAdapter redraws the
                // toggled highlight without change animations.
                recyclerView.setItemAnimator(null);

                // The adapter receives the same list objects that onItemClicked later changes.
                mAdapter = new ShareToPeerGroupsAdapter(mAllEntries, mSelectedGroups);
                recyclerView.setAdapter(mAdapter);

                RecyclerItemClickListener.OnItemClickListener listener = new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        onItemClicked(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // The first long press switches to multi-select and starts an empty
                        // selection list; later long presses toggle the pressed entry just as a
                        // tap does.
                        if (!mIsMultiSelect) {
                            mSelectedGroups = new ArrayList<>();
                            mIsMultiSelect = true;
                        }
                        onItemClicked(position);
                    }
                };
                RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(this, recyclerView, listener);
                recyclerView.addOnItemTouchListener(recyclerItemClickListener);

                initAppBar();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is created on every resume and released in onPause, so error broadcasts
        // reach this screen only while it is in the foreground.
        bindErrorReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mPeerGroupId);
        // Each list is copied into an ArrayList because Bundle.putStringArrayList takes that type.
        outState.putStringArrayList("texts", new ArrayList<>(texts));
        outState.putStringArrayList("gifs", new ArrayList<>(gifPaths));
        outState.putStringArrayList("images", new ArrayList<>(imagePaths));
        outState.putStringArrayList("videos", new ArrayList<>(videoPaths));
        outState.putStringArrayList("files", new ArrayList<>(filePaths));
    }

    @Override
    protected void onPause() {
        unbindErrorReceiver();
        super.onPause();
    }

    /**
     * Toggles the entry at the given adapter position, using PeerGroupEntry equality. Tapping
     * position 0 (the "all" entry) once selects it, and tapping it again deselects it. The Done
     * view is shown while one or more entries are selected and hidden when the selection becomes
     * empty.
     */
    private void onItemClicked(int position) {
        if (mSelectedGroups.contains(mAllEntries.get(position))) {
            mSelectedGroups.remove(mAllEntries.get(position));
        } else {
            mSelectedGroups.add(mAllEntries.get(position));
        }
        if (mSelectedGroups.size() > 0) {
            mDoneButton.setVisibility(View.VISIBLE);
        } else {
            mDoneButton.setVisibility(View.GONE);
        }
        refreshAdapter();
    }

    private void refreshAdapter() {
        // The current field is passed each time because a long press may have replaced
        // mSelectedGroups with a new list instance.
        mAdapter.setSelectedGroups(mSelectedGroups);
        mAdapter.setGroups(mAllEntries);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);

        getSupportActionBar().setTitle(R.string.groups);

        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.groups);
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen; nothing is sent to the entries selected so far.
        finish();
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        // Listens for the company-prefixed ERROR_INTENT action; the filter priority of 1000 sets
        // this receiver's rank in the ordered local broadcast delivery.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        // The null check makes repeated calls do nothing, and clearing the field keeps a pause
        // without a prior bind from touching the manager.
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleErrorMessage(StatusCode code, MessageType type) {
        // no message type needs any handling here
        switch (type) {
        }
    }


    /**
     * Sends every collected item to every selected entry, addressed by the entry's detail topic.
     * For example, 2 selected entries, 1 text and 3 images give 2 text messages and 6 image
     * messages.
     */
    @Override
    public void onClick(View v) {

        for (PeerGroupEntry entry : mSelectedGroups) {
            for (String text : texts) {
                ChatMessageManager.sendTextMessage(null, CommMessageHelper.createNewTextMessage(text, entry.getDetail().getTopic(), null));
            }
            for (String path : gifPaths) {
                // Each GIF is copied into the cache directory under a random 12-character name
                // plus ".gif", once per selected entry. It is then sent from that copy as
                // MessageType.IMAGE. When copyFile reports failure, the GIF is skipped for that
                // entry.
                String randomName = CryptoHelper.getRandomString(12) + ".gif";
                File source = new File(path);
                File destination = new File(MyApplication.Companion.getContext().getCacheDir(), randomName);
                if (destination.exists()) {
                    MyApplication.Companion.getContext().deleteFile(randomName);
                }
                boolean success = DataUtils.copyFile(source, destination);
                if (success) {
                    MediaMessage media = MediaUtils.getMediaMessage(
                            destination.getAbsolutePath(),
                            MessageType.IMAGE,
                            entry.getDetail().getTopic(),
                            RealPathUtil.getFilenameFromPath(destination.getAbsolutePath()),
                            null,
                            ""
                    );
                    // The message is stored first, so that its database id is set on it before
                    // MediaManager sends it.
                    String id = DbChatsManager.insertMessage(media);
                    media.setId(id);
                    MediaManager.getInstance().sendMediaMessage(media, null);
                }
            }
            // Images, videos and files are sent from their original paths without copying; the
            // three loops differ only in the MessageType they pass.
            for (String path : imagePaths) {
                MediaMessage media = MediaUtils.getMediaMessage(
                        path,
                        MessageType.IMAGE,
                        entry.getDetail().getTopic(),
                        RealPathUtil.getFilenameFromPath(path),
                        null,
                        ""
                );
                String id = DbChatsManager.insertMessage(media);
                media.setId(id);
                MediaManager.getInstance().sendMediaMessage(media, null);
            }
            for (String path : videoPaths) {
                MediaMessage media = MediaUtils.getMediaMessage(
                        path,
                        MessageType.VIDEO,
                        entry.getDetail().getTopic(),
                        RealPathUtil.getFilenameFromPath(path),
                        null,
                        ""
                );
                String id = DbChatsManager.insertMessage(media);
                media.setId(id);
                MediaManager.getInstance().sendMediaMessage(media, null);
            }
            for (String path : filePaths) {
                MediaMessage media = MediaUtils.getMediaMessage(
                        path,
                        MessageType.FILE,
                        entry.getDetail().getTopic(),
                        RealPathUtil.getFilenameFromPath(path),
                        null,
                        ""
                );
                String id = DbChatsManager.insertMessage(media);
                media.setId(id);
                MediaManager.getInstance().sendMediaMessage(media, null);
            }
        }

        // Finishes right after the send calls return.
        finish();
    }

    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks that carry the child
     * view and its adapter position.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);

            public void onItemLongClick(View view, int position);
        }

        private GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            // onSingleTapUp returns true, so the detector's onTouchEvent returns true only for the
            // up event of a tap, and that is the signal onInterceptTouchEvent uses to fire
            // onItemClick.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are matched to an item by their coordinates; presses between or
                    // outside items find no child and are ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        mListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // Because of the short-circuit, the gesture detector only sees events that land on a
            // child view while a listener is set, and this applies to long-press detection too.
            View childView = view.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }

            // Never intercepts, so the RecyclerView still scrolls and its items still receive
            // their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

}
