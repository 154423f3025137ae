/*
 * Supplies one shared OkHttp client for the app, built lazily on the first request with fixed
 * timeouts and no response cache.
 */
package team.uplink.app.model.helper;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class HttpClient {

    /**
     * Stays null until the first getInstance call builds it, and is reused after that.
     */
    private static OkHttpClient sOkHttpClient;

    public static OkHttpClient getInstance() {
        if (sOkHttpClient == null) {
            sOkHttpClient = getHttpClient();
        }
        return sOkHttpClient;
    }

    private static OkHttpClient getHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Redirects are followed, including ones that switch between HTTP and HTTPS, and failed
        // connections are retried. A connect attempt may take up to 15 seconds, and each read or
        // write may stall up to 30 seconds before the call fails. With cache(null), every response
        // comes from the network.
        return builder.followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null)
                .build();
    }

    private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                client.connectionSpecs(specs);
            } catch (Throwable exc) {
                Log.e("OkHttp", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }
}
