/*
 * Base screen for a two-page group editor, with a basic page at index 0 (image and title) and a
 * members page at index 1 in a pager, moved between by previous and next buttons. An image can
 * come from the gallery (request 1), the camera (request 2) or a download keyed by mTopic, and
 * each of these goes through showImageCropper; the cropped path is then handed to the basic
 * fragment. Broadcast receivers are created in onResume and removed in onPause, and they route
 * status, file-stored, error and snackbar messages into the handler methods here. mImgFilepath,
 * mNoImage, mImgSet and mTopic are shared between these paths and with subclasses. Subclasses fill
 * mPager, mFragments and the progress views, and must call initSwitchingButtons before any page or
 * title change reaches updateSwitchingButtons.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.CreateGroupManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.ProfileImgSavedReceiver;
import team.uplink.app.mqtt.bcreceiver.StatusReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.handler.media.ProfileImgSavedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.fragments.group.CreateGroupBasicFragment;
import team.uplink.app.ui.controller.fragments.group.CreateGroupMembersFragment;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.PagingToggleViewPager;

@SuppressWarnings("StringConcatenationMissingWhitespace")
public abstract class BaseEditGroupActivity extends BaseActivity implements StatusHandler, FileStoredHandler, FileStoredErrorHandler,
    ErrorMessageHandler, View.OnClickListener, SearchView.OnQueryTextListener, SoftKeyboardStateHelper.SoftKeyboardStateListener,
    ProfileImgSavedHandler, SnackBarMessageHandler {

  /**
   * Tags stored on the previous and next layouts in initSwitchingButtons, so one click listener
   * (this activity) can tell the two buttons apart.
   */
  static final int PREVIOUS_TAG = 0;
  static final int NEXT_TAG = 1;

  /**
   * Pager positions and indices into mFragments; the casts elsewhere use the literals 0 and 1,
   * which must keep matching these values.
   */
  static final int BASIC_FRAGMENT_INDEX = 0;
  static final int MEMBERS_FRAGMENT_INDEX = 1;

  /**
   * Current pager position, kept by OnPageChangeListener; it starts at the int default 0, the
   * basic page.
   */
  int mCurrentPage;
  PagingToggleViewPager mPager;
  PagerAdapter mPagerAdapter;

  private View mPreviousLayout;
  private View mNextLayout;
  private IconicsImageView mNextIv;
  ProgressBar mProgressBar;
  View mProgressBarInterceptor;

  List<Fragment> mFragments;

  private StatusReceiver mStatusReceiver;
  private FileStoredErrorReceiver mFileStoredErrorReceiver;
  private FileStoredReceiver mFileStoredReceiver;
  private ErrorMessageReceiver mErrorMsgRcv;
  private ProfileImgSavedReceiver mProfileImgSavedReceiver;
  private SnackBarMessageReceiver mSnackbarMessageRcv;
  private GroupCreatedReceiver mGroupCreatedRcv;
  /**
   * Path of the chosen or cropped image. A null value makes showImageCropper download the image
   * for mTopic instead of opening the cropper.
   */
  String mImgFilepath;
  /**
   * Set to true when a file-stored message arrives but no image file exists for it; while true,
   * showImageCropper does nothing.
   */
  private boolean mNoImage;
  /**
   * Set in onResume once a gallery or camera result has produced a path.
   */
  boolean mImgSet;
  boolean mCurrentlyCreating;
  /**
   * Topic of the group image; it is used for the download and compared case-insensitively with
   * incoming file-stored topics.
   */
  String mTopic;
  String mTempId;
  /**
   * Marks that a gallery or camera result arrived, so the next onResume can set mImgSet; onResume
   * clears it again.
   */
  private boolean mIsMediaIntentReceived;

  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // setForegroundUnlocked(true) runs before the result code is checked, so it applies to
    // successful, cancelled and unmatched results alike.
    super.onActivityResult(requestCode, resultCode, data);
    MyApplication.setForegroundUnlocked(true);
    // A typical successful flow: request 1 sets the path and opens the cropper, then the cropper's
    // own request code brings back the cropped file, which is passed to the basic fragment.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1:
          Uri selectedImage;
          // The picker may return its pick inside ClipData rather than in getData;
          // EXTRA_ALLOW_MULTIPLE is false, so only the first item is read.
          ClipData clipData = data.getClipData();
          if (clipData == null) {
            selectedImage = data.getData();
            mImgFilepath = RealPathUtil.getFilePathFromURI(selectedImage);
          }
          else
            mImgFilepath = RealPathUtil.getFilePathFromURI(clipData.getItemAt(0).getUri());
          mIsMediaIntentReceived = true;
          mNoImage = false;
          showImageCropper();
          break;
        case 2:
          mIsMediaIntentReceived = true;
          // The camera result intent does not carry the path here, so the path stored in
          // MediaManager before the camera was launched is read back.
          mImgFilepath = MediaManager.getInstance().getLastPictureTakenPath();
          mNoImage = false;
          showImageCropper();
          break;
        // The cropped file replaces mImgFilepath, so a later crop starts from the already cropped
        // image.
        case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
          CropImage.ActivityResult result = CropImage.getActivityResult(data);
          mNoImage = false;
          mImgFilepath = result.getUri().getPath();
          ((CreateGroupBasicFragment) mFragments.get(0)).setImage(mImgFilepath);
          break;
      }
    }
    else if (resultCode == RESULT_CANCELED) {
      // Cancelling the gallery or camera shows the image buttons again. Cancelling the cropper
      // hands the fragment the current mImgFilepath, which is the uncropped source chosen before
      // the cropper opened.
      switch (requestCode) {
        case 1:
        case 2:
          ((CreateGroupBasicFragment) mFragments.get(0)).animateImageButtons(true);
          break;
        case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
          ((CreateGroupBasicFragment) mFragments.get(0)).setImage(mImgFilepath);
          break;
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onResume() {
    // New receiver instances are made on every resume and dropped on pause, so broadcasts reach
    // this screen only while it is in the foreground.
    bindStatusReceiver();
    bindFileStoredReceiver();
    bindFileStoredErrorReceiver();
    bindErrorMessageReceiver();
    bindSnackbarMessageReceiver();
    // mImgSet stays unchanged if the result arrived but no path could be resolved, for example
    // when RealPathUtil returned null.
    if (mIsMediaIntentReceived && mImgFilepath != null) {
      mImgSet = true;
      mIsMediaIntentReceived = false;
    }
    super.onResume();
  }

  /** {@inheritDoc} */
  @Override
  protected void onPause() {
    // Each unbind checks for null first, so a pause without an earlier bind does nothing for that
    // receiver.
    unbindStatusReceiver();
    unbindFileStoredReceiver();
    unbindFileStoredErrorReceiver();
    unbindErrorMessageReceiver();
    unbindSnackbarMessageReceiver();
    super.onPause();
  }

  /**
   * Search input is forwarded to the members fragment at index 1; on submit the keyboard is closed
   * as well, and true marks the event as handled.
   */
  @Override
  public boolean onQueryTextSubmit(String query) {
    ((CreateGroupMembersFragment) mFragments.get(1)).onQueryTextSubmit(query);
    closeSoftKeyboard();
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    ((CreateGroupMembersFragment) mFragments.get(1)).onQueryTextChange(newText);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar up arrow takes the same path as back, which resets CreateGroupManager and
    // finishes the activity.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Must run after the layout is inflated, because updateSwitchingButtons reads mPreviousLayout,
   * mNextLayout and mNextIv, which are only assigned here.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  void initSwitchingButtons() {
    mPreviousLayout = findViewById(R.id.create_group_previous_layout);
    mNextLayout = findViewById(R.id.create_group_next_layout);
    mNextIv = findViewById(R.id.create_group_next_item_icon);
    mPreviousLayout.setTag(PREVIOUS_TAG);
    mPreviousLayout.setOnClickListener(this);
    mNextLayout.setTag(NEXT_TAG);
    mNextLayout.setOnClickListener(this);
  }

  /**
   * Listener that subclasses attach to the pager. The position check skips redundant refreshes,
   * and invalidateOptionsMenu lets the menu be rebuilt for the new page.
   */
  public class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    @Override
    public void onPageSelected(int position) {
      if (mCurrentPage != position) {
        mCurrentPage = position;
        updateSwitchingButtons();
        invalidateOptionsMenu();
      }
    }
  }

  /**
   * Every action string is the company prefix plus a fixed suffix, so the same prefix must be used
   * by whoever sends these broadcasts.
   */
  private void bindStatusReceiver() {
    mStatusReceiver = new StatusReceiver();
    mStatusReceiver.registerHandler(this);
    OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mStatusReceiver,
        new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "STATUS"));
  }

  private void unbindStatusReceiver() {
    if (mStatusReceiver != null) {
      mStatusReceiver.unregisterHandler(this);
      OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mStatusReceiver);
      mStatusReceiver = null;
    }
  }

  private void bindFileStoredReceiver() {
    mFileStoredReceiver = new FileStoredReceiver();
    mFileStoredReceiver.registerHandler(this);
    IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
    // The file-stored, file-stored-error and snackbar filters get priority 1000; the status and
    // error filters keep the default priority.
    filter.setPriority(1000);
    OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredReceiver, filter);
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
    IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
    filter.setPriority(1000);
    OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredErrorReceiver, filter);
  }

  private void unbindFileStoredErrorReceiver() {
    if (mFileStoredErrorReceiver != null) {
      mFileStoredErrorReceiver.unregisterHandler(this);
      OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
      mFileStoredErrorReceiver = null;
    }
  }

  void bindErrorMessageReceiver() {
    mErrorMsgRcv = new ErrorMessageReceiver();
    mErrorMsgRcv.registerHandler(this);
    OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorMsgRcv,
        new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
  }

  void unbindErrorMessageReceiver() {
    if (mErrorMsgRcv != null) {
      mErrorMsgRcv.unregisterHandler(this);
      OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorMsgRcv);
      mErrorMsgRcv = null;
    }
  }

  private void bindSnackbarMessageReceiver() {
    mSnackbarMessageRcv = new SnackBarMessageReceiver();
    mSnackbarMessageRcv.registerHandler(this);
    IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
    filter.setPriority(1000);
    OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mSnackbarMessageRcv, filter);
  }

  private void unbindSnackbarMessageReceiver() {
    if (mSnackbarMessageRcv != null) {
      mSnackbarMessageRcv.unregisterHandler(this);
      OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mSnackbarMessageRcv);
      mSnackbarMessageRcv = null;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void handleStatus(final MqttUtils.ConnectionStatus status, final String extra) {
  }

  /** {@inheritDoc} */
  @Override
  public void handleFileStoredMessage(final String topic, String fileDataAscii) {
    // The work is posted to the UI thread because it changes views and may start the cropper
    // activity.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Acts only when no local image is known and the topic matches. The file name is the last
        // topic segment plus ".jpg", so a topic "a/b/123" looks for "123.jpg" in image storage.
        if (mImgFilepath == null && topic.equalsIgnoreCase(mTopic)) {
          String imgFileName = topic.substring(topic.lastIndexOf("/") + 1) + ".jpg";
          boolean imgFileExists = MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MediaType.IMAGE, imgFileName));
          if (imgFileExists) {
            mNoImage = false;
            mImgFilepath = MediaUtils.Storage.getStoragePath(MediaType.IMAGE, imgFileName);
            showImageCropper();
          }
          else {
            // Setting mNoImage stops later showImageCropper calls from starting the download
            // again.
            mNoImage = true;
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.GROUP_IMAGE);
          }
          hideProgressBar();
        }
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public void handleFileStoredErrorMessage(final String topic, String errorMessageAscii) {
    // Any file-store error shows the generic group-image error and ends the progress indicator,
    // whatever topic it names.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.GROUP_IMAGE);
        hideProgressBar();
      }
    });
  }

  /**
   * Write permission is checked first, through Dexter when it is missing. Read permission is then
   * requested with code 42 when missing, but openImage is called straight away without waiting for
   * the answer.
   */
  public void loadImageFromGallery() {
    final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
      Dexter.withContext(MyApplication.Companion.getContext())
          .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          .withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
              if (ContextCompat.checkSelfPermission(BaseEditGroupActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BaseEditGroupActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    42);
              }
              openImage();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
              Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
              // Continuing lets the system permission dialog appear without showing a rationale
              // first.
              token.continuePermissionRequest();
            }
          })
          .check();
    }
    else {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(BaseEditGroupActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
            42);
      }
      openImage();
    }
  }

  /**
   * Request code 1 here is the one matched by case 1 in onActivityResult.
   */
  private void openImage() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    startActivityForResult(intent, 1);
  }

  /**
   * Both branches do the same steps as loadImageFromGallery's permission handling, then create a
   * timestamped target file named "uplink_" plus yyyyMMdd_HHmmss plus ".jpg" and launch the camera
   * with request code 2.
   */
  public void takeImageWithCamera() {
    final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
      Dexter.withContext(MyApplication.Companion.getContext())
          .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          .withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
              if (ContextCompat.checkSelfPermission(BaseEditGroupActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BaseEditGroupActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    42);
              }
              SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
              String timeStamp = timeStampFormat.format(new Date());
              String imageFileName = "uplink_" + timeStamp;

              String filepath = MediaUtils.Storage.getStoragePath(MessageType.IMAGE, imageFileName + ".jpg");
              // The path is stored before the camera starts, so case 2 in onActivityResult can
              // read it back.
              MediaManager.getInstance().setLastPictureTakenPath(filepath);

              // The file and its parent folders are created ahead of time; an IOException is
              // swallowed, so the camera is still launched.
              File file = new File(filepath);
              try {
                if (!file.exists()) {
                  //noinspection ResultOfMethodCallIgnored
                  file.getParentFile().mkdirs();
                  //noinspection ResultOfMethodCallIgnored
                  file.createNewFile();
                }
              }
              catch (IOException ignored) {}

              Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              // The camera gets read access to the FileProvider URI; EXTRA_OUTPUT tells it where
              // to write the photo.
              cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // If no camera app resolves, nothing is launched and no message is shown.
              if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // The FileProvider authority is the application package name followed by
                // ".provider".
                Uri photoURI = FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().
                    getPackageName() + ".provider", file);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, 2);
              }
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
              Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(com.karumi.dexter.listener.PermissionRequest permission, PermissionToken token) {
              token.continuePermissionRequest();
            }
          })
          .check();
    }
    else {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(BaseEditGroupActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
            42);
      }
      SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
      String timeStamp = timeStampFormat.format(new Date());
      String imageFileName = "uplink_" + timeStamp;

      String filepath = MediaUtils.Storage.getStoragePath(MessageType.IMAGE, imageFileName + ".jpg");
      MediaManager.getInstance().setLastPictureTakenPath(filepath);

      File file = new File(filepath);
      try {
        if (!file.exists()) {
          //noinspection ResultOfMethodCallIgnored
          file.getParentFile().mkdirs();
          //noinspection ResultOfMethodCallIgnored
          file.createNewFile();
        }
      }
      catch (IOException ignored) {}

      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Same launch as the permission-granted branch above: the provider URI goes in EXTRA_OUTPUT
      // and request code 2 returns to onActivityResult.
      if (cameraIntent.resolveActivity(getPackageManager()) != null) {
        Uri photoURI = FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().
            getPackageName() + ".provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, 2);
      }
    }
  }

  /**
   * Does nothing in this class.
   */
  public void showAddImageDialog() {}

  /**
   * Three outcomes: nothing while mNoImage is true; with no path, show progress and request the
   * group image download for mTopic; otherwise open the cropper on the local file.
   */
  public void showImageCropper() {
    if (!mNoImage) {
      if (mImgFilepath == null) {
        showProgressBar();
        // The download answer arrives through handleFileStoredMessage, which calls this method
        // again once a file exists.
        MediaManager.getInstance().downloadProfileImage(mTopic, MessageType.GROUP_IMAGE);
      }
      else {
        // The cropper locks the aspect ratio and starts with no padding, so the crop window begins
        // at the image edges; its result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(Uri.fromFile(new File(mImgFilepath))).setFixAspectRatio(true).setInitialCropWindowPaddingRatio(0f).start(this);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void handleProfileImgSaved(final String entityId, final long imageId, MessageType messageType, final boolean success) {
    // hideProgressBar runs on the calling thread, while the toasts are posted with runOnUiThread.
    hideProgressBar();
    // Success needs the flag plus a match on both the image id and the group image name held by
    // CreateGroupManager; any other message, even a successful one, shows the failure toast.
    if (success && imageId == CreateGroupManager.getInstance().getImageId()
        && entityId.equals(CreateGroupManager.getInstance().getGroupImgName())) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toaster.showToastShort(findViewById(android.R.id.content), R.string.image_saved);
        }
      });
    }
    else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toaster.showToastShort(findViewById(android.R.id.content), R.string.image_save_failed);
        }
      });
    }
  }

  /** {@inheritDoc} */
  @Override
  public void handleSnackbarMessage(String message) {
    // Snackbar broadcasts are shown as a short toast on the content view.
    Toaster.showToastShort(findViewById(android.R.id.content), message);
  }

  /**
   * The interceptor view is shown and hidden together with the bar.
   */
  void hideProgressBar() {
    mProgressBar.setVisibility(View.GONE);
    mProgressBarInterceptor.setVisibility(View.GONE);
  }

  void showProgressBar() {
    mProgressBar.setVisibility(View.VISIBLE);
    mProgressBarInterceptor.setVisibility(View.VISIBLE);
  }

  @Override
  public void onSoftKeyboardOpened(int keyboardHeightInPx) {}

  @Override
  public void onSoftKeyboardClosed() {}

  /**
   * Hides the keyboard for the given window token; closeSoftKeyboard does the same using the
   * focused view's token.
   */
  public void hideSofKeyboard(IBinder iBinder) {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null) {
      inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
    }
  }

  /**
   * Paging is allowed only while the title is non-empty. Buttons refresh only when that state
   * flips: typing a first character (length 0 to 1) enables paging, and clearing the title
   * disables it.
   */
  public void afterTitleChanged(int length) {
    if (length > 0 && !mPager.isPagingEnabled()) {
      mPager.setPagingEnabled(true);
      updateSwitchingButtons();
    }
    else if (length <= 0 && mPager.isPagingEnabled()) {
      mPager.setPagingEnabled(false);
      updateSwitchingButtons();
    }
  }

  void closeSoftKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * On the basic page there is no previous button, the next icon is an arrow, and next shows only
   * while paging is enabled. On the members page previous shows, the icon becomes a check, and
   * next shows only with at least one member in CreateGroupManager.
   */
  private void updateSwitchingButtons() {
    if (mCurrentPage == BASIC_FRAGMENT_INDEX) {
      mPreviousLayout.setVisibility(View.GONE);
      mNextIv.getIcon().icon(CommunityMaterial.Icon.cmd_arrow_right);
      if (mPager.isPagingEnabled())
        mNextLayout.setVisibility(View.VISIBLE);
      else
        mNextLayout.setVisibility(View.GONE);
    }
    else {
      mPreviousLayout.setVisibility(View.VISIBLE);
      mNextIv.getIcon().icon(CommunityMaterial.Icon.cmd_check);
      if (CreateGroupManager.getInstance().getMembers().size() > 0)
        mNextLayout.setVisibility(View.VISIBLE);
      else
        mNextLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Called after the member list changes, so the check button appears or hides with the member
   * count.
   */
  public void afterMembersChanged() {
    updateSwitchingButtons();
  }

  @Override
  public void onBackPressed() {
    // The shared CreateGroupManager state is cleared before finishing, so the next editing session
    // starts empty.
    CreateGroupManager.getInstance().reset();
    finish();
  }

  /**
   * Each subclass sets up its own toolbar.
   */
  protected abstract void initAppBar();
}
