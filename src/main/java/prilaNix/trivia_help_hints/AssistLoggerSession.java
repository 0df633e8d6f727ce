/*
 * Handles a screenshot delivered to the assistant session. It first closes system dialogs and its
 * own window. It then treats the image as blocked if three centre-column pixels are all pure
 * black. Otherwise it stores the bitmap in a static field and starts ChatHeadService with an
 * "assist" extra. On a blocked screen or any error, it broadcasts "UPDATE_WORKING" with
 * working=false when AssistActivity is active, or shows a toast otherwise. finish() runs on every
 * path.
 */
package prilaNix.trivia_help_hints;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.voice.VoiceInteractionSession;
import android.widget.Toast;

public class AssistLoggerSession extends VoiceInteractionSession {

    /**
     * Static handoff of the latest screenshot to ChatHeadService; each successful capture
     * overwrites it.
     */
    public static Bitmap passingMapAssist;

    public AssistLoggerSession(Context context) {
        super(context);
    }

    @Override
    public void onHandleScreenshot(Bitmap screenshot) {
        super.onHandleScreenshot(screenshot);

        closeSystemDialogs();
        getWindow().dismiss();

        try {
            // Samples x = width/2 at heights /3, /2 and 2/3. For example, a 1080x1920 image gives
            // (540,640), (540,960) and (540,1280). A null screenshot skips the test, so null is
            // stored and the service is still started.
            if (screenshot != null && screenshot.getPixel(screenshot.getWidth()/2, screenshot.getHeight()/3) == Color.BLACK && screenshot.getPixel(screenshot.getWidth()/2, screenshot.getHeight()*2/3) == Color.BLACK && screenshot.getPixel(screenshot.getWidth()/2, screenshot.getHeight()/2) == Color.BLACK)
                throw new Exception("Empty Screenshot");
            passingMapAssist = screenshot;

            Intent serviceIntent = new Intent(getContext(), ChatHeadService.class);
            serviceIntent.putExtra("assist", true);
            getContext().startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();

            if (AssistActivity.isActive) {
                Intent intent = new Intent();
                intent.putExtra("working", false);
                intent.setAction("UPDATE_WORKING");
                getContext().sendBroadcast(intent);
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.screen_block), Toast.LENGTH_LONG).show();
            }
        }
        // Ends the session whether or not the capture succeeded.
        finish();
    }
}
