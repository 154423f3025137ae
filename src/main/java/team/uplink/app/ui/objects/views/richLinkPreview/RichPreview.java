/*
 * getPreview normalises the link and enqueues an OkHttp call. Its callback reads the start of the
 * body with readStart, turns it into MetaData with parse, and passes the result, or any failure
 * through postError, to mMainHandler. parse collects meta tags into a map, and first picks the
 * earliest non-blank value from a list of fallback keys. Relative image and og:url addresses are
 * resolved against the URL of the request that produced the response.
 */
package team.uplink.app.ui.objects.views.richLinkPreview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import team.uplink.app.model.helper.HttpClient;

/**
 * Loads the preview data of a web page for a link in a message. The page is fetched in the
 * background with the app's OkHttp client (only its first {@link #MAX_BYTES} bytes are read);
 * title, description, image and address come from the Open Graph tags (og:title, og:description,
 * og:image, og:url), else from the Twitter card tags, the description meta tag and the
 * &lt;title&gt; element. The listener is called on the main thread: onData when the page was
 * read (its MetaData has a null url when the page has neither title nor description), onError
 * when the link is no http(s) address or the page could not be loaded.
 */
public class RichPreview {

    /**
     * 256 KiB, which bounds both the download and the regex work on large pages.
     */
    private static final int MAX_BYTES = 256 * 1024;

    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name. The value is in group 2 (double-quoted), group 3
     * (single-quoted) or group 4 (unquoted); only the matched alternative's group is non-null.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z_:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    /**
     * The non-greedy match with DOTALL takes a title that spans lines, up to the first closing
     * tag.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * OkHttp calls back on its own threads, so listener calls are posted to the main looper here.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void getPreview(final ResponseListener listener, final String url, final int position) {
        String address = url == null ? null : url.trim();
        if (address != null && !address.contains("://")) {
            address = "http://" + address;
        }
        HttpUrl pageUrl = address == null ? null : HttpUrl.parse(address);
        if (pageUrl == null) {
            postError(listener, new IllegalArgumentException("no http(s) address: " + url), position);
            return;
        }

        Request request = new Request.Builder()
                .url(pageUrl)
                .header("Accept", "text/html")
                .build();

        // The call is enqueued asynchronously, so getPreview returns at once.
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(listener, e, position);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        // A non-2xx status or a missing body is reported as an IOException; the
                        // finally block still closes the response.
                        postError(listener, new IOException("HTTP " + response.code() + " for " + url), position);
                        return;
                    }
                    String html = readStart(body);
                    // This is the URL of the request that produced the response, so after
                    // redirects relative addresses resolve against the page actually read.
                    final MetaData metaData = parse(html, response.request().url());
                    // url is the caller's original string, not the normalised address.
                    mMainHandler.post(() -> listener.onData(metaData, url, position));
                } catch (Exception e) {
                    // Reading, parsing or decoding failures also reach the listener as onError.
                    postError(listener, e, position);
                } finally {
                    // Closing releases the connection whether or not the whole body was read.
                    response.close();
                }
            }
        });
    }

    private void postError(final ResponseListener listener, final Exception e, final int position) {
        mMainHandler.post(() -> listener.onError(e, position));
    }

    private static String readStart(ResponseBody body) throws IOException {
        MediaType contentType = body.contentType();
        // The charset comes from the Content-Type header, falling back to UTF-8 when the header or
        // its charset parameter is missing.
        Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;

        BufferedSource source = body.source();
        // request returns false when the stream ends earlier; whatever arrived is still buffered
        // and read below.
        source.request(MAX_BYTES);
        // The min caps the read at MAX_BYTES; a 10 000-byte page is read whole.
        long size = Math.min(source.getBuffer().size(), MAX_BYTES);
        return source.getBuffer().readString(size, charset);
    }

    private static MetaData parse(String html, HttpUrl pageUrl) {
        Map<String, String> metas = new HashMap<>();
        Matcher metaMatcher = META_TAG.matcher(html);
        while (metaMatcher.find()) {
            String key = null;
            String content = null;
            Matcher attributeMatcher = ATTRIBUTE.matcher(metaMatcher.group());
            while (attributeMatcher.find()) {
                // Names are lowercased so NAME= and Name= match as well.
                String name = attributeMatcher.group(1).toLowerCase(Locale.US);
                String value = attributeMatcher.group(2) != null ? attributeMatcher.group(2)
                        : attributeMatcher.group(3) != null ? attributeMatcher.group(3) : attributeMatcher.group(4);
                // Both property and name feed the key, so og: tags written with name= are found
                // too. If a tag has both, the later attribute wins.
                if (name.equals("property") || name.equals("name")) {
                    key = value.toLowerCase(Locale.US);
                } else if (name.equals("content")) {
                    content = value;
                }
            }
            // Only the first tag per key is kept, so with two og:image tags the first is used.
            // Tags lacking a key or content are skipped.
            if (key != null && content != null && !metas.containsKey(key)) {
                metas.put(key, decode(content));
            }
        }

        // The <title> element is used only when neither og:title nor twitter:title has a non-blank
        // value.
        String title = first(metas, "og:title", "twitter:title");
        if (title == null) {
            Matcher titleMatcher = TITLE_TAG.matcher(html);
            if (titleMatcher.find()) {
                title = decode(titleMatcher.group(1));
            }
        }
        String description = first(metas, "og:description", "twitter:description", "description");
        String image = first(metas, "og:image", "og:image:url", "og:image:secure_url", "twitter:image", "twitter:image:src");
        String url = first(metas, "og:url");

        MetaData metaData = new MetaData();
        // A blank <title> ends as null here, the same as a missing one.
        metaData.setTitle(isEmpty(title) ? null : title);
        metaData.setDescription(isEmpty(description) ? null : description);
        if (image != null) {
            HttpUrl imageUrl = pageUrl.resolve(image);
            metaData.setImageurl(imageUrl != null ? imageUrl.toString() : null);
        }
        // Without a title or description, url stays null even when an image was found.
        if (metaData.getTitle() != null || metaData.getDescription() != null) {
            HttpUrl resolved = url != null ? pageUrl.resolve(url) : null;
            // This is og:url when it is present and resolvable, otherwise the page's own address.
            metaData.setUrl(resolved != null ? resolved.toString() : pageUrl.toString());
        }
        return metaData;
    }

    private static String first(Map<String, String> metas, String... keys) {
        for (String key : keys) {
            String value = metas.get(key);
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static String decode(String text) {
        // Html.fromHtml turns entities such as &amp; into text and drops tags. The overload with a
        // mode exists from API 24 (N).
        CharSequence decoded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
        // Runs of spaces, tabs and line breaks collapse to one space, so "A\n  B " gives "A B".
        return decoded.toString().replaceAll("\\s+", " ").trim();
    }

    private static boolean isEmpty(String text) {
        // Text that is only whitespace counts as empty.
        return text == null || text.trim().isEmpty();
    }
}
