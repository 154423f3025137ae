/*
 * Walks the staff directory, profiles, the own status, followed tags, the profile picture editor
 * and the member search suggestions through the Robolectric host, checking screen texts and the
 * StandInServer's state() and media(). logInAsAnna sets mServer and must run first;
 * openTheDirectory and openTheOwnProfile build on it, and profileShown waits until a profile has
 * loaded. shown and row read only the rows a RecyclerView has attached, through Views.collect, so
 * a row must be laid out before it can be found or clicked. The picture test feeds the app's
 * picker and cropper results back by hand through answeredHere and jpeg.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.uplink.app.Views.collect;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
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
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.tags.SelectTagsActivty;
import team.uplink.app.ui.controller.activities.user.EditUserActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.activities.user.UsersActivity;

/** The staff directory, profiles, the own status and picture, followed tags and user suggestions. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * A fresh host for each test; current() is the activity in front when it is called.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Null until logInAsAnna runs.
     */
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
        // Clicked on the overview tab, which is in front once logInAsAnna returns.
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
        // The activity being in front is not enough: the status spinner is waited for as the sign
        // that the profile data has arrived.
        mHost.until("the profile", () -> mHost.current() instanceof UserProfileActivity
                && mHost.current().findViewById(R.id.user_profile_status_spinner).getVisibility() == View.VISIBLE);
        return (UserProfileActivity) mHost.current();
    }

    /** The texts the shown rows of a list show. */
    private static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of the list are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
        return texts;
    }

    /** The clickable row of a list that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Unlike Views.row, this returns the list's direct child itself and matches a whole text
        // exactly; it is null when no attached row shows it.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDirectoryListsTheStaffAndSearchesThem() {
        UsersActivity directory = openTheDirectory();
        RecyclerView list = directory.findViewById(R.id.users_overview_recycler_view);
        // containsAll and not equality, since other rows and other texts in a row may be shown as
        // well.
        mHost.until("the staff", () -> shown(list).containsAll(List.of("Anna Berger", "Ben Hofer", "Carla Novak")));

        ((SearchView) directory.findViewById(R.id.users_search_sv)).setQuery("ben", false);
        // One step lets the filter apply; the equality below then means exactly one row, showing
        // one text, is left.
        mHost.step();

        assertEquals(List.of("Ben Hofer"), shown(list));
    }

    @Test
    public void aProfileShowsNamePositionDepartmentSiteTagsAndStatus() {
        UsersActivity directory = openTheDirectory();
        RecyclerView list = directory.findViewById(R.id.users_overview_recycler_view);
        // Waits for the row to be laid out; it is looked up again for the click, since the list
        // may rebind between the two calls.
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
        // The spinner's adapter holds UserState values, so the selected item compares directly
        // with the enum.
        assertEquals(UserState.AVAILABLE, ((Spinner) profile.findViewById(R.id.user_profile_status_spinner)).getSelectedItem());
    }

    @Test
    public void aProfilePhotoIsOpenedInAnotherApp() {
        UsersActivity directory = openTheDirectory();
        RecyclerView list = directory.findViewById(R.id.users_overview_recycler_view);
        mHost.until("Ben's row", () -> row(list, "Ben Hofer") != null);
        row(list, "Ben Hofer").performClick();
        profileShown().findViewById(R.id.user_profile_image).performClick();
        mHost.until("the photo", () -> mHost.current() instanceof PhotoActivity);

        assertTrue(MediaTest.offersAnotherApp(mHost.current()));
        // The open_with text view is looked up by its shown string and clicked; the intent the
        // activity then starts is checked as a view request for an image served by the app's
        // provider.
        Views.find(mHost.current().getWindow().getDecorView(), mHost.app().getString(R.string.open_with)).performClick();
        Intent viewer = shadowOf(mHost.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("team.uplink.app.provider", viewer.getData().getAuthority());
    }

    @Test
    public void settingTheOwnStatusTellsTheServer() {
        UserProfileActivity profile = openTheOwnProfile();
        ((Spinner) profile.findViewById(R.id.user_profile_status_spinner)).setSelection(UserState.ABSENT.getValue());
        mHost.until("the status at the server", () -> mServer.state().account("anna").state == UserState.ABSENT.getValue());
    }

    @Test
    public void followedTagsAreAddedAndRemoved() {
        logInAsAnna();
        mHost.current().findViewById(R.id.overview_tags).performClick();
        mHost.until("the tags", () -> mHost.current() instanceof SelectTagsActivty);
        Activity tags = mHost.current();
        RecyclerView list = tags.findViewById(R.id.items_rv);
        mHost.until("the selectable tags", () -> row(list, "Running club") != null && row(list, "Team North") != null);
        // The seeded account starts out following one of the two tags and not the other.
        assertTrue(checked(row(list, "Team North")));
        assertFalse(checked(row(list, "Running club")));

        row(list, "Running club").performClick();
        row(list, "Team North").performClick();
        // One step lets both toggles be handled before done is clicked.
        mHost.step();
        tags.findViewById(R.id.done_layout).performClick();
        // The tags_updated toast marks that the server answered the change.
        mHost.until("the change", () -> tags.getString(R.string.tags_updated).equals(ShadowToast.getTextOfLatestToast()));

        // The server's account keeps tag keys such as running-club, not the labels the list shows.
        assertTrue(mServer.state().account("anna").tags.contains("running-club"));
        assertFalse(mServer.state().account("anna").tags.contains("team-north"));
        // The list is reloaded from the server, so the checkboxes only flip back once that answer
        // is shown.
        mHost.until("the list from the server", () -> checked(row(list, "Running club")) && !checked(row(list, "Team North")));
    }

    private static boolean checked(View row) {
        // Every row passed in must contain item_checkbox.
        return ((android.widget.CheckBox) row.findViewById(R.id.item_checkbox)).isChecked();
    }

    @Test
    public void anotherProfilePictureIsPickedCroppedAndUploaded() throws Exception {
        // Both storage permissions are granted up front, so the editor is not held up by a
        // permission request.
        shadowOf(mHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openTheOwnProfile().findViewById(R.id.user_profile_fab).performClick();
        mHost.until("the picture editor", () -> mHost.current() instanceof EditUserActivity);
        Activity edit = mHost.current();

        // she picks a picture from the device's documents
        edit.findViewById(R.id.load_image_layout).performClick();
        // The picker request is taken off the host and answered below by the test itself.
        ShadowActivity.IntentForResult pick = answeredHere(edit);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fme.jpg");
        // Makes the content resolver return the JPEG bytes for the picked document's URI.
        shadowOf(mHost.app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        // Answers the picker with RESULT_OK and the picked URI, as a document picker would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // the cropper the app starts answers with the cropped picture
        ShadowActivity.IntentForResult crop = answeredHere(edit);
        // A real cropper is built from the intent the app started and run through setup; its
        // result code and intent are then handed back to the editor.
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        // One step lets the editor handle the cropped result before done is clicked.
        mHost.step();

        edit.findViewById(R.id.done_layout).performClick();
        // Finishing marks the end of the upload; the result extra and the stored picture are
        // checked after it.
        mHost.until("the upload", () -> edit.isFinishing());

        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra(UserProfileActivity.USER_PROFILE_EDITED_KEY, false));
        assertNotNull(mServer.media().picture("pp", "anna"));
    }

    /** What the activity started for a result, taken from the host: the test answers it. */
    static ShadowActivity.IntentForResult answeredHere(Activity activity) {
        // A start for a result is also recorded among the plain started activities.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Taking it from there too keeps a later getNextStartedActivity from returning this same
        // start.
        shadowOf(activity).getNextStartedActivity();
        return started;
    }

    /** A small picture as a camera would store it. */
    static byte[] jpeg() throws Exception {
        // 64 by 48 RGB with a filled square, so the encoded image has some content for the cropper
        // to work on.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 20, 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void searchSuggestionsComeFromTheUsers() {
        logInAsAnna();
        // The authority is the provider's and the path is the search framework's standard
        // suggestion query path.
        Uri suggestions = Uri.parse("content://MembersSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The typed text is passed as the only selection argument; one member is expected to
        // match, with the display name as text 1 and the user name as _id.
        try (Cursor cursor = mHost.app().getContentResolver().query(suggestions, null, "?", new String[]{"ho"}, null)) {
            assertNotNull(cursor);
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Ben Hofer", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("ben", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        }
    }
}
