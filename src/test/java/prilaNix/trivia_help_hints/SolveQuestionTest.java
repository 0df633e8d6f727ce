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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * J4 through J7: the assistant's screenshot of a drawn quiz screen is read by OCR, scored against
 * the search stand-in and shown as boxes by ChatHeadService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SolveQuestionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SearchServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AssistActivity.isActive = false;
        document("mona_lisa", "Mona Lisa", "The Mona Lisa is a portrait painted by Leonardo da Vinci. Leonardo da Vinci"
                + " worked on it for years, and the work of Leonardo da Vinci hangs in the Louvre.");
        document("starry_night", "The Starry Night", "Vincent van Gogh made The Starry Night in 1889.");
        document("guernica", "Guernica", "Pablo Picasso made Guernica in 1937.");
        server = SearchServer.start(folder.getRoot(), 0);
        System.setProperty("search.bing", server.getAddress());
        System.setProperty("search.google", server.getAddress());
    }

    @After
    public void tearDown() {
        System.clearProperty("search.bing");
        System.clearProperty("search.google");
        server.stop();
    }

    @Test
    public void assistScreenshotGetsBoxesWithTheRightAnswerGreen() {
        solve("Who painted the Mona Lisa?", "Pablo Picasso", "Leonardo da Vinci", "Vincent van Gogh");
        waitFor(() -> answerBoxes().size() == 3);
        List<View> boxes = answerBoxes();
        assertEquals(3, boxes.size());
        boxes.sort(Comparator.comparingInt(b -> ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).topMargin));
        int[] percent = new int[3];
        for (int i = 0; i < 3; i++) {
            String text = ((TextView) boxes.get(i).findViewById(R.id.prob_text)).getText().toString();
            assertTrue(text, text.matches("\\d{1,3}%"));
            percent[i] = Integer.parseInt(text.replace("%", ""));
        }
        // the middle line, Leonardo da Vinci, is the right answer
        assertTrue(percent[1] > percent[0] && percent[1] > percent[2]);
        assertEquals(R.drawable.box_green, shadowOf(boxes.get(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.box_red, shadowOf(boxes.get(0).getBackground()).getCreatedFromResId());

        View questWindow = window(R.id.questFrame);
        assertEquals(View.VISIBLE, questWindow.getVisibility());
        assertEquals("English", ((TextView) questWindow.findViewById(R.id.lang_txt)).getText().toString());
    }

    @Test
    public void screenWithoutQuestionSaysNoQuestionFound() {
        solve("Round three starts soon");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_quest_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, answerBoxes().size());
        assertEquals(View.INVISIBLE, window(R.id.questFrame).getVisibility());
    }

    private void document(String name, String title, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name + ".txt").toPath(), (title + "\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Draws the lines in large black text down a white 1080x1920 screen, hands it to the assist
     * session as the system does and runs the service the session starts.
     */
    private void solve(String... lines) {
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 100, 400 + 300 * i, paint);
        }
        AssistLoggerSession session = new AssistLoggerSession(app);
        ((ShadowVoiceInteractionSession) Shadow.extract(session)).create();
        session.onHandleScreenshot(screen);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ChatHeadService.class, intent).create().startCommand(0, 1);
    }

    private void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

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
     * The ansFrame of each visible answer window (one with a visible percentage).
     */
    private List<View> answerBoxes() {
        List<View> boxes = new ArrayList<>();
        for (View window : windows()) {
            View text = window.findViewById(R.id.prob_text);
            if (window.getVisibility() == View.VISIBLE && text != null && text.getVisibility() == View.VISIBLE) {
                boxes.add(window.findViewById(R.id.ansFrame));
            }
        }
        return boxes;
    }
}
