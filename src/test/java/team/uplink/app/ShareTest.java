/*
 * Tests shares coming from another app. It grants storage permission, logs anna in, and starts
 * ShareToGroupActivity directly with a send intent, as the system would. The user's choice of chat
 * is made with real touch events on the list rows (tapRow), and the done button sends. Each test
 * then waits until the StandInServer holds the content under the chat's topic. The peer-group
 * cases also recreate the member-picking activity in the middle of the flow, to show that the
 * shared files survive a turn of the device.
 */
package team.uplink.app;

import static team.uplink.app.Views.find;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.ShareToGroupActivity;
import team.uplink.app.ui.controller.activities.misc.ShareToPeerGroupActivity;

/** Another app shares into the app: the user picks a chat, the content is sent there. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final AppHost mHost = new AppHost();

    /** Anna, logged in, shares from another app: the system starts the app's share screen with the intent. */
    private ShareToGroupActivity annaShares(Intent share) {
        // The storage permissions are granted before the share starts, because the shared files
        // are read from external storage.
        org.robolectric.Shadows.shadowOf(mHost.app()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        // Pointing the intent at ShareToGroupActivity stands for the system's choice of this app
        // as the share target.
        share.setComponent(new ComponentName(mHost.app(), ShareToGroupActivity.class));
        return (ShareToGroupActivity) mHost.start(share);
    }

    /** Files another app shares: images under the device's pictures, named as given. */
    private static java.util.ArrayList<android.net.Uri> files(String... names) throws java.io.IOException {
        java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
        for (String name : names) {
            // Each file is a copy of the placeholder PNG, saved under the name given. A name with
            // no extension, such as minutes, has no type the device can tell from the name.
            // REPLACE_EXISTING lets a name repeat across tests.
            java.io.File file = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES), name);
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/group_image_placeholder.png"), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            uris.add(android.net.Uri.fromFile(file));
        }
        return uris;
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(RecyclerView list, String text) {
        // Sends a down and an up event at the centre of the row, 50 ms apart, instead of calling
        // performClick. This way the list's own touch handling chooses the row. Only rows
        // currently laid out are searched, and if no row shows the text the test fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }


    @Test
    public void aSharedTextIsSentToThePickedChat() {
        StandInServer server = AppHost.server();
        ShareToGroupActivity share = annaShares(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        RecyclerView groups = share.findViewById(R.id.groups_recycler_view);
        // Lets the list of chats fill before a row is looked for.
        mHost.step();

        tapRow(groups, "Ben Hofer");
        share.findViewById(R.id.done_layout).performClick();

        mHost.until("the text at the server", () -> server.state().messages("t/h/anna-ben").stream()
                .anyMatch(m -> "Look at this".equals(m.inner.get("t").getAsString())));
        mHost.until("the chat", () -> mHost.current() instanceof OneOnOneMessagingActivity);
    }

    @Test
    public void aSharedImageIsUploadedToThePickedChat() throws Exception {
        StandInServer server = AppHost.server();
        ShareToGroupActivity share = annaShares(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, files("whiteboard.png").get(0)));
        mHost.step();

        tapRow(share.findViewById(R.id.groups_recycler_view), "Ben Hofer");
        share.findViewById(R.id.done_layout).performClick();

        mHost.until("the image at the server", () -> server.state().messages("t/h/anna-ben").stream()
                .anyMatch(m -> "i".equals(m.inner.get("ty").getAsString())));
    }

    /** Anna shares the files into the peer group she does not own, the device turns, and she picks Ben. */
    private void annaSharesToBenInLinzPeersAfterATurn(Intent share) {
        ShareToGroupActivity groups = annaShares(share);
        mHost.step();
        tapRow(groups.findViewById(R.id.groups_recycler_view), "Linz peers");
        mHost.until("the peer group's members", () -> mHost.current() instanceof ShareToPeerGroupActivity);

        // mHost.recreate() stands for the turn of the device. The activity it returns replaces
        // peers for every later tap.
        ShareToPeerGroupActivity peers = (ShareToPeerGroupActivity) mHost.recreate();
        mHost.step();
        tapRow(peers.findViewById(R.id.groups_recycler_view), "Ben Hofer");
        peers.findViewById(R.id.done_layout).performClick();
    }

    /** Two GIFs shared into the peer group a user does not own: after a turn of the device both go to the picked peer. */
    @Test
    public void sharedGifsAllReachThePickedPeerAfterATurn() throws Exception {
        StandInServer server = AppHost.server();
        annaSharesToBenInLinzPeersAfterATurn(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/gif")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files("first.gif", "second.gif")));

        mHost.until("both GIFs at the server", () -> server.state().messages("pg-linz/ben").stream()
                .filter(m -> "i".equals(m.inner.get("ty").getAsString())).count() == 2);
    }

    /** Several files of mixed kinds, one of a type the device doesn't know, shared into the peer group: all reach the picked peer. */
    @Test
    public void mixedFilesWithAnUnknownTypeAllReachThePickedPeer() throws Exception {
        StandInServer server = AppHost.server();
        annaSharesToBenInLinzPeersAfterATurn(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files("whiteboard.png", "minutes")));

        mHost.until("the image and the file at the server", () -> server.state().messages("pg-linz/ben").stream()
                .map(m -> m.inner.get("ty").getAsString()).filter(t -> t.equals("i") || t.equals("f")).distinct().count() == 2);
    }
}
