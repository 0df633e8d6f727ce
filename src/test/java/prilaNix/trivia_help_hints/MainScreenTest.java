/*
 * Checks MainActivity's start-up under Robolectric. With the intro skipped and overlay drawing
 * granted, it shows three mode tabs and the remaining-check count. Without the permission a dialog
 * asks for it. The activity then either continues after the settings round trip or finishes when
 * the request is refused.
 */
package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenShowsThreeModesAndRemainingChecks() {
        // Storing first_start as false skips the first-start path, so the main screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("first_start", false).commit();
        ShadowSettings.setCanDrawOverlays(true);

        // setup runs create, start and resume; the idle lets posted UI work finish before any view
        // is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.mode_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.screen_mode), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.cam_mode), tabs.getTabAt(1).getText().toString());
        assertEquals(activity.getString(R.string.title_activity_assist), tabs.getTabAt(2).getText().toString());
        assertTrue(tabs.getTabAt(2).getIcon() != null);

        TextView remaining = activity.findViewById(R.id.remainingChecksText);
        // The label and the count are joined by one space, with 12 checks expected here.
        assertEquals(activity.getString(R.string.remaining_profile_checks) + " 12", remaining.getText().toString());
    }

    @Test
    public void overlayPermissionIsAskedForThenGrantedOrTheAppCloses() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("first_start", false).commit();
        ShadowSettings.setCanDrawOverlays(false);

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(granted.getString(R.string.request_permissions), shadowOf(ask).getMessage().toString());
        // The positive button must open the overlay-permission settings for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(granted).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code does not decide: RESULT_CANCELED is returned, yet start-up continues
        // because the permission is now granted.
        shadowOf(granted).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView remaining = granted.findViewById(R.id.remainingChecksText);
        assertEquals(granted.getString(R.string.remaining_profile_checks) + " 12", remaining.getText().toString());

        ShadowSettings.setCanDrawOverlays(false);
        // A second activity with the permission still missing; declining with the negative button
        // must finish it.
        MainActivity left = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(left.isFinishing());
    }
}
