/*
 * Runs the main screen of a screen-reading overlay helper: it sets up ads, in-app billing and a
 * Firestore-backed record of premium status and remaining checks, then starts an overlay service
 * or a camera screen when the zoom menu item is tapped. onCreate checks for the first start and
 * for the overlay permission, then initializeView wires the ads and buttons and starts a chain of
 * Firestore reads. dbSetValidation leads to validate, which combines local billing state, the
 * Firestore users document and the verifyProducts callable to choose between initPro and
 * disablePro. The remaining-check counter lives in the static counter, is mirrored to the users
 * document and the ads_num preference, and is raised by rewarded videos and refill purchases.
 * Intents carrying a do extra, at launch or through onNewIntent, are dispatched by intentAction.
 */
package prilaNix.trivia_help_hints;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import prilaNix.trivia_help_hints.SliderActivities.AlertActivity;
import prilaNix.trivia_help_hints.SliderActivities.HelpActivity;
import prilaNix.trivia_help_hints.SliderActivities.IntroActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.tabs.TabLayout;
import com.google.common.primitives.Ints;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Acts as the billing handler for the BillingProcessor created in onCreate and as the rewarded
 * video listener, so onProductPurchased, onError and the onRewardedVideo callbacks below are
 * invoked by those libraries rather than by this class.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, RewardedVideoAdListener {
    /**
     * Remaining checks shown in remainingText; loaded from the Firestore users document, changed
     * here only through setCounter, and read by the zoom menu item, which blocks non-premium users
     * once it drops below 1.
     */
    public static int counter;
    /**
     * Set true by initPro(true) and false by initPro(false) or disablePro; it suppresses
     * interstitials, hides the buy buttons and bypasses the counter check.
     */
    public static boolean premium;
    /**
     * Recomputed by checkCap; while true, loadRewardedVideoAd stops requesting rewarded videos.
     */
    public static boolean rewardCapped;
    /**
     * Stays -1 until the zoom menu item is tapped, which stores the status bar height here (0 when
     * the system dimension is absent) together with navigationBarHeight.
     */
    public static int titleBarHeight = -1;
    public static int navigationBarHeight;
    /**
     * Most recently created instance; static paths such as setCounter and the Firestore callbacks
     * use it to reach remainingText and strings, so onCreate must set it before any of them run.
     */
    static MainActivity mn;
    static FirebaseFirestore db;
    public static MenuItem zoom_mode;
    public static MenuItem settings;
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static BillingProcessor bp;
    /**
     * Passed as the license key argument when BillingProcessor is built in onCreate.
     */
    public static String RANDOM = "YOUR_LICENSE_KEY";
    private static MenuItem getPro;
    public static InterstitialAd fInterstitialAd;
    public static RewardedVideoAd fRewardedVideoAd;
    private Button buy_pro;
    private TextView remainingText;
    private Button refill_helper;
    private ConstraintLayout load_animation;
    private SharedPreferences sp;
    /**
     * Created in initializeView and set once the Firestore users document reports pro;
     * verifyProduct ignores server replies while it is true and initPro(false) treats it as
     * premium, so initializeView must run before those paths.
     */
    private AtomicBoolean dbPro;
    /**
     * Set by the show_ad_close action so that dismissing the interstitial ends the task instead of
     * loading the next ad.
     */
    private boolean closeAfter = false;
    /**
     * Set when the overlay start is deferred until an interstitial closes; the dismiss listener
     * clears it and starts the overlay.
     */
    private boolean startMode = false;
    /**
     * Number of times the verification callable returned status 326, persisted under fakeCount;
     * only the first occurrence shows the warning dialog.
     */
    private int fakeCount = 0;
    /**
     * Set when an interstitial is displayed and cleared when the overlay starts; the 500 ms
     * fallback in onActivityResult starts the overlay itself only if this is still false.
     */
    private boolean adOpened = false;
    /**
     * surveyMode starts true and is overwritten from the verify document's survey field, then
     * forwarded to RefillDialog; camMode is true while the second pager tab is selected and routes
     * the zoom item to CamActivity.
     */
    private boolean surveyMode = true, camMode = false;

    /**
     * Opens AlertActivity; the bundle holding the pseudo-unique device id goes only to the
     * analytics event, not to the started activity.
     */
    private void onBuyProClick(View view) {
        Bundle bundle = new Bundle();
        String uniqueID = getPsuedoUniqueID(getApplicationContext(), false);
        bundle.putString("UID", uniqueID);
        Intent alertIntent = new Intent(this, AlertActivity.class);
        startActivity(alertIntent);
        mFirebaseAnalytics.logEvent("buy_premium_click", bundle);
    }

    /**
     * Built non-cancelable and without buttons, so once shown it stays over the screen; dbCheckBan
     * opens it whenever the users document has ban set to true.
     */
    private void banDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(getString(R.string.ban_title));
        dialogBuilder.setMessage("\n" + getString(R.string.ban_msg)).setCancelable(false);

        AlertDialog d = dialogBuilder.create();
        d.show();
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6080c1")));

    }

    /**
     * The survey flag is whatever dbCheckSurvey last read, or true if that read has not completed
     * or did not succeed.
     */
    private void onRefillClick(View view) {
        Intent refillIntent = new Intent(getBaseContext(), RefillDialog.class);
        refillIntent.putExtra("survey", surveyMode);
        startActivity(refillIntent);
    }

    /**
     * Counts rewarded video completions in rew_count and caps them: once the count passes 5, the
     * current time is saved as adStamp and the count resets, and rewardCapped stays true for 12
     * hours (60000 * 60 * 12 = 43,200,000 ms) after that stamp. Example: a stored count of 5 with
     * sumCount true gives 6, so adStamp becomes now, rew_count becomes 0 and rewardCapped is true;
     * a call with sumCount false only re-evaluates the 12-hour window.
     */
    public static void checkCap(Context context, boolean sumCount) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long enableTimestamp = sp.getLong("adStamp", 0L);
        int count = sp.getInt("rew_count", 0);

        if (sumCount) count++;
        if (count > 5) {
            enableTimestamp = System.currentTimeMillis();
            sp.edit().putLong("adStamp", enableTimestamp).apply();
            sp.edit().putInt("rew_count", 0).apply();
        } else {
            sp.edit().putInt("rew_count", count).apply();
        }

        // With no stamp ever stored, the default 0 puts the window far in the past, so
        // rewardCapped is false.
        rewardCapped = (enableTimestamp + 60000L * 60 * 12) > System.currentTimeMillis();
    }

    /**
     * Opens StartDialog with text from the dialogs/start document unless its version field equals
     * the hard-coded version string; a missing version field throws here, and the caller's catch
     * absorbs it.
     */
    private void createStartingDialog(DocumentSnapshot doc) {
        String currentVersion = (String) doc.get("version");
        if (!currentVersion.equals("3.50")) {
            // Takes the language subtag of the device locale, for example de-AT gives de; only de
            // selects the German fields, and every other language gets the English ones.
            String dialogLang = getResources().getConfiguration().locale.toLanguageTag().split("-")[0];

            String headline = (String) doc.get(dialogLang.equals("de") ? "headline_de" : "headline_en");
            String body = (String) doc.get(dialogLang.equals("de") ? "text_de" : "text_en");
            String status = (String) doc.get("emoji");

            Intent startIntent = new Intent(getBaseContext(), StartDialog.class);
            startIntent.putExtra("headline", headline);
            startIntent.putExtra("text", body);
            startIntent.putExtra("emoji", status);
            startActivity(startIntent);
        }
    }

    /**
     * Fetches dialogs/start and uses the stored code and showX preferences to decide how often its
     * dialog appears. A new code resets showX to 1 and shows the dialog once; with the same code
     * it is shown again while showX is below the document's showX. Example: document showX 3 shows
     * once for the new code, then on the next two launches as showX goes from 1 to 2 and from 2 to
     * 3, and never after. A code of none is ignored and not stored.
     */
    private void customDialog() {

        DocumentReference docRef = db.collection("dialogs").document("start");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc.exists()) {
                        String dialogCode = (String) doc.get("code");
                        try {
                            // The default test means a device that never stored a code sees the
                            // document's code as new, unless that code is itself test.
                            if (Objects.equals(sp.getString("code", "test"), dialogCode)) {
                                int pref = sp.getInt("showX", 1);
                                // The field must arrive as a Long that fits in an int; a missing,
                                // non-numeric or out-of-range value throws and is caught below,
                                // which skips the dialog.
                                int docInt = Ints.checkedCast((long) doc.get("showX"));

                                if (pref < docInt) {
                                    sp.edit().putInt("showX", pref + 1).apply();
                                    createStartingDialog(doc);
                                }
                            } else {
                                if (Objects.equals(dialogCode, "none"))
                                    return;

                                sp.edit().putString("code", dialogCode).apply();
                                sp.edit().putInt("showX", 1).apply();
                                createStartingDialog(doc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Reads the users document keyed by the pseudo-unique id and opens banDialog when its ban
     * field is boolean true; a missing document or field leaves the app usable. Called from
     * initializeView and again on every onResume.
     */
    private void dbCheckBan() {
        if (db != null) {
            String uid = getPsuedoUniqueID(this, false);
            DocumentReference docRef = db.collection("users").document(uid);
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc != null)
                            try {
                                // Objects.equals matches only a Boolean true, so a null, string or
                                // numeric ban field does not trigger the dialog.
                                if (Objects.equals(doc.get("ban"), true))
                                    banDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else {
                        // A failed read here shows the invalid-purchase toast string.
                        Toast.makeText(mn, getString(R.string.toast_purch_invalid), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Gets a second opinion on premium from the users document. A pro field set to true wins
     * outright: dbPro and the demo preference are set and premium is applied without calling the
     * server. Otherwise, with transaction details and testWithGoogle, the server check runs after
     * a 700 ms delay; without details, the free state is applied through initPro(false), which
     * also loads the counter. With details but testWithGoogle false, nothing further happens here.
     */
    private void dbCheckPro(boolean testWithGoogle, TransactionDetails transactionDetails) {
        if (db != null) {
            String uid = getPsuedoUniqueID(this, false);
            DocumentReference docRef = db.collection("users").document(uid);
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc != null)
                            try {
                                if (Objects.equals(doc.get("pro"), true)) {
                                    dbPro.set(true);
                                    sp.edit().putBoolean("demo", true).apply();
                                    setPremium(null, false, false);
                                } else if (transactionDetails != null) {
                                    if (testWithGoogle)
                                        new Handler().postDelayed(() -> {
                                            // Checked again after the delay because another
                                            // callback may have set dbPro in the meantime, in
                                            // which case the server round trip is skipped.
                                            if (!dbPro.get())
                                                verifyProduct(transactionDetails, false);
                                        }, 700);
                                } else {
                                    initPro(false);
                                }
                            } catch (Exception e) {
                                // An exception while reading the document falls back to the same
                                // decision as a document without pro.
                                e.printStackTrace();
                                if (transactionDetails != null) {
                                    if (testWithGoogle)
                                        new Handler().postDelayed(() -> {
                                            if ((transactionDetails != null) && !dbPro.get())
                                                verifyProduct(transactionDetails, false);
                                        }, 700);
                                } else {
                                    initPro(false);
                                }
                            }
                    } else {
                        Toast.makeText(mn, getString(R.string.toast_purch_invalid), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Reads dialogs/verify once per initializeView; on failure surveyMode keeps its previous
     * value. If survey is missing, the equals call on null throws and is caught, which also leaves
     * the value unchanged.
     */
    private void dbCheckSurvey() {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        db.collection("dialogs").document("verify").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            try {
                                surveyMode = document.get("survey").equals(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mn, getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Loads the remaining-check counter from the users document into counter. A value above 5000
     * is treated as premium and skips further database checks; otherwise the free state is applied
     * and the counter is shown and cached as ads_num. A device with no document gets one created
     * with 12 checks through setCounter.
     */
    private void dbInitNewId() {
        if (db != null) {
            String uid = getPsuedoUniqueID(this, false);
            DocumentReference documentRef = db.collection("users").document(uid);

            documentRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // The field must be stored as a whole number that fits in an int for
                            // this cast to succeed.
                            counter = Ints.checkedCast((long) document.get("counter"));
                            if (counter > 5000) {
                                initPro(true);
                                dbPro.set(true);
                                sp.edit().putBoolean("demo", true).apply();
                            } else {
                                disablePro();
                                mn.remainingText.setText(mn.getString(R.string.remaining_profile_checks) + " " + counter);
                                sp.edit().putInt("ads_num", counter).apply();
                            }
                        } else {
                            disablePro();
                            setCounter(12, MainActivity.this);
                        }
                    } else {
                        Toast.makeText(mn, getString(R.string.toast_purch_invalid), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Starts the premium decision by reading verifyF from dialogs/verify and passing it to
     * validate, which tells validate whether purchases should also be checked with the server. A
     * missing verifyF throws inside the try and defaults to true; a failed read shows a connection
     * toast and validate is not called at all.
     */
    private void dbSetValidation() {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        db.collection("dialogs").document("verify").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            try {
                                if (document.get("verifyF").equals(true)) {
                                    validate(true);
                                } else {
                                    validate(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                validate(true);
                            }
                        } else {
                            Toast.makeText(mn, getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Clears the app cache directory; exceptions from the recursive delete, including a null child
     * listing, are swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, since a directory can only be removed once it is empty. It returns
     * false at the first child that cannot be deleted, leaving the remaining children and the
     * directory itself in place, and returns false for null or nonexistent paths.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Applies the free state to the views, the preference and the title. Unlike initPro(false) it
     * does not reload the counter, which is why dbInitNewId uses it after loading the counter
     * itself.
     */
    private void disablePro() {
        remainingText.setTypeface(null, Typeface.NORMAL);
        remainingText.setBackgroundColor(Color.parseColor("#545454"));
        // commit writes the preference synchronously on the calling thread, unlike the apply calls
        // elsewhere in this class.
        if (sp != null)
            sp.edit().putBoolean("demo", false).commit();

        premium = false;

        if (getPro != null)
            getPro.setVisible(true);

        if (refill_helper != null && buy_pro != null) {
            refill_helper.setVisibility(View.VISIBLE);
            buy_pro.setVisibility(View.VISIBLE);
        }

        setTitle(R.string.app_name);
    }

    /**
     * Runs 20 seconds after a purchase; if verifyProduct has not hidden the loading overlay by
     * then, this hides it and reports failure. A later server reply can still apply its result.
     */
    private void showVerificationFailed() {
        if (load_animation.getVisibility() == View.VISIBLE) {
            load_animation.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.toast_verification_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches the system overlay-permission screen for this package with request code 2084;
     * onActivityResult uses that result to continue to initializeView or to ask again.
     */
    private void requestOverlayPermission(DialogInterface dialog, int which) {
        if (!Settings.canDrawOverlays(mn)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), 2084);
        }
        dialog.cancel();
    }

    /**
     * Builds a device-stable id that serves as the document key under users and as the analytics
     * UID. It hashes a nine-character string of 35 followed by one digit from each of seven Build
     * field lengths, and separately hashes the ANDROID_ID joined to the serial (the serial alone
     * when forceDeviceID is true or ANDROID_ID is unavailable). The two int hashes are widened to
     * the long halves of a UUID, so a negative hash fills its upper 32 bits with ones.
     */
    public static String getPsuedoUniqueID(Context context, boolean forceDeviceID) {
        // Each field contributes its length % 10: a 7-character board name adds 7, and a
        // 12-character model name adds 2.
        String deviceIdShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;

        String serial = "serial";
        try {
            // Read through reflection so that any failure leaves the literal serial in place
            // instead of aborting the id.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ignored) {
        }

        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }

        String otherId = serial;
        // Every caller in this class passes false, so the ANDROID_ID is included whenever it can
        // be read.
        if (!forceDeviceID && deviceId != null) otherId = deviceId + serial;

        return new UUID(deviceIdShort.hashCode(), otherId.hashCode()).toString();
    }

    /**
     * Negative button of the permission alert: without the overlay permission, the app removes its
     * task instead of continuing.
     */
    private void exitApp(DialogInterface dialog, int which) {
        finishAndRemoveTask();
        dialog.cancel();
    }

    /**
     * With skipDbCheck or dbPro set, it shows the premium state. Otherwise it applies the free
     * state and calls dbInitNewId, which loads the counter and may call back with initPro(true)
     * when the stored counter exceeds 5000.
     */
    private void initPro(boolean skipDbCheck) {
        if (skipDbCheck || dbPro.get()) {
            premium = true;
            remainingText.setText(getString(R.string.premiumversion));
            remainingText.setTypeface(remainingText.getTypeface(), Typeface.BOLD_ITALIC);
            remainingText.setBackgroundResource(R.drawable.premium_back);

            if (getPro != null)
                getPro.setVisible(false);

            if (refill_helper != null && buy_pro != null) {
                refill_helper.setVisibility(View.GONE);
                buy_pro.setVisibility(View.GONE);
            }
            setTitle(R.string.app_name_pro);
        } else {
            remainingText.setTypeface(null, Typeface.NORMAL);
            remainingText.setBackgroundColor(Color.parseColor("#545454"));
            if (sp != null)
                sp.edit().putBoolean("demo", false).commit();
            premium = false;

            if (getPro != null)
                getPro.setVisible(true);

            if (refill_helper != null && buy_pro != null) {
                refill_helper.setVisibility(View.VISIBLE);
                buy_pro.setVisibility(View.VISIBLE);
            }

            setTitle(R.string.app_name);
            dbInitNewId();
        }
    }

    /**
     * Runs only once the overlay permission is present, either from onCreate or after the
     * permission screen returns. It initializes ads and Firestore, wires the buttons and restores
     * premium from the demo preference. It then starts the Firestore chain through
     * dbSetValidation, dispatches any do extra, shows the rating or start dialog and runs the ban
     * and survey checks.
     */
    private void initializeView() {

        AudienceNetworkAds.initialize(this);

        db = FirebaseFirestore.getInstance();

        // Evaluated before the first rewarded load so that a cap stored in an earlier session is
        // respected.
        checkCap(this, false);

        fRewardedVideoAd = new RewardedVideoAd(this, "YOUR_REWARDED_VIDEO_PLACEMENT_ID");
        fInterstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        // Must exist before dbSetValidation, whose callbacks read and set it.
        dbPro = new AtomicBoolean();
        dbPro.set(false);

        loadRewardedVideoAd();

        // Only display and dismissal matter here: display sets adOpened for the overlay fallback,
        // and dismissal either ends the task or preloads the next interstitial, then resumes a
        // pending overlay start.
        InterstitialAdListener fbAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                adOpened = true;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (closeAfter)
                    finishAndRemoveTask();
                else
                    fInterstitialAd.loadAd(fInterstitialAd.buildLoadAdConfig().withAdListener(this).build());

                if (startMode) {
                    startMode = false;
                    startTriviaOverlay();
                }
            }
        };

        fInterstitialAd.loadAd(fInterstitialAd.buildLoadAdConfig().withAdListener(fbAdListener).build());

        buy_pro = findViewById(R.id.btn_pro);
        refill_helper = findViewById(R.id.btn_refill);
        load_animation = findViewById(R.id.load);
        load_animation.setVisibility(View.GONE);
        // An empty click listener makes the overlay consume taps, so the buttons underneath cannot
        // be pressed while verification is showing.
        load_animation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        buy_pro.setOnClickListener((View view) -> MainActivity.this.onBuyProClick(view));
        refill_helper.setOnClickListener((View view) -> MainActivity.this.onRefillClick(view));

        db = FirebaseFirestore.getInstance();
        // A cached demo flag gives the premium UI immediately; dbSetValidation may still revert it
        // once the checks finish.
        if (sp.getBoolean("demo", false))
            initPro(true);
        dbSetValidation();
        fakeCount = sp.getInt("fakeCount", 0);

        try {
            // Handles a do extra that came with the launching intent; later intents arrive through
            // onNewIntent.
            if (getIntent().hasExtra("do")) {
                Bundle extras = getIntent().getExtras();
                Objects.requireNonNull(extras);
                intentAction(extras.getString("do"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RatingDialog.Builder builder = new RatingDialog.Builder(this);
        builder.icon(getDrawable(R.drawable.ic_3));
        builder.threshold(4);
        builder.session(5);
        builder.ratingBarColor(R.color.rating);
        builder.feedbackTextColor(R.color.grey);
        builder.positiveButtonTextColor(R.color.blue);
        builder.ratingBarBackgroundColor(R.color.grey_400);

        builder.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
            @Override
            public void onFormSubmitted(String feedback) {
                Toast.makeText(getApplicationContext(), getString(R.string.feedback_send), Toast.LENGTH_LONG).show();
            }
        });

        final RatingDialog ratingDialog = builder.build();

        // When opened with fromassist, the DemoExpired screen is shown instead of any dialog.
        if (getIntent().getBooleanExtra("fromassist", false)) {
            Intent Intent = new Intent(getBaseContext(), DemoExpired.class);
            Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent);
        } else {
            ratingDialog.show();
            // The start dialog is requested only when the rating dialog did not show, so the two
            // are not both opened from the same launch.
            if (!ratingDialog.isShowing())
                customDialog();
        }

        try {
            dbCheckBan();
            dbCheckSurvey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches the do extra: buy the pro or refill product (only once bp exists), refresh the
     * counter label, or show an interstitial. show_ad does nothing for premium users or when no ad
     * is loaded. In that same case show_ad_close closes the task at once; otherwise it sets
     * closeAfter so the dismiss listener closes the task.
     */
    private void intentAction(String text) {
        if (text != null && bp != null && text.equals("buy_premium")) {
            bp.purchase(MainActivity.this, "helper_pro");
        } else if (text != null && bp != null && text.equals("buy_refill")) {
            bp.purchase(MainActivity.this, "helper_refill");
        } else if (text != null && text.equals("refresh_count")) {
            remainingText.setText(getString(R.string.remaining_profile_checks) + " " + counter);
        } else if (text != null && text.equals("show_ad")) {
            if (premium || !fInterstitialAd.isAdLoaded()) return;

            fInterstitialAd.show();
        } else if (text != null && text.equals("show_ad_close")) {
            if (premium || !fInterstitialAd.isAdLoaded()) {
                finishAndRemoveTask();
                return;
            }

            closeAfter = true;
            fInterstitialAd.show();
        }
    }

    /**
     * Requests a rewarded video unless the cap is active. When capped and a RefillDialog instance
     * exists, RefillDialog is started again with video_fail, the same signal that onError sends.
     */
    private void loadRewardedVideoAd() {
        if (!rewardCapped)
            fRewardedVideoAd.loadAd(fRewardedVideoAd.buildLoadAdConfig().withAdListener(this).build());
        else if (RefillDialog.getInstance() != null) {
            Intent refillIntent = new Intent(this, RefillDialog.class);
            refillIntent.putExtra("video_fail", true);
            startActivity(refillIntent);
        }
    }

    /**
     * Non-cancelable, so the user must either open the permission screen or leave the app.
     */
    private void permissonAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        alertDialogBuilder.setMessage(getString(R.string.request_permissions));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.grant_permissions), (dialog, which)
                -> requestOverlayPermission(dialog, which));
        alertDialogBuilder.setNegativeButton(getString(R.string.leave_app), (dialog, which) -> exitApp(dialog, which));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6080c1")));
    }

    /**
     * Static so that other screens can change the counter: it updates the static field, writes the
     * value to the users document, refreshes the label when an instance exists and caches the
     * value as ads_num.
     */
    public static void setCounter(int ct, Context context) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        counter = ct;
        CollectionReference dbItems = db.collection("users");

        Map<String, Object> data = new HashMap<>();
        data.put("counter", ct);

        String uid = getPsuedoUniqueID(context, false);
        // The write is not awaited, and set without merge options overwrites the document with one
        // holding only the counter field.
        dbItems.document(uid).set(data);

        // mn is null before any instance has been created; in that case only Firestore and the
        // preference are updated.
        if (mn != null)
            mn.remainingText.setText(mn.getString(R.string.remaining_profile_checks) + " " + counter);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ads_num", counter).apply();
    }

    /**
     * Restarts ChatHeadService with the main extra and sends the task to the background. It then
     * checks that the on-device text recognizer is usable, warning if it is not, and times a
     * search page request on a background thread, warning when the request is slow or fails.
     */
    private void startTriviaOverlay() {
        adOpened = false;
        Intent intent = new Intent(getApplicationContext(), ChatHeadService.class);
        intent.putExtra("main", true);
        // Stopping first means the service is created again rather than only receiving the new
        // intent.
        stopService(new Intent(getApplicationContext(), ChatHeadService.class));
        startService(intent);
        moveTaskToBack(true);

        // The recognizer is built only to probe isOperational and is released immediately.
        TextRecognizer detector = new TextRecognizer.Builder(this).build();
        if (!detector.isOperational())
            Toast.makeText(this, getString(R.string.fail_google_vision), Toast.LENGTH_LONG).show();
        detector.release();

        /*
         * Measure connection speed
         */
        Thread measureThread = new Thread(new Runnable() {
            public void run() {
                long speed;
                long time = System.currentTimeMillis();
                try {
                    Connection connection = Jsoup.connect(System.getProperty("search.google", "https://www.google.com") + "/search?q=hallo");
                    connection.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.71 Safari/537.36 Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
                    connection.referrer("http://www.google.com");
                    // With a 3000 ms timeout, slower requests end in the IOException branch rather
                    // than in the slow-connection check.
                    connection.timeout(3000);

                    connection.get();
                    speed = System.currentTimeMillis() - time;
                    // Example: a response after 2500 ms exceeds 2200 and shows the warning; both
                    // outcomes use the same toast text, posted to the UI thread because this runs
                    // on a worker thread.
                    if (speed > 2200) {
                        runOnUiThread(() -> showSlowInternetToast());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> showInternetErrorToast());
                }
            }

            private void showSlowInternetToast() {
                Toast.makeText(MainActivity.this, getString(R.string.bad_internet_toast), Toast.LENGTH_LONG).show();
            }

            private void showInternetErrorToast() {
                Toast.makeText(MainActivity.this, getString(R.string.bad_internet_toast), Toast.LENGTH_LONG).show();
            }
        });
        measureThread.start();
    }

    /**
     * Combines local billing with the remote checks. If the pro product is owned and its state is
     * purchased successfully, a cached demo flag applies premium at once; otherwise setPremium
     * either verifies with the server or applies premium directly, depending on testWithGoogle. An
     * owned product in any other state is first shown as free. In both owned cases dbCheckPro then
     * consults the users document; without the product, only the users document decides.
     */
    private void validate(boolean testWithGoogle) {
        if (bp.isPurchased("helper_pro")) {
            TransactionDetails transactionDetails = bp.getPurchaseTransactionDetails("helper_pro");
            if (transactionDetails != null &&
                    transactionDetails.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
                if (sp.getBoolean("demo", false)) {
                    initPro(true);
                } else {
                    setPremium(transactionDetails, testWithGoogle, false);
                }
            } else {
                initPro(false);
            }
            dbCheckPro(testWithGoogle, transactionDetails);
        } else {
            dbCheckPro(false, null);
        }

    }

    /**
     * Sends the purchase to the verifyProducts callable and applies its status on the main thread.
     * Status 189 grants the product: a refill adds 12 checks and is consumed so it can be bought
     * again, and pro sets the demo flag and premium. Status 152 consumes the purchase and applies
     * the free state. Status 326 increments and persists fakeCount, and any other status applies
     * the free state. purchased only controls the success toasts.
     */
    private void verifyProduct(TransactionDetails transactionDetails, boolean purchased) {
        // Create the arguments to the callable function, which are sku_id, purchase_token and package_name.
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        final String SKU_PRODUCT_ID_REFILL = "helper_refill";
        final String SKU_PRODUCT_ID_PRO = "helper_pro";

        String sku = transactionDetails.purchaseInfo.purchaseData.productId;

        Map<String, String> data = new HashMap<String, String>() {
            {
                put("sku_id", sku);
                put("purchase_token", transactionDetails.purchaseInfo.purchaseData.purchaseToken);
                put("package_name", transactionDetails.purchaseInfo.purchaseData.packageName);
            }
        };

        for (String x : data.values()) {
        }

        mFunctions.getHttpsCallable("verifyProducts").call(data)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(@NonNull Task<HttpsCallableResult> task) throws JSONException {
                        // Hiding the loading overlay here keeps the 20-second
                        // showVerificationFailed timer from reporting failure.
                        load_animation.setVisibility(View.GONE);
                        // When the users document has already marked this device pro, the reply is
                        // ignored entirely, including refill statuses.
                        if (!dbPro.get()) {
                            // The callable's data is serialized with Gson and parsed again so the
                            // status can be read as a JSONObject field; equals(189) compares it
                            // against a boxed Integer.
                            String valData = new Gson().toJson(task.getResult().getData());
                            JSONObject productObject = new JSONObject(valData);
                            if (productObject.get("status").equals(189)) {
                                switch (sku) {
                                    case SKU_PRODUCT_ID_REFILL:
                                        if (purchased)
                                            Toast.makeText(MainActivity.this, getString(R.string.refill_bought), Toast.LENGTH_LONG).show();

                                        // Example: counter 3 becomes 15, and setCounter also
                                        // writes the new value to Firestore and to the label.
                                        setCounter(counter + 12, MainActivity.this);
                                        bp.consumePurchase(sku);
                                        break;
                                    case SKU_PRODUCT_ID_PRO:
                                        if (purchased)
                                            Toast.makeText(MainActivity.this, getString(R.string.premium_bought), Toast.LENGTH_LONG).show();

                                        if (sp != null)
                                            sp.edit().putBoolean("demo", true).apply();

                                        initPro(true);
                                        break;
                                }
                            } else if (productObject.get("status").equals(152)) {
                                Toast.makeText(MainActivity.this, getString(R.string.toast_purch_invalid), Toast.LENGTH_LONG).show();
                                bp.consumePurchase(sku);
                                initPro(false);
                            } else if (productObject.get("status").equals(326)) {
                                fakeCount++;
                                sp.edit().putInt("fakeCount", fakeCount).apply();

                                // The count survives restarts through the preference, so the
                                // warning appears once until app data is cleared, while the
                                // invalid toast shows every time.
                                if (fakeCount == 1) {
                                    Intent StartIntent = new Intent(MainActivity.this, StartDialog.class);
                                    StartIntent.putExtra("headline", getString(R.string.ban_warning_head));
                                    StartIntent.putExtra("text", getString(R.string.ban_warning_text));
                                    StartIntent.putExtra("emoji", "ic_mad");
                                    startActivity(StartIntent);
                                }

                                Toast.makeText(MainActivity.this, getString(R.string.toast_purch_invalid), Toast.LENGTH_LONG).show();
                            } else {
                                initPro(false);
                            }
                        } else {
                            return null;
                        }
                        return null;
                    }
                });
    }

    /**
     * Billing results are offered to bp first. Request 2084 is the overlay permission screen:
     * granted continues to initializeView, refused shows the alert again. Request 1234 is the
     * screen capture permission from the zoom item: on success the overlay starts directly for
     * premium users or when no interstitial is loaded, and otherwise after the interstitial.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 2084) {
            if (Settings.canDrawOverlays(this)) {
                initializeView();
            } else {
                permissonAlert();
            }
        } else if (requestCode == 1234) {
            ScreenshotManager.INSTANCE.onActivityResult(resultCode, data);
            if (resultCode == RESULT_OK) {
                if (!fInterstitialAd.isAdLoaded() || premium) {
                    startTriviaOverlay();
                } else {
                    startMode = true;
                    fInterstitialAd.show();
                    // Fallback in case show() does not display an ad within 500 ms; without it,
                    // startMode would wait for a dismissal that never comes. If the ad did open,
                    // the dismiss listener starts the overlay instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!adOpened) {
                                startTriviaOverlay();
                            }
                        }
                    }, 500);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onBillingError(int arg0, Throwable arg1) {
    }

    @Override
    public void onBillingInitialized() {
    }

    /**
     * On the very first launch it only opens IntroActivity, clears first_start and finishes, so
     * nothing below runs. On later launches it sets mn, analytics, Firestore and billing and
     * builds the three tabs. It continues to initializeView only if overlays can be drawn, asking
     * for that permission first on Android M and later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstStart = sp.getBoolean("first_start", true);

        if (firstStart) {
            startActivity(new Intent(this, IntroActivity.class));
            sp.edit().putBoolean("first_start", false).apply();
            finish();
            return;
        }
        setContentView(R.layout.activity_main2);

        mn = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        db = FirebaseFirestore.getInstance();
        remainingText = mn.findViewById(R.id.remainingChecksText);

        // If billing setup throws, only a toast is shown and the rest of onCreate continues.
        try {
            bp = new BillingProcessor(this, RANDOM, this);
            bp.initialize();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
        }

        ViewPager viewPager = findViewById(R.id.mode_viewpager);
        // Create an adapter that knows which fragment should be shown on each page
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());

        // Set the adapter onto the view pager
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.mode_tab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_phone);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_camera);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_assist);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Tab 1 is the camera mode; tab 2 hides the zoom item, and tabs 0 and 1 show it
                // with their own icon.
                camMode = position == 1;

                if (zoom_mode != null) {
                    zoom_mode.setIcon(camMode ? R.mipmap.ic_cam : R.mipmap.ic_nerd);
                    zoom_mode.setVisible(position != 2);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            permissonAlert();
        } else {
            initializeView();
        }

    }

    /**
     * Keeps static references to zoom_mode, settings and getPro so that the pager and the premium
     * paths can change their icon or visibility later; getPro is hidden here if premium was
     * decided before the menu was built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trashcan, menu);
        zoom_mode = menu.findItem(R.id.zoom_mode);
        settings = menu.findItem(R.id.settings);
        getPro = menu.findItem(R.id.getPro);

        menu.findItem(R.id.help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MainActivity.this, HelpActivity.class));

                return false;
            }
        });

        if (premium)
            getPro.setVisible(false);

        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));

                return false;
            }
        });
        zoom_mode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Stores the system status and navigation bar heights in the static fields on
                // every tap; a missing dimension gives 0.
                try {
                    //Get the status bar height
                    int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    titleBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
                    Resources resources = getResources();
                    int resourceId = resources.getIdentifier("navigation_bar_height",
                            "dimen", "android");
                    navigationBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Non-premium users with no remaining checks get DemoExpired: a counter of 0
                // blocks, a counter of 1 passes.
                if (!premium && counter < 1) {
                    Intent chatIntent = new Intent(getBaseContext(), DemoExpired.class);
                    startActivity(chatIntent);
                    return false;
                }

                if (camMode) {
                    startActivity(new Intent(MainActivity.this, CamActivity.class));
                } else {
                    // In phone mode the item toggles: a visible chat head is hidden; otherwise
                    // screen capture permission is requested with code 1234, which
                    // onActivityResult handles.
                    if (ChatHeadService.mChatHeadView != null && ChatHeadService.mChatHeadView.getVisibility() == View.VISIBLE) {
                        ChatHeadService.mChatHeadView.setVisibility(View.INVISIBLE);
                    } else {
                        ScreenshotManager.INSTANCE.requestScreenshotPermission(MainActivity.this, 1234);
                    }
                }

                return false;
            }
        });

        getPro.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent alertIntent = new Intent(MainActivity.this, AlertActivity.class);
                startActivity(alertIntent);
                return false;
            }
        });

        return true;
    }

    /**
     * Tears down the ads, billing and the overlay service and clears the cache directory; the
     * interstitial reference is kept, while the rewarded one is set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fInterstitialAd != null)
            fInterstitialAd.destroy();
        if (fRewardedVideoAd != null) {
            fRewardedVideoAd.destroy();
            fRewardedVideoAd = null;
        }
        if (bp != null)
            bp.release();

        stopService(new Intent(MainActivity.this, ChatHeadService.class));
        deleteCache(this);
    }

    /**
     * Rewarded video errors reopen RefillDialog with video_fail, but only while a RefillDialog
     * instance exists.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        if (RefillDialog.getInstance() != null) {
            Intent refillIntent = new Intent(this, RefillDialog.class);
            refillIntent.putExtra("video_fail", true);
            startActivity(refillIntent);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    /**
     * Handles do extras for intents delivered to an existing instance, using the same dispatch as
     * initializeView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (intent.hasExtra("do")) {
                Bundle extras = intent.getExtras();
                Objects.requireNonNull(extras);
                intentAction(extras.getString("do"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Up pops the fragment back stack; other items return false, and the listeners set in
     * onCreateOptionsMenu handle their clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called by bp after a purchase flow succeeds. Pro goes through setPremium with server
     * verification, and a refill goes straight to verifyProduct.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        if (productId.equals("helper_pro")) {
            setPremium(transactionDetails, true, true);
        } else if (productId.equals("helper_refill"))
            verifyProduct(transactionDetails, true);

        // Both paths show the loading overlay, which verifyProduct hides; after 20 seconds
        // showVerificationFailed reports failure if the overlay is still visible.
        load_animation.setVisibility(View.VISIBLE);

        new Handler().postDelayed(this::showVerificationFailed, 20000);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * A denied or empty permission result reopens the overlay alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            permissonAlert();
        }
    }

    /**
     * Each return to the screen hides a lingering chat head, rechecks the ban, refreshes the title
     * from premium and clears all of this app's notifications.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ChatHeadService.mChatHeadView != null) {
            ChatHeadService.mChatHeadView.setVisibility(View.INVISIBLE);
        }

        dbCheckBan();

        setTitle(premium ? R.string.app_name_pro : R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Preloads the next video when one is closed; loadRewardedVideoAd skips this while the cap is
     * active.
     */
    @Override
    public void onRewardedVideoClosed() {
        loadRewardedVideoAd();
    }

    /**
     * Each completed video grants one check and counts toward the cap; the sixth completion since
     * the last reset starts the 12-hour cap.
     */
    @Override
    public void onRewardedVideoCompleted() {
        setCounter(counter + 1, this);
        Toast.makeText(this, getString(R.string.refill_ad), Toast.LENGTH_LONG).show();
        checkCap(this, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * With testWithGoogle it verifies with the server, falling back to bp's stored pro transaction
     * when none is passed, and does nothing if neither exists; without it, premium is applied at
     * once without any check.
     */
    public void setPremium(TransactionDetails transactionDetails, boolean testWithGoogle, boolean purchased) {
        if (testWithGoogle) {
            if (transactionDetails == null)
                transactionDetails = bp.getPurchaseTransactionDetails("helper_pro");

            if (transactionDetails != null) {
                verifyProduct(transactionDetails, purchased);
            }

        } else {
            initPro(true);
        }
    }

}
