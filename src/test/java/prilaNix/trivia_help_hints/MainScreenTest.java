package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenShowsThreeModesAndRemainingChecks() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("first_start", false).commit();
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.mode_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.screen_mode), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.cam_mode), tabs.getTabAt(1).getText().toString());
        assertEquals(activity.getString(R.string.title_activity_assist), tabs.getTabAt(2).getText().toString());
        assertTrue(tabs.getTabAt(2).getIcon() != null);

        TextView remaining = activity.findViewById(R.id.remainingChecksText);
        assertEquals(activity.getString(R.string.remaining_profile_checks) + " 12", remaining.getText().toString());
    }
}
