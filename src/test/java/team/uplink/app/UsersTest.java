package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import standin.StandInServer;
import team.uplink.app.model.contentprovider.MembersSuggestionProvider;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.tags.SelectTagsActivty;
import team.uplink.app.ui.controller.activities.user.EditUserActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.activities.user.UsersActivity;

/** The staff directory, profiles, the own status and picture, followed tags and user suggestions. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private StandInServer mServer;

    /** Anna logs in; the main screen with its overview tab is shown. */
    private void logInAsAnna() {
        mServer = AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
    }

    /** From the overview tab: the staff directory. */
    private UsersActivity openTheDirectory() {
        logInAsAnna();
        mHost.current().findViewById(R.id.overview_users).performClick();
        mHost.until("the directory", () -> mHost.current() instanceof UsersActivity);
        return (UsersActivity) mHost.current();
    }

    /** From the overview's header: the own profile, once the server's answer is shown. */
    private UserProfileActivity openTheOwnProfile() {
        logInAsAnna();
        mHost.current().findViewById(R.id.overview_user_ll).performClick();
        return profileShown();
    }

    private UserProfileActivity profileShown() {
        mHost.until("the profile", () -> mHost.current() instanceof UserProfileActivity
                && mHost.current().findViewById(R.id.user_profile_status_spinner).getVisibility() == View.VISIBLE);
        return (UserProfileActivity) mHost.current();
    }

    /** The texts the shown rows of a list show. */
    private static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The clickable row of a list that shows the text. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDirectoryListsTheStaffAndSearchesThem() {
        UsersActivity directory = openTheDirectory();
        RecyclerView list = directory.findViewById(R.id.users_overview_recycler_view);
        mHost.until("the staff", () -> shown(list).containsAll(List.of("Anna Berger", "Ben Hofer", "Carla Novak")));

        ((SearchView) directory.findViewById(R.id.users_search_sv)).setQuery("ben", false);
        mHost.step();

        assertEquals(List.of("Ben Hofer"), shown(list));
    }

    @Test
    public void aProfileShowsNamePositionDepartmentSiteTagsAndStatus() {
        UsersActivity directory = openTheDirectory();
        RecyclerView list = directory.findViewById(R.id.users_overview_recycler_view);
        mHost.until("Ben's row", () -> row(list, "Ben Hofer") != null);
        row(list, "Ben Hofer").performClick();
        Activity profile = profileShown();

        assertEquals("Ben Hofer", text(profile, R.id.user_profile_name_tv));
        assertEquals("Field technician", text(profile, R.id.user_profile_position_tv));
        assertEquals("Operations", text(profile, R.id.user_profile_department_tv));
        assertEquals("Linz", text(profile, R.id.user_profile_site_tv));
        List<String> tags = new ArrayList<>();
        collect(profile.findViewById(R.id.user_profile_tag_container_layout), tags);
        assertTrue(tags.containsAll(List.of("Team North", "Running club")));
        assertEquals(UserState.AVAILABLE, ((Spinner) profile.findViewById(R.id.user_profile_status_spinner)).getSelectedItem());
    }

    @Test
    public void settingTheOwnStatusTellsTheServer() {
        UserProfileActivity profile = openTheOwnProfile();
        ((Spinner) profile.findViewById(R.id.user_profile_status_spinner)).setSelection(UserState.ABSENT.getValue());
        mHost.until("the status at the server", () -> mServer.state().account("anna").state == UserState.ABSENT.getValue());
    }
}
