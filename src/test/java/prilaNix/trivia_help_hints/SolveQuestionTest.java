/*
 * Tests the assist path end to end: solve() paints quiz lines onto a screen-sized bitmap, hands it
 * to AssistLoggerSession, takes the service intent the session starts and runs ChatHeadService
 * with it. Search pages come from text files in a temporary folder served by SearchServer, whose
 * address replaces both search engines through system properties. Results appear as overlay
 * windows found through Robolectric's window manager; the reading runs off the main thread, so
 * waitFor() spins the main looper until the wanted boxes or toast appear. Settings such as num_ans
 * and savage_mode are written to the default preferences before a solve.
 */
package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import search.SearchServer;

/**
 * Solving a question through assist mode: the assistant's screenshot of a drawn quiz screen is read
 * by OCR, scored against the search stand-in and shown as boxes by ChatHeadService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SolveQuestionTest {

    /**
     * Holds one .txt file per search document: the title on the first line, the body after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Serves the folder that setUp filled; tests that add documents write them into the same
     * folder.
     */
    private SearchServer server;
    /**
     * The service of the latest solve(); each new solve destroys it first, so only one runs at a
     * time.
     */
    private ServiceController<ChatHeadService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // isActive is static and outlives a test, so it is reset before each one.
        AssistActivity.isActive = false;
        // This page names Leonardo da Vinci three times and the other painters not at all, which
        // makes him the top answer in the first test.
        document("mona_lisa", "Mona Lisa", "The Mona Lisa is a portrait painted by Leonardo da Vinci. Leonardo da Vinci"
                + " worked on it for years, and the work of Leonardo da Vinci hangs in the Louvre.");
        document("starry_night", "The Starry Night", "Vincent van Gogh made The Starry Night in 1889.");
        document("guernica", "Guernica", "Pablo Picasso made Guernica in 1937.");
        server = SearchServer.start(folder.getRoot(), 0);
        // Both engines point at the same local server, so every search is answered from these
        // documents.
        System.setProperty("search.bing", server.getAddress());
        System.setProperty("search.google", server.getAddress());
    }

    @After
    public void tearDown() {
        System.clearProperty("search.bing");
        System.clearProperty("search.google");
        // The properties are cleared first, then the server is stopped; a new one starts in each
        // setUp.
        server.stop();
    }

    @Test
    public void assistScreenshotGetsBoxesWithTheRightAnswerGreen() {
        // an option label beside the question is dropped before the question is picked
        int[] at = {100, 400, 300, 400, 100, 700, 100, 1000, 100, 1300};
        // x,y pairs: "1." at (100, 400) shares the question's baseline at x 300, and the answers
        // go down x 100 at y 700, 1000 and 1300.
        solve(at, "1.", "Who painted Mona Lisa?", "Pablo Picasso", "Leonardo da Vinci", "Vincent van Gogh");
        waitFor(() -> answerBoxes().size() == 3);
        List<View> boxes = answerBoxes();
        assertEquals(3, boxes.size());
        int[] percent = percents(boxes);
        // the middle line, Leonardo da Vinci, is the right answer
        assertTrue(percent[1] > percent[0] && percent[1] > percent[2]);
        // Boxes are told apart by the resource each background drawable was made from.
        assertEquals(R.drawable.box_green, shadowOf(boxes.get(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.box_red, shadowOf(boxes.get(0).getBackground()).getCreatedFromResId());

        View questWindow = window(R.id.questFrame);
        assertEquals(View.VISIBLE, questWindow.getVisibility());
        // The question window is expected to show the detected language as English.
        assertEquals("English", ((TextView) questWindow.findViewById(R.id.lang_txt)).getText().toString());

        // An answer at 45 % or more uses one of the 12 checks once the boxes go; the head shows 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // After 5.1 s of clock the boxes are gone and one check has been charged.
        assertEquals(0, answerBoxes().size());
        assertEquals(11, MainActivity.counter);
        // window() returns the root of the window holding chat_head_back_text, so the view itself
        // is looked up again in that root.
        assertEquals("11", ((TextView) window(R.id.chat_head_back_text).findViewById(R.id.chat_head_back_text)).getText().toString());
        assertEquals(app.getString(R.string.remaining_uses) + " 11", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenWithoutQuestionSaysNoQuestionFound() {
        // No lines: a blank white screen.
        solve();
        // the service's start returns while the screen is still being read
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_quest_found), ShadowToast.getTextOfLatestToast());

        // Reset so the next waitFor waits for the second solve's toast and not the first one's.
        ShadowToast.reset();
        // A single line of text gives the same toast, no boxes, and the question window stays
        // invisible.
        solve("Round three starts soon");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_quest_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, answerBoxes().size());
        assertEquals(View.INVISIBLE, window(R.id.questFrame).getVisibility());
    }

    @Test
    public void answerCountComesFromGridColumnOrSetting() {
        // The question at (100, 400), then two rows of two answers: x 60 and 600 at y 800 and
        // 1200.
        int[] grid = {100, 400, 60, 800, 600, 800, 60, 1200, 600, 1200};
        solve(grid, "Who painted the Mona Lisa?", "Picasso", "Leonardo", "Monet", "Dali");
        waitFor(() -> answerBoxes().size() == 4);
        assertEquals(4, answerBoxes().size());
        assertTrue(boxAt(60, 800) && boxAt(600, 800) && boxAt(60, 1200) && boxAt(600, 1200));

        String[] column = {"Who painted the Mona Lisa?", "Pablo Picasso", "Leonardo da Vinci", "Vincent van Gogh", "Claude Monet"};
        // With num_ans "0" the count comes from the screen: the four lines below the question in
        // one column give four boxes, at y 700 to 1600.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("num_ans", "0").commit();
        solve(column);
        waitFor(() -> answerBoxes().size() == 4);
        assertEquals(4, answerBoxes().size());
        assertTrue(boxAt(100, 700) && boxAt(100, 1600));

        // num_ans "3" keeps the first three answers, at y 700 to 1300, and leaves Claude Monet at
        // 1600 without a box.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("num_ans", "3").commit();
        solve(column);
        waitFor(() -> answerBoxes().size() == 3);
        assertEquals(3, answerBoxes().size());
        assertTrue(boxAt(100, 700) && boxAt(100, 1300) && !boxAt(100, 1600));
    }

    @Test
    public void savageModeTakesTheThreeBlocksAfterTheQuestion() {
        // no column by left edge or by centre
        int[] staggered = {100, 400, 100, 700, 500, 1000, 250, 1300};
        String[] lines = {"Who painted the Mona Lisa?", "Pablo Picasso", "Leonardo da Vinci", "Vincent van Gogh"};
        // With three answers set and no column to find, the normal mode finds no question.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("num_ans", "3").commit();
        solve(staggered, lines);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_quest_found), ShadowToast.getTextOfLatestToast());

        // num_ans is still "3"; with savage_mode on, the same screen gets a box at each staggered
        // answer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("savage_mode", true).commit();
        solve(staggered, lines);
        waitFor(() -> answerBoxes().size() == 3);
        assertEquals(3, answerBoxes().size());
        assertTrue(boxAt(100, 700) && boxAt(500, 1000) && boxAt(250, 1300));

        // fewer blocks after the question than the set count
        ShadowToast.reset();
        // savage_mode and num_ans stay set, and only two answer lines follow the question while
        // three are wanted, so no question is found.
        solve(staggered, lines[0], lines[1], lines[2]);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_quest_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void negationIsMarkedAndInvertsTheScores() throws Exception {
        // These pages are added after the server has started, into the folder it serves.
        document("rembrandt", "Rembrandt", "Rembrandt was a Dutch painter.");
        document("monet", "Claude Monet", "Claude Monet was a French painter.");
        document("einstein", "Albert Einstein", "Albert Einstein was a physicist.");
        solve("Which of these is NOT a painter?", "Rembrandt", "Claude Monet", "Albert Einstein");
        waitFor(() -> answerBoxes().size() == 3);
        int[] percent = percents(answerBoxes());
        // the painters fill the search page, so the one who is not one scores highest
        assertTrue(percent[2] > percent[0] && percent[2] > percent[1]);
        // The question window shows neg_txt when the question is negated.
        assertEquals(View.VISIBLE, window(R.id.questFrame).findViewById(R.id.neg_txt).getVisibility());
        boolean marker = false;
        // Any visible window whose answer frame uses the negated red drawable counts; |= keeps a
        // hit once found.
        for (View window : windows()) {
            View box = window.findViewById(R.id.ansFrame);
            marker |= box != null && window.getVisibility() == View.VISIBLE
                    && shadowOf(box.getBackground()).getCreatedFromResId() == R.drawable.box_red_neg;
        }
        assertTrue(marker);
    }

    @Test
    public void shortAnswerFoundOnceScoresAsALongOneFoundOnce() throws Exception {
        // The page names Sn, Eisen and Kupfer once each.
        document("symbole", "Symbole", "Zinn hat das Symbol Sn, Eisen das Symbol Fe und Kupfer das Symbol Cu.");
        solve("Welches Symbol hat Zinn?", "Sn", "Eisen", "Kupfer");
        waitFor(() -> answerBoxes().size() == 3);
        int[] percent = percents(answerBoxes());
        // Each answer is found once, so all three are expected to score the same, whatever their
        // length.
        assertEquals(percent[1], percent[0]);
        assertEquals(percent[2], percent[0]);
    }

    private void document(String name, String title, String text) throws Exception {
        // Title, a line break, then the text; a document of the same name is overwritten.
        Files.write(new File(folder.getRoot(), name + ".txt").toPath(), (title + "\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Draws the lines in large black text down a white 1080x1920 screen, hands it to the assist
     * session as the system does and runs the service the session starts.
     */
    private void solve(String... lines) {
        // Every line at x 100, baselines from 400 down by 300 px, e.g. four lines at 400, 700,
        // 1000 and 1300.
        int[] at = new int[lines.length * 2];
        for (int i = 0; i < lines.length; i++) {
            at[2 * i] = 100;
            at[2 * i + 1] = 400 + 300 * i;
        }
        solve(at, lines);
    }

    /**
     * As above, each line at its x and baseline y in at (its parts split at line breaks 80 px
     * apart), after stopping the service of the solve before.
     */
    private void solve(int[] at, String... lines) {
        // Matches the screen the qualifiers give: 360 by 640 dp at xxhdpi, a factor of 3, is 1080
        // by 1920 px.
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 64 px text fits inside the 100 px above the baseline that boxAt allows for a box's top.
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) {
            // Each part of a line goes 80 px below the one before, so "a\nb" at y 400 draws b at y
            // 480.
            String[] parts = lines[i].split("\n");
            for (int j = 0; j < parts.length; j++) {
                canvas.drawText(parts[j], at[2 * i], at[2 * i + 1] + 80 * j, paint);
            }
        }
        // The session is built directly; its shadow's create() runs the creation steps the system
        // runs before delivering a screenshot.
        AssistLoggerSession session = new AssistLoggerSession(app);
        ((ShadowVoiceInteractionSession) Shadow.extract(session)).create();
        session.onHandleScreenshot(screen);
        // The session is expected to start ChatHeadService; its intent is taken from the
        // application's started-service record.
        Intent intent = shadowOf(app).getNextStartedService();
        // The previous solve's service is destroyed before the new one is built from this intent.
        if (service != null) {
            service.destroy();
        }
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        service = Robolectric.buildService(ChatHeadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper until done, waiting for the solve's thread without moving the clock.
     */
    private void waitFor(java.util.function.BooleanSupplier done) {
        // Gives up after 60 s of real time without failing; the assertion after each waitFor then
        // reports what is missing.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The clock is never moved, so timed hides such as the boxes' removal cannot fire
            // while waiting; yield lets the solve's thread run between passes.
            Thread.yield();
        }
    }

    private List<View> windows() {
        // Every root view added through the window manager, visible or not.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The root of the last window holding id, or null if none; when several hold it, the later one
     * wins.
     */
    private View window(int id) {
        View found = null;
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                found = window.findViewById(id).getRootView();
            }
        }
        return found;
    }

    /**
     * The percentages of the boxes from top to bottom.
     */
    private int[] percents(List<View> boxes) {
        // Sorts the list in place by top margin, i.e. by screen y; layout params that are not
        // MarginLayoutParams make the cast fail.
        boxes.sort(Comparator.comparingInt(b -> ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).topMargin));
        int[] percent = new int[boxes.size()];
        for (int i = 0; i < percent.length; i++) {
            String text = ((TextView) boxes.get(i).findViewById(R.id.prob_text)).getText().toString();
            // Only 1 to 3 digits and a percent sign pass, e.g. "0%" to "100%"; anything else fails
            // with the text as message.
            assertTrue(text, text.matches("\\d{1,3}%"));
            percent[i] = Integer.parseInt(text.replace("%", ""));
        }
        return percent;
    }

    /**
     * Whether an answer box frames the text drawn at x and baseline y.
     */
    private boolean boxAt(int x, int y) {
        boolean found = false;
        for (View box : answerBoxes()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) box.getLayoutParams();
            // The box's left edge within 50 px of x and its top 1 to 99 px above the baseline: a
            // box at (100, 620) matches text at (100, 700).
            found |= Math.abs(params.leftMargin - x) < 50 && y - params.topMargin > 0 && y - params.topMargin < 100;
        }
        return found;
    }

    /**
     * The ansFrame of each visible answer window (one with a visible percentage).
     */
    private List<View> answerBoxes() {
        List<View> boxes = new ArrayList<>();
        for (View window : windows()) {
            View text = window.findViewById(R.id.prob_text);
            // Hidden windows and windows whose percentage is hidden are skipped, so boxes already
            // hidden are not counted.
            if (window.getVisibility() == View.VISIBLE && text != null && text.getVisibility() == View.VISIBLE) {
                boxes.add(window.findViewById(R.id.ansFrame));
            }
        }
        return boxes;
    }
}
