/*
 * Opens PodcastPreferences and checks the toolbar title and its up arrow. It switches the
 * DEFAULT_PLAY_MODE list from stream to download and checks both the shown summary and the mode
 * that getDefaultPlayMode reads back. Tapping the toolbar's up button is then expected to finish
 * the activity.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void choosePlayModeThenUp() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // Asks the change listener first and sets the value only if the listener accepts it, the
        // same order a user's choice follows.
        if (playMode.callChangeListener("DOWNLOAD")) {
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The up button has no id to look it up by, so every ImageButton child of the toolbar is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
