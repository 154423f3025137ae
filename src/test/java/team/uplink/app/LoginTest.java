package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final AppHost mHost = new AppHost();

    static void logIn(AppHost host, String user, String password) {
        Activity login = host.current();
        ((EditText) login.findViewById(R.id.input_userid_et)).setText(user);
        ((EditText) login.findViewById(R.id.input_company_et)).setText("Northwind");
        ((EditText) login.findViewById(R.id.input_password_et)).setText(password);
        ((CheckBox) login.findViewById(R.id.tac_checkbox)).setChecked(true);
        login.findViewById(R.id.login_ok_btn).performClick();
    }

    @Test
    public void aUserLogsInAndLandsOnTheMainScreen() {
        AppHost.server();
        mHost.launch();
        mHost.until("the login screen", () -> mHost.current() instanceof LoginActivity);

        logIn(mHost, "Anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);

        assertTrue(MyUserManager.getInstance().isLoggedIn());
        assertEquals("anna", MyUserManager.getInstance().getUserId());
        assertEquals("Anna Berger", MyUserManager.getInstance().getUsername());
    }
}
