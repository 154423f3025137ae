/*
 * Offers two entries: one opens SuggestionsActivity with the SUGGESTION type value in the "type"
 * extra, and the other opens WhistleblowingActivity with the WHISTLEBLOW value. The toolbar shows
 * an up arrow and the feedback title.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import team.uplink.app.R;
import team.uplink.app.model.objects.enums.SuggestionType;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class FeedbackActivity extends BaseActivity {

    /*********************** LIFECYCLE ************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        findViewById(R.id.suggestion_item).setOnClickListener(v -> {
            final Intent intent = new Intent(this, SuggestionsActivity.class);
            // The type is passed as its integer value, which CreateSuggestionActivity turns back
            // into a type with SuggestionType.fromInteger.
            intent.putExtra("type", SuggestionType.SUGGESTION.getValue());
            startActivity(intent);
        });
        findViewById(R.id.whistleblowing_item).setOnClickListener(v -> {
            final Intent intent = new Intent(this, WhistleblowingActivity.class);
            intent.putExtra("type", SuggestionType.WHISTLEBLOW.getValue());
            startActivity(intent);
        });
        initAppBar();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // Sets the title again after the menu is inflated, with the same string that initAppBar
        // sets.
        getSupportActionBar().setTitle(R.string.feedback);
        return true;
    }

    /*********************** INIT ************************/

    private void initAppBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feedback);
    }

    /*********************** ACTION ************************/

    @Override
    public void onBackPressed() {
        // Back simply finishes this screen without calling the superclass handler.
        finish();
    }
}
