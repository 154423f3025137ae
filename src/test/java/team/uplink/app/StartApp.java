package team.uplink.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import team.uplink.app.ui.controller.activities.MainActivity;

/**
 * Starts the app in its host against the stand-in server, logs in with a seeded account and prints what the
 * main screen shows. Not part of the test suite: run it with `mvn -B test -Dtest=StartApp`
 * (-Duser=ben -Dpassword=ben-pass-2 for another account).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void start() {
        AppHost.server();
        LoginTest.logIn(mHost, System.getProperty("user", "anna"), System.getProperty("password", "anna-pass-1"));
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        for (int i = 0; i < 50; i++) {
            mHost.step();
        }
        System.out.println("=== " + mHost.current().getClass().getSimpleName() + " of "
                + System.getProperty("user", "anna"));
        print(mHost.current().getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
