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

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;

/** The home screen after login: its tabs show what the server holds for the user; logging out from it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private MainActivity logInAsAnna() {
        AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        return (MainActivity) mHost.current();
    }

    /** The texts the rows of the list with the given id show, each row bound as the list binds it when shown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> rows(int listId) {
        RecyclerView list = mHost.current().findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            collect(holder.itemView, texts);
        }
        return texts;
    }

    @Test
    public void theTabsShowTheUsersChatsNewsAndPolls() {
        logInAsAnna();
        mHost.until("the chats", () -> rows(R.id.groups_recycler_view).contains("Team North"));
        assertTrue(rows(R.id.groups_recycler_view).contains("Ben Hofer"));

        mHost.until("the news", () -> rows(R.id.news_recycler_view).contains("Team North kickoff"));
        assertTrue(rows(R.id.news_recycler_view).contains("Welcome to Uplink"));

        mHost.until("the polls", () -> rows(R.id.opinions_recycler_view).contains("Team lunch"));
    }

    @Test
    public void backFromTheOwnProfileKeepsTheHomeScreen() {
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
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        mHost.until("the login screen", () -> mHost.current() instanceof LoginActivity);

        assertFalse(MyUserManager.getInstance().isLoggedIn());
        assertEquals(null, MyUserManager.getInstance().getUserId());
    }
}
