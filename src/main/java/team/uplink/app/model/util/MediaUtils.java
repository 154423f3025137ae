/*
 * Builds the media side of the app: small JPEG thumbnails and large previews from local image and
 * video files, HTTPS URLs on the broker host for fetching, posting and deleting media, upload
 * notification settings with a cancel button, new media messages, and on-device file paths. Every
 * URL builder reads the broker host from MyCompanyManager, and every Glide helper adds a Basic
 * Authorization header built from MyUserManager's client id and token, so both managers must be
 * ready before these are called. The nested Storage class chooses the public Pictures, Movies or
 * Documents directory plus a Mediavault subfolder when external storage is mounted, and otherwise
 * the app's internal files directory. The file paths that Storage's getStoragePath and
 * getMediaMessageStoragePath methods build all go through a check that keeps them inside their
 * folder.
 */
package team.uplink.app.model.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivity;

public final class MediaUtils {

    private static final String CHAT_MESSAGE_URL = ":8042/v1/m?";
    private static final String GROUP_PROFILE_URL = ":8042/v1/gp?";
    private static final String USER_PROFILE_URL = ":8042/v1/pp?";
    private static final String MEDIA_URL = ":8042/v1/f?";
    private static final String NEWS_MEDIA_URL = ":8042/v1/n?";
    private static final String OPINION_MEDIA_URL = ":8042/v1/o?";
    private static final String DATA_URL = ":8042/v1/d?";
    /**
     * Unlike DATA_URL this one has no "?", so getDataDeleteUrl returns a bare endpoint with no
     * query string.
     */
    private static final String DATA_DELETE_URL = ":8042/v1/d";
    private static final String CUSTOM_LINK_URL = ":8042/v1/l?";

    public static final int MAX_VIDEO_LENGTH = 120;
    public static final int MAX_UPLOAD_RETRIES = 3;
    /**
     * 1024 * 1024.
     */
    public static final int BYTES_IN_MB = 1048576;

    /**
     * Edge length in pixels of the square image thumbnail; getVideoThumbnail uses the same 50 as a
     * literal.
     */
    private static final int THUMBNAIL_SIZE = 50;

    /**
     * isAudioFile compares these case-insensitively against the end of a path.
     */
    public static final String AAC_EXTENSION = ".aac";
    public static final String MP3_EXTENSION = ".mp3";
    public static final String WAV_EXTENSION = ".wav";

    public static final String MEDIA_STORED_INTENT = "media_stored_intent";
    public static final String MEDIA_REQUEST_HANDLED_INTENT = "media_request_handled_intent";
    public static final String PUBLIC_MEDIA_REQUEST_HANDLED_INTENT = "opinion_media_stored_intent";
    public static final String MEDIA_DOWNLOAD_PROGRESS_INTENT = "media_download_progress_intent";
    public static final String MEDIA_DOWNLOAD_PROGRESS_VALUE = "media_download_progress_value";

    public static final String MEDIA_TOPIC = "media_topic";
    public static final String MEDIA_NAME = "media_name";
    public static final String MEDIA_ID = "media_id";
    public static final String MEDIA_TYPE = "media_type";
    public static final String MEDIA_REQUEST_METHOD = "media_request_method";

    public static final String ACTION_CANCEL_UPLOAD = "cancelUpload";

    /**
     * Extra keys that getCancelUploadAction puts on the cancel broadcast, so a receiver of
     * INTENT_ACTION can read which upload to cancel, its type value and the requested action.
     */
    public static final String PARAM_UPLOAD_ID = "upload_id";
    public static final String PARAM_UPLOAD_TYPE = "upload_type";
    public static final String PARAM_ACTION = "upload_action";

    /**
     * Evaluated once, when the class is first loaded, from the package_name string resource, so
     * the application context must already be available at that moment; getCancelUploadAction uses
     * it as the broadcast action.
     */
    public static String INTENT_ACTION =
            MyApplication.Companion.getContext().getString(R.string.package_name)
                    + ".upload.notification.action";

    // ********************************************* IMAGE HELPERS **********************************

    public static byte[] getImageThumbnail(String filePath) {
        // Decodes the whole file, lets ThumbnailUtils.extractThumbnail centre-crop and scale it to
        // a THUMBNAIL_SIZE square, then getMediaByteArray rotates it by the file's EXIF data and
        // JPEG-encodes it. A 4000x3000 photo becomes a 50x50 copy of its middle 3000x3000 area.
        byte[] thumbnail;

        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        thumbnail = getMediaByteArray(filePath, thumbImage);
        thumbImage.recycle();
        return thumbnail;
    }

    // ******************************************* VIDEO HELPERS **********************************

    public static byte[] getVideoThumbnail(String filePath, int thumbnailType) {
        // Takes a frame of the requested thumbnail kind and stretches it to exactly 50x50 without
        // keeping the aspect ratio, then hands it to getMediaByteArray for EXIF rotation and JPEG
        // encoding.
        byte[] thumbnail;

        Bitmap thumbImage;
        thumbImage = ThumbnailUtils.createVideoThumbnail(filePath, thumbnailType);
        Bitmap scaledImage = Bitmap.createScaledBitmap(thumbImage, 50, 50, false);
        // Only the scaled copy is used from here on, so the full-size frame is released at once.
        thumbImage.recycle();
        thumbnail = getMediaByteArray(filePath, scaledImage);
        scaledImage.recycle();
        return thumbnail;
    }

    public static byte[] getVideoPreview(String filePath) {
        // Grabs a full-screen frame and scales it to 1920 pixels wide with the height kept in
        // proportion; a 1280x720 frame becomes 1920x1080. No EXIF rotation is applied here, unlike
        // in the thumbnail helpers.
        byte[] thumbnail;

        Bitmap thumbImage;
        thumbImage = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        // The width is fixed at 1920 even for smaller frames, so those are enlarged; the height
        // uses integer division and drops any fraction.
        Bitmap scaledImage = Bitmap.createScaledBitmap(thumbImage, 1920, (1920 * thumbImage.getHeight()) / (thumbImage.getWidth()), false);
        thumbImage.recycle();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the cost of larger bytes.
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        thumbnail = stream.toByteArray();
        scaledImage.recycle();
        return thumbnail;
    }

    // ****************************************** ACTIONS HELPERS ***********************************

    private static byte[] getMediaByteArray(String filePath, Bitmap thumbImage) {
        // Shared tail of the thumbnail helpers: rotates by the file's EXIF orientation through
        // ExifUtil, encodes as JPEG at quality 100, then recycles both the input and the rotated
        // bitmap, so the caller's bitmap is no longer usable once this returns.
        Bitmap rotatedBitmap = ExifUtil.rotateBitmap(filePath, thumbImage);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] thumbnail = stream.toByteArray();
        thumbImage.recycle();
        rotatedBitmap.recycle();
        return thumbnail;
    }

    // ****************************************** PREVIEWS HELPERS **********************************

    public static Bitmap getBlurredPreviewBitmap(byte[] thumbnail) {
        // If the bytes cannot be decoded, BitmapFactory returns null and that null is passed on
        // unchanged.
        return getBlurredBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
    }

    public static Bitmap getScaledBitmap(String filePath) {
        // Two-pass decode: with inJustDecodeBounds set, the first decodeFile only fills outWidth
        // and outHeight; calculateInSampleSize turns those into a power-of-two sample; the second
        // pass decodes the downsampled pixels, which are then rotated by EXIF.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options);
        // Must be cleared before the second decode, or that call would again return no pixels.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        return ExifUtil.rotateBitmap(filePath, bitmap);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // Halves both sides until neither exceeds 1920 and doubles the sample each time. For
        // 4000x3000 the first step gives 2000x1500 with sample 2, which is still too wide, and the
        // next gives 1000x750 with sample 4, so 4 is returned. An image already within 1920 on
        // both sides gets 1.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        int requiredSize = 1920;

        // The OR means a single oversized side is enough to keep halving, e.g. 1000x2500 still
        // gets sample 2.
        while (width > requiredSize || height > requiredSize) {
            height /= 2;
            width /= 2;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public static GlideUrl getUserProfileGlideUrl(String profileSrc) {

        // The header value is computed now from the current client id and token, so a GlideUrl
        // built before a token change keeps sending the old credentials; every Glide helper below
        // builds its header the same way.
        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        return new GlideUrl(getUserProfileUrl(profileSrc), builder.build());
    }

    public static GlideUrl getGroupProfileGlideUrl(String profileSrc) {

        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        return new GlideUrl(getGroupProfileUrl(profileSrc), builder.build());
    }

    public static GlideUrl getChatMessageGlideUrl(String id, String topic) {

        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        // getChatMessageGetUrl puts the topic in x and the message id in i.
        return new GlideUrl(getChatMessageGetUrl(id, topic), builder.build());
    }

    public static GlideUrl getDataGlideUrl(String id, String organizationId) {

        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        // organizationId may be null; getDataGetUrl then leaves out the x parameter.
        return new GlideUrl(getDataGetUrl(id, organizationId), builder.build());
    }

    public static String getMediaGetUrl(String idForData) {
        // Only an x parameter, holding the given id; this returns a plain string, so no
        // Authorization header is attached here.
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + MEDIA_URL + "x=" + idForData;
    }

    public static GlideUrl getNewsMediaGlideUrl(String newsSpaceId, String organizationId) {

        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        // The organization goes in x and the news space id in i.
        return new GlideUrl(getNewsMediaGetUrl(newsSpaceId, organizationId), builder.build());
    }

    public static GlideUrl getOpinionMediaGlideUrl(String pollId, String organizationId) {

        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        // The organization goes in x and the poll id in i.
        return new GlideUrl(getOpinionMediaGetUrl(pollId, organizationId), builder.build());
    }

    // ************************************** AUTHENTICATION *************************************************

    public static GlideUrl getLinkIconGlideUrl(String url) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + getBase64AuthString());
        // The url argument becomes the domain in the link-icon endpoint's i parameter.
        return new GlideUrl(getLinkIconGetUrl(url), builder.build());
    }

    public static String getBase64AuthString() {

        // Joins client id and token with a colon, the form HTTP Basic auth uses, and
        // Base64-encodes the UTF-8 bytes; NO_WRAP keeps the output on one line, which a header
        // value needs.
        String authenticationString = MyUserManager.getInstance().getClientId() + ":" +
                                      MyUserManager.getInstance().getToken();
        return Base64.encodeToString(authenticationString.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    // *********************************************** URLS *********************************************************

    public static String getUserProfileUrl(String profileSrc) {
        // profileSrc follows the "?" directly, so whatever it holds becomes the whole query
        // string.
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + USER_PROFILE_URL + profileSrc;
    }

    public static String getGroupProfileUrl(String profileSrc) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + GROUP_PROFILE_URL + profileSrc;
    }

    public static String getChatMessageGetUrl(String id, String topic) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + CHAT_MESSAGE_URL + "x=" + topic + "&i=" + id;
    }

    public static String getNewsMediaGetUrl(String newsSpaceId, String organizationId) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + NEWS_MEDIA_URL + "x=" + organizationId + "&i=" + newsSpaceId;
    }

    public static String getOpinionMediaGetUrl(String pollId, String organizationId) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + OPINION_MEDIA_URL + "x=" + organizationId + "&i=" + pollId;
    }

    public static String getDataGetUrl(String id, String organizationId) {
        if (organizationId == null) {
            return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_URL + "i=" + id;
        }
        else {
            return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_URL + "x=" + organizationId + "&i=" + id;
        }
    }

    public static String getLinkIconGetUrl(String domain) {
        // The d=android parameter is fixed for every call.
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + CUSTOM_LINK_URL + "i=" + domain + "&d=android";
    }

    public static String getChatMessagePostUrl() {
        // Post URLs end with the bare "?" and carry no parameters.
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + CHAT_MESSAGE_URL;
    }

    public static String getDataPostUrl() {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_URL;
    }

    public static String getDataDeleteUrl() {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_DELETE_URL;
    }

    // ******************************************* OTHER HELPERS **************************************************

    public static UploadNotificationConfig getUploadNotificationConfig(String messageId, UploadType uploadType) {

        // Tapping any of the four notification states opens MainActivity. Request code 1 is the
        // same for every upload, so with FLAG_UPDATE_CURRENT they all share and update one
        // PendingIntent.
        PendingIntent clickIntent = PendingIntent.getActivity(MyApplication.Companion.getContext(), 1,
                new Intent(MyApplication.Companion.getContext(), MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The cancel broadcast's request code is the hash of messageId, or 0 when it is null, so
        // different messages usually get separate PendingIntents, while a repeat call for the same
        // message updates its earlier one.
        UploadNotificationAction cancelAction = new UploadNotificationAction(
                R.drawable.ic_action_cancel,
                MyApplication.Companion.getContext().getString(R.string.cancel_upload),
                getCancelUploadAction(Objects.hashCode(messageId), messageId, uploadType));

        // The same one-item list goes into all four status configs, so the cancel button is
        // offered in every state.
        ArrayList<UploadNotificationAction> actions = new ArrayList<>();
        actions.add(cancelAction);

        // The four status configs share title, colour and click intent and differ in message text,
        // small icon and large icon; the error config alone passes one fewer trailing boolean.
        @SuppressWarnings("deprecation")
        UploadNotificationStatusConfig progress =
                new UploadNotificationStatusConfig(MyApplication.Companion.getContext().getString(R.string.upload),
                                                   MyApplication.Companion.getContext().getString(R.string.uploading),
                                                   R.drawable.ic_upload,
                                                   ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light),
                                                   BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(), R.drawable.ic_upload),
                                                   clickIntent, actions, true, true);

        @SuppressWarnings("deprecation")
        UploadNotificationStatusConfig success =
                new UploadNotificationStatusConfig(MyApplication.Companion.getContext().getString(R.string.upload),
                                                   MyApplication.Companion.getContext().getString(R.string.upload_success),
                                                   R.drawable.ic_upload_success,
                                                   ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light),
                                                   BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(), R.drawable.ic_upload_success),
                                                   clickIntent, actions, true, true);

        @SuppressWarnings("deprecation")
        UploadNotificationStatusConfig error =
                new UploadNotificationStatusConfig(MyApplication.Companion.getContext().getString(R.string.upload),
                                                   MyApplication.Companion.getContext().getString(R.string.upload_error),
                                                   R.drawable.ic_upload_error,
                                                   ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light),
                                                   BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(), R.drawable.ic_upload_error),
                                                   clickIntent, actions, true);

        @SuppressWarnings("deprecation")
        UploadNotificationStatusConfig cancelled =
                new UploadNotificationStatusConfig(MyApplication.Companion.getContext().getString(R.string.upload),
                                                   MyApplication.Companion.getContext().getString(R.string.upload_cancelled),
                                                   R.drawable.ic_action_cancel,
                                                   ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light),
                                                   BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(), R.drawable.ic_action_cancel),
                                                   clickIntent, actions, true, true);

        // Uses the upload library's default notification channel and passes the states in the
        // order progress, success, error, cancelled.
        return new UploadNotificationConfig(
                UploadServiceConfig.getDefaultNotificationChannel(),
                false,
                progress, success, error, cancelled);
    }

    private static PendingIntent getCancelUploadAction(int requestCode, String messageId, UploadType type) {

        // setPackage limits the broadcast to this app, and FLAG_IMMUTABLE stops other senders from
        // changing the extras set here.
        Intent intent = new Intent(INTENT_ACTION);
        intent.setPackage(MyApplication.Companion.getContext().getPackageName());
        intent.putExtra(PARAM_ACTION, ACTION_CANCEL_UPLOAD);
        intent.putExtra(PARAM_UPLOAD_ID, messageId);
        intent.putExtra(PARAM_UPLOAD_TYPE, type.getValue());
        return PendingIntent.getBroadcast(MyApplication.Companion.getContext(),
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static MediaMessage getMediaMessage(String filePath, MessageType type, String topicId,
                                               String inReplyToType, CommMessage message, String pollId) {

        // Stays null when no message is being replied to.
        String inReplyTo = null;
        if (message != null) {
            inReplyTo = message.getId();
        }

        // Send time in milliseconds; the timestamp given to the constructor below is a second
        // currentTimeMillis reading multiplied by 1000.
        long sendTimestamp = System.currentTimeMillis();

        // Only FILE, VIDEO and IMAGE produce a message; every other type returns null, so callers
        // must check for null.
        switch (type) {
            case FILE:
            case VIDEO:
            case IMAGE:
                MediaMessage mediaMessage;
                // The new message has id "-1", an empty byte array, download status UPLOADING and
                // message status PENDING, with the local filePath as its source and pollId passed
                // through unchanged.
                mediaMessage = new MediaMessage(
                        type, Long.toString(-1),
                        MyUserManager.getInstance().getClientId(),
                        MyUserManager.getInstance().getUserId(),
                        MyUserManager.getInstance().getUsername(),
                        topicId,
                        System.currentTimeMillis() * 1000L,
                        pollId, filePath, new byte[0],
                        MediaDownloadStatus.UPLOADING,
                        inReplyToType, null, MessageStatus.PENDING, sendTimestamp,
                        null, inReplyTo, null,
                        false, null);
                return mediaMessage;
            default:
                return null;
        }
    }

    public static boolean fileExists(String filePath) {

        // A zero-length file counts as missing, so an empty file left behind is treated as absent.
        File file = new File(filePath);
        return file.exists() && file.length() > 0;
    }

    public static boolean isAudioFile(String filePath) {
        // Case-insensitive suffix check against the three audio extensions: "Song.MP3" counts as
        // audio, "clip.mp4" does not, and null returns false.
        return filePath != null && (
                filePath.toLowerCase().endsWith(AAC_EXTENSION.toLowerCase())
                        || filePath.toLowerCase().endsWith(WAV_EXTENSION.toLowerCase())
                        || filePath.toLowerCase().endsWith(MP3_EXTENSION.toLowerCase()));
    }

    // Blurring is currently disabled; the bitmap is returned unchanged.
    private static Bitmap getBlurredBitmap(Bitmap bitmap) {
        return bitmap;
    }

    // ******************************************** STORAGE UTILS ***************************************************
    public static class Storage {

        /**
         * Names of the subfolders under the internal files directory; the methods below write the
         * same names as literals instead of using these constants.
         */
        public static final String IMAGES_DIR = "images";
        public static final String VIDEOS_DIR = "videos";
        public static final String FILES_DIR = "documents";

        public static List<String> getStorageFolders() {
            // Returns exactly three folders, in the order images, videos, documents: the public
            // Pictures, Movies and Documents directories, each with a Mediavault subfolder, when
            // external storage is mounted, otherwise the images, videos and documents subfolders
            // of the internal files directory.
            List<String> folders = new ArrayList<>();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                folders.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Mediavault/");
                folders.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Mediavault/");
                folders.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/Mediavault/");
            }
            else {
                folders.add(MyApplication.Companion.getContext().getFilesDir() + "/images/");
                folders.add(MyApplication.Companion.getContext().getFilesDir() + "/videos/");
                folders.add(MyApplication.Companion.getContext().getFilesDir() + "/documents/");
            }
            return folders;
        }

        public static String getStorageFolder(MessageType messageType) {
            // IMAGE maps to the images location; VIDEO, NEWS_TEXT, OPINION and ATTACHMENT map to
            // the videos location; every other type, FILE and DATA included, maps to documents.
            // The result always ends with "/", so a file name can be appended directly.
            StringBuilder builder = new StringBuilder();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (messageType) {
                    case IMAGE:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;
                    case VIDEO:
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;
                    default:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                }
                builder.append("/Mediavault/");
            }
            else {
                builder.append(MyApplication.Companion.getContext().getFilesDir());
                switch (messageType) {
                    case IMAGE:
                        builder.append("/images/");
                        break;
                    case VIDEO:
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        builder.append("/videos/");
                        break;
                    default:
                        builder.append("/documents/");
                }
            }
            return builder.toString();
        }

        public static String getStorageFolder(MediaType mediaType, boolean preview) {
            // Same layout keyed by MediaType: IMAGE and VIDEO each get their own folder, and every
            // other media type falls through to documents.
            StringBuilder builder = new StringBuilder();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (mediaType) {
                    case IMAGE:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;
                    case VIDEO:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;
                    default:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                }
                builder.append("/Mediavault/");
            }
            else {
                builder.append(MyApplication.Companion.getContext().getFilesDir());
                switch (mediaType) {
                    case IMAGE:
                        builder.append("/images/");
                        break;
                    case VIDEO:
                        builder.append("/videos/");
                        break;
                    default:
                        builder.append("/documents/");
                }
            }
            return builder.toString();
        }

        public static String getMediaMessageStorageFolder(MediaMessage mediaMessage) {
            // Delegates with preview set to false.
            return getMediaMessageStorageFolder(mediaMessage.getTopic(), mediaMessage.getType(),
                    false);
        }

        static String getMediaMessageStorageFolder(String topicId, MessageType messageType,
                                                   boolean preview) {
            // Only IMAGE, VIDEO and FILE have a case here, matching the types getMediaMessage
            // creates.
            StringBuilder builder = new StringBuilder();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (messageType) {
                    case IMAGE:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;
                    case VIDEO:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;
                    case FILE:
                        builder.append(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        break;
                }
                builder.append("/Mediavault/");
            }
            else {
                builder.append(MyApplication.Companion.getContext().getFilesDir());
                switch (messageType) {
                    case IMAGE:
                        builder.append("/images/");
                        break;
                    case VIDEO:
                        builder.append("/videos/");
                        break;
                    case FILE:
                        builder.append("/documents/");
                }
            }
            return builder.toString();
        }

        private static String pathInside(String folder, String path) {
            try {
                // Canonicalising both sides resolves ".", ".." and symbolic links, and the
                // trailing separator stops a sibling such as ".../images2/x" from matching
                // ".../images". A path inside the folder is returned unchanged; one outside it,
                // the folder itself, or one that cannot be resolved throws
                // IllegalArgumentException. For example, the name "../x" under the documents
                // folder resolves to its parent and throws.
                String base = new File(folder).getCanonicalPath() + File.separator;
                if (new File(path).getCanonicalPath().startsWith(base)) {
                    return path;
                }
            } catch (IOException e) {
                // The IOException is kept as the cause and the rejected path becomes the message.
                throw new IllegalArgumentException(path, e);
            }
            throw new IllegalArgumentException(path);
        }

        /**
         * The stored file that the viewers show for an item: a chat message's copy, else a
         * document's, else the path its type keeps.
         */
        public static String getLocalPath(MessageType type, String src, String topic) {
            // Each existence check also requires a non-empty file. The final fallback path is
            // returned even when no file exists there, and any of the three paths can throw
            // IllegalArgumentException from pathInside.
            if ((type == MessageType.IMAGE || type == MessageType.VIDEO || type == MessageType.FILE)
                    && fileExists(getMediaMessageStoragePath(src, topic, type, false))) {
                return getMediaMessageStoragePath(src, topic, type, false);
            }
            if (type == MessageType.DATA && fileExists(getStoragePath(src, topic))) {
                return getStoragePath(src, topic);
            }
            return getStoragePath(type, src);
        }

        public static String getStoragePath(MessageType messageType, String objectName) {
            String folder = getStorageFolder(messageType);
            // No separator is added because the folder already ends with "/".
            return pathInside(folder, folder + objectName);
        }

        public static String getStoragePath(MediaType mediaType, String objectName, boolean preview) {
            String folder = getStorageFolder(mediaType, preview);
            return pathInside(folder, folder + objectName);
        }

        public static String getStoragePath(MediaType mediaType, String objectName) {
            // Shortcut for the non-preview path.
            return getStoragePath(mediaType, objectName, false);
        }

        public static String getStoragePath(String objectName, String topicId) {
            // When topicId is non-null and DbTagsManager finds its tag, the file goes in a
            // subfolder named after the tag with spaces turned into underscores: tag "Team A" and
            // "a.pdf" give "<documents>/Team_A/a.pdf". Otherwise the file sits directly in the
            // documents folder. The containment check is against the documents folder itself, so a
            // tag name that climbs out of it makes the call throw.
            StringBuilder tagName = new StringBuilder();
            String folder = getStorageFolder(MessageType.FILE);
            tagName.append(folder);
            if (topicId != null) {
                Tag tag = DbTagsManager.getTag(topicId);
                if (tag != null) {
                    tagName.append(tag.getName().replace(" ", "_"));
                    tagName.append("/");
                }
            }
            tagName.append(objectName);
            return pathInside(folder, tagName.toString());
        }

        public static String getMediaMessageStoragePath(MediaMessage mediaMessage, boolean preview) {
            // The media source becomes the file name inside the type's folder.
            return getMediaMessageStoragePath(mediaMessage.getMediaSrc(), mediaMessage.getTopic(),
                    mediaMessage.getType(), preview);
        }

        public static String getMediaMessageStoragePath(MediaMessage mediaMessage) {
            return getMediaMessageStoragePath(mediaMessage, false);
        }

        public static String getMediaMessageStoragePath(String mediaId, String topicId,
                                                        MessageType messageType, boolean preview) {
            // The media id is used directly as the file name inside the folder chosen by message
            // type.
            String folder = getMediaMessageStorageFolder(topicId, messageType, preview);
            return pathInside(folder, folder + mediaId);
        }

        public static void deleteFolders(List<String> folders) {
            // Deletes each listed path recursively; null entries are skipped by
            // deleteFileOrFolder.
            for (String folder : folders) {
                deleteFileOrFolder(folder);
            }
        }

        public static void deleteFileOrFolder(String fileOrDirectory) {
            // Depth-first: each subdirectory is emptied by the recursive call before it is
            // deleted, because File.delete cannot remove a non-empty directory. For a plain file
            // listFiles returns null, so only the final delete runs. The delete results are not
            // checked, so a failure leaves the file in place without any report.
            if (fileOrDirectory != null) {
                File directory = new File(fileOrDirectory);
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory()) {
                            deleteFileOrFolder(child.toString());
                        }
                        child.delete();
                    }
                }
                directory.delete();
            }
        }
    }
}
