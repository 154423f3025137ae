/*
 * Robolectric tests of the home screen reached after login. Each test logs in through logInAsAnna,
 * then polls with mHost.until until a list or screen reaches the expected state. The rows helper
 * reads a RecyclerView by creating and binding one holder per item itself, so a check sees every
 * item the adapter holds, not only the rows laid out on screen. One test edits the server's state
 * under its lock and pushes to the user so the tabs refresh by themselves. It then checks, through
 * the server's request log, which requests a second push triggers. Other tests click through to
 * the own profile and to the logout dialog.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static team.uplink.app.Views.collect;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.Users;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;

/** The home screen after login: its tabs show what the server holds for the user; logging out from it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * AppHost.server() is called only for its effect before login; its return value is dropped.
     * The cast on the return line relies on the preceding wait having seen a MainActivity.
     */
    private MainActivity logInAsAnna() {
        AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        return (MainActivity) mHost.current();
    }

    /** The texts the rows of the list with the given id show, each row bound as the list binds it when shown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> rows(int listId) {
        // The list is looked up on whatever activity is current, so callers must already be on the
        // main screen.
        RecyclerView list = mHost.current().findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // The adapter != null check in the loop condition makes a list without an adapter yield an
        // empty result instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Holders are created and bound directly rather than read from laid-out children, so
            // items off screen still count; collect appends each row's texts in item order.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            collect(holder.itemView, texts);
        }
        return texts;
    }

    @Test
    public void theTabsShowTheUsersChatsNewsAndPolls() {
        logInAsAnna();
        // The wait covers the asynchronous load; the assert after it expects the second chat to
        // have arrived with the same load.
        mHost.until("the chats", () -> rows(R.id.groups_recycler_view).contains("Team North"));
        assertTrue(rows(R.id.groups_recycler_view).contains("Ben Hofer"));

        mHost.until("the news", () -> rows(R.id.news_recycler_view).contains("Team North kickoff"));
        assertTrue(rows(R.id.news_recycler_view).contains("Welcome to Uplink"));

        mHost.until("the polls", () -> rows(R.id.opinions_recycler_view).contains("Team lunch"));
    }

    @Test
    public void theOverviewShowsTheLinksTheServerSendsThatTheUserMaySee() {
        logInAsAnna();
        List<String> links = new ArrayList<>();
        // collect flattens the link layout's texts. assertEquals compares the exact order, so an
        // extra, missing or reordered link fails the test.
        collect(mHost.current().findViewById(R.id.custom_links_layout), links);
        // the link for the running club, whose tag anna lacks, is left out
        assertEquals(List.of("North board", "Our sites", "Staff documents", "Team North chat", "Team North news",
                "Welcome news"), links);
    }

    @Test
    public void aResubscribeShowsWhatTheServerHoldsAndALaterTagsAnswerAsksForNothingMore() {
        logInAsAnna();
        mHost.until("the polls", () -> rows(R.id.opinions_recycler_view).contains("Team lunch"));
        // Waiting for the old poll first makes sure the initial load is done, so the later waits
        // can only pass through the refresh.
        StandInServer server = StandInServer.running();
        server.state().removeGroup("t/h/north-leads");
        // The poll map is edited while holding the state's lock, since the running server can read
        // it from another thread.
        synchronized (server.state()) {
            server.state().polls.remove("t/o/team-lunch");
            PollsTest.poll(server, "t/o/summer-offsite", "Summer offsite", "y", "Yes", "No");
        }
        // The waits below pass only once the removed group and poll are gone and the new poll
        // shows, without the test pulling anything.
        Users.push(server, "anna", "u_z");
        // the tabs follow without being pulled
        mHost.until("the chats the server holds", () -> {
            List<String> rows = rows(R.id.groups_recycler_view);
            return rows.contains("Team North") && !rows.contains("North leads");
        });
        mHost.until("the polls the server holds", () -> {
            List<String> rows = rows(R.id.opinions_recycler_view);
            return rows.contains("Summer offsite") && !rows.contains("Team lunch");
        });

        // Clearing the log under the lock means the checks after it see only requests caused by
        // the second push.
        synchronized (server.state()) {
            server.state().log.clear();
        }
        Users.push(server, "anna", "t_u"); // a tag changed: the app asks for the tags again
        mHost.until("the tags", () -> logged(server, "tag_request_mine"));
        // until serves as a one-second pause here, giving a late profile or user request time to
        // reach the log before asserting that none did.
        long end = System.currentTimeMillis() + 1000;
        mHost.until("a second more", () -> System.currentTimeMillis() > end);
        assertFalse(logged(server, "user_profile") || logged(server, "user_get"));
    }

    /**
     * Reads the log under the same lock the test uses to clear it, and matches by substring, so
     * any log line containing the topic counts.
     */
    private static boolean logged(StandInServer server, String topic) {
        synchronized (server.state()) {
            return server.state().log.stream().anyMatch(l -> l.contains(topic));
        }
    }

    @Test
    public void backFromTheOwnProfileKeepsTheHomeScreen() {
        // Keeping the MainActivity reference lets the last checks compare identity: back must
        // return to this very instance, still not finishing.
        MainActivity main = logInAsAnna();
        main.findViewById(R.id.overview_user_ll).performClick();
        mHost.until("the profile", () -> mHost.current() instanceof UserProfileActivity);
        mHost.current().onBackPressed();
        mHost.until("the home screen", () -> mHost.current() == main);
        assertFalse(main.isFinishing());
    }

    @Test
    public void loggingOutFromTheOverviewReturnsToTheLoginScreen() {
        logInAsAnna();
        mHost.current().findViewById(R.id.overview_logout).performClick();
        // getLatestDialog returns the dialog shown last, here the logout confirmation; clicking
        // its positive button confirms the logout.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        mHost.until("the login screen", () -> mHost.current() instanceof LoginActivity);

        // Both the logged-in flag and the user id of the singleton must be cleared after returning
        // to the login screen.
        assertFalse(MyUserManager.getInstance().isLoggedIn());
        assertEquals(null, MyUserManager.getInstance().getUserId());
    }
}
