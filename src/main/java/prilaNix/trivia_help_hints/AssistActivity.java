/*
 * Runs a fragment screen that guides setting up the assistant capture and reports whether capture
 * works. While the fragment is started or its view exists, it raises the static isActive flag.
 * AssistLoggerSession reads that flag to decide between sending an "UPDATE_WORKING" broadcast and
 * showing a toast. The fragment registers a receiver for that broadcast when its view is created
 * and unregisters it when the view is destroyed. The receiver recolours and relabels a status text
 * from the broadcast's "working" extra. Buttons open the default-apps settings and scroll the text
 * to its end.
 */
package prilaNix.trivia_help_hints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AssistActivity extends Fragment {
    /**
     * Set true in onStart and onViewCreated, and false in onStop and onDestroyView; read from
     * AssistLoggerSession.
     */
    public static boolean isActive = false;

    private CaptureReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.activity_assist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        isActive = false;
        // Registration in onViewCreated is wrapped in a catch, so the receiver may not be
        // registered here; unregistering an unknown receiver throws, and the error is only logged.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        isActive = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Applies FLAG_SECURE to the host activity's window, which keeps that window out of
        // screenshots.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        ImageButton settings_link = getView().findViewById(R.id.settings_link);
        settings_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                // NEW_TASK lets the settings screen open as its own task.
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_WORKING");
        receiver = new CaptureReceiver();
        try {
            getActivity().registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isActive = true;

        ImageButton down = getView().findViewById(R.id.assist_down);
        final ScrollView scroll = getView().findViewById(R.id.scroll_assist);
        // Posting defers fullScroll until pending layout has run, so it scrolls to the real
        // bottom.
        down.setOnClickListener(v -> scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN)));

        TextView assistLink = view.findViewById(R.id.txtLostpassword);
        assistLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class CaptureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false; the shown sender only ever sends false.
            boolean working = intent.getBooleanExtra("working", false);

            // Safe to use getView() here only because the receiver is unregistered in
            // onDestroyView.
            TextView working_txt = getView().findViewById(R.id.working_txt);
            working_txt.setText(getString(working ? R.string.rest_woring : R.string.rest_nworking));
            working_txt.setBackgroundResource(working ? R.color.greenMD : R.color.redD);
            working_txt.setVisibility(View.VISIBLE);
        }
    }
}
