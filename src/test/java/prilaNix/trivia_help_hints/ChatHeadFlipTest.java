/*
 * Steps the paused main looper through ChatHeadService.flip(false) with fixed waits and reads
 * which side of the head is visible. Each wait is a sum of the delays the test assumes, plus 50 ms
 * of margin.
 */
package prilaNix.trivia_help_hints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The chat head's flip: the head turns to the checks left and back to its front. */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadFlipTest {

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void flipShowsChecksLeftThenFront() {
        // Static fields the service reads; 7 is the number the back must show.
        MainActivity.premium = false;
        MainActivity.counter = 7;
        ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class).create();
        ChatHeadService service = controller.get();
        View head = ChatHeadService.mChatHeadView;
        View front = head.findViewById(R.id.chat_head_profile_iv);
        View back = head.findViewById(R.id.layout_back);
        TextView count = head.findViewById(R.id.chat_head_back_text);

        service.flip(false);
        // 100 + 550 + 50 = 700 ms: past the assumed delay and turn, the back with "7" is up.
        idle(100 + 550 + 50);
        assertEquals(View.INVISIBLE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("7", count.getText().toString());

        // 1750 + 550 - 700 + 50 = 1650 ms more, 2350 ms in all, by which time the head has turned
        // back.
        idle(1750 + 550 - 700 + 50);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // With no checks left the back side stays up.
        MainActivity.counter = 0;
        service.flip(false);
        // The full return interval passes, yet with counter 0 no turn back happens.
        idle(1750 + 550 + 50);
        assertEquals(View.INVISIBLE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        controller.destroy();
    }
}
