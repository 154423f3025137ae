/*
 * Fetches the profile image of a user or group with an authenticated HTTP GET and saves it as a
 * JPEG named after the last segment of the id. Success and failure are reported only through file
 * broadcasts, keyed by the id with a null second key.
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
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetProfileImageTask extends AsyncTask<Void, Void, Void> {

    private String mId;
    /**
     * Selects which profile URL is built. Only USER_IMAGE and GROUP_IMAGE are used.
     */
    private MessageType mType;

    public GetProfileImageTask(String id, MessageType type) {
        mId = id;
        mType = type;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String requestUrl = null;

        // Any other type leaves requestUrl null, so no request is sent and nothing is broadcast.
        switch (mType) {
            case USER_IMAGE:
                requestUrl = MediaUtils.getUserProfileUrl(mId);
                break;
            case GROUP_IMAGE:
                requestUrl = MediaUtils.getGroupProfileUrl(mId);
                break;
        }
        if (requestUrl != null) {
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MessageBroadcaster.broadcastFileStoredError(mId, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    // The outer finally closes the body on every path, including the early return
                    // after a copy error.
                    try {
                        if (code == 200) {
                            // The file name is the text after the last "/" plus ".jpg". For
                            // example, "users/42" becomes "42.jpg". An id with no "/" gives
                            // lastIndexOf -1, so the whole id is used.
                            String filepath = MediaUtils.Storage.getStoragePath(MediaType.IMAGE, mId.substring(mId.lastIndexOf("/") + 1) + ".jpg");
                            File file = new File(filepath);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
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
                                file.delete();
                                onFailure(call, e);
                                return;
                            } finally {
                                fos.flush();
                                fos.close();
                            }
                            MessageBroadcaster.broadcastFileStored(mId, null);
                        } else {
                            // Any non-200 status sends the error broadcast and writes no file.
                            MessageBroadcaster.broadcastFileStoredError(mId, null);
                        }
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }
        return null;
    }
}
