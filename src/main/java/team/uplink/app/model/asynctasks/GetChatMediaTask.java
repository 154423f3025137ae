/*
 * Downloads the media file of a stored chat message, saves it to local storage, checks it against
 * the message's SHA-256 hash and records the result in the chat database. doInBackground loads the
 * message by id and passes media messages to downloadMedia. downloadMedia either reuses a file
 * already on disk or sends an authenticated HTTP GET whose OkHttp callback streams the body to
 * disk and broadcasts progress. onMediaDownloaded verifies the hash; on a mismatch it deletes the
 * file and calls downloadMedia again, and the shared mTries counter limits how often that can
 * happen before setDownloadFailed marks the message as failed.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class GetChatMediaTask extends AsyncTask<Void, Void, Void> {

    /**
     * mTries is incremented before it is compared, so 2 allows three hash checks in all: the first
     * one plus two re-downloads. On the third mismatch mTries is 3, which exceeds 2.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Byte step between progress broadcasts; a broadcast fires each time the written total passes
     * the next multiple of this value. It is package-private because GetMediaTask uses the same
     * step.
     */
    static final long HURDLE_SIZE = 32000;

    private final String mId;
    private final String mTopic;
    private final String mMediaSrc;
    /**
     * Never reset, because retries run on this same instance through downloadMedia, so it counts
     * every hash check this task makes.
     */
    private int mTries = 0;
    /**
     * Only the success broadcast passes this flag; setDownloadFailed always passes false.
     */
    private final boolean mShowMedia;

    public GetChatMediaTask(String mediaSrc, String messageId, String topic, boolean showMedia) {
        mMediaSrc = mediaSrc;
        mId = messageId;
        mTopic = topic;
        mShowMedia = showMedia;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A null result or a message that is not a MediaMessage fails the instanceof test, so the
        // task ends with no status change and no broadcast.
        CommMessage message = DbChatsManager.getMessage(mId);
        if (message instanceof MediaMessage) {
            downloadMedia((MediaMessage) message);
        }
        return null;
    }

    private void downloadMedia(final MediaMessage msg) {
        // two possibilities have to be taken into account: this is a re-download because for
        // some reason the hash was wrong or this is a new download, which means the message is
        // new and has not been downloaded successfully yet.
        final String filepath;
        filepath = MediaUtils.Storage.getMediaMessageStoragePath(msg, false);
        // A path containing a ".." segment fails the download before any request is sent or file
        // is written.
        if (hasParentSegment(filepath)) {
            setDownloadFailed(msg);
            return;
        }
        // An existing file skips the network and goes straight to hash verification. If that check
        // fails, the file is deleted and the next pass downloads it.
        if (!MediaUtils.fileExists(filepath)) {
            Request request = new Request.Builder()
                    .url(MediaUtils.getChatMessageGetUrl(mMediaSrc, mTopic))
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .build();
            // enqueue returns at once, so doInBackground finishes before the response arrives. All
            // results are reported from the callback thread.
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    setDownloadFailed(msg);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    int code = response.code();
                    // Any status other than 200 closes the response and marks the message as
                    // failed. It is not retried.
                    if (code == 200) {
                        try {
                            File file = new File(filepath);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                InputStream in = response.body().byteStream();
                                // contentLength is -1 when the length is unknown; the lenIn > 0
                                // test then suppresses progress broadcasts and avoids dividing by
                                // zero or a negative number.
                                long lenIn = response.body().contentLength();
                                long lenOut = 0;
                                long index = 1;
                                BufferedInputStream bis = new BufferedInputStream(in);
                                byte[] buf = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = bis.read(buf)) != -1) {
                                    fos.write(buf, 0, bytesRead);
                                    lenOut += bytesRead;
                                    // Example: with lenIn = 100000 and full 8192-byte reads,
                                    // lenOut reaches 32768 after four reads, which passes 32000.
                                    // index becomes 2 and progress = 3276800 / 100000 = 32. The
                                    // next broadcast fires at 65536, giving 65.
                                    if (lenIn > 0 && lenOut > HURDLE_SIZE * index) {
                                        index++;
                                        int progress = (int) ((lenOut * 100) / lenIn);
                                        Log.i("download progress", "async progress: " + progress);
                                        // Progress is always tagged MessageType.TEXT, whatever the
                                        // media type, and carries the message's topic and id.
                                        MessageBroadcaster.broadcastDownloadProgress(MessageType.TEXT, msg.getTopic(), msg.getId(), progress);
                                    }
                                }
                                bis.close();
                            } finally {
                                // The finally block releases the file stream and the body even
                                // when the copy throws. The exception then reaches the outer
                                // catch.
                                fos.flush();
                                fos.close();
                                response.body().close();
                            }
                            onMediaDownloaded(msg, filepath);
                        } catch (OutOfMemoryError | IOException e) {
                            new File(filepath).delete();
                            setDownloadFailed(msg);
                        }
                    } else {
                        response.close();
                        setDownloadFailed(msg);
                    }
                }
            });
        } else {
            onMediaDownloaded(msg, filepath);
        }
    }

    private void onMediaDownloaded(MediaMessage message, String filepath) {
        mTries++;
        // Only IMAGE, FILE and VIDEO are handled. For any other type the counter still rises, but
        // the message is not saved and no broadcast is sent.
        switch (message.getType()) {
            case IMAGE:
            case FILE:
            case VIDEO:
                message.setMediaSrc(mMediaSrc);
                Log.i("image hash", "trys: " + mTries);
                Log.i("image hash", "expected: " + message.getMediaHash() + ", actual: " +  CryptoHelper.getSha256FromFile(filepath));
                // a file without a hash in its message has to be accepted anyway
                if (message.getMediaHash() == null || message.getMediaHash().length() == 0 || CryptoHelper.getSha256FromFile(filepath).equalsIgnoreCase(message.getMediaHash())) {
                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                    message.setMediaName(mMediaSrc);
                    DbChatsManager.insertMessage(message);
                    File file = new File(filepath);
                    // Asks the system media scanner to index the saved file.
                    MyApplication.Companion.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, mShowMedia);
                } else {
                    // The file is deleted first, so that fileExists returns false in the retried
                    // downloadMedia and a new network download is forced.
                    new File(filepath).delete();
                    if (mTries <= MAX_RETRIES) {
                        downloadMedia(message);
                    } else {
                        setDownloadFailed(message);
                    }
                }
        }
    }

    /**
     * Splits only on "/". For example, "a/../b" returns true, while "a/..b" and "a/b.." return
     * false.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves TRANSMISSION_FAILED to the database and then broadcasts the change with the show flag
     * set to false.
     */
    private void setDownloadFailed(MediaMessage message) {
        message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
        DbChatsManager.insertMessage(message);
        MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
    }
}
