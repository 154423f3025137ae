// Stand-in for net.gotev uploadservice 4.x (MultipartUploadRequest), written from the app's callers.
// Collects method, headers, string parameters and file parts, and startUpload() sends them as a
// multipart/form-data request through okhttp on a background thread (see UploadEngine), reporting
// to the registered RequestObserverDelegates. The notification config gives the upload's notification
// (UploadEngine shows it while the upload runs, with its actions, then the outcome's).
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.jvm.functions.Function2;

import net.gotev.uploadservice.UploadEngine;
import net.gotev.uploadservice.data.UploadNotificationConfig;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MultipartUploadRequest {

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final Context context;
    private final String serverUrl;
    private String method = "POST";
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<FilePart> files = new ArrayList<>();
    private int maxRetries = 3;
    private String uploadId;
    private Function2<Context, String, UploadNotificationConfig> notificationConfig;

    private static final class FilePart {
        final File file;
        final String parameterName;
        final String fileName;
        final String contentType;

        FilePart(File file, String parameterName, String fileName, String contentType) {
            this.file = file;
            this.parameterName = parameterName;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    /**
     * The URL is stored unchecked here, unlike the library, which rejects a blank or non-http(s)
     * URL in its constructor; in this stub a bad URL only throws from okhttp in startUpload.
     */
    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setMethod(String method) {
        this.method = method.toUpperCase(Locale.ROOT);
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    /** fileName null: the file's own name; contentType null: guessed from the name, else application/octet-stream. */
    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName,
                                                  String fileName, String contentType) {
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new IllegalArgumentException("file to upload does not exist: " + filePath);
        }
        String name = fileName != null && !fileName.isEmpty() ? fileName : file.getName();
        String type = contentType;
        if (type == null || type.isEmpty()) {
            type = URLConnection.guessContentTypeFromName(name);
            if (type == null) {
                type = DEFAULT_CONTENT_TYPE;
            }
        }
        files.add(new FilePart(file, parameterName, name, type));
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setUploadID(String uploadID) {
        this.uploadId = uploadID;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(
            Function2<Context, String, UploadNotificationConfig> notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    /** Builds the request now (bad URL, header or method throw here) and uploads it in the background. */
    public String startUpload() {
        String id = uploadId != null ? uploadId : UUID.randomUUID().toString();

        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : parameters) {
            // A null value is sent as an empty field in this stub, while the library's
            // addParameter, declared in Kotlin with non-null types, throws when Java passes null.
            body.addFormDataPart(parameter[0], parameter[1] != null ? parameter[1] : "");
        }
        for (FilePart part : files) {
            MediaType type = MediaType.parse(part.contentType);
            if (type == null) {
                type = MediaType.parse(DEFAULT_CONTENT_TYPE);
            }
            body.addFormDataPart(part.parameterName, part.fileName, RequestBody.create(part.file, type));
        }

        Request.Builder request = new Request.Builder().url(serverUrl).method(method, body.build());
        for (String[] header : headers) {
            request.addHeader(header[0], header[1]);
        }

        // Without setNotificationConfig this stub passes null, while the library falls back to the
        // notification factory held in UploadServiceConfig.
        UploadEngine.enqueue(id, request.build(), maxRetries,
                notificationConfig != null ? notificationConfig.invoke(context, id) : null, context);
        return id;
    }
}
