/*
 * Shows the camera-mode help page as a fragment: onCreateView inflates its layout, then
 * onViewCreated wires the down button so a tap jumps the scroll view to the end of its content.
 */
package prilaNix.trivia_help_hints;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

public class CamModeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        return inflater.inflate(R.layout.fragment_cam_mode, container, false);
    }
    @Override



    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton down = getView().findViewById(R.id.down_cam);
        final ScrollView scrollView = getView().findViewById(R.id.scroll_cam);

        // Posting defers fullScroll until the view's queued work, such as layout, has run, so the
        // jump targets the laid-out content.
        down.setOnClickListener((View vi) -> {

            scrollView.post(() -> {

                // Scroll to the bottom of the content
                scrollView.fullScroll(View.FOCUS_DOWN);
            });
        });

    }

}
