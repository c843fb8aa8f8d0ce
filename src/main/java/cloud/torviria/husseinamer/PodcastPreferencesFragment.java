package cloud.torviria.husseinamer;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and keeps each list preference's summary equal to its chosen entry
 * while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        android.support.v7.preference.d preferenceManager = this.a;

        // Must run after super.onCreate, which sets a.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = preferenceManager.a(d_3, b());

        android.support.v7.preference.d preferenceManager2 = this.a;
        boolean screenChanged = false;
        // The old screen gets l() and the new one is stored only when they differ. Message 1 is
        // queued only if it is not already pending.
        if (preferenceScreen != preferenceManager2.c) {
            if (preferenceManager2.c != null) {
                preferenceManager2.c.l();
            }
            preferenceManager2.c = preferenceScreen;
            screenChanged = true;
        }
        if (screenChanged && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume uses this with no null check, so the key must exist in the screen.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * The listener is registered only between onResume and onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, because changes made while paused reach no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
