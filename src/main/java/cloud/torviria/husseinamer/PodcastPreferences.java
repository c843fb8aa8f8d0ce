/*
 * Settings screen that places PodcastPreferencesFragment in its content area under a toolbar with
 * an up arrow that closes the screen. The static getDefaultPlayMode lets other code read the play
 * mode chosen there without opening this screen, falling back to STREAM when nothing is stored.
 */
package cloud.torviria.husseinamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the same "DEFAULT_PLAY_MODE" key the fragment's list preference writes. valueOf throws
     * IllegalArgumentException unless the stored text matches a PlayMode constant name, so the
     * list's entry values must be those names.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            String playModeStr = prefs.getString("DEFAULT_PLAY_MODE",
                    playMode.name());
            playMode = PlayMode.valueOf(playModeStr);
        }

        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Replacing rather than adding keeps a single fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Closes the screen; the break falls through to the superclass call.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is told each time this screen stops.
        AdLoader.onActivityStopped(this);
    }
}
