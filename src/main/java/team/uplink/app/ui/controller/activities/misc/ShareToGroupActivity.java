/*
 * Receives content shared into the app through a send or send-multiple intent, sorts it by MIME
 * type into text, GIF, image, video and file lists, and drops file URIs that resolve inside the
 * app's own data directory. It then shows the stored groups so the user can pick targets. Tapping
 * a peer group the current user does not own hands the content to ShareToPeerGroupActivity; any
 * other tap toggles the group's selection. The done button sends every collected item to every
 * selected group, opens the first selected group's chat and finishes. An error receiver is
 * registered only between onResume and onPause.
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
import java.io.IOException;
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
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToGroupsAdapter;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class ShareToGroupActivity extends BaseActivity implements View.OnClickListener, ErrorMessageHandler {

    /**
     * Receives the same group and selection lists, and refreshAdapter hands them over again
     * whenever the selection changes.
     */
    private ShareToGroupsAdapter mAdapter;
    /**
     * Read only by the long-press handler: the first long press swaps in a fresh selection list
     * and sets this flag, and later long presses keep that list.
     */
    private boolean mIsMultiSelect = false;
    /**
     * Filled from the database in onCreate; positions reported by the RecyclerView index into this
     * list.
     */
    private List<Group> mGroups = new ArrayList<>();
    private List<Group> mSelectedGroups = new ArrayList<>();
    /**
     * Shown while at least one group is selected and hidden when the selection becomes empty.
     */
    private View mDoneButton;

    private ErrorMessageReceiver mErrorRcv;

    /**
     * mType starts as the intent's MIME type, but the mixed-content branch rewrites it, so it may
     * differ from what the sender declared.
     */
    private String mAction, mType;
    /**
     * Each list holds items in arrival order and is sent in full to each selected group; fileUris
     * is filled only by the send-multiple branch for generic types.
     */
    private ArrayList<String> texts = new ArrayList<>();
    private ArrayList<String> gifPaths = new ArrayList<>();
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<String> videoPaths = new ArrayList<>();
    private ArrayList<String> filePaths = new ArrayList<>();
    private ArrayList<Uri> fileUris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_groups);

        // When ShareHelper reports a message screen is current, the activity finishes at once
        // without reading the intent or setting up any views.
        if (!ShareHelper.currentlyInMessageActivity()) {

            Intent intent = getIntent();
            mAction = intent.getAction();
            mType = intent.getType();

            if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
                if ("text/plain".equals(mType)) {
                    texts.add(intent.getStringExtra(Intent.EXTRA_TEXT));
                } else if (mType.equals("image/gif")) {
                    Uri gifUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // A URI that resolves inside the app's data directory is skipped, so nothing
                    // is added for it and the list stays empty.
                    if (!isAppPrivateFile(gifUri)) {
                        gifPaths.add(RealPathUtil.getFilePathFromURI(gifUri));
                    }
                } else if (mType.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (!isAppPrivateFile(imageUri)) {
                        imagePaths.add(RealPathUtil.getFilePathFromURI(imageUri));
                    }
                } else if (mType.startsWith("video/")) {
                    Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (!isAppPrivateFile(videoUri)) {
                        videoPaths.add(RealPathUtil.getFilePathFromURI(videoUri));
                    }
                } else {
                    Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (!isAppPrivateFile(fileUri)) {
                        filePaths.add(RealPathUtil.getFilePathFromURI(fileUri));
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(mAction) && mType != null) {
                if (mType.equals("image/gif")) {
                    ArrayList<Uri> gifUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // A send-multiple intent without a stream list leaves the GIF list empty
                    // rather than failing.
                    if (gifUris != null) {
                        for (Uri uri : gifUris) {
                            if (isAppPrivateFile(uri)) {
                                continue;
                            }
                            gifPaths.add(RealPathUtil.getFilePathFromURI(uri));
                        }
                    }
                } else if (mType.startsWith("image/")) {
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    for (Uri uri : imageUris != null ? imageUris : new ArrayList<Uri>()) {
                        if (isAppPrivateFile(uri)) {
                            continue;
                        }
                        imagePaths.add(RealPathUtil.getFilePathFromURI(uri));
                    }
                } else if (mType.startsWith("video/")) {
                    ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    for (Uri uri : videoUris != null ? videoUris : new ArrayList<Uri>()) {
                        if (isAppPrivateFile(uri)) {
                            continue;
                        }
                        videoPaths.add(RealPathUtil.getFilePathFromURI(uri));
                    }
                } else {
                    ArrayList<Uri> sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    fileUris = new ArrayList<>();
                    for (Uri fileUri : sharedUris != null ? sharedUris : new ArrayList<Uri>()) {
                        if (isAppPrivateFile(fileUri)) {
                            continue;
                        }
                        fileUris.add(fileUri);
                        // A URI whose MIME type cannot be found gives null here and falls through
                        // to the file list.
                        mType = RealPathUtil.getMimeType(fileUri);
                        if ("image/gif".equals(mType)) {
                            gifPaths.add(RealPathUtil.getFilePathFromURI(fileUri));
                        } else if (mType != null && mType.startsWith("image/")) {
                            imagePaths.add(RealPathUtil.getFilePathFromURI(fileUri));
                        } else if (mType != null && mType.startsWith("video/")) {
                            videoPaths.add(RealPathUtil.getFilePathFromURI(fileUri));
                        } else {
                            filePaths.add(RealPathUtil.getFilePathFromURI(fileUri));
                        }
                    }
                    // mixed content: fall back to a generic mime type so the files are forwarded in bulk
                    mType = "*/*";
                }
            }

            mDoneButton = findViewById(R.id.done_layout);
            mDoneButton.setOnClickListener(this);

            RecyclerView groups = findViewById(R.id.groups_recycler_view);
            groups.setLayoutManager(new WrapContentLinearLayoutManager(this));
            // With no item animator, the full notifyDataSetChanged refresh redraws rows without
            // change animations.
            groups.setItemAnimator(null);

            mGroups = DbManager.getInstance().getGroups();
            mAdapter = new ShareToGroupsAdapter(mGroups, mSelectedGroups);
            groups.setAdapter(mAdapter);

            // Taps and long presses are routed by RecyclerItemClickListener, because the rows
            // themselves register no click handlers here.
            groups.addOnItemTouchListener(new RecyclerItemClickListener(this, groups,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        onItemClicked(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        if (!mIsMultiSelect) {
                            mSelectedGroups = new ArrayList<>();
                            mIsMultiSelect = true;
                        }
                        onItemClicked(position);
                    }
                }));

            initAppBar();

        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindErrorReceiver();
    }

    @Override
    protected void onPause() {
        unbindErrorReceiver();

        super.onPause();
    }

    private void onItemClicked(int position) {

        // A peer group owned by someone else cannot be selected; the content is forwarded to
        // ShareToPeerGroupActivity along with the topic, action and type.
        if (mGroups.get(position).getGroupType() == GroupType.PEER &&
            !MyUserManager.getInstance().isMyUserId(mGroups.get(position).getOwnerId())) {
            Intent intent = new Intent(MyApplication.Companion.getContext(), ShareToPeerGroupActivity.class);
            intent.putExtra("topic", mGroups.get(position).getTopic());
            intent.putExtra("action", mAction);
            intent.putExtra("type", mType);

            // A single send forwards only the first entry of the matching list, as a path string
            // in EXTRA_STREAM rather than a Uri.
            if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
                if (mType.equals("text/plain") && texts.size() > 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, texts.get(0));
                } else if (mType.equals("image/gif") && gifPaths.size() > 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, gifPaths.get(0));
                } else if (mType.startsWith("image/") && imagePaths.size() > 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, imagePaths.get(0));
                } else if (mType.startsWith("video/") && videoPaths.size() > 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, videoPaths.get(0));
                } else if (filePaths.size() > 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, filePaths.get(0));
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(mAction) && mType != null) {
                if (mType.equals("image/gif") && gifPaths.size() > 0) {
                    intent.putStringArrayListExtra(Intent.EXTRA_STREAM, gifPaths);
                } else if (mType.startsWith("image/") && imagePaths.size() > 0) {
                    intent.putStringArrayListExtra(Intent.EXTRA_STREAM, imagePaths);
                } else if (mType.startsWith("video/")) {
                    intent.putStringArrayListExtra(Intent.EXTRA_STREAM, videoPaths);
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                }
            }
            startActivity(intent);

        } else {
            // Toggling depends on Group equality: a second tap on the same row removes the group
            // it added.
            if (mSelectedGroups.contains(mGroups.get(position))) {
                mSelectedGroups.remove(mGroups.get(position));
            } else {
                mSelectedGroups.add(mGroups.get(position));
            }
            if (mSelectedGroups.size() > 0) {
                mDoneButton.setVisibility(View.VISIBLE);
            } else {
                mDoneButton.setVisibility(View.GONE);
            }
            refreshAdapter();
        }
    }

    /**
     * Returns true only for file-scheme URIs whose canonical path is the app data directory or
     * lies beneath it. Content URIs and null input return false, so they pass. With dataDir
     * "/data/user/0/pkg", "/data/user/0/pkg/files/a.jpg" matches, while "/data/user/0/pkg2/a.jpg"
     * does not, because the separator is appended before the prefix test.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." segments and symbolic links before the comparison, so a
            // path that only looks external cannot slip past the prefix check.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If the path cannot be resolved, the URI is treated as private and skipped.
            return true;
        }
    }


    /**
     * Both lists are passed again because the long-press handler may have replaced mSelectedGroups
     * with a new list object.
     */
    private void refreshAdapter() {
        mAdapter.setSelectedGroups(mSelectedGroups);
        mAdapter.setGroups(mGroups);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);
        // The title is set here as well as in initAppBar, so it still shows after the menu is
        // inflated.
        getSupportActionBar().setTitle(R.string.groups);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.groups);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity without running any send.
        finish();
    }

    /**
     * Turns raw touch events into row taps and long presses, using a GestureDetector to tell them
     * apart.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
            void onItemLongClick(View view, int position);
        }

        private GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true on single tap-up makes the detector report the tap to
                    // onInterceptTouchEvent, which then fires onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press that ends between rows finds no child and fires no callback.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        mListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // The detector only sees events over a child while a listener is set, because of the
            // short-circuit order; events elsewhere never reach it.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Returning false leaves the touch stream with the RecyclerView, so scrolling still
            // works alongside tap detection.
            return false;
        }

        @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }
        public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) {}
    }

    // region - ErrorMessageReceiver

    private void bindErrorReceiver() {
        // A new receiver is created on each resume and paired with the unregister in onPause; the
        // action name combines the company prefix with "ERROR_INTENT".
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter errorFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        // The filter priority is set to 1000 for the order-enabled broadcast manager.
        errorFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, errorFilter);
    }

    private void unbindErrorReceiver() {
        // Nothing is done if no receiver is bound, and the field is cleared so a repeated pause
        // does not unregister twice.
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * The handler is registered only so this screen takes part in error delivery while resumed;
     * every message type reaches the default case.
     */
    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType type) {
        // errors are ignored on this screen
        switch (type) {
            default:
                break;
        }
    }

    // endregion


    // region - Send
    @Override
    public void onClick(View v) {
        // Sends every collected item to every selected group, in selection order. For example, two
        // groups with one text and three images give two text messages and six media messages.
        if (mSelectedGroups != null && mSelectedGroups.size() > 0) {
            for (Group group : mSelectedGroups) {
                for (String text : texts) {
                    ChatMessageManager.sendTextMessage(null,
                        CommMessageHelper.createNewTextMessage(text, group.getTopic(), null));
                }
                for (String path : gifPaths) {
                    // Each group gets its own copy of each GIF in the cache directory, under a
                    // random 12-character name ending in ".gif".
                    String fileName = CryptoHelper.getRandomString(12) + ".gif";
                    File gifFile = new File(path);
                    File destinationFile = new File(MyApplication.Companion.getContext().getCacheDir(), fileName);
                    if (destinationFile.exists()) {
                        MyApplication.Companion.getContext().deleteFile(fileName);
                    }
                    // A GIF is sent only if its copy succeeds; a failed copy skips that GIF for
                    // that group without any error.
                    if (DataUtils.copyFile(gifFile, destinationFile)) {
                        MediaMessage mediaMessage = MediaUtils.getMediaMessage(destinationFile.getAbsolutePath(), MessageType.IMAGE,
                            group.getTopic(), RealPathUtil.getFilenameFromPath(destinationFile.getAbsolutePath()), null, "");
                        // The message is stored in the database first, so its generated id is set
                        // before MediaManager sends it.
                        mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
                        MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
                    }
                }
                for (String path : imagePaths) {
                    // Images, videos and files are sent from their original paths with no copy,
                    // using the file name taken from each path.
                    MediaMessage mediaMessage = MediaUtils.getMediaMessage(path, MessageType.IMAGE,
                        group.getTopic(), RealPathUtil.getFilenameFromPath(path), null, "");
                    mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
                    MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
                }
                for (String path : videoPaths) {
                    MediaMessage mediaMessage = MediaUtils.getMediaMessage(path, MessageType.VIDEO,
                        group.getTopic(), RealPathUtil.getFilenameFromPath(path), null, "");
                    mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
                    MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
                }
                for (String path : filePaths) {
                    MediaMessage mediaMessage = MediaUtils.getMediaMessage(path, MessageType.FILE,
                        group.getTopic(), RealPathUtil.getFilenameFromPath(path), null, "");
                    mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
                    MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
                }
            }

            // After sending, the chat for the first selected group is opened and this screen
            // finishes, so the share screen is not left behind on the back stack.
            goToGroupActivity(mSelectedGroups.get(0));

            finish();
        }
    }

    /**
     * Opens the messaging screen that matches the group type: a peer group the user owns opens its
     * chat, while one owned by someone else opens PeerGroupsActivity. A null group or any other
     * type opens nothing.
     */
    private void goToGroupActivity(Group group) {
        if (group != null) {
            switch (group.getGroupType()) {
                case USER:
                    Intent intent = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                    break;
                case PEER:
                    if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);
                    } else {
                        intent = new Intent(MyApplication.Companion.getContext(), PeerGroupsActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);
                    }
                    break;
                case TAG:
                    intent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                    break;
                case ONE_ON_ONE:
                    intent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                    break;
            }
        }
    }

    // endregion
}
