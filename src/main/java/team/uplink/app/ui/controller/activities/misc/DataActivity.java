/*
 * The documents screen. Without extras it starts at the user's root tags, shown as folders; a
 * DATA custom link opens it at one tag (extras "tag" and "title") and keeps the user inside that
 * tag. Each folder shows its child tags, then the documents the server lists for the tag
 * (DataManager.getData, answered through GET_DATA_INTENT). Tapping a document downloads it once
 * (GetDataTask) and opens it: PDFs in PdfActivity, anything else in another app. A long tap lets a
 * user who may delete remove the document over HTTPS; the server's push then takes it off the list.
 * Receivers are bound in onResume and unbound in onPause.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.asynctasks.GetDataTask;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.DataManager;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.DataType;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.data.DataCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.data.DataDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.data.GetDataReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.data.DataCreatedHandler;
import team.uplink.app.mqtt.handler.data.DataDeletedHandler;
import team.uplink.app.mqtt.handler.data.GetDataHandler;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.misc.DataAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Every handler interface here is fed by one receiver bound in onResume. Each callback passes its
 * view work to runOnUiThread, so it runs on the main thread whichever thread delivers it.
 * mCurrentTag, mCurrentFolders and mDownloadingData are the state these callbacks share with the
 * click and swipe listeners.
 */
public class DataActivity extends BaseActivity implements GetDataHandler, DataCreatedHandler,
        DataDeletedHandler, FileStoredHandler, FileStoredErrorHandler, ErrorMessageHandler {

    /**
     * Milliseconds (10 seconds) the refresh indicator may spin after a documents request. After
     * that, mRefreshTimeout stops it if neither handleData nor handleErrorMessage already did.
     */
    private static final long REFRESH_TIMEOUT = 10000;

    private RecyclerView mRecyclerView;
    private DataAdapter mDataAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyView;
    /**
     * Created in onResume and dropped in onPause, so a swipe can only start a load while the
     * receivers that take the answer are bound.
     */
    private DataSwipeRefreshListener mSwipeRefreshListener;

    /**
     * True when opened from a custom link: the screen starts at mRootTagId and stays below it.
     */
    private boolean mIsCustomLink;
    /**
     * Tag id from the "tag" extra; it is non-null exactly when mIsCustomLink is true.
     */
    private String mRootTagId;
    /**
     * Optional "title" extra, used as the bar title while the custom link's own tag is open.
     */
    private String mTitle;
    /**
     * The folder shown; null for the user's root tags.
     */
    private Tag mCurrentTag;
    /**
     * Child tags of mCurrentTag, kept so handleData can rebuild the list with these folders first
     * and the server's documents after them.
     */
    private List<Tag> mCurrentFolders = new ArrayList<>();
    /**
     * The document being downloaded, opened once it is stored.
     */
    private Data mDownloadingData;

    /* Broadcast Receivers */
    private GetDataReceiver mGetDataReceiver;
    private DataCreatedReceiver mDataCreatedReceiver;
    private DataDeletedReceiver mDataDeletedReceiver;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * Stops the refresh indicator when the server has not answered in time.
     */
    private final Runnable mRefreshTimeout = new Runnable() {
        @Override
        public void run() {
            // The isRefreshing guard makes a timeout that fires after the answer a no-op.
            // checkEmpty then shows the empty text if nothing arrived.
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
                checkEmpty();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        // Missing extras, or extras without "tag", leave mRootTagId null, which selects the normal
        // mode starting at the user's root tags.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRootTagId = extras.getString("tag", null);
            mTitle = extras.getString("title", null);
        }
        mIsCustomLink = mRootTagId != null;
        if (mIsCustomLink) {
            mCurrentTag = TagsHelper.getTag(mRootTagId);
            // When the linked tag is unknown locally, a Tag is built from the extras alone so the
            // server can still be asked for its documents. An absent title becomes an empty name.
            if (mCurrentTag == null) {
                mCurrentTag = new Tag(mRootTagId, mTitle != null ? mTitle : "", null, null);
            }
        }

        // The adapter is told whether it serves a custom link; DataClickListener routes its taps
        // back into this activity.
        mDataAdapter = new DataAdapter(new DataClickListener(), mIsCustomLink);
        mRecyclerView = (RecyclerView) findViewById(R.id.data_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mRecyclerView.setAdapter(mDataAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.data_srl);
        mEmptyView = (TextView) findViewById(R.id.data_empty_tv);

        // initAppBar sets the title from mCurrentTag, so it must run after the custom-link tag is
        // resolved above.
        initAppBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are bound before showFolder sends its request, so the answer cannot arrive
        // while nobody listens.
        bindGetDataReceiver();
        bindDataCreatedReceiver();
        bindDataDeletedReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        bindErrorReceiver();

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new DataSwipeRefreshListener();
        }
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // answers that came while paused were missed: load the folder again
        mDownloadingData = null;
        // Clearing mDownloadingData also lifts the block on document taps, which the click
        // listener keeps while a download is pending. showFolder then reloads both folders and
        // documents.
        showFolder(mCurrentTag);
    }

    @Override
    protected void onPause() {
        // Receivers go first so no callback reaches a paused screen. The pending timeout is
        // removed because the indicator is reset here anyway.
        unbindGetDataReceiver();
        unbindDataCreatedReceiver();
        unbindDataDeletedReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        unbindErrorReceiver();
        mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
        mSwipeRefreshLayout.setRefreshing(false);
        // Detaching the listener stops a swipe from sending a request while no receiver can take
        // the answer; onResume creates a new one.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mDataAdapter != null) {
            // Detaches the click listener from the adapter; DataClickListener is an inner class
            // and so refers to this activity.
            mDataAdapter.removeListener();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen from any folder, unlike Back, which climbs one level
        // first.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back leaves a folder first, the screen only at its top folder.
        if (isTopFolder()) {
            finish();
        } else {
            showParentFolder();
        }
    }

    private void initAppBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.data_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateTitle();
    }

    private void updateTitle() {
        if (getSupportActionBar() == null) {
            return;
        }
        // Example: a custom link with title "Forms" on tag T shows "Forms" at T, but the stored
        // tag names in T's subfolders.
        if (mCurrentTag == null) {
            getSupportActionBar().setTitle(R.string.documents);
        } else if (mIsCustomLink && mCurrentTag.getId().equals(mRootTagId) && mTitle != null) {
            getSupportActionBar().setTitle(mTitle);
        } else {
            getSupportActionBar().setTitle(mCurrentTag.getName());
        }
    }

    private boolean isTopFolder() {
        if (mIsCustomLink) {
            // In custom-link mode the link's tag counts as the top, so Back there closes the
            // screen instead of climbing to tags outside the link.
            return mCurrentTag == null || mCurrentTag.getId().equals(mRootTagId);
        }
        return mCurrentTag == null;
    }

    /**
     * Shows the folder's child tags at once and asks the server for the folder's documents.
     */
    private void showFolder(Tag tag) {
        // mCurrentTag is set before anything else because isTopFolder, the title and the request
        // below all read it.
        mCurrentTag = tag;
        mCurrentFolders = getFolders(tag);
        // The list is rebuilt from folders alone, which drops the previous folder's documents. The
        // second argument is true below the top, the case in which checkEmpty counts one extra
        // non-content row.
        mDataAdapter.reset(mCurrentFolders, !isTopFolder());
        updateTitle();

        // Any earlier timeout is removed first so only one is pending; otherwise an old one could
        // stop the indicator while this request is still open.
        mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
        if (ConnectionDetector.isConnected()) {
            mSwipeRefreshLayout.setRefreshing(true);
            mSwipeRefreshLayout.postDelayed(mRefreshTimeout, REFRESH_TIMEOUT);
            // The answer comes back through handleData. At the user's root the tag id sent is
            // null.
            DataManager.getData(null, getCurrentTagId());
        } else {
            // Offline, only the locally known folders are shown and no documents are requested.
            mSwipeRefreshLayout.setRefreshing(false);
        }
        checkEmpty();
    }

    private void showParentFolder() {
        Tag parent = null;
        // The parent is looked up only among the user's own tags, so a parent the user does not
        // have counts as none.
        if (mCurrentTag != null && mCurrentTag.getParent() != null) {
            parent = getMyTag(mCurrentTag.getParent());
        }
        // A custom link never climbs to the user's root: with no known parent it closes the
        // screen. In normal mode a null parent shows the root tags.
        if (parent == null && mIsCustomLink) {
            finish();
            return;
        }
        showFolder(parent);
    }

    /**
     * The user's tags below the given one; the user's root tags for null.
     */
    private List<Tag> getFolders(Tag tag) {
        if (tag == null) {
            return TagsHelper.getMyRootTags();
        }
        List<Tag> folders = new ArrayList<>();
        // A linear scan over all the user's tags that keeps direct children only. Example: tags A,
        // B (parent A) and C (parent B) give [B] for A; C appears once B is opened.
        for (Tag myTag : DbTagsManager.getMyTags(false)) {
            if (tag.getId().equals(myTag.getParent())) {
                folders.add(myTag);
            }
        }
        return folders;
    }

    /**
     * Returns null when the id is not among the user's tags, which includes a null id.
     */
    private Tag getMyTag(String tagId) {
        for (Tag myTag : DbTagsManager.getMyTags(false)) {
            if (myTag.getId().equals(tagId)) {
                return myTag;
            }
        }
        return null;
    }

    private String getCurrentTagId() {
        return mCurrentTag == null ? null : mCurrentTag.getId();
    }

    /**
     * Null-aware equality. Example: with "A" open, "A" matches while null and "B" do not; at the
     * root only null matches.
     */
    private boolean isCurrentTag(String tagId) {
        String currentTagId = getCurrentTagId();
        return currentTagId == null ? tagId == null : currentTagId.equals(tagId);
    }

    private void checkEmpty() {
        // Example: a subfolder with no children or documents has a count of 1, and 1 minus 1 is 0,
        // so it is empty. The empty text still waits until loading has stopped.
        boolean empty = mDataAdapter.getItemCount() - (isTopFolder() ? 0 : 1) <= 0;
        mEmptyView.setVisibility(empty && !mSwipeRefreshLayout.isRefreshing() ? View.VISIBLE : View.GONE);
    }

    /**
     * Deleting is limited to admins; the long-tap handler checks this before offering the dialog.
     */
    private boolean mayDelete() {
        return MyUserManager.getInstance().isAdmin();
    }

    /* Update methods -> callback from service etc. */
    @Override
    public void handleData(final List<Data> data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only items for the folder now open are kept, so a late answer for a folder the
                // user has left adds nothing.
                List<Data> files = new ArrayList<>();
                for (Data item : data) {
                    if (item.getTagId() == null) {
                        // the answer names no tag: it is the folder asked for
                        item.setTagId(getCurrentTagId());
                    }
                    // Entries the server types as FOLDER or BACK are dropped because folders come
                    // from local tags. Everything kept is forced to FILE, the type the long tap
                    // requires before offering delete.
                    if (isCurrentTag(item.getTagId()) && item.getType() != DataType.FOLDER && item.getType() != DataType.BACK) {
                        item.setType(DataType.FILE);
                        files.add(item);
                    }
                }
                // reset followed by update replaces the whole list, so a repeated answer cannot
                // duplicate documents.
                mDataAdapter.reset(mCurrentFolders, !isTopFolder());
                mDataAdapter.update(files);
                // The answer ends the refresh, so the pending timeout is no longer needed.
                mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
                mSwipeRefreshLayout.setRefreshing(false);
                checkEmpty();
            }
        });
    }

    @Override
    public void handleDataCreated(final Data data, String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new document in the open folder reloads the folder from the server rather than
                // inserting the pushed item. Pushes for other folders are ignored.
                if (isCurrentTag(data.getTagId())) {
                    showFolder(mCurrentTag);
                }
            }
        });
    }

    /**
     * DataDeletedReceiver hands over the tag first, then the document's id.
     */
    @Override
    public void handleDataDeleted(final String tagId, final String dataId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the matching row is removed locally. A push for another folder is ignored
                // because that folder reloads whenever it is opened.
                if (dataId != null && isCurrentTag(tagId)) {
                    mDataAdapter.deleteItem(dataId);
                    checkEmpty();
                }
            }
        });
    }

    /**
     * GetDataTask reports the document's id and its tag.
     */
    @Override
    public void handleFileStoredMessage(final String dataId, final String tagId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the download this screen started opens a document. Stores for other ids, or
                // for a download forgotten in onResume, are ignored.
                if (mDownloadingData != null && mDownloadingData.getId().equals(dataId)) {
                    Data data = mDownloadingData;
                    // Clearing this before showData lets the next tap on a document start a new
                    // download.
                    mDownloadingData = null;
                    mSwipeRefreshLayout.setRefreshing(false);
                    showData(data);
                }
            }
        });
    }

    @Override
    public void handleFileStoredErrorMessage(final String dataId, final String tagId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same id match as the stored case; clearing it lets the user tap the document
                // again after the failure.
                if (mDownloadingData != null && mDownloadingData.getId().equals(dataId)) {
                    mDownloadingData = null;
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.file_not_downloaded);
                }
            }
        });
    }

    @Override
    public void handleErrorMessage(final StatusCode statusCode, final MessageType messageType) {
        // Only errors for listing or deleting documents concern this screen; other message types
        // fall through with no effect. The switch runs on the delivering thread, and only the view
        // work is posted.
        switch (messageType) {
            case DATA:
            case DELETE_DATA:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error ends the request, so loading stops and the empty text may
                        // appear before the error is shown.
                        mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
                        mSwipeRefreshLayout.setRefreshing(false);
                        checkEmpty();
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    }
                });
                break;
            default:
        }
    }

    /**
     * Opens a stored document, or downloads it first.
     */
    private void openData(Data data) {
        String path;
        try {
            // The storage path is derived from id and tag. An IllegalArgumentException means no
            // path can be made, so the document can be neither opened nor downloaded.
            path = MediaUtils.Storage.getStoragePath(data.getId(), data.getTagId());
        } catch (IllegalArgumentException e) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.file_not_downloaded);
            return;
        }
        // A stored copy opens at once, even offline. Otherwise GetDataTask downloads it and
        // handleFileStoredMessage opens it.
        if (MediaUtils.fileExists(path)) {
            showData(data);
        } else if (ConnectionDetector.isConnected()) {
            // Set before the task starts so the stored callback can match the id. It also blocks
            // further taps on documents until an answer comes.
            mDownloadingData = data;
            mSwipeRefreshLayout.setRefreshing(true);
            new GetDataTask(data.getId(), data.getTagId()).execute();
        } else {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
        }
    }

    private void showData(Data data) {
        // The MIME type is taken from the document's id. Only "application/pdf" goes to
        // PdfActivity, and only while UiSettings.SHOW_PDF_IN_APP is set.
        String mimeType = DataUtils.getMimeType(data.getId());
        if (UiSettings.SHOW_PDF_IN_APP && "application/pdf".equalsIgnoreCase(mimeType)) {
            Intent pdfIntent = new Intent(this, PdfActivity.class);
            // PdfActivity gets the same id and tag pair that locates the stored file.
            pdfIntent.putExtra("id", data.getId());
            pdfIntent.putExtra("tag", data.getTagId());
            startActivity(pdfIntent);
        } else {
            final Intent fileIntent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the content URI. The FileProvider
            // authority is the package name plus ".provider" and must match the provider declared
            // in the manifest.
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getStoragePath(data.getId(), data.getTagId()))), mimeType);
            try {
                startActivity(fileIntent);
            } catch (ActivityNotFoundException e) {
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_app_for_document);
            }
        }
    }

    private void showDeleteDataDialog(final Data data) {
        // The positive button only sends the delete request. The row stays until the DELETE_DATA
        // push reaches handleDataDeleted; a failure arrives through handleErrorMessage.
        new MaterialDialog.Builder(this)
                .content(String.format(getString(R.string.delete_document_content), data.getId()))
                .positiveText(R.string.delete_document)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog, which) -> DataManager.deleteData(data))
                .show();
    }

    /* Methods for the intents */
    private void bindGetDataReceiver() {
        mGetDataReceiver = new GetDataReceiver();
        mGetDataReceiver.registerHandler(this);
        // The action is the company prefix plus a fixed name and must match what the sender
        // builds. Each bind creates a fresh receiver with this activity as its handler.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_DATA_INTENT");
        // The priority places this receiver among others registered for the same action on the
        // order-enabled manager.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGetDataReceiver, intentFilter);
    }

    private void unbindGetDataReceiver() {
        // The null check makes a second unbind harmless. The handler is detached before the
        // receiver is unregistered.
        if (mGetDataReceiver != null) {
            mGetDataReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mGetDataReceiver);
            mGetDataReceiver = null;
        }
    }

    private void bindDataCreatedReceiver() {
        // a global ordered broadcast, sent with the app's broadcast permission
        mDataCreatedReceiver = new DataCreatedReceiver();
        mDataCreatedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_DATA_INTENT");
        // 1000 is the value of IntentFilter.SYSTEM_HIGH_PRIORITY, the same priority the local
        // receivers use.
        intentFilter.setPriority(1000);
        registerAppReceiver(mDataCreatedReceiver, intentFilter);
    }

    private void unbindDataCreatedReceiver() {
        if (mDataCreatedReceiver != null) {
            mDataCreatedReceiver.unregisterHandler(this);
            // It was registered on the activity rather than the local manager, so it is
            // unregistered the same way.
            unregisterReceiver(mDataCreatedReceiver);
            mDataCreatedReceiver = null;
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // from Android 13 on a receiver says whether other apps may reach it; only the app sends these
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, MessageBroadcaster.BROADCAST_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 there is no export flag; senders still need
            // MessageBroadcaster.BROADCAST_PERMISSION.
            registerReceiver(receiver, filter, MessageBroadcaster.BROADCAST_PERMISSION, null);
        }
    }

    private void bindDataDeletedReceiver() {
        mDataDeletedReceiver = new DataDeletedReceiver();
        mDataDeletedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "DELETE_DATA_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mDataDeletedReceiver, intentFilter);
    }

    private void unbindDataDeletedReceiver() {
        if (mDataDeletedReceiver != null) {
            mDataDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mDataDeletedReceiver);
            mDataDeletedReceiver = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredReceiver, intentFilter);
    }

    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        // This is the failure counterpart of FILE_STORED_INTENT; it lets a failed download release
        // mDownloadingData.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredErrorReceiver, intentFilter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        // A shared error channel; handleErrorMessage filters it by message type.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /* Click event listener */
    public interface OnClickedOnDataListener {
        /**
         * Receives a tap on any row: folder, back entry or document.
         */
        void onClickedOnData(Data data);

        void onLongClickedOnData(Data data);
    }

    private class DataClickListener implements OnClickedOnDataListener {

        @Override
        public void onClickedOnData(final Data data) {
            switch (data.getType()) {
                case FOLDER:
                    // The tag is looked up among the user's own tags first, then through
                    // TagsHelper. If neither knows it, the tap does nothing.
                    Tag tag = getMyTag(data.getTagId());
                    if (tag == null) {
                        tag = TagsHelper.getTag(data.getTagId());
                    }
                    if (tag != null) {
                        showFolder(tag);
                    }
                    break;
                case BACK:
                    showParentFolder();
                    break;
                default:
                    // Document taps are ignored while a download is pending, so only one download
                    // runs at a time.
                    if (mDownloadingData != null) {
                        break;
                    }
                    // documents are stored in the shared documents folder, which needs the storage
                    // permission before Android 10
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                            && ContextCompat.checkSelfPermission(DataActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Dexter.withContext(MyApplication.Companion.getContext())
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        // Runs after the permission dialog, with the same Data
                                        // captured at the tap.
                                        openData(data);
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                                        // The request continues without showing a rationale; a
                                        // refusal ends in onPermissionDenied.
                                        token.continuePermissionRequest();
                                    }
                                })
                                .check();
                    } else {
                        openData(data);
                    }
            }
        }

        @Override
        public void onLongClickedOnData(Data data) {
            // Folder and back rows never offer delete; documents offer it only when mayDelete
            // allows.
            if (data.getType() == DataType.FILE && mayDelete()) {
                showDeleteDataDialog(data);
            }
        }
    }

    private class DataSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The connection is also checked here so that an offline swipe shows a toast, whereas
            // showFolder would only stop the indicator.
            if (ConnectionDetector.isConnected()) {
                showFolder(mCurrentTag);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
            }
        }
    }
}
