/*
 * Downloads the media for a news topic, or an attachment, with an authenticated HTTP GET and
 * streams it to a path chosen by message type and source, broadcasting progress along the way. How
 * the result is reported depends on the attachment flag and the type. Attachments only get
 * file-stored or error broadcasts. NEWS_TEXT and NEWS_PDF also update the stored news row's
 * download status when that row exists. Path rejections and read errors go through the callback's
 * own onFailure, so they are handled like network failures.
 */
package team.uplink.app.model.asynctasks;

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

import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetMediaTask extends AsyncTask<Void, Void, Void> {

    private final MessageType mType;
    private String mMediaSrc;
    private String mTopic;
    /**
     * When true, the database is skipped and only file broadcasts are sent, whatever the type.
     */
    private boolean mIsAttachment;

    public GetMediaTask(String mediaSrc, MessageType type, String topic, boolean isAttachment) {
        mMediaSrc = mediaSrc;
        mType = type;
        mTopic = topic;
        mIsAttachment = isAttachment;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Request request = new Request.Builder()
                .url(MediaUtils.getNewsMediaGetUrl(mMediaSrc, mTopic))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the news row is marked TRANSMISSION_FAILED if it exists. The error
                // broadcast is sent either way, attachments included.
                News news = DbNewsManager.getNewsWithTopic(mTopic);
                if (news != null) {
                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbNewsManager.insertNews(news, false);
                }
                MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    // The path depends on the message type and source, not on the topic.
                    String filepath = MediaUtils.Storage.getStoragePath(mType, mMediaSrc);
                    if (hasParentSegment(filepath)) {
                        onFailure(call, new IOException("Invalid storage path: " + filepath));
                        return;
                    }
                    File file = new File(filepath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // The read error is kept until the finally block has closed the stream. The
                    // partial file is then deleted after it is closed, and failure is reported
                    // once.
                    IOException readError = null;
                    FileOutputStream fos = new FileOutputStream(filepath);
                    try {
                        InputStream in = response.body().byteStream();
                        long lenIn = response.body().contentLength();
                        long lenOut = 0;
                        long index = 1;
                        BufferedInputStream bis = new BufferedInputStream(in);
                        byte[] buf = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = bis.read(buf)) != -1) {
                            fos.write(buf, 0, bytesRead);
                            lenOut += bytesRead;
                            // Uses the same 32000-byte step as chat downloads. For example, with
                            // lenIn = 64000 the first broadcast fires at 32768 bytes, giving
                            // progress 51.
                            if (lenIn > 0 && lenOut > GetChatMediaTask.HURDLE_SIZE * index) {
                                index++;
                                int progress = (int) ((lenOut * 100) / lenIn);
                                Log.i("download progress", "async progress: " + progress);
                                // News progress carries a null message id and is keyed only by
                                // type and topic.
                                MessageBroadcaster.broadcastDownloadProgress(mType, mTopic, null, progress);
                            }
                        }
                    } catch (IOException e) {
                        readError = e;
                    } finally {
                        fos.flush();
                        fos.close();
                    }
                    if (readError != null) {
                        response.close();
                        file.delete();
                        onFailure(call, readError);
                        return;
                    }
                    if (mIsAttachment) {
                        MessageBroadcaster.broadcastFileStored(mMediaSrc, mTopic);
                    } else {
                        // With no stored row, NEWS_TEXT falls back to a news-media-downloaded
                        // broadcast and NEWS_PDF to a file-stored broadcast. Any other type writes
                        // the file and sends nothing.
                        switch (mType) {
                            case NEWS_TEXT:
                                News news = DbNewsManager.getNewsWithTopic(mTopic);
                                if (news != null) {
                                    news.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                    DbNewsManager.insertNews(news, false);
                                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                } else {
                                    MessageBroadcaster.broadcastNewsMediaDownloaded(mTopic);
                                }
                                break;
                            case NEWS_PDF:
                                News pdfNews = DbNewsManager.getNewsWithTopic(mTopic);
                                if (pdfNews != null) {
                                    pdfNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                    DbNewsManager.insertNews(pdfNews, false);
                                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                } else {
                                    MessageBroadcaster.broadcastFileStored(mMediaSrc, mTopic);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    response.close();
                    if (mIsAttachment) {
                        MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
                    } else {
                        switch (mType) {
                            case NEWS_PDF:
                            case NEWS_TEXT:
                                News news = DbNewsManager.getNewsWithTopic(mTopic);
                                if (news != null) {
                                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                    DbNewsManager.insertNews(news, false);
                                }
                                // This broadcast fires whether or not a row was found. Execution
                                // then continues into default, which only breaks.
                                MessageBroadcaster.broadcastNewsUpdated(mTopic);
                            default:
                                break;
                        }
                    }
                }
            }
        });
        return null;
    }

    /**
     * Splits only on "/" and matches whole ".." segments, so a name such as "a..b" passes.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
