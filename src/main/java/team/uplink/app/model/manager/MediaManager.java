/*
 * Sends chat media, profile images and documents to the server as multipart POST uploads through
 * the gotev upload service, and starts background tasks that fetch media, data and profile images.
 * sendMediaMessage is the entry point for chat media: it cuts the name down to a bare file name,
 * then routes by message type to a file, video, GIF or image sender. Each of those builds a
 * request with topic, type and message id fields, plus optional quote and text fields. Images are
 * rescaled and re-encoded as JPEG before upload, and videos are checked against a size limit
 * first. For chat media, a failure to start an upload marks the stored message
 * TRANSMISSION_FAILED, saves it back and broadcasts a file upload error.
 */
package team.uplink.app.model.manager;

import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.asynctasks.GetChatMediaTask;
import team.uplink.app.model.asynctasks.GetDataTask;
import team.uplink.app.model.asynctasks.GetMediaTask;
import team.uplink.app.model.asynctasks.GetProfileImageTask;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class MediaManager {
    public static final String PREVIEW_SUFFIX = "-preview.jpeg";
    /**
     * Created lazily by getInstance and returned to every later caller.
     */
    private static MediaManager sMediaManager;
    /**
     * Kept only in memory on the singleton and never written to preferences, so the value is lost
     * when the process ends.
     */
    private String mLastPictureTakenPath;
    private String mLastVideoTakenPath;

    private MediaManager() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every call after it.
     */
    public static MediaManager getInstance() {
        if (sMediaManager == null) {
            sMediaManager = new MediaManager();

        }
        return sMediaManager;
    }

    public String getLastPictureTakenPath() {
        return mLastPictureTakenPath;
    }

    public void setLastPictureTakenPath(String lastPictureTakenPath) {
        mLastPictureTakenPath = lastPictureTakenPath;
    }

    public String getLastVideoTakenPath() {
        return mLastVideoTakenPath;
    }

    public void setLastVideoTakenPath(String lastVideoTakenPath) {
        mLastVideoTakenPath = lastVideoTakenPath;
    }

    /**
     * Rescales the image at source, writes it as a JPEG into a temp file in the cache directory,
     * then uploads it as part "ppic" to the user's profile URL. Any exception from reading,
     * encoding or building the request is reported as an UNKNOWN_ERROR for IMAGE, and nothing else
     * is retried here.
     */
    public void uploadUserProfileImg(final String userId, String source) {
        try {
            File cacheDirectory = MyApplication.Companion.getContext().getCacheDir();
            // The salt is only the name prefix; createTempFile adds its own characters so that
            // repeated calls get distinct files.
            File file = File.createTempFile(CryptoHelper.getSalt(), "jpg", cacheDirectory);
            Bitmap bitmap = MediaUtils.getScaledBitmap(source);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file.getAbsolutePath());
                // Quality 100 adds no extra lossy reduction, so the size drop comes from
                // getScaledBitmap alone.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

            // The user id doubles as the upload id, so the notification config built in the lambda
            // is tied to that user.
            new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getUserProfileUrl(userId))
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addFileToUpload(file.getAbsolutePath(), "ppic", null, "image/*")
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(userId)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(userId, UploadType.USER_PROFILE))
                    .startUpload();
            // The bitmap is recycled only once the request is queued, because the upload reads the
            // file on disk, not the bitmap; an earlier exception skips this line.
            bitmap.recycle();
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);

        }
    }

    /**
     * Works like uploadUserProfileImg, but the temp file goes in the files directory rather than
     * the cache, the group id is also sent as the "topic" field, and the part is named "gpic".
     */
    public void uploadGroupProfileImg(final String groupId, String source) {
        try {
            File filesDir = MyApplication.Companion.getContext().getFilesDir();
            File file = File.createTempFile(CryptoHelper.getSalt(), "jpg", filesDir);
            Bitmap bitmap = MediaUtils.getScaledBitmap(source);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

            new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getGroupProfileUrl(groupId))
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("topic", groupId)
                    .addFileToUpload(file.getAbsolutePath(), "gpic", null, "image/*")
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(groupId)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(groupId, UploadType.GROUP_PROFILE))
                    .startUpload();
            bitmap.recycle();
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }

    /**
     * Works out the name the server sees. With no mediaName, the last path segment of
     * message.getMediaName() is used, for example "/sdcard/a/pic.png" gives "pic.png". If that
     * path has no separator, or the separator is its last character as in "dir/", the whole string
     * is kept. A supplied mediaName is cut the same way and is left as it is when it has no usable
     * separator.
     */
    public void sendMediaMessage(MediaMessage message, String mediaName) {
        int fileNamePosition;

        if (mediaName == null || mediaName.length() == 0) {
            //noinspection ConstantConditions
            fileNamePosition = message.getMediaName().lastIndexOf(File.separator);
            //noinspection ConstantConditions
            if (fileNamePosition >= 0 && fileNamePosition < message.getMediaName().length() - 1) {
                mediaName = message.getMediaName().substring(fileNamePosition + 1);
            } else {
                mediaName = message.getMediaName();
            }
        } else {
            //noinspection ConstantConditions
            fileNamePosition = mediaName.lastIndexOf(File.separator);
            if (fileNamePosition >= 0 && fileNamePosition < mediaName.length() - 1) {
                mediaName = mediaName.substring(fileNamePosition + 1);
            }
        }

        if (mediaName != null) {
            // Message types other than FILE, VIDEO and IMAGE match no case, so nothing is sent for
            // them.
            switch (message.getType()) {
                case FILE:
                    sendFileMessage(message.getMediaSrc(), message.getTopic(), message.getId(), mediaName, message.getQuotedMessageId(), message.getText());
                    break;
                case VIDEO:
                    sendVideoMessage(message.getMediaSrc(), message.getTopic(), message.getId(), mediaName, message.getQuotedMessageId(), message.getText());
                    break;
                case IMAGE:
                    // check gif
                    if ("image/gif".equals(RealPathUtil.getMimeType(Uri.fromFile(new File(message.getMediaSrc())))) ||
                            "image/gif".equals(RealPathUtil.getMimeType(Uri.fromFile(new File(mediaName))))) {
                        sendGifMessage(message.getMediaSrc(), message.getTopic(), message.getId(), mediaName, message.getQuotedMessageId(), message.getText());
                    } else {
                        sendImageMessage(message.getMediaSrc(), message.getTopic(), message.getId(), mediaName, message.getQuotedMessageId(), message.getText());
                    }
                    break;
            }
        }
    }

    /**
     * Uploads the file unchanged to the chat post URL, with field x holding the topic, t the FILE
     * type value, s the message id and m the file under fileName. The message id is the upload id,
     * so the notification config is keyed by message.
     */
    private void sendFileMessage(String source, String topic, final String messageId, String fileName, String quotedMessageId, String text) {
        try {
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic)
                    .addParameter("t", MessageType.getValue(MessageType.FILE))
                    .addParameter("s", messageId)
                    .addFileToUpload(source, "m", fileName, null)
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(messageId)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(messageId, UploadType.CHAT_MESSAGE));

            // q is added only for a reply and y only for non-empty text, so an empty caption adds
            // no field.
            if (quotedMessageId != null) {
                multipartUploadRequest.addParameter("q", quotedMessageId);
            }
            if (text != null && text.length() > 0) {
                multipartUploadRequest.addParameter("y", text);
            }

            multipartUploadRequest.startUpload();
        } catch (Exception exception) {
            // Recovery reads the message back by id and casts it, so it expects a MediaMessage to
            // be stored already under messageId; the updated copy is inserted again so the failed
            // state persists.
            CommMessage message = DbChatsManager.getMessage(messageId);
            //noinspection ConstantConditions
            ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(message);
            MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
        }
    }

    /**
     * Enforces the video size limit before uploading. The size is bytes divided by BYTES_IN_MB
     * with integer division, which truncates, and the test is strict: with a limit of 16, a file
     * of 15.9 MB gives 15 and is sent, while exactly 16 MB gives 16 and is refused. A refused
     * video is marked TRANSMISSION_FAILED and both an upload error and a snackbar message are
     * broadcast.
     */
    private void sendVideoMessage(String source, String topic, final String messageId, String fileName, String quotedMessageId, String text) {

        int maxMediaSize = CompanySettings.MAX_VIDEO_SIZE_MB; // MB
        // The flag is read from default preferences and is false when unset; only when it is true
        // is a copy in the cache directory considered at all.
        boolean ffmpegSupported = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.ffmpeg_supported), false);

        if (ffmpegSupported) {
            // video transcoded for web
            if (fileName.length() == 0) {
                fileName = CryptoHelper.getSalt() + "." + "mp4";
            }
            String webPath = MyApplication.Companion.getContext().getCacheDir() + File.separator + fileName;

            File webFile = new File(webPath);

            // If a copy named fileName exists in the cache it is checked and sent in place of the
            // source; otherwise the original source is used. The upload name stays fileName either
            // way.
            if (webFile.exists()) {
                if ((webFile.length() / MediaUtils.BYTES_IN_MB) < maxMediaSize) {
                    // size ok
                    sendCheckedVideo(webPath, topic, messageId, fileName, quotedMessageId, text);
                } else {
                    // file too large
                    CommMessage message = DbChatsManager.getMessage(messageId);
                    //noinspection ConstantConditions
                    ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbChatsManager.insertMessage(message);
                    MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
                    // The video_too_large string is formatted with the limit in MB.
                    MessageBroadcaster.broadcastSnackbarMessage(String.format(MyApplication.Companion.getContext().getString(R.string.video_too_large), maxMediaSize));
                }
            } else {
                File file = new File(source);

                if ((file.length() / MediaUtils.BYTES_IN_MB) < maxMediaSize) {
                    // size ok
                    sendCheckedVideo(source, topic, messageId, fileName, quotedMessageId, text);
                } else {
                    // file too large
                    CommMessage message = DbChatsManager.getMessage(messageId);
                    //noinspection ConstantConditions
                    ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbChatsManager.insertMessage(message);
                    MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
                    MessageBroadcaster.broadcastSnackbarMessage(String.format(MyApplication.Companion.getContext().getString(R.string.video_too_large), maxMediaSize));
                }
            }
        } else {
            // Without the flag the original source is size-checked and sent directly.
            File file = new File(source);

            if ((file.length() / MediaUtils.BYTES_IN_MB) < maxMediaSize) {
                sendCheckedVideo(source, topic, messageId, fileName, quotedMessageId, text);
            } else {
                // file too large
                CommMessage message = DbChatsManager.getMessage(messageId);
                //noinspection ConstantConditions
                ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                DbChatsManager.insertMessage(message);
                MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
                MessageBroadcaster.broadcastSnackbarMessage(String.format(MyApplication.Companion.getContext().getString(R.string.video_too_large), maxMediaSize));
            }
        }
    }

    /**
     * Sends a GIF as an IMAGE-type message, but uploads the source file as it is, without
     * rescaling or JPEG encoding. Fields and failure handling match sendFileMessage.
     */
    private void sendGifMessage(String source, String topic, final String messageId, String fileName, String quotedMessageId, String text) {

        try {
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic)
                    .addParameter("t", MessageType.getValue(MessageType.IMAGE))
                    .addParameter("s", messageId)
                    .addFileToUpload(source, "m", fileName, null)
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(messageId)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(messageId, UploadType.CHAT_MESSAGE));

            if (quotedMessageId != null) {
                multipartUploadRequest.addParameter("q", quotedMessageId);
            }
            if (text != null && text.length() > 0) {
                multipartUploadRequest.addParameter("y", text);
            }

            multipartUploadRequest.startUpload();
        } catch (Exception exception) {
            CommMessage message = DbChatsManager.getMessage(messageId);
            //noinspection ConstantConditions
            ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(message);
            MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
        }
    }

    /**
     * Rescales the source, writes it as a JPEG into the cache directory under fileName, and
     * uploads that file with its SHA-256 in field "h". Because the cache file takes the upload
     * name, an earlier file with the same name is overwritten.
     */
    private void sendImageMessage(String source, String topic, final String messageId, String fileName, String quotedMessageId, String text) {

        Log.i("image", "send image");

        try {
            // Empty names are replaced with a random ".jpg" name so the cache file and the upload
            // have a name.
            if (fileName.length() == 0) {
                fileName = CryptoHelper.getSalt() + "." + "jpg";
            }

            File file = new File(MyApplication.Companion.getContext().getCacheDir() + File.separator + fileName);
            Bitmap bitmap = MediaUtils.getScaledBitmap(source);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file.getPath());

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

            // The request is built only after the stream is closed in the finally block, so the
            // hash on the h field covers every written byte.
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic)
                    .addParameter("t", MessageType.getValue(MessageType.IMAGE))
                    .addParameter("s", messageId)
                    .addParameter("h", CryptoHelper.getSha256FromFile(file.getAbsolutePath()))
                    .addFileToUpload(file.getAbsolutePath(), "m", fileName, null)
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(messageId)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(messageId, UploadType.CHAT_MESSAGE));

            if (quotedMessageId != null) {
                multipartUploadRequest.addParameter("q", quotedMessageId);
            }
            if (text != null && text.length() > 0) {
                multipartUploadRequest.addParameter("y", text);
            }

            multipartUploadRequest.startUpload();
            // Recycled only once the request is queued; if anything earlier throws, this line is
            // skipped and the catch marks the message failed.
            bitmap.recycle();
        } catch (Exception exception) {
            CommMessage message = DbChatsManager.getMessage(messageId);
            //noinspection ConstantConditions
            ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(message);
            MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
        }
    }

    /**
     * Uploads a document to the chat post URL without type or message id fields, using the file
     * path as both the upload id and the notification key. The topic field x is added only when a
     * tag is given. A failure broadcasts an UNKNOWN_ERROR for CREATE_DATA, and no stored message
     * is changed.
     */
    public void sendDocument(String filePath, Tag tag, String fileName) {
        try {
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addFileToUpload(filePath, "m", fileName, null)
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(filePath)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(filePath, UploadType.DATA));

            if (tag != null) {
                multipartUploadRequest.addParameter("x", tag.getId());
            }
            multipartUploadRequest.startUpload();
        } catch (Exception exception) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_DATA);
        }
    }

    /**
     * Final upload step for a video that passed the size check, with the same fields as the other
     * chat senders and the VIDEO type. On failure it also broadcasts a general VIDEO error besides
     * the file upload error.
     */
    private void sendCheckedVideo(String source, String topic, final String messageId, String fileName, String quotedMessageId, String text) {
        try {
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(MyApplication.Companion.getContext(), MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic)
                    .addParameter("t", MessageType.getValue(MessageType.VIDEO))
                    .addParameter("s", messageId)
                    .addFileToUpload(source, "m", fileName, null)
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .setUploadID(messageId)
                    .setNotificationConfig((context, uploadId) -> MediaUtils.getUploadNotificationConfig(messageId, UploadType.CHAT_MESSAGE));

            if (quotedMessageId != null) {
                multipartUploadRequest.addParameter("q", quotedMessageId);
            }
            if (text != null && text.length() > 0) {
                multipartUploadRequest.addParameter("y", text);
            }
            multipartUploadRequest.startUpload();
        } catch (Exception exception) {
            CommMessage message = DbChatsManager.getMessage(messageId);
            //noinspection ConstantConditions
            ((MediaMessage) message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(message);
            MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.VIDEO);
        }
    }

    /**
     * Each download method only builds a task and calls execute(); the fetching and the handling
     * of results happen in that task.
     */
    public void downloadChatMedia(String id, String url, String fileName, boolean isGroup) {
        new GetChatMediaTask(id, url, fileName, isGroup).execute();
    }

    public void downloadMedia(String topic, MessageType type, String mediaUrl, boolean isGroup) {
        new GetMediaTask(topic, type, mediaUrl, isGroup).execute();
    }

    /**
     * Maps a MediaType to the matching MessageType and always passes isGroup as true. A MediaType
     * outside the three cases leaves messageType null, and null is then passed on.
     */
    public void downloadMedia(String topic, MediaType uplinkType, String url) {
        MessageType messageType = null;
        switch (uplinkType) {
            case FILE:
                messageType = MessageType.FILE;
                break;
            case VIDEO:
                messageType = MessageType.VIDEO;
                break;
            case IMAGE:
                messageType = MessageType.IMAGE;
                break;
        }

        downloadMedia(topic, messageType, url, true);
    }

    public void downloadData(String dataId, String dataKey) {
        new GetDataTask(dataId, dataKey).execute();
    }

    public void downloadProfileImage(String id, MessageType type) {
        new GetProfileImageTask(id, type).execute();
    }
}
