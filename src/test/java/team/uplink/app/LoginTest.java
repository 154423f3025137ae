/*
 * Checks login from the app's launch: logIn starts the app, waits for LoginActivity, fills the
 * form and submits, and each test then waits on the screen, a toast or a dialog. Outcomes are read
 * from MyUserManager on the app side and from StandInServer's state and log on the server side.
 * logIn is static because GroupsTest uses it to log anna in before its own flows.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;

/** Logging in from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Host for this test class; logIn is handed a host so other test classes can pass their own.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /** Starts the app and logs in on the login screen it leads to. */
    static void logIn(AppHost host, String user, String password) {
        // Starts the app from its launcher, then waits, since the login screen is reached
        // asynchronously.
        host.launch();
        host.until("the login screen", () -> host.current() instanceof LoginActivity);
        Activity login = host.current();
        try {
            Thread.sleep(700); // the user types: the app's check half a second after it comes to the front has run
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it, then carries on with the login.
            Thread.currentThread().interrupt();
        }
        ((EditText) login.findViewById(R.id.input_userid_et)).setText(user);
        ((EditText) login.findViewById(R.id.input_company_et)).setText("Northwind");
        ((EditText) login.findViewById(R.id.input_password_et)).setText(password);
        ((CheckBox) login.findViewById(R.id.tac_checkbox)).setChecked(true);
        // Submits with the terms box ticked and the company field set; every test here uses the
        // same company.
        login.findViewById(R.id.login_ok_btn).performClick();
    }

    @Test
    public void aUserLogsInAndLandsOnTheMainScreen() {
        StandInServer server = AppHost.server();
        // Typed as "Anna"; the user id read back below is "anna", so the id ends up lower-case.
        logIn(mHost, "Anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);

        assertTrue(MyUserManager.getInstance().isLoggedIn());
        assertEquals("anna", MyUserManager.getInstance().getUserId());
        assertEquals("Anna Berger", MyUserManager.getInstance().getUsername());
        // presence: the app says it is active once the user is in
        mHost.until("user active", () -> server.state().log.stream().anyMatch(l -> l.startsWith("anna t/m/v1/user_active")));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheAppsError() {
        AppHost.server();
        logIn(mHost, "anna", "not-her-password");
        // The toast is awaited because the refusal comes back from the server.
        mHost.until("the error", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(mHost.app().getString(R.string.login_credentials_error), ShadowToast.getTextOfLatestToast());
        assertTrue(mHost.current() instanceof LoginActivity);
        assertFalse(MyUserManager.getInstance().isLoggedIn());
        // A refused login leaves no stored credentials behind.
        assertFalse(MyUserManager.getInstance().doCredentialsExist());
    }

    @Test
    public void anEmptyPasswordIsNotSent() {
        StandInServer server = AppHost.server();
        logIn(mHost, "anna", "");
        // One step is enough: the refusal comes without waiting on the server.
        mHost.step();

        assertEquals(mHost.app().getString(R.string.login_credentials_error), ShadowToast.getTextOfLatestToast());
        // An empty server log shows nothing reached the server.
        assertTrue(server.state().log.isEmpty());
    }

    @Test
    public void theFirstLoginAsksForANewPasswordAndSendsIt() {
        StandInServer server = AppHost.server();
        // Carla's start password leads to a dialog asking for a new one instead of the main
        // screen.
        logIn(mHost, "carla", "carla-start");
        mHost.until("the new-password dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.old_password)).setText("carla-start");
        ((EditText) dialog.getCustomView().findViewById(R.id.new_password)).setText("carla-new-password");
        ((EditText) dialog.getCustomView().findViewById(R.id.validate_password)).setText("carla-new-password");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);

        // The server's account now holds the new password.
        assertEquals("carla-new-password", server.state().account("carla").password);
        // The app keeps the new password as its token.
        assertEquals("carla-new-password", MyUserManager.getInstance().getToken());
    }

    @Test
    public void aRefusedConnectionLogsTheUserOut() {
        StandInServer server = AppHost.server();
        logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);

        // while the app is away, the server withdraws the password and the tokens it gave
        mHost.leaveAndReturn(() -> {
            // Changing the password and clearing issued tokens makes the app's stored login
            // useless on return.
            server.state().account("anna").password = "changed-by-the-admin";
            server.state().account("anna").tokens.clear();
        });
        // Being back on LoginActivity shows the app was logged out by the refusal.
        mHost.until("the login screen", () -> mHost.current() instanceof LoginActivity);

        assertFalse(MyUserManager.getInstance().isLoggedIn());
        assertFalse(MyUserManager.getInstance().doCredentialsExist());
    }
}
