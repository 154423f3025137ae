/*
 * Lets the user replace a user's profile picture. It shows the current image, lets the user pick a
 * new one from the document picker or take one with the camera, crops it, and uploads the result.
 * onCreate resolves the user from the intent or saved state and loads the cached remote image.
 * Clicks are routed through view tags to the picker, camera, cropper or upload, and picker, camera
 * and cropper results come back through onActivityResult. Upload, download and error outcomes
 * arrive as local broadcasts whose receivers live from onResume to onPause. The fields
 * mImgFilepath, mNoImage and mCurrentlyUploading carry state between these steps.
 */
package team.uplink.app.ui.controller.activities.user;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.meg7.widget.SvgImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.FileUploadErrorReceiver;
import team.uplink.app.model.bcreceiver.FileUploadedReceiver;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.FileUploadErrorHandler;
import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;

public class EditUserActivity extends BaseActivity implements FileUploadedHandler,
                                                              FileUploadErrorHandler,
                                                              FileStoredHandler,
                                                              FileStoredErrorHandler,
                                                              ErrorMessageHandler,
                                                              SnackBarMessageHandler,
                                                              View.OnClickListener {


    /**
     * These values are the view tags read in onClick. CAPTURE_IMAGE and LOAD_IMAGE are also
     * request codes: openImage starts the document picker under CAPTURE_IMAGE, and
     * takeImageWithCamera starts the camera under LOAD_IMAGE. onActivityResult handles each code
     * on that basis.
     */
    private static final int EDIT_IMAGE   = 0;
    private static final int CAPTURE_IMAGE = 1;
    private static final int LOAD_IMAGE = 2;
    private static final int DONE = 3;

    private User mUser;

    private boolean mImgSet;
    /**
     * Path of the image currently in play: first the picked, captured or downloaded source, then
     * the cropped output. Null means nothing has been chosen or downloaded yet. In that state
     * showImageCropper downloads first and Done does nothing.
     */
    private String mImgFilepath;
    /**
     * Set while an upload request is outstanding, so repeated Done taps cannot start a second
     * upload. It is cleared by the upload error handlers and in onResume.
     */
    private boolean mCurrentlyUploading = false;
    private View mImageBtnLayout;
    /**
     * Set in onActivityResult when a picker or camera result arrives, and consumed by the
     * following onResume.
     */
    private boolean mIsMediaIntentReceived;
    private SvgImageView mImgView;
    /**
     * Set when a requested download finished without the file on disk. While it is true,
     * showImageCropper does nothing; a successful crop or a later stored-file message with the
     * file present clears it.
     */
    private boolean mNoImage;
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private View mDoneButton;


    /**
     * Each receiver field is non-null only between onResume and onPause.
     */
    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;
    private FileUploadedReceiver mFileUploadedReceiver;
    private FileUploadErrorReceiver mFileUploadErrorReceiver;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;


    public EditUserActivity() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the launch intent, so a recreated activity keeps
        // editing the same user. A missing id, or an id with no local user record, finishes the
        // activity before any view is inflated.
        String userId = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                userId= extras.getString("userId",null);
            }
        } else {
            userId= savedInstanceState.getString("userId");
        }

        if (userId == null) {
            finish();
        } else {
            mUser = DbManager.getInstance().getUser(userId);
            if (mUser != null) {
                setContentView(R.layout.activity_edit_user);
                mImgView = findViewById(R.id.image_iv);

                View view = findViewById(R.id.image_click_view);
                // These tags map clicks to the constants switched on in onClick. A clicked view
                // without one of these Integer tags would fail the int cast there.
                view.setTag(EDIT_IMAGE);
                view.setOnClickListener(this);

                mImageBtnLayout = findViewById(R.id.image_btn_layout);
                view = findViewById(R.id.capture_image_layout);
                view.setTag(CAPTURE_IMAGE);
                view.setOnClickListener(this);

                view = findViewById(R.id.load_image_layout);
                view.setTag(LOAD_IMAGE);
                view.setOnClickListener(this);

                mProgressBar = findViewById(R.id.progress_bar);
                mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

                mDoneButton = findViewById(R.id.done_layout);
                mDoneButton.setTag(DONE);
                mDoneButton.setOnClickListener(this);

                initAppBar();

                // The cache signature joins the user id and image timestamp: id "u1" with
                // timestamp 5 gives key "u15". A newer timestamp changes the key, so Glide fetches
                // the image again instead of serving the cached copy.
                RequestOptions options = new RequestOptions()
                        .signature(new ObjectKey(mUser.getId() + mUser.getImageTimestamp()))
                        .error(R.drawable.group_image_placeholder)
                        .placeholder(R.drawable.group_image_placeholder)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false);

                GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getUserProfileGlideUrl(mUser.getId()))
                        .apply(options)
                        .into(mImgView);


            } else {
                finish();
            }
        }


    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check is needed because onCreate can finish before mUser is assigned.
        if (mUser != null) {
            outState.putString("userId", mUser.getId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MyApplication.setForegroundUnlocked(true);

        switch (requestCode) {
            // Handles the result of the document picker started by openImage. When ClipData is
            // present, only its first item is used; otherwise the single data URI is converted to
            // a file path.
            case CAPTURE_IMAGE:

                if (resultCode == RESULT_OK) {
                    if (data != null) {

                        ClipData clipData = data.getClipData();

                        if (clipData == null) {
                            mImgFilepath = RealPathUtil.getFilePathFromURI(data.getData());
                        } else {
                            mImgFilepath = RealPathUtil.getFilePathFromURI(clipData.getItemAt(0).getUri());
                        }

                        // Flagged before the cropper launches, so that onResume later sees the
                        // flag together with the path.
                        mIsMediaIntentReceived = true;
                        showImageCropper();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled pick fades the Done button out.
                    animateView(mDoneButton, false);
                }

                break;

            // Handles the result of the camera started by takeImageWithCamera. The camera writes
            // to the EXTRA_OUTPUT file and returns no path, so the path recorded in MediaManager
            // before launch is read back here.
            case LOAD_IMAGE:
                if (resultCode == RESULT_OK) { //Everything went ok
                    mIsMediaIntentReceived = true;
                    mImgFilepath = MediaManager.getInstance().getLastPictureTakenPath();
                    showImageCropper();

                } else if (resultCode == RESULT_CANCELED) { //Back button or decline
                    animateView(mDoneButton, false);
                }
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Handles the cropper result. On success, the cropped file's path replaces the
                // source path.
                final CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == RESULT_OK) { //Everything went ok
                    mNoImage = false;
                    mImgFilepath = result.getUri().getPath();
                }else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) { //There was an issue with the cropper
                    Exception error = result.getError();
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                            StatusCode.UNKNOWN_ERROR,
                            MessageType.USER_IMAGE);
                }
                // Runs for every cropper outcome, including cancel and error, and shows whatever
                // mImgFilepath holds before revealing Done. After a cancel, that is still the
                // uncropped source path.
                setImage(mImgFilepath);
                animateView(mDoneButton, true);
                break;

                default: break;

        }
    }

    @Override
    protected void onResume() {
        // Receivers are bound here and unbound in onPause, so broadcasts reach this activity only
        // while it is in the foreground.
        bindFileUploadReceiver();
        bindFileUploadErrorReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();


        // onActivityResult runs before onResume, so a freshly chosen image is seen here; the
        // upload flag is reset in both branches. In the second branch an upload was pending when
        // the activity paused. Its outcome broadcast may have been missed while the receivers were
        // off, so the spinner is cleared and Done works again.
        if (mIsMediaIntentReceived && mImgFilepath != null) {
            mImgSet = true;
            mIsMediaIntentReceived = false;
            mCurrentlyUploading = false;
        } else if (mCurrentlyUploading) {
            mCurrentlyUploading = false;
            hideProgressBar();
        }

        super.onResume();
    }


    @Override
    protected void onPause() {
        unbindFileUploadReceiver();
        unbindFileUploadErrorReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // The title is set here as well as in initAppBar.
        getSupportActionBar().setTitle(R.string.change_image);

        return true;
    }

    private void initAppBar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.change_image);
    }




    //<editor-fold desc="REGISTER/UNREGISTER HANDLERS">
    private void bindErrorMessageReceiver() {
        // The action name is the value from MyCompanyManager's getPrefix plus a fixed suffix.
        // Unlike the other filters in this class, this one gets no explicit priority.
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorMsgRcv,
                        new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
    }

    private void unbindErrorMessageReceiver() {
        // The null check makes unbinding harmless when bind never ran. Clearing the field makes a
        // second call a no-op; the other unbind methods follow the same pattern.
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }


    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix()
                        + "fntn_snackbar_msg_intent");
        // Priority 1000 matches the file upload and file stored filters.
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mSnackbarMessageRcv, filter);
    }


    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    /**
     * Each bind creates a fresh receiver. A bind with no matching unbind would leave the older
     * receiver registered, which is why onResume and onPause call them in pairs.
     */
    private void bindFileUploadReceiver() {
        mFileUploadedReceiver = new FileUploadedReceiver();
        mFileUploadedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix()
                        + "FILE_UPLOADED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager
                .getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFileUploadedReceiver, filter);
    }

    private void unbindFileUploadReceiver() {
        if (mFileUploadedReceiver != null) {
            mFileUploadedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileUploadedReceiver);
            mFileUploadedReceiver = null;
        }
    }

    private void bindFileUploadErrorReceiver() {
        mFileUploadErrorReceiver = new FileUploadErrorReceiver();
        mFileUploadErrorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix()
                        + "FILE_UPLOAD_ERROR_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(
                MyApplication.Companion.getContext())
                .registerReceiver(mFileUploadErrorReceiver, filter);
    }

    private void unbindFileUploadErrorReceiver() {
        if (mFileUploadErrorReceiver != null) {
            mFileUploadErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileUploadErrorReceiver);
            mFileUploadErrorReceiver = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix()
                        + "FILE_STORED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager
                .getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFileStoredReceiver, filter);
    }

    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }
    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix()
                        + "FILE_STORED_ERROR_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(
                MyApplication.Companion.getContext())
                .registerReceiver(mFileStoredErrorReceiver, filter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }
    //</editor-fold>



    //<editor-fold desc="HANDLERS">

    @Override
    public void handleSnackbarMessage(String message) {

    }

    /**
     * Upload succeeded: the caller receives RESULT_OK with "user_profile_edited" set to true, and
     * the screen closes.
     */
    @Override
    public void handleFileUploaded(String topic, String senderId,
                                   String id) {
        Intent mIntent = new Intent();
        mIntent.putExtra("user_profile_edited", true);
        setResult(RESULT_OK, mIntent);
        finish();
    }



    @Override
    public void handleFileUploadError(String topic, String senderId) {
        // The broadcast callback moves onto the UI thread before it touches any views.
        runOnUiThread(() -> {
            hideProgressBar();

            Toaster.showToastShort(findViewById(android.R.id.content),
                    R.string.file_upload_error);

            // Clearing the flag lets the user tap Done again to retry.
            mCurrentlyUploading = false;
        });
    }

    @Override
    public void handleFileStoredMessage(String src, String topic) {
        runOnUiThread(() -> {
            // Acts only while no image path is known and only for the stored file of the user
            // returned by MyUserManager, which is the file showImageCropper requested. Any other
            // stored-file broadcast is ignored.
            if (mImgFilepath == null) {
                if (src.equalsIgnoreCase(MyUserManager.getInstance().getUserId())) {
                    if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MediaType.IMAGE,
                            MyUserManager.getInstance().getUserId() + ".jpg"))) {

                        mNoImage = false;
                        mImgFilepath = MediaUtils.Storage.getStoragePath(MediaType.IMAGE,
                                MyUserManager.getInstance().getUserId() + ".jpg");

                        // With the path now set, this call opens the cropper instead of requesting
                        // another download.
                        showImageCropper();
                    } else {
                        // This flag blocks later showImageCropper calls, so tapping the image does
                        // not retry the download.
                        mNoImage = true;
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                StatusCode.UNKNOWN_ERROR,
                                MessageType.USER_IMAGE);
                    }
                    hideProgressBar();
                }
            }
        });
    }

    @Override
    public void handleFileStoredErrorMessage(String src, String topic) {
        runOnUiThread(() -> {
            // Any stored-file failure is reported and ends the spinner shown for the download.
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                    StatusCode.UNKNOWN_ERROR,
                    MessageType.USER_IMAGE);
            hideProgressBar();
        });
    }

    @Override
    public void handleErrorMessage(StatusCode code, MessageType type) {
        // Only errors of type IMAGE are handled here; other types are ignored.
        if (type == MessageType.IMAGE) {
                runOnUiThread(() -> {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                            code, type);
                    hideProgressBar();
                    mCurrentlyUploading = false;
                });
        }
    }

    //</editor-fold>


    @Override
    public void onClick(View v) {
        // The tag is the Integer set in onCreate, unboxed for the switch.
        switch ((int)v.getTag()) {
            // Camera branch. WRITE_EXTERNAL_STORAGE is requested through Dexter first.
            // READ_EXTERNAL_STORAGE is then requested with code 42, but that request is
            // asynchronous and the camera launches right after it without waiting for the answer.
            case CAPTURE_IMAGE:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Dexter.withContext(MyApplication.Companion.getContext())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    if (ContextCompat.checkSelfPermission(EditUserActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(EditUserActivity.this,
                                                new String[]
                                                        {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                    }

                                    takeImageWithCamera();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // Denying write access only shows a toast; no image flow
                                    // starts.
                                    Toaster.showToastShort(findViewById(android.R.id.content),
                                            R.string.storage_permission_denied);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    // Continuing the request shows the system permission dialog
                                    // again rather than a custom explanation.
                                    token.continuePermissionRequest();
                                }
                            }).check();
                } else {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                }
                takeImageWithCamera();
                }
                break;
            // Picker branch, with the same two-step permission flow as the camera branch, ending
            // in openImage.
            case LOAD_IMAGE:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Dexter.withContext(MyApplication.Companion.getContext())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {



                                    if (ContextCompat.checkSelfPermission(EditUserActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(EditUserActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                    }
                                    openImage();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toaster.showToastShort(findViewById(android.R.id.content),
                                            R.string.storage_permission_denied);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).check();
                } else {


                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                    }
                    openImage();
                }
                break;

            // With no image path yet, this downloads the current profile image first. The cropper
            // then opens when handleFileStoredMessage receives the file.
            case EDIT_IMAGE:
                showImageCropper();
                break;

            case DONE:
                // Ignored while an upload is pending or before any image has been chosen.
                if (!mCurrentlyUploading) {
                    if (mImgFilepath != null) {
                        uploadImage();
                    }
                }
                break;
        }

    }

    private void takeImageWithCamera() {
        // The name carries a second-resolution timestamp. Two captures within the same second map
        // to the same file, which is then reused rather than recreated.
        String fileName = "uplink_" +
                new SimpleDateFormat("yyMMddHHmmss",
                        Locale.getDefault())
                        .format(new Date());

        String filePath = MediaUtils.Storage.getStoragePath(MessageType.IMAGE, fileName + ".jpg");
        // Saved because the camera result carries no path. onActivityResult reads it back under
        // LOAD_IMAGE.
        MediaManager.getInstance().setLastPictureTakenPath(filePath);

        File imgFile = new File(filePath);

        try {
            // The empty file and its parent directories are created before the FileProvider URI is
            // built from the file.
            if (!imgFile.exists()) {
                imgFile.getParentFile().mkdirs();
                imgFile.createNewFile();
            }
        } catch (IOException ex) {

        }

        // If no camera app resolves this intent, nothing is launched and the user gets no
        // feedback.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // Ensure that there's a camera activity to handle the intent
        if (i.resolveActivity(getPackageManager()) != null) {
            // The authority is the package name plus ".provider". The camera writes the photo
            // through this content URI into imgFile.
            Uri photoURI = FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                    MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                    imgFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(i, LOAD_IMAGE);
        }
    }

    private void openImage() {
        // Asks for a single openable image. The result returns under CAPTURE_IMAGE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(photoPickerIntent, CAPTURE_IMAGE);
    }


    private void setImage(String filePath) {
        // Glide's disk cache has to be cleared off the main thread, while clearMemory below runs
        // on it. Clearing both makes the new file decode afresh instead of showing an older cached
        // result.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Glide.get(MyApplication.Companion.getContext()).clearDiskCache();
            }
        });

        RequestOptions options = new RequestOptions()
                .error(R.drawable.group_image_placeholder)
                .placeholder(R.drawable.group_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate();

        Glide.get(MyApplication.Companion.getContext()).clearMemory();

        GlideApp.with(MyApplication.Companion.getContext())
                .load(filePath)
                .apply(options)
                .into(mImgView);
    }

    private void uploadImage() {
        // The outcome arrives later through handleFileUploaded, handleFileUploadError or
        // handleErrorMessage, each of which ends the spinner or the screen.
        mCurrentlyUploading = true;

        showProgressBar();

        MediaManager.getInstance().uploadUserProfileImg(mUser.getId(), mImgFilepath);
    }


    private void showImageCropper() {

        // Does nothing once a download has come back without a file.
        if (!mNoImage) {

        //Need to download the image from storage. ( Hasn't been downloaded yet. )
        if (mImgFilepath == null) {
            // The spinner stays visible until handleFileStoredMessage or
            // handleFileStoredErrorMessage hides it.
            showProgressBar();
            MediaManager.getInstance().downloadProfileImage(MyUserManager.getInstance().getUserId(),
                    MessageType.USER_IMAGE);
        } else {
            // Aspect ratio is fixed, so the user cannot change it. A padding ratio of zero makes
            // the initial crop window span the whole image.
            CropImage.activity(Uri.fromFile(new File(mImgFilepath)))
                    .setFixAspectRatio(true)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(this);
        }
        }
    }




    private void animateView(View view, boolean show) {
        if (show) {
            // Alpha is reset to 0 first, so the fade starts from invisible even if the view was
            // already showing. Visibility becomes VISIBLE right after the animation starts.
            view.setAlpha(0f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);

            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(500);
            fadeIn.start();

            view.setVisibility(View.VISIBLE);
        } else {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            // The view becomes GONE only when the fade ends, so it stays laid out while fading.
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
            fadeOut.start();
        }
    }


    private void hideProgressBar() {
        // The bar and its interceptor view are always shown and hidden together.
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }


    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }
}
