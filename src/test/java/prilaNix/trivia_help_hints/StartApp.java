/*
 * Launches MainActivity with a launcher intent, follows the intro it starts until the intro starts
 * MainActivity again, then draws that main screen's decor view into a PNG. Robolectric never
 * starts activities on its own, so each next activity is read from the shadow's record of started
 * activities and built by hand.
 */
package prilaNix.trivia_help_hints;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and does the host's part only:
 * the system grants the overlay permission, the intro is gone through, and a picture of the main
 * screen is saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // On a first start MainActivity hands over to the intro, which leads back to it.
        Intent intro = shadowOf(first).getNextStartedActivity();
        // The intro's class is loaded from the intent's component, so the test does not name it.
        Activity introActivity = Robolectric.buildActivity(Class.forName(intro.getComponent().getClassName())
                .asSubclass(Activity.class), intro).setup().get();
        Intent back = null;
        // The loop has no limit: it ends only when a click on intro_next starts an activity.
        while (back == null) {
            introActivity.findViewById(R.id.intro_next).performClick();
            back = shadowOf(introActivity).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // After setup() and idle() the decor view has its laid-out size, which the bitmap takes.
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // exist for the stream to open.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved: " + file.getAbsolutePath());
    }
}
