/*
 * Drives a two-sided flip from a single ValueAnimator. On every frame both rotations and both
 * visibilities are derived from the animated fraction alone. The listener therefore keeps no state
 * between frames, and one instance serves forward and reversed runs alike.
 */
package prilaNix.trivia_help_hints;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Turns the chat head like a card about its Y axis. Fraction 0 shows the front, fraction 1 the
 * back; the side that faces the user is the only one visible.
 */
public class FlipListener implements ValueAnimator.AnimatorUpdateListener {
    private final ImageView front;
    private final ConstraintLayout back;

    public FlipListener(ImageView front, ConstraintLayout back) {
        this.front = front;
        this.back = back;

        // The head starts with its front side up.
        back.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Runs 0 to 1 on start() and 1 to 0 on reverse().
        float value = animation.getAnimatedFraction();

        // Example: at fraction 0.25 the front stands at 45 degrees and the hidden back at -135; at
        // 0.75 the hidden front is at 135 and the shown back at -45.
        front.setRotationY(180 * value);
        // The back lags half a turn behind, so at 1 it stands at 0 degrees and is not mirrored.
        back.setRotationY(180 * value - 180);

        // At 0.5 both sides stand edge-on, which is where they swap.
        if (value < 0.5f) {
            front.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);
        } else {
            front.setVisibility(View.INVISIBLE);
            back.setVisibility(View.VISIBLE);
        }
    }
}
