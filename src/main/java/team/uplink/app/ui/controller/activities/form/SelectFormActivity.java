/*
 * Shows a menu screen with two entries, one opening FormRequestsActivity and one opening
 * SickReportsActivity, under a toolbar that shows an up arrow and no title.
 */
package team.uplink.app.ui.controller.activities.form;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class SelectFormActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_form);

        List<String> ids = new ArrayList<>();

        for (Tag tag : DbTagsManager.getMyTags(false)) {
            if (ids.contains(tag.getId())) {
                break;
            }
        }

        findViewById(R.id.forms_item).setOnClickListener(v -> {
            Intent intent = new Intent(SelectFormActivity.this, FormRequestsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.sick_reports_item).setOnClickListener(v -> {
            Intent intent = new Intent(SelectFormActivity.this, SickReportsActivity.class);
            startActivity(intent);
        });

        // initAppBar must run after setContentView, because it looks the toolbar up in the
        // inflated layout.
        initAppBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflating an empty menu resource keeps the toolbar free of action items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);

        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null here because setSupportActionBar was called on the
        // line before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen, so the user returns to the activity below it on the
        // stack.
        finish();
    }
}
