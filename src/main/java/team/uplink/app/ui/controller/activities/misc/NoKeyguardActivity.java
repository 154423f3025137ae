/*
 * Blocks the app until the device has a secure lock screen. A button opens the system security
 * settings. Whenever a secure keyguard is found, either on resume or when settings returns
 * RESULT_OK, it starts MainActivity in a fresh task and finishes itself.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import team.uplink.app.R;
import team.uplink.app.ui.controller.activities.MainActivity;

public class NoKeyguardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate; both onResume and the result callback read it.
     */
    KeyguardManager mKeyguardManager;

    /**
     * Registered as a field initialiser so that it exists before the activity starts, as result
     * launchers require. The callback uses mKeyguardManager only later, after onCreate has set it.
     */
    ActivityResultLauncher<Intent> settingsResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // A RESULT_OK return alone is not enough; the lock must really be
                                // secure now.
                                if (mKeyguardManager.isKeyguardSecure()) {
                                    Intent intent =
                                            new Intent(NoKeyguardActivity.this, MainActivity.class);
                                    // Clearing the task removes this screen, so back from
                                    // MainActivity cannot return here.
                                    intent.addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_keyguard);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        ((Button) findViewById(R.id.to_settings_btn)).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the foreground, so a lock set up in any way lets
        // the user through.
        if (mKeyguardManager.isKeyguardSecure()) {
            Intent intent = new Intent(NoKeyguardActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the system security settings screen through its action string, and the result
        // arrives in settingsResultLauncher.
        settingsResultLauncher.launch(new Intent("android.settings.SECURITY_SETTINGS"));
    }
}
