/*
 * Opens each screen through MainActivity's toolbar menu and then exercises it: settings
 * preferences, the help page and the premium offer. setUp clears the static counter and premium
 * flag and stores first_start and overlay permission, so each MainActivity starts on its main
 * screen. open keeps the controller in main so that a test can later deliver an intent to that
 * same activity.
 */
package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prilaNix.trivia_help_hints.SliderActivities.AlertActivity;
import prilaNix.trivia_help_hints.SliderActivities.HelpActivity;

/** The screens MainActivity's menu opens: settings, help and premium. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private SharedPreferences sp;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        MainActivity.counter = 0;
        MainActivity.premium = false;
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putBoolean("first_start", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Clicks an item of a fresh MainActivity's action bar menu and builds the activity it starts. */
    private <T extends Activity> T open(int item, Class<T> type) {
        // The controller is kept in a field because the premium case later calls newIntent on it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = main.get().findViewById(R.id.action_bar);
        bar.getMenu().performIdentifierAction(item, 0);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent, so extras reach it exactly as
        // MainActivity sent them.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void settingsKeepSavageModeFromZeroAnswers() {
        sp.edit().putBoolean("savage_mode", true).commit();
        SettingsActivity settings = open(R.id.settings, SettingsActivity.class);
        BlankFragment fragment = (BlankFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        ListPreference numAns = fragment.findPreference("num_ans");
        assertEquals("3", sp.getString("num_ans", null));

        // callChangeListener only runs the listener and persists nothing, so the stored values
        // read back prove that the listener saves accepted values itself.
        numAns.callChangeListener("4");
        assertEquals("4", sp.getString("num_ans", null));
        numAns.callChangeListener("0");
        assertEquals(settings.getString(R.string.savage_mode_error), ShadowToast.getTextOfLatestToast());
        assertEquals("3", numAns.getValue());
        assertEquals("3", sp.getString("num_ans", null));

        // Without savage mode "0" (detect 3 or 4) is allowed.
        sp.edit().putBoolean("savage_mode", false).commit();
        numAns.callChangeListener("0");
        assertEquals("0", sp.getString("num_ans", null));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsActionsSendTicketCopyIdAndClearCache() throws Exception {
        SettingsActivity settings = open(R.id.settings, SettingsActivity.class);
        BlankFragment fragment = (BlankFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        String id = MainActivity.getPsuedoUniqueID(settings, false);

        fragment.findPreference("feedback").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The mail intent sits inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ticket: " + id));

        fragment.findPreference("copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(settings.getString(R.string.settings_copied), ShadowToast.getTextOfLatestToast());

        File cached = new File(settings.getCacheDir(), "capture.png");
        assertTrue(cached.createNewFile());
        fragment.findPreference("cache").performClick();
        assertFalse(cached.exists());
        assertEquals(settings.getString(R.string.cache_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsAndUpCloses() {
        HelpActivity help = open(R.id.help, HelpActivity.class);
        ArrayList<View> found = new ArrayList<>();
        help.getWindow().getDecorView().findViewsWithText(found,
                help.getString(R.string.help_head_assist), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).isShown());

        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void getProBuyAsksBillingForPremium() {
        AlertActivity alert = open(R.id.getPro, AlertActivity.class);
        List<String> asked = new ArrayList<>();
        MainActivity.bp = new BillingProcessor(main.get(), "key", main.get()) {
            @Override
            public boolean purchase(Activity activity, String productId) {
                asked.add(productId);
                return super.purchase(activity, productId);
            }
        };

        alert.findViewById(R.id.alert_buy).performClick();
        assertTrue(alert.isFinishing());
        Intent buy = shadowOf(alert).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        // newIntent hands the buy intent to the existing MainActivity, as a running instance would
        // receive it.
        main.newIntent(buy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("helper_pro"), asked);
        // The store answers unpaid: onBillingError, nothing becomes premium.
        assertFalse(MainActivity.premium);
        assertFalse(MainActivity.bp.isPurchased("helper_pro"));

        // Close leaves without buying.
        AlertActivity again = Robolectric.buildActivity(AlertActivity.class).setup().get();
        again.findViewById(R.id.alert_close).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
