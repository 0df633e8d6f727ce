/*
 * Shows the screen-mode help page as a fragment: onCreateView inflates its layout, and
 * onViewCreated wires the down button to scroll to the end and makes the link text view respond to
 * taps.
 */
package prilaNix.trivia_help_hints;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ScreenModeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        return inflater.inflate(R.layout.fragment_screen_mode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton down = getView().findViewById(R.id.screen_down);
        final ScrollView scrollView = getView().findViewById(R.id.scroll_screen);

        // Posting defers fullScroll until the view's queued work, such as layout, has run, so the
        // jump targets the laid-out content.
        down.setOnClickListener((View vi) -> {

            scrollView.post(() -> {

                // Scroll to the bottom of the content
                scrollView.fullScroll(View.FOCUS_DOWN);
            });
        });

        TextView quipp_link = view.findViewById(R.id.quipp_link);
        // LinkMovementMethod makes the link spans in this text view react to taps instead of
        // showing as styled text only.
        quipp_link.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
