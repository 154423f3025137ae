/*
 * Downloads the video attached to a stored news item, saves it to the video storage path and
 * records the outcome on that news row. The row is loaded before the request, and the callbacks
 * update and re-save that same object. A success also triggers a media scan and a news-updated
 * broadcast.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetNewsVideoTask extends AsyncTask<Void, Void, Void> {

    private String mMediaSrc;
    private String mTopic;

    public GetNewsVideoTask(String mediaSrc, String topic) {
        mMediaSrc = mediaSrc;
        mTopic = topic;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final String filepath;

        // When no news row exists for the topic, no request is made and nothing is broadcast.
        News news = DbNewsManager.getNewsWithTopic(mTopic);
        if (news != null) {
            // The path is computed up front and kept final so the callback can capture it.
            filepath = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mMediaSrc);
            Request request = new Request.Builder()
                    .url(MediaUtils.getNewsMediaGetUrl(mMediaSrc, mTopic))
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The captured news object is changed and saved again, so the stored row
                    // reflects the failure.
                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbNewsManager.insertNews(news, false);
                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    if (code == 200) {
                        // The path check runs only after a 200 response. A rejected path goes
                        // through onFailure and marks the news item as failed.
                        if (hasParentSegment(filepath)) {
                            onFailure(call, new IOException("Invalid storage path: " + filepath));
                            return;
                        }
                        File file = new File(filepath);
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(filepath);
                        try {
                            InputStream in = response.body().byteStream();
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                fos.write(buffer, 0, read);
                            }
                        } finally {
                            fos.flush();
                            fos.close();
                            response.close();
                        }
                        // The source and status are set only after the whole body has been written
                        // and the streams closed.
                        news.getMedia().setSrc(mMediaSrc);
                        news.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                        DbNewsManager.insertNews(news, false);
                        File file2 = new File(filepath);
                        // Asks the system media scanner to index the new video file.
                        MyApplication.Companion.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file2)));
                        MessageBroadcaster.broadcastNewsUpdated(mTopic);
                    } else if (code == 404) {
                        news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        DbNewsManager.insertNews(news, false);
                        MessageBroadcaster.broadcastNewsUpdated(mTopic);
                    }
                    // Reached for every status code, including after the success branch has
                    // already closed the response.
                    response.close();
                }
            });
        }
        return null;
    }

    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
