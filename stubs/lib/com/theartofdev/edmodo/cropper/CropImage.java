// Stand-in for com.theartofdev.edmodo:android-image-cropper (CropImage), written from the app's callers.
// CropImage.activity(uri)...start(activity) starts CropImageActivity for result with request code
// CROP_IMAGE_ACTIVITY_REQUEST_CODE (203, which BaseEditGroupActivity also writes as a literal).
// That activity crops without user interaction (see CropImageActivity) and answers RESULT_OK with
// the file:// Uri of the cropped JPEG, or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception.
// getActivityResult(data) reads that answer back (null when data is null, e.g. on cancel).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_PADDING_RATIO = "com.theartofdev.edmodo.cropper.PADDING_RATIO";
    static final String EXTRA_ERROR = "com.theartofdev.edmodo.cropper.ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Exception error = null;
        Object extra = data.getSerializableExtra(EXTRA_ERROR);
        if (extra instanceof Exception) {
            error = (Exception) extra;
        }
        return new ActivityResult(data.getData(), error);
    }

    /** Options for one crop; start(activity) launches CropImageActivity with them. */
    public static final class ActivityBuilder {
        private final Uri mSource;
        private boolean mFixAspectRatio;
        private float mPaddingRatio;

        ActivityBuilder(Uri source) {
            mSource = source;
        }

        /** true: crop to the centred square; false: keep the image's own aspect ratio. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        /** Part of the crop area left off on each side (0 = none, the default; at most 0.45). */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            mPaddingRatio = ratio;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio);
            intent.putExtra(EXTRA_PADDING_RATIO, mPaddingRatio);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What CropImageActivity answered: the cropped image's Uri, or the error. */
    public static final class ActivityResult {
        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }
}
