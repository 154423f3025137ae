// Stand-in for net.gotev uploadservice 4.x (the upload machinery behind UploadService), written from
// the app's callers; not a class the app calls itself. Runs each upload's okhttp call on a background
// thread, retries on IOException, counts the bytes written to report progress, lets stopUpload(id)
// cancel the running call, and calls the registered RequestObserverDelegates on the main thread.
// With a notification config, it shows the progress notification (title, message, icon, click intent and
// actions such as the app's cancel button) at each progress step while the upload runs, then the success,
// error or cancelled one, or none where that one clears itself (autoClear).
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.exceptions.UserCancelledUploadException;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads run here on daemon threads of a cached pool inside the app process, with no Android
 * service behind them; uploadservice itself runs them in its UploadService, which it keeps in the
 * foreground while uploads are in progress.
 */
public final class UploadEngine {

    private static final String TAG = "UploadService";
    private static final long RETRY_PAUSE_MS = 500;

    private static final List<Registration> OBSERVERS = new CopyOnWriteArrayList<>();
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "UploadService-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private static volatile OkHttpClient sClient;
    private static volatile Handler sMainHandler;

    private UploadEngine() {
    }

    private static final class Registration {
        final Context context;
        final RequestObserverDelegate delegate;

        Registration(Context context, RequestObserverDelegate delegate) {
            this.context = context;
            this.delegate = delegate;
        }
    }

    private static final class Task {
        final String uploadId;
        volatile boolean cancelled;
        volatile boolean succeeded;
        volatile Call call;
        volatile long uploadedBytes;
        volatile long totalBytes;
        UploadNotificationConfig notification;
        Context context;

        Task(String uploadId) {
            this.uploadId = uploadId;
        }

        UploadInfo info() {
            return new UploadInfo(uploadId, uploadedBytes, totalBytes);
        }
    }

    private interface Dispatch {
        void to(Context context, RequestObserverDelegate delegate);
    }

    /** Registers a delegate that hears about every upload (GlobalRequestObserver). */
    public static void register(Context context, RequestObserverDelegate delegate) {
        Context appContext = context.getApplicationContext();
        OBSERVERS.add(new Registration(appContext != null ? appContext : context, delegate));
    }

    /** Cancels the running upload with this id, if any (UploadService.stopUpload). */
    public static void cancel(String uploadId) {
        if (uploadId == null) {
            return;
        }
        Task task = TASKS.get(uploadId);
        if (task == null) {
            return;
        }
        task.cancelled = true;
        Call call = task.call;
        if (call != null) {
            call.cancel();
        }
    }

    /** Runs the request on a background thread; the request's body is wrapped to count progress. */
    public static void enqueue(String uploadId, Request request, int maxRetries,
                               UploadNotificationConfig notification, Context context) {
        Task task = new Task(uploadId);
        task.notification = notification;
        task.context = context;
        TASKS.put(uploadId, task);
        EXECUTOR.execute(() -> {
            boolean success = false;
            boolean cancelled = false;
            try {
                run(task, request, Math.max(0, maxRetries));
                success = task.succeeded;
                cancelled = task.cancelled;
            } finally {
                TASKS.remove(uploadId, task);
                if (notification != null) {
                    notify(context, uploadId, notification, success ? notification.success
                            : cancelled ? notification.cancelled : notification.error);
                }
            }
        });
    }

    /** Shows (or, for a config that clears itself after progress, removes) the upload's notification. */
    private static void notify(Context context, String uploadId, UploadNotificationConfig config,
                               UploadNotificationStatusConfig status) {
        if (config == null || status == null || context == null) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (status != config.progress && status.autoClear) {
            manager.cancel(uploadId.hashCode());
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                config.notificationChannelId != null ? config.notificationChannelId : "upload")
                .setContentTitle(status.title)
                .setContentText(status.message)
                .setSmallIcon(status.iconResourceID)
                .setColor(status.iconColorInt)
                .setLargeIcon(status.largeIcon)
                .setContentIntent(status.clickIntent)
                .setOngoing(status == config.progress)
                .setAutoCancel(status.clearOnAction);
        if (status.actions != null) {
            for (UploadNotificationAction action : status.actions) {
                builder.addAction(action.icon, action.title, action.intent);
            }
        }
        try {
            manager.notify(uploadId.hashCode(), builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "upload notification not shown", e);
        }
    }

    private static void run(Task task, Request request, int maxRetries) {
        ServerResponse response = null;
        Throwable error = null;
        int retries = 0;
        while (true) {
            if (task.cancelled) {
                error = new UserCancelledUploadException();
                break;
            }
            Request counted = request.newBuilder()
                    .method(request.method(), new CountingRequestBody(request.body(), task))
                    .build();
            Call call = client().newCall(counted);
            task.call = call;
            if (task.cancelled) {
                call.cancel();
            }
            try (Response httpResponse = call.execute()) {
                ResponseBody body = httpResponse.body();
                response = new ServerResponse(httpResponse.code(),
                        body != null ? body.bytes() : new byte[0]);
                break;
            } catch (IOException e) {
                if (task.cancelled || call.isCanceled()) {
                    error = new UserCancelledUploadException();
                    break;
                }
                if (retries >= maxRetries) {
                    error = e;
                    break;
                }
                retries++;
                Log.w(TAG, "upload " + task.uploadId + " failed, retry " + retries + " of " + maxRetries, e);
                try {
                    // The pause grows linearly, 500 ms times the retry count (0.5 s, then 1 s,
                    // then 1.5 s). uploadservice instead follows its retry policy, which starts
                    // from an initial wait, multiplies it on each retry and caps it at a maximum
                    // wait.
                    Thread.sleep(RETRY_PAUSE_MS * retries);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    error = e;
                    break;
                }
            }
        }

        final UploadInfo info = task.info();
        task.succeeded = response != null && response.getCode() >= 200 && response.getCode() < 300;
        if (task.succeeded) {
            final ServerResponse success = response;
            dispatch((context, delegate) -> delegate.onSuccess(context, info, success));
        } else {
            final Throwable failure = error != null ? error
                    : new IOException("upload " + task.uploadId + " failed with HTTP status " + response.getCode());
            if (!(failure instanceof UserCancelledUploadException)) {
                Log.e(TAG, "upload " + task.uploadId + " failed", failure);
            }
            dispatch((context, delegate) -> delegate.onError(context, info, failure));
        }
        dispatch((context, delegate) -> delegate.onCompleted(context, info));
    }

    private static void progress(Task task) {
        notify(task.context, task.uploadId, task.notification, task.notification != null ? task.notification.progress : null);
        final UploadInfo info = task.info();
        dispatch((context, delegate) -> delegate.onProgress(context, info));
    }

    private static void dispatch(Dispatch dispatch) {
        for (Registration registration : OBSERVERS) {
            mainHandler().post(() -> dispatch.to(registration.context, registration.delegate));
        }
    }

    private static Handler mainHandler() {
        Handler handler = sMainHandler;
        if (handler == null) {
            synchronized (UploadEngine.class) {
                handler = sMainHandler;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    sMainHandler = handler;
                }
            }
        }
        return handler;
    }

    private static OkHttpClient client() {
        OkHttpClient client = sClient;
        if (client == null) {
            synchronized (UploadEngine.class) {
                client = sClient;
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .socketFactory(new ResettingSocketFactory())
                            .build();
                    sClient = client;
                }
            }
        }
        return client;
    }

    /**
     * Sockets whose close resets the connection (SO_LINGER 0), as an aborted upload does: a cancelled call
     * leaves the server a broken request, not one that ended as if it were complete.
     */
    private static final class ResettingSocketFactory extends SocketFactory {
        private final SocketFactory mDefault = SocketFactory.getDefault();

        private static Socket resetting(Socket socket) throws IOException {
            socket.setSoLinger(true, 0);
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return resetting(mDefault.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return resetting(mDefault.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return resetting(mDefault.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return resetting(mDefault.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return resetting(mDefault.createSocket(address, port, localAddress, localPort));
        }
    }

    /** Hands the body on unchanged while counting the bytes written; reports each new percent. */
    private static final class CountingRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final Task task;

        CountingRequestBody(RequestBody delegate, Task task) {
            this.delegate = delegate;
            this.task = task;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            task.totalBytes = total;
            task.uploadedBytes = 0;
            ForwardingSink counting = new ForwardingSink(sink) {
                private long written;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    task.uploadedBytes = written;
                    int percent = total > 0 ? (int) Math.min(100L, written * 100L / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(task);
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
