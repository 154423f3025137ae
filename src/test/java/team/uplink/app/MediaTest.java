/*
 * Robolectric tests of chat media between the logged-in user and a second client held by the mBen
 * rule. Outgoing media go through attach (the attachment menu), pick (a picker answered with a URI
 * of the nested Documents provider) and send (SendMediaActivity). Arrival is then checked in
 * mBen.received and in the server's stored messages and files. Incoming media are posted over HTTP
 * by benUploads. They are then followed in the database (media) and in the chat's RecyclerView
 * (downloadedInTheChat, rowOf, mediaView, tagged). Every wait goes through mHost.until, and the
 * server's upload hooks failUploads, holdUploads and releaseUploads shape the failure and
 * cancellation cases.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.uplink.app.Views.find;
import static team.uplink.app.Views.row;
import static team.uplink.app.Views.shows;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;

import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.State;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.ChatPdfActivity;
import team.uplink.app.ui.controller.activities.misc.MediaPagerActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;
import team.uplink.app.ui.controller.activities.misc.SendMediaActivity;

/** Photos, videos, files and voice messages in the chat of anna (in the app) and ben (a second client). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The one-to-one chat's topic, used for the database lookups, for benUploads and for the
     * server-side checks alike.
     */
    private static final String TOPIC = "t/h/anna-ben";

    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Tests that check mBen.received call connects(TOPIC) first, so the client gets the chat's
     * messages.
     */
    @Rule
    public final Ben mBen = new Ben();

    /** The device's documents provider, as the pickers (ACTION_OPEN_DOCUMENT) hand out its content URIs. */
    public static final class Documents extends ContentProvider {
        /**
         * The authority of the media documents provider, so the URIs handed to the app have the
         * same form as those a picker on a device returns.
         */
        static final String AUTHORITY = "com.android.providers.media.documents";
        /**
         * Static maps keyed by document name, the URI's last path segment; they live across tests
         * in the JVM, and a reused name overwrites the earlier entry.
         */
        static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
        static final Map<String, String> TYPES = new ConcurrentHashMap<>();

        /** A document; its content is read as the resolver reads a provider's file (Robolectric has no file descriptors). */
        static Uri add(String name, String type, byte[] bytes) {
            FILES.put(name, bytes);
            TYPES.put(name, type);
            // The name becomes the last path segment, which getType and query look up again.
            Uri uri = Uri.parse("content://" + AUTHORITY + "/document/" + name);
            // Registers the bytes with Robolectric's content resolver shadow, so opening a stream
            // on this URI yields them; the supplier builds a new stream for each open.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // An unknown name gives null.
            return TYPES.get(uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Offers only the display name and size columns; for an unknown name the cursor is
            // empty rather than null, so callers see zero rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            byte[] bytes = FILES.get(uri.getLastPathSegment());
            if (bytes != null) cursor.addRow(new Object[]{uri.getLastPathSegment(), bytes.length});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives no URI, and delete and update report zero
            // affected rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Anna logs in and opens her chat with Ben from the chats tab. */
    private OneOnOneMessagingActivity annaOpensTheChatWithBen() {
        // Storage permissions are granted up front so no permission request interrupts picking or
        // saving media.
        shadowOf(mHost.app()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers Documents under AUTHORITY so the content resolver routes getType and query on
        // document URIs to it.
        Robolectric.buildContentProvider(Documents.class).create(Documents.AUTHORITY);
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        // The chat row appears only once the chats list has loaded; waiting first keeps the click
        // on the next line from hitting a null row.
        mHost.until("the chat row", () -> row(mHost.current().findViewById(R.id.groups_recycler_view), "Ben Hofer") != null);
        row(mHost.current().findViewById(R.id.groups_recycler_view), "Ben Hofer").performClick();
        mHost.until("the chat", () -> mHost.current() instanceof OneOnOneMessagingActivity);
        return (OneOnOneMessagingActivity) mHost.current();
    }

    /** The attachment menu's entry (0 gallery image, 1 camera image, 2 gallery video, 3 camera video, 4 file). */
    private void attach(Activity chat, int entry) {
        // The menu item opens a ContextMenuDialogFragment, found by its TAG after one host step
        // lets the transaction run.
        shadowOf(chat).clickMenuItem(R.id.messenger_menu_item_attachment);
        mHost.step();
        DialogFragment menu = (DialogFragment) ((FragmentActivity) chat).getSupportFragmentManager()
                .findFragmentByTag(ContextMenuDialogFragment.TAG);
        ((ViewGroup) menu.getView()).getChildAt(2 * entry).performClick();
        mHost.step();
    }

    /** The picker returns the document; the chat hands it to the send screen, where the caption is written and sent. */
    private void pickAndSend(Activity chat, Intent picker, Uri document, String caption) {
        send(chat, pick(picker, document), caption);
    }

    /** The picker returns the document to the chat, which opens the send screen: its preview offers no other app. */
    private Activity pick(Intent picker, Uri document) {
        // mHost.result answers the picker intent with RESULT_OK and the document URI as the
        // returned data.
        mHost.result(picker, Activity.RESULT_OK, new Intent().setData(document));
        mHost.until("the send screen", () -> mHost.current() instanceof SendMediaActivity);
        // The check runs on the send screen as soon as it is current, before any caption is typed.
        assertFalse(offersAnotherApp(mHost.current()));
        return mHost.current();
    }

    private void send(Activity chat, Activity send, String caption) {
        ((EditText) send.findViewById(R.id.message_prompt_et)).setText(caption);
        send.findViewById(R.id.message_prompt_enter).performClick();
        // Sending closes the send screen; the wait passes only once the same chat instance is
        // current again.
        mHost.until("back in the chat", () -> mHost.current() == chat);
    }

    private static Intent openDocument(String type) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
    }

    static byte[] png(int color) {
        // A 40 by 30 bitmap filled with one color and compressed as PNG at quality 100 gives
        // small, valid image bytes; each test passes its own color.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The message of the chat with this caption, as the app keeps it. */
    private static MediaMessage media(String caption) {
        // Calls DbChatsManager.getMessages for TOPIC with Long.MAX_VALUE and 50 and returns the
        // first MediaMessage whose text equals the caption, or null. Each call reads the database
        // again, so polls see status and id changes.
        for (CommMessage message : DbChatsManager.getMessages(TOPIC, Long.MAX_VALUE, 50)) {
            if (message instanceof MediaMessage && caption.equals(message.getText())) {
                return (MediaMessage) message;
            }
        }
        return null;
    }

    /** Ben uploads a file to the chat as his phone's app would (multipart to /v1/m with his token). */
    private static Response benUploads(StandInServer server, String type, String name, byte[] bytes, String caption) throws IOException {
        // Basic credentials pair a device name with a token freshly issued for the second user by
        // the server state, Base64-encoded as name:token.
        String auth = Base64.getEncoder().encodeToString(("ben-phone:" + server.state().issueToken("ben")).getBytes());
        // Form fields carry the topic, the media type letter the test passes, a caption and the
        // file part under the given name.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("x", TOPIC).addFormDataPart("t", type).addFormDataPart("s", "-7")
                .addFormDataPart("y", caption)
                .addFormDataPart("m", name, RequestBody.create(bytes, MediaType.parse("application/octet-stream")))
                .build();
        // Executes synchronously on the test thread and returns the response without closing it.
        return new OkHttpClient().newCall(new Request.Builder().url("https://northwind.example:8042/v1/m?")
                .header("Authorization", "Basic " + auth).post(body).build()).execute();
    }

    @Test
    public void aPhotoPickedInTheChatIsSentWithItsCaption() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mBen.connects(TOPIC);

        attach(chat, 0);
        pickAndSend(chat, openDocument("image/*"), Documents.add("beach.png", "image/png", png(Color.BLUE)), "At the beach");

        // mBen.received holds raw payloads; matching the caption together with the type marker
        // checks that the photo arrived as a photo and not just as text.
        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("At the beach") && m.contains("\"ty\":\"i\"")));
        // Waits until the stored message's id no longer starts with a minus, which these tests
        // take as delivered; the server must then hold the file under the message's media source.
        mHost.until("anna's photo delivered", () -> media("At the beach") != null && !media("At the beach").getId().startsWith("-"));
        MediaMessage sent = media("At the beach");
        assertNotNull(server.media().chatFile(TOPIC, sent.getMediaSrc()));
    }

    @Test
    public void aPhotoFromTheOtherUserDownloadsAndShows() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();

        // 200 means the server accepted the upload; the app then downloads the photo without a
        // tap, whereas the video and PDF tests below tap download first.
        assertEquals(200, benUploads(server, "i", "hello.png", png(Color.RED), "From Ben").code());

        mHost.until("the photo downloaded", () -> media("From Ben") != null
                && media("From Ben").getDownloadStatus() == MediaDownloadStatus.DOWNLOADED);
        // shows checks that the chat list displays the caption, so the message is rendered and not
        // only stored.
        mHost.until("the photo shown", () -> shows(chat.findViewById(R.id.messenger_recycler_view), "From Ben"));
    }

    @Test
    public void aVideoPickedInTheChatIsSentWithItsCaption() throws Exception {
        AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mBen.connects(TOPIC);

        attach(chat, 2);
        // 4096 zero bytes stand in for the clip's content; only its arrival, type and caption are
        // checked, not playback.
        Activity send = pick(openDocument("video/*"), Documents.add("clip.mp4", "video/mp4", new byte[4096]));
        // she plays the picked video first: its preview offers no other app either
        send.findViewById(R.id.photo_view).performClick();
        mHost.until("the preview", () -> mHost.current() instanceof VideoActivity);
        assertFalse(offersAnotherApp(mHost.current()));
        // Finishing the preview must bring back the same send screen instance, with the picked
        // video still attached.
        mHost.current().finish();
        mHost.until("the send screen again", () -> mHost.current() == send);
        send(chat, send, "Our clip");

        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("Our clip") && m.contains("\"ty\":\"v\"")));
    }

    @Test
    public void aPdfPickedInTheChatIsSentWithItsCaption() throws Exception {
        AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mBen.connects(TOPIC);

        attach(chat, 4);
        pickAndSend(chat, openDocument("*/*"), Documents.add("plan.pdf", "application/pdf", "%PDF-1.4 plan".getBytes()), "The plan");

        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("The plan") && m.contains("\"ty\":\"f\"")));
    }

    @Test
    public void aFailedUploadShowsItsErrorAndCanBeSentAgain() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        // failUploads(1) makes one upload fail, so the retry after it can succeed.
        server.media().failUploads(1);

        attach(chat, 0);
        pickAndSend(chat, openDocument("image/*"), Documents.add("retry.png", "image/png", png(Color.GREEN)), "Second try");

        mHost.until("the failed upload", () -> media("Second try") != null
                && media("Second try").getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED);
        // The id is read once the failure is stored; rowOf then waits for the row carrying that id
        // in the list.
        String id = media("Second try").getId();
        View row = rowOf(chat, id);
        // forward_rl serves as the error mark, and download_layout, visible next to it, is the
        // retry button tapped below.
        mHost.until("the error mark", () -> row.findViewById(R.id.forward_rl).getVisibility() == View.VISIBLE);
        View retry = row.findViewById(R.id.download_layout);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();

        mHost.until("the photo delivered", () -> media("Second try") != null && !media("Second try").getId().startsWith("-"));
        // Exactly one stored message shows that the failed attempt stored nothing and the retry
        // was not sent twice.
        assertEquals(1, server.state().messages(TOPIC).size());
    }

    @Test
    public void aPhotoOpensInTheViewer() throws Exception {
        StandInServer server = AppHost.server();
        // The photo is uploaded before login, so it is already waiting when the chat opens; close
        // releases the response.
        benUploads(server, "i", "view.png", png(Color.RED), "Look").close();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        // Requires both the database record and the list's own copy to be downloaded, since a tap
        // goes by what the list holds.
        mHost.until("the photo downloaded", () -> media("Look") != null && downloadedInTheChat(chat, media("Look").getId()));

        mediaView(chat, media("Look").getId()).performClick();

        mHost.until("the viewer", () -> mHost.current() instanceof MediaPagerActivity);
        // shownPhoto only needs a photo_view with a drawable, so the wait passes once the pager's
        // page has loaded the image.
        mHost.until("the photo in it", () -> shownPhoto(mHost.current()) != null);
        assertFalse(offersAnotherApp(mHost.current())); // the pager's pages have no "Open in another app"
    }

    @Test
    public void aVideoOpensInThePlayer() throws Exception {
        StandInServer server = AppHost.server();
        // The video is posted before login, like the photo above.
        benUploads(server, "v", "party.mp4", new byte[2048], "Party").close();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("the video", () -> media("Party") != null);
        // videos are not fetched by themselves: she taps the download button
        rowOf(chat, media("Party").getId()).findViewById(R.id.download_layout).performClick();
        // Unlike photos, the video needs the download tap before the list marks it downloaded and
        // its media view becomes tappable.
        mHost.until("the video downloaded", () -> downloadedInTheChat(chat, media("Party").getId()));

        mediaView(chat, media("Party").getId()).performClick();

        mHost.until("the player", () -> mHost.current() instanceof VideoActivity);
        PlayerView player = mHost.current().findViewById(R.id.video_view);
        // Both getPlayer and getCurrentMediaItem are checked for null, since the player is set up
        // after the activity starts.
        mHost.until("the video in the player", () -> player.getPlayer() != null
                && player.getPlayer().getCurrentMediaItem() != null);

        // she hands it to another app
        assertTrue(offersAnotherApp(mHost.current()));
        find(mHost.current().getWindow().getDecorView(), mHost.app().getString(R.string.open_with)).performClick();
        assertEquals("video/*", shadowOf(mHost.current()).getNextStartedActivity().getType());
    }

    @Test
    public void aPdfOpensInTheViewer() throws Exception {
        StandInServer server = AppHost.server();
        benUploads(server, "f", "minutes.pdf", "%PDF-1.4 minutes".getBytes(), "Minutes").close();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("the file", () -> media("Minutes") != null);
        // As with video, the PDF waits for a download tap before it can be opened.
        rowOf(chat, media("Minutes").getId()).findViewById(R.id.download_layout).performClick();
        mHost.until("the file downloaded", () -> downloadedInTheChat(chat, media("Minutes").getId()));

        mediaView(chat, media("Minutes").getId()).performClick();

        mHost.until("the PDF viewer", () -> mHost.current() instanceof ChatPdfActivity);
        // The PDF viewer gets the message id as the "id" extra, so it can look up the downloaded
        // file.
        assertEquals(media("Minutes").getId(), mHost.current().getIntent().getStringExtra("id"));
    }

    @Test
    public void theChatsPhotosAreSwipedThrough() throws Exception {
        StandInServer server = AppHost.server();
        benUploads(server, "i", "first.png", png(Color.RED), "First").close();
        benUploads(server, "i", "second.png", png(Color.BLUE), "Second").close();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("both photos downloaded", () -> media("First") != null && media("Second") != null
                && downloadedInTheChat(chat, media("First").getId()) && downloadedInTheChat(chat, media("Second").getId()));

        mediaView(chat, media("First").getId()).performClick();
        mHost.until("the viewer", () -> mHost.current() instanceof MediaPagerActivity);
        ViewPager pager = mHost.current().findViewById(R.id.news_flipper_pager);
        // The pager holds exactly the chat's two photos, and the tapped first photo opens at index
        // 0.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Smooth-scrolls to the second page; the wait checks both the index and that a photo
        // drawable is shown.
        pager.setCurrentItem(1, true);

        mHost.until("the second photo", () -> pager.getCurrentItem() == 1 && shownPhoto(mHost.current()) != null);
    }

    @Test
    public void anUploadIsCancelledFromItsNotification() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        // holdUploads keeps the upload pending, so its notification stays up long enough to be
        // found and cancelled.
        server.media().holdUploads();

        attach(chat, 0);
        pickAndSend(chat, openDocument("image/*"), Documents.add("slow.png", "image/png", png(Color.YELLOW)), "Never mind");

        mHost.until("the upload's notification", () -> uploadNotification() != null);
        Notification uploading = uploadNotification();
        // The notification's text must be the uploading string while the upload is held.
        assertEquals(mHost.app().getString(R.string.uploading), uploading.extras.getString(Notification.EXTRA_TEXT));

        // The first action is the cancel action, as uploadNotification matched by title; sending
        // its PendingIntent acts as a tap.
        uploading.actions[0].actionIntent.send();

        mHost.until("the upload cancelled", () -> media("Never mind") != null
                && media("Never mind").getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED);
        // Cancelling marks the message as failed and leaves the server with no message in the
        // chat.
        assertTrue(server.state().messages(TOPIC).isEmpty());
    }

    @Test
    public void aCancelledUploadSendsNothingAndItsRetrySendsOne() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        server.media().holdUploads();
        attach(chat, 4);
        pickAndSend(chat, openDocument("*/*"), Documents.add("late.pdf", "application/pdf", "%PDF-1.4 late".getBytes()), "Too late");
        mHost.until("the upload's notification", () -> uploadNotification() != null);

        uploadNotification().actions[0].actionIntent.send();
        mHost.until("the upload cancelled", () -> media("Too late") != null
                && media("Too late").getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED);
        // Releasing lets the held request reach the server after the app cancelled it; the
        // one-second sleep gives it time to be processed before checking that nothing was stored.
        server.media().releaseUploads(); // the slow server gets to the cancelled request
        Thread.sleep(1000);
        assertTrue(server.state().messages(TOPIC).isEmpty());

        // The failed row's download_layout is the retry; it must store exactly one message, and
        // the check on the message's inner JSON expects its file name to keep the .pdf extension.
        rowOf(chat, media("Too late").getId()).findViewById(R.id.download_layout).performClick();
        mHost.until("the file delivered", () -> media("Too late") != null && !media("Too late").getId().startsWith("-"));
        assertEquals(1, server.state().messages(TOPIC).size());
        assertTrue(server.state().messages(TOPIC).get(0).inner.getAsJsonObject("m").get("s").getAsString().endsWith(".pdf"));
    }

    @Test
    public void aVoiceMessageIsRecordedAndSent() throws Exception {
        StandInServer server = AppHost.server();
        // RECORD_AUDIO is granted before the chat opens, so pressing the record button starts
        // recording without a prompt.
        shadowOf(mHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mBen.connects(TOPIC);
        View record = chat.findViewById(R.id.record_button);

        // she holds the record button for two seconds
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 5, 5, 0));

        // The voice message is expected as a file message whose payload names an .aac file.
        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("\"ty\":\"f\"") && m.contains(".aac")));
        State.ChatMessage voice = server.state().messages(TOPIC).get(0);
        // The file stored on the server under the message's media source must be non-empty, so
        // actual audio was uploaded.
        assertTrue(server.media().chatFile(TOPIC, voice.inner.getAsJsonObject("m").get("s").getAsString()).length > 0);
    }

    /** The shown notification that offers to cancel an upload, or null. */
    private Notification uploadNotification() {
        NotificationManager manager = (NotificationManager) mHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first shown notification whose first action is titled with the cancel_upload
        // string; notifications without actions are skipped.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions != null && notification.actions.length > 0
                    && mHost.app().getString(R.string.cancel_upload).equals(notification.actions[0].title.toString())) {
                return notification;
            }
        }
        return null;
    }

    /** Whether the chat's list holds the message as downloaded (what a tap on it goes by). */
    private static boolean downloadedInTheChat(Activity chat, String id) {
        RecyclerView list = chat.findViewById(R.id.messenger_recycler_view);
        // Reads the adapter's own copy via getMessageWithId, not the database, and also requires a
        // clickable media view for the id.
        CommMessage shown = ((BaseMessengerAdapter) list.getAdapter()).getMessageWithId(id);
        return shown instanceof MediaMessage && ((MediaMessage) shown).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED
                && mediaView(chat, id) != null;
    }

    /** The chat row of a message. */
    private View rowOf(Activity chat, String id) {
        // Waits for the media view, then climbs its parents until reaching the list's direct
        // child, which is the message's row.
        mHost.until("the row of " + id, () -> mediaView(chat, id) != null);
        View view = mediaView(chat, id);
        RecyclerView list = chat.findViewById(R.id.messenger_recycler_view);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The clickable media of a message's row (not its forward or download button). */
    private static View mediaView(Activity chat, String id) {
        return tagged(chat.findViewById(R.id.messenger_recycler_view), id);
    }

    private static View tagged(View view, String id) {
        // Depth-first search for the first view whose tag under tag_msg_id equals the id and that
        // has a click listener. Forward and download buttons are skipped even if tagged, and null
        // is returned when nothing matches.
        if (id.equals(view.getTag(R.string.tag_msg_id)) && view.hasOnClickListeners()
                && view.getId() != R.id.forward_rl && view.getId() != R.id.download_layout) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen shows the viewers' "Open in another app" button. */
    static boolean offersAnotherApp(Activity activity) {
        // find locates the button by its text; isShown is true only when the view and all its
        // ancestors are visible and attached.
        View button = find(activity.getWindow().getDecorView(), activity.getString(R.string.open_with));
        return button != null && button.isShown();
    }

    /** The drawable of the shown (visible) photo view of a screen, or null. */
    private static android.graphics.drawable.Drawable shownPhoto(Activity activity) {
        // Returns the drawable of the first ImageView with the photo_view id and a non-null
        // drawable, in the order collect yields.
        java.util.List<View> views = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof android.widget.ImageView && view.getId() == R.id.photo_view
                    && ((android.widget.ImageView) view).getDrawable() != null) {
                return ((android.widget.ImageView) view).getDrawable();
            }
        }
        return null;
    }

    /**
     * Adds each view before its children, giving a depth-first pre-order list of the whole tree
     * under the given view.
     */
    private static void collect(View view, java.util.List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }



}
