/*
 * Sets the layout and adds BlankFragment into settings_container only on a first creation. It then
 * enables the up arrow, whose press is routed to onSupportNavigateUp and ends the activity.
 */
package prilaNix.trivia_help_hints;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts BlankFragment, the settings screen, below an action bar whose up button closes it.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // After a recreation the fragment manager restores BlankFragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new BlankFragment())
                    .commit();
        }

        //bar back
        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme provides no action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Not calling super skips the default parent navigation, and true reports the press as
        // handled.
        finish();
        return true;
    }
}
