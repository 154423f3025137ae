/*
 * Fetches a data file identified by a source and tag, using an authenticated HTTP GET, and writes
 * the body to a storage path built from the same pair. Success and every failure are reported only
 * as broadcasts keyed by the source and tag. Nothing is written to the database.
 */
package team.uplink.app.model.asynctasks;

import android.os.AsyncTask;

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
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;

public class GetDataTask extends AsyncTask<Void, Void, Void> {

    private String mMediaSrc;
    private String mTagId;

    public GetDataTask(String mediaSrc, String tag) {
        mMediaSrc = mediaSrc;
        mTagId = tag;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Request request = new Request.Builder()
                .url(MediaUtils.getDataGetUrl(mMediaSrc, mTagId))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        // The callback runs after doInBackground has already returned null.
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTagId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    // The storage path is resolved only after a 200 response.
                    String filepath = MediaUtils.Storage.getStoragePath(mMediaSrc, mTagId);
                    if (hasParentSegment(filepath)) {
                        // A rejected path calls this callback's own onFailure, so it produces the
                        // same error broadcast as a network failure.
                        onFailure(call, new IOException("Invalid storage path: " + filepath));
                        return;
                    }
                    File file = new File(filepath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // Opening the stream sits outside the try, so an exception here leaves
                    // onResponse without any broadcast.
                    FileOutputStream fos = new FileOutputStream(filepath);
                    try {
                        InputStream in = response.body().byteStream();
                        long lenIn = response.body().contentLength();
                        BufferedInputStream bis = new BufferedInputStream(in);
                        byte[] buf = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = bis.read(buf)) != -1) {
                            fos.write(buf, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        response.close();
                        file.delete();
                        onFailure(call, e);
                        return;
                    } finally {
                        fos.flush();
                        fos.close();
                    }
                    MessageBroadcaster.broadcastFileStored(mMediaSrc, mTagId);


                } else {
                    // Non-200 responses close the response and send the error broadcast without
                    // touching storage.
                    response.close();
                    MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTagId);

                }
            }
        });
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
