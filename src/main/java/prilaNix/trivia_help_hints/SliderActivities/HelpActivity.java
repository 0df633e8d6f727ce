/*
 * Shows a fixed help layout with the action bar's up arrow enabled. onSupportNavigateUp finishes
 * the activity directly rather than resolving a parent, and returns true so the press counts as
 * handled.
 */
package prilaNix.trivia_help_hints.SliderActivities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import prilaNix.trivia_help_hints.R;

/**
 * Help screen: static text on the screen, camera and assist modes and on reading the boxes.
 * The up button closes it.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All content comes from the layout; nothing is read or saved.
        setContentView(R.layout.activity_help);

        //bar back
        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme provides no action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
