/*
 * Builds the settings screen from R.xml.settings and enforces one rule: while savage_mode is on,
 * num_ans may not be "0". Violations reset num_ans to its second entry (index 1). The rule is
 * checked in three places: when the screen loads, when the list value changes, and when
 * savage_mode is clicked. Every preference inside each top-level category also gets a shared click
 * listener. It dispatches on key to send feedback email, copy the device ID, recheck the savage
 * rule, or clear the cache.
 */
package prilaNix.trivia_help_hints;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class BlankFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        ListPreference list_num = findPreference("num_ans");

        SharedPreferences sp_start = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The if guards the whole try block below.
        if (sp_start.getBoolean("savage_mode", false))
            try {
                // "0" is the fallback when num_ans was never stored, so savage mode on a fresh
                // install also moves the list to index 1.
                String savage_def = sp_start.getString("num_ans", "0");
                if (savage_def.equals("0"))
                    list_num.setValueIndex(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // The listener writes the value itself and returns false, so the framework does not store
        // newValue a second time. With savage on, choosing "0" shows an error and stores index 1
        // instead.
        list_num.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean savage_is = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("savage_mode", false);
                // Fetched again here; this local shadows the outer list_num.
                ListPreference list_num = findPreference("num_ans");
                if (savage_is)
                    try {
                        if (newValue.equals("0")) {
                            Toast.makeText(getContext(), getString(R.string.savage_mode_error), Toast.LENGTH_LONG).show();
                            list_num.setValueIndex(1);
                        } else
                            list_num.setValue((String) newValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    list_num.setValue((String) newValue);

                return false;
            }
        });

        // Every top-level entry must be a PreferenceCategory, or the cast throws
        // ClassCastException. Nested preferences one level down each get the listener.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            PreferenceCategory category  = (PreferenceCategory) getPreferenceScreen().getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference pref = category.getPreference(j);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each preference must have a key, because getKey() is dereferenced. Keys
                        // not matched below do nothing.
                        if (preference.getKey().equals("feedback")) {
                            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                            builder.setType("message/rfc822");
                            builder.addEmailTo("feedback@mail.example");
                            builder.setSubject(getString(R.string.settings_feedback_sum));
                            // The body starts with the ID from MainActivity.getPsuedoUniqueID, so
                            // feedback can be matched to a device.
                            builder.setText("Ticket: " + MainActivity.getPsuedoUniqueID(getActivity(), false) + "\n\nMessage: ");
                            builder.setChooserTitle(getString(R.string.settings_send_email));
                            builder.startChooser();
                        } else if (preference.getKey().equals("copy")) {
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", MainActivity.getPsuedoUniqueID(getContext(), false));
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(getContext(), getString(R.string.settings_copied), Toast.LENGTH_SHORT).show();
                        } else if (preference.getKey().equals("savage_mode")) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                            if (sp.getBoolean("savage_mode", false)) {
                                try {
                                    String savage_def = sp.getString("num_ans", "0");
                                    if (savage_def.equals("0")) {
                                        Toast.makeText(getContext(), getString(R.string.savage_mode_error), Toast.LENGTH_LONG).show();
                                        ListPreference list_num = findPreference("num_ans");
                                        list_num.setValueIndex(1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (preference.getKey().equals("cache")) {
                            MainActivity.deleteCache(getContext());
                            Toast.makeText(getContext(), getString(R.string.cache_toast), Toast.LENGTH_SHORT).show();
                        }

                        // Returning false lets the preference's default click handling also run,
                        // such as toggling a switch.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        getListView().setBackgroundColor(Color.TRANSPARENT);

        // Gives the list a fixed dark background.
        getListView().setBackgroundColor(Color.parseColor("#252E3F"));
    }
}
