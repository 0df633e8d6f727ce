/*
 * Drives MainActivity under Robolectric against server data kept in a JSON file. Each test writes
 * the documents it needs with server(), which points the firestore.file property at a new file,
 * then builds the activity with start(), which ends the previous one and drains the main looper so
 * posted answers land before the assertions. MainActivity's counter, premium and rewardCapped are
 * statics that outlive activities and tests, so setUp resets them and tearDown clears the JVM-wide
 * properties. Follow-on screens are read from the application's started-activity record by next()
 * and built by hand. Commands return to MainActivity as a "do" extra through newIntent.
 */
package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.RewardedVideoAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import prilaNix.trivia_help_hints.SliderActivities.AlertActivity;

/** The jobs that rest on the outside services: counter, purchase, refill, server messages, rating, "do" commands. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Gives each test its own folder; server() makes a new subfolder in it on every call, so a
     * second server() in one test never rewrites the file an earlier start used.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The activity now running; start() ends it before building the next one, and deliver(),
     * refill() and the tests send intents to it.
     */
    private ActivityController<MainActivity> main;
    /**
     * The JSON file of the latest server() call, read back in the first test to check what the app
     * saved.
     */
    private File store;
    /**
     * This device's user id; server() puts it in place of ID so that a users entry belongs to this
     * device.
     */
    private String id;

    @Before
    public void setUp() {
        // Statics outlive the activity and the test run, so a value left by one test would
        // otherwise carry into the next.
        MainActivity.counter = 0;
        MainActivity.premium = false;
        MainActivity.rewardCapped = false;
        // commit() writes at once, unlike apply(), so first_start is already false when the first
        // activity reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("first_start", false).commit();
        // Makes Settings.canDrawOverlays report true for the app in every test.
        ShadowSettings.setCanDrawOverlays(true);
        // Computed once per test with the same arguments each time, so every document in the test
        // is keyed to the same user.
        id = MainActivity.getPsuedoUniqueID(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM; a value left set would change every later
        // test in the run.
        System.clearProperty("firestore.file");
        System.clearProperty("pollfish.reward");
        System.clearProperty("pollfish.survey");
    }

    /** A fresh Firestore stand-in holding the given documents ("ID" stands for this device's user id). */
    private void server(String json) throws Exception {
        // newFolder() gives a fresh directory on each call, so the file here is always new and
        // holds only the given documents.
        store = tmp.newFolder().toPath().resolve("db.json").toFile();
        // Every ID in the text is replaced, e.g. {"users":{"ID":{"counter":7}}} gives a users
        // entry under this device's id.
        Files.write(store.toPath(), json.replace("ID", id).getBytes(StandardCharsets.UTF_8));
        // Set before start(), so the next activity built sees this file.
        System.setProperty("firestore.file", store.getPath());
    }

    private MainActivity start() {
        // The old activity goes through pause, stop and destroy first, as when leaving the app, so
        // each start() is a separate session; the rating test counts on this.
        if (main != null)
            main.pause().stop().destroy();
        // setup() runs create, start, post-create, resume and visible; the idle() that follows
        // runs what the activity posted, such as the billing processor's onBillingInitialized.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    private static void idle() {
        // Runs every main-looper task due now without moving the clock; delayed tasks such as ad
        // timers stay queued until idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Takes the oldest recorded activity start off the list, or null if none; each call
        // consumes one, so an unread earlier start would be returned first.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        // The view is cast to TextView, so id must name a TextView in that activity's layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void deliver(ActivityController<MainActivity> c, String what) {
        // newIntent on the running activity delivers the command through onNewIntent, as when
        // MainActivity is already on top.
        c.newIntent(new Intent(c.get(), MainActivity.class).putExtra("do", what));
        idle();
    }

    /** Opens the refill dialog with the main screen's Refill button. */
    private ActivityController<RefillDialog> refill() {
        // The click only records a start of RefillDialog; Robolectric does not launch it, so the
        // dialog is built from the intent taken off the list.
        main.get().findViewById(R.id.btn_refill).performClick();
        ActivityController<RefillDialog> c = Robolectric.buildActivity(RefillDialog.class, next()).setup();
        idle();
        return c;
    }

    @Test
    public void counterNewUserKnownUserAndPremium() throws Exception {
        // An empty database: this user has no document yet.
        server("{}");
        MainActivity a = start();
        String left = a.getString(R.string.remaining_profile_checks);
        // A new user is expected to get 12 checks, shown after the label and a space.
        assertEquals(left + " 12", text(a, R.id.remainingChecksText));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
        // The 12 is expected to be written back to the file under users, the device id, counter.
        assertEquals(12, saved.getJSONObject("users").getJSONObject(id).getInt("counter"));

        // A known user's counter of 7 is expected to be taken from the server as it is, without
        // premium.
        server("{\"users\":{\"ID\":{\"counter\":7}}}");
        a = start();
        assertEquals(7, MainActivity.counter);
        assertEquals(left + " 7", text(a, R.id.remainingChecksText));
        assertFalse(MainActivity.premium);

        // With a counter of 5001 premium is expected to be on, and the label shows the premium
        // text in place of a number.
        server("{\"users\":{\"ID\":{\"counter\":5001}}}");
        a = start();
        assertTrue(MainActivity.premium);
        assertEquals(a.getString(R.string.premiumversion), text(a, R.id.remainingChecksText));
    }

    @Test
    public void purchaseStaysUnpaidAndVerificationRefuses() throws Exception {
        server("{}");
        MainActivity a = start();
        // The Pro button is expected to open AlertActivity, whose buy button starts MainActivity
        // with "do" set to "buy_premium".
        a.findViewById(R.id.btn_pro).performClick();
        Intent offer = next();
        assertEquals(AlertActivity.class.getName(), offer.getComponent().getClassName());
        Activity alert = Robolectric.buildActivity(AlertActivity.class, offer).setup().get();
        alert.findViewById(R.id.alert_buy).performClick();
        Intent buy = next();
        assertEquals("buy_premium", buy.getStringExtra("do"));
        // The billing processor's purchase() reports billing unavailable and buys nothing, so
        // nothing is purchased and premium stays off.
        main.newIntent(buy);
        idle();
        assertFalse(MainActivity.bp.isPurchased("helper_pro"));
        assertFalse(MainActivity.premium);

        // recordPurchaseForTest calls onProductPurchased at once, and the idle() runs what the app
        // posts after it; the purchase is expected to be refused with a toast, removed again,
        // premium kept off and the load view hidden.
        MainActivity.bp.recordPurchaseForTest("helper_pro");
        idle();
        assertEquals(a.getString(R.string.toast_purch_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.premium);
        assertFalse(MainActivity.bp.isPurchased("helper_pro"));
        assertEquals(View.GONE, a.findViewById(R.id.load).getVisibility());
    }

    @Test
    public void refillByVideoAndSurveyButNotByPayment() throws Exception {
        server("{}");
        // pollfish.reward of 7 is expected to set a survey's reward: 13 + 7 = 20 further down.
        System.setProperty("pollfish.reward", "7");
        MainActivity a = start();
        ActivityController<RefillDialog> c = refill();
        RefillDialog r = c.get();

        r.findViewById(R.id.text_refill_free).performClick();
        // Moving the clock by the video's length lets the rewarded video finish; one video is
        // expected to add one check, 12 to 13.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.VIDEO_LENGTH_MS));
        assertEquals(13, MainActivity.counter);
        assertEquals(a.getString(R.string.refill_ad), ShadowToast.getTextOfLatestToast());

        // While a survey is offered, the survey entry shows the open-panel text.
        assertEquals(r.getString(R.string.survey_open_panel), text(r, R.id.text_refill_survey));
        r.findViewById(R.id.text_refill_survey).performClick();
        idle();
        assertEquals(20, MainActivity.counter);
        assertEquals(a.getString(R.string.remaining_profile_checks) + " 20", text(a, R.id.remainingChecksText));

        // The pay option starts MainActivity with "buy_refill"; since purchase() buys nothing, the
        // counter stays 20 and nothing is recorded.
        r.findViewById(R.id.text_refill_pay).performClick();
        Intent buy = next();
        assertEquals("buy_refill", buy.getStringExtra("do"));
        main.newIntent(buy);
        idle();
        assertEquals(20, MainActivity.counter);
        assertFalse(MainActivity.bp.isPurchased("helper_refill"));

        // A click on the frame around the options finishes the dialog.
        r.findViewById(R.id.frame_refill).performClick();
        assertTrue(r.isFinishing());
    }

    @Test
    public void refillVideoCapAndSurveyStates() throws Exception {
        server("{}");
        start();
        ActivityController<RefillDialog> c = refill();
        // rewardCapped is false before each of six videos and true after them, with 12 + 6 = 18,
        // so the sixth video still pays and only then sets the cap.
        for (int i = 1; i <= 6; i++) {
            assertFalse(MainActivity.rewardCapped);
            c.get().findViewById(R.id.text_refill_free).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.VIDEO_LENGTH_MS));
        }
        assertTrue(MainActivity.rewardCapped);
        assertEquals(18, MainActivity.counter);
        // The activity start recorded after the videos is delivered to the open dialog, which then
        // shows the add_disable cover over the video option.
        c.newIntent(next());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.add_disable).getVisibility());

        // The app's clock is the real one: move the cap's stamp back instead of waiting 12 h.
        long cap = 12 * 3600_000L;
        // One stamp a minute short of 12 h, one a second past it: e.g. cap - 60000 ms gives
        // rewardCapped true on the next start, cap + 1000 ms gives false.
        for (long ago : new long[]{cap - 60_000, cap + 1000}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putLong("adStamp", System.currentTimeMillis() - ago).commit();
            start();
            assertEquals(ago < cap, MainActivity.rewardCapped);
        }
        // Once the cap has lifted, a rewarded video is expected to be loaded again.
        assertTrue(MainActivity.fRewardedVideoAd.isAdLoaded());

        // With pollfish.survey set to none, no survey is found: the entry reads survey_no_found
        // and the add_disable_survey cover shows.
        System.setProperty("pollfish.survey", "none");
        RefillDialog r = refill().get();
        assertEquals(r.getString(R.string.survey_no_found), text(r, R.id.text_refill_survey));
        assertEquals(View.VISIBLE, r.findViewById(R.id.add_disable_survey).getVisibility());

        // With not_eligible, a click on the survey shows the not-eligible alert and adds no
        // checks, so the counter stays 18.
        System.setProperty("pollfish.survey", "not_eligible");
        r = refill().get();
        r.findViewById(R.id.text_refill_survey).performClick();
        idle();
        assertEquals(r.getString(R.string.survey_not_eli_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(18, MainActivity.counter);
    }

    @Test
    public void startDialogUpToShowXTimesThenOldVersionBanAndSurveySwitch() throws Exception {
        // A start dialog with code c1 and showX 2; the English headline and text are expected
        // under the test's default locale.
        server("{\"dialogs\":{\"start\":{\"code\":\"c1\",\"showX\":2,\"version\":\"3.49\",\"headline_en\":\"News\","
                + "\"headline_de\":\"Neu\",\"text_en\":\"Body\",\"text_de\":\"Text\",\"emoji\":\"ic_3\"}}}");
        // The first two starts each open StartDialog with the server's texts, the third starts
        // nothing.
        for (int i = 0; i < 2; i++) {
            start();
            Activity d = Robolectric.buildActivity(StartDialog.class, next()).setup().get();
            assertEquals("News", text(d, R.id.dialog_headline));
            assertEquals("Body", text(d, R.id.dialog_text));
        }
        start();
        assertNull(next());

        // A new code c2, version 3.50, a banned user and verify.survey false: no start dialog is
        // expected, a ban alert shows, and RefillDialog gets survey false in its intent and
        // reports no survey.
        server("{\"dialogs\":{\"start\":{\"code\":\"c2\",\"showX\":2,\"version\":\"3.50\"},\"verify\":{\"survey\":false}},"
                + "\"users\":{\"ID\":{\"counter\":3,\"ban\":true}}}");
        MainActivity a = start();
        assertNull(next());
        assertEquals(a.getString(R.string.ban_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        RefillDialog r = refill().get();
        assertFalse(r.getIntent().getBooleanExtra("survey", true));
        assertEquals(r.getString(R.string.survey_no_found), text(r, R.id.text_refill_survey));
    }

    @Test
    public void ratingDialogOnFifthSessionSendsFeedback() throws Exception {
        server("{}");
        // Starts one to four show no rating dialog; each start() ends the previous activity first.
        for (int i = 1; i < 5; i++) {
            start();
            assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        }
        // The fifth start is expected to show the RatingDialog.
        MainActivity a = start();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof RatingDialog && rating.isShowing());
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("Too slow");
        // A 2-star rating with text brings up the feedback form; submitting it is expected to show
        // the feedback_send toast.
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        assertEquals(a.getString(R.string.feedback_send), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doCommandsRefreshShowAdAndClose() throws Exception {
        server("{}");
        MainActivity a = start();
        // The counter is set directly; refresh_count is expected to show the new value on the
        // label.
        MainActivity.counter = 4;
        deliver(main, "refresh_count");
        assertEquals(a.getString(R.string.remaining_profile_checks) + " 4", text(a, R.id.remainingChecksText));

        // show_ad_close is expected to let the interstitial run its whole length before finishing
        // the activity, and not before.
        deliver(main, "show_ad_close");
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.AD_LENGTH_MS));
        assertTrue(a.isFinishing());

        // On a fresh activity, show_ad leaves the interstitial not loaded, so a later
        // show_ad_close has no ad to wait for and finishes at once.
        a = start();
        deliver(main, "show_ad");
        assertFalse(MainActivity.fInterstitialAd.isAdLoaded());
        assertFalse(a.isFinishing());
        deliver(main, "show_ad_close");
        assertTrue(a.isFinishing());
    }
}
