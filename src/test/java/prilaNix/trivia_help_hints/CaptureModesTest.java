/*
 * Drives MainActivity, ChatHeadService, CamActivity and AssistLoggerSession under Robolectric,
 * checking only visible effects: started activities and services, overlay windows, view
 * visibility, toasts and notifications. The static state these classes share is reset before each
 * test, because static fields outlive a single test. That state is the check counter, the premium
 * flag, the chat head view, the assist flag and the screenshot consent. The main looper is paused,
 * so posted work and delays run only when a test calls idle or idleFor, which is how ad waits and
 * timeouts are stepped through.
 */
package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Overlay start, chat head controls, camera mode, assist session and the overlay notification. */
@RunWith(RobolectricTestRunner.class)
public class CaptureModesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainActivity.counter = 0;
        MainActivity.premium = false;
        ChatHeadService.mChatHeadView = null;
        AssistActivity.isActive = false;
        // A cancelled result with no data leaves the screenshot manager without consent. The tap
        // case relies on this when it expects takeScreenshot to refuse.
        ScreenshotManager.INSTANCE.onActivityResult(Activity.RESULT_CANCELED, null);
        // startTriviaOverlay measures the connection speed against this address
        System.setProperty("search.google", "http://127.0.0.1:9");
    }

    @After
    public void tearDown() {
        // Clearing the property keeps the override from reaching other tests.
        System.clearProperty("search.google");
    }

    /**
     * Stores first_start as false and grants overlay drawing before building, so MainActivity
     * opens on its main screen. setup runs create, start and resume, and the idle afterwards runs
     * posted UI work. The intent may be null.
     */
    private MainActivity startMain(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_start", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatHeadService startOverlay(Intent intent) {
        // Robolectric only records started services, so the service is built here from a recorded
        // intent and receives one start command.
        return Robolectric.buildService(ChatHeadService.class, intent).create().startCommand(0, 1).get();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void zoomModeAsksConsentShowsAdThenStartsChatHead() {
        MainActivity main = startMain(null);
        main.findViewById(R.id.zoom_mode).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1234, consent.requestCode);
        assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                consent.intent.getComponent());

        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(null, shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.AD_LENGTH_MS));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        startOverlay(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, ChatHeadService.mChatHeadView.getVisibility());
        assertTrue(windows().contains(ChatHeadService.mChatHeadView));

        // the button hides the head, then starts it again: the reloaded ad is shown and the
        // overlay waits until it is dismissed
        main.findViewById(R.id.zoom_mode).performClick();
        assertEquals(View.INVISIBLE, ChatHeadService.mChatHeadView.getVisibility());
        main.findViewById(R.id.zoom_mode).performClick();
        consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // 600 ms into the reloaded ad the overlay still waits; a further full ad length must pass
        // before a service is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(null, shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.AD_LENGTH_MS));
        assertTrue(shadowOf(app).peekNextStartedService() != null);

        // Zeroing the counter while the activity runs makes the next click find no checks left.
        MainActivity.counter = 0;
        main.findViewById(R.id.zoom_mode).performClick();
        Intent expired = shadowOf(main).getNextStartedActivity();
        assertEquals(DemoExpired.class.getName(), expired.getComponent().getClassName());
    }

    @Test
    public void chatHeadDragMovesItWithinScreenAndTapWithoutConsentKeepsIt() {
        startOverlay(new Intent().putExtra("main", true));
        View head = ChatHeadService.mChatHeadView;
        View frame = head.findViewById(R.id.frameChathead);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) head.getLayoutParams();
        float dp = app.getResources().getDisplayMetrics().density;
        int maxX = app.getSystemService(WindowManager.class).getDefaultDisplay().getWidth() - (int) (60 * dp);
        int maxY = app.getSystemService(WindowManager.class).getDefaultDisplay().getHeight() - (int) (170 * dp);
        assertEquals(maxX, params.x);

        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        touch(frame, MotionEvent.ACTION_MOVE, 20, 90);
        assertEquals(maxX - 30, params.x);
        assertEquals(40, params.y);
        touch(frame, MotionEvent.ACTION_UP, 20, 90);
        assertEquals(maxX - 30, params.x);

        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        touch(frame, MotionEvent.ACTION_MOVE, -5000, -5000);
        touch(frame, MotionEvent.ACTION_UP, -5000, -5000);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        touch(frame, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(frame, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(maxX, params.x);
        assertEquals(maxY, params.y);

        // a tap captures: without stored consent takeScreenshot refuses and the head comes back
        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        touch(frame, MotionEvent.ACTION_UP, 51, 51);
        assertEquals(View.INVISIBLE, head.getVisibility());
        idle();
        assertEquals(View.VISIBLE, head.getVisibility());
    }

    @Test
    public void longPressShowsHomeAndCloseForThreeSeconds() throws Exception {
        ServiceController<ChatHeadService> controller =
                Robolectric.buildService(ChatHeadService.class, new Intent().putExtra("main", true)).create().startCommand(0, 1);
        View head = ChatHeadService.mChatHeadView;
        View frame = head.findViewById(R.id.frameChathead);
        View home = head.findViewById(R.id.home_btn);
        View close = head.findViewById(R.id.close_btn);

        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        Thread.sleep(500);
        idle();
        touch(frame, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        Thread.sleep(3500);
        idle();
        assertEquals(View.INVISIBLE, home.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());

        home.performClick();
        assertEquals("show_ad", shadowOf(app).getNextStartedActivity().getStringExtra("do"));
        close.performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("show_ad_close", back.getStringExtra("do"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void overlayNotificationOpensMainWhichClearsIt() {
        ChatHeadService service = startOverlay(new Intent().putExtra("main", true));
        // the system restarts the sticky service with no intent
        service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertTrue(windows().contains(ChatHeadService.mChatHeadView));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        startMain(open);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void camTabOpensCamActivityWhoseCaptureAndUpAreJoined() {
        MainActivity main = startMain(null);
        ((ViewPager) main.findViewById(R.id.mode_viewpager)).setCurrentItem(1);
        main.findViewById(R.id.zoom_mode).performClick();
        CamActivity cam = Robolectric.buildActivity(CamActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View capture = cam.findViewById(R.id.capture);
        View progress = cam.findViewById(R.id.progresscam);

        cam.findViewById(R.id.capturee).performClick();
        idle();
        assertFalse(capture.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // no picture arrives without a camera: the fallback frees the button after 10 s; a tap
        // meanwhile starts nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        cam.findViewById(R.id.capturee).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(capture.isEnabled());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        shadowOf(cam).clickMenuItem(android.R.id.home);
        assertTrue(cam.isFinishing());
    }

    /**
     * Builds a session, hands it a 90 by 160 screenshot of a single colour, runs the looper and
     * requires the session to have finished.
     */
    private AssistLoggerSession handScreenshot(int color) {
        AssistLoggerSession session = new AssistLoggerSession(app);
        shadowOf(session).create();
        Bitmap screenshot = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(color);
        session.onHandleScreenshot(screenshot);
        idle();
        assertTrue(shadowOf(session).isFinishing());
        return session;
    }

    @Test
    public void assistSessionReportsBlackScreenAndWorkToAssistTab() {
        handScreenshot(Color.BLACK);
        assertEquals(app.getString(R.string.screen_block), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());

        MainActivity main = startMain(null);
        ((ViewPager) main.findViewById(R.id.mode_viewpager)).setCurrentItem(2);
        idle();
        assertTrue(AssistActivity.isActive);
        TextView working = main.findViewById(R.id.working_txt);
        handScreenshot(Color.BLACK);
        assertEquals(app.getString(R.string.rest_nworking), working.getText().toString());

        handScreenshot(Color.WHITE);
        ChatHeadService service = startOverlay(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(app.getString(R.string.rest_woring), working.getText().toString());
        assertTrue(shadowOf(service).isStoppedBySelf());

        main.findViewById(R.id.settings_link).performClick();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
