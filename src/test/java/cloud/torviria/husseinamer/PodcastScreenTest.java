/*
 * Runs the launcher Podcast25764 and the episode screen through Robolectric and checks what each
 * shows. AndroidPart registers AudioCacheService, under its start action, and AudioService before
 * every test. The first launch expands and saves the shipped playlist, and a later launch with the
 * in-memory playlist cleared loads it back from the file. Tapping a row opens the matching
 * episode, and the home button leads back up to the launcher.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the launcher and the episode screen, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    private static final String[] TITLES = {"Episode 1: Welcome", "Episode 2: Stories", "Episode 3: Questions"};
    /**
     * A new AndroidPart is created for each test in setUp.
     */
    private AndroidPart system;

    @Before
    public void setUp() {
        // The current playlist is static, so clearing it makes every test start the launcher
        // without one.
        Podcast25764_PlaylistManager.setCurrentPlaylist(null);
        system = new AndroidPart();
        system.bindable(AudioCacheService.class, "org.example.audioapp.AudioCache.action.START");
        system.bindable(AudioService.class, null);
    }

    private Podcast25764 startLauncher() {
        Podcast25764 podcast = Robolectric.buildActivity(Podcast25764.class).setup().get();
        // Services the activity started are run before the activity is returned, so callers
        // inspect the screen after that work.
        system.runStartedServices();
        return podcast;
    }

    private static RecyclerView list(Podcast25764 podcast) {
        return (RecyclerView) podcast.findViewById(R.id.episode_list);
    }

    private static void assertShowsShippedTitles(Podcast25764 podcast) {
        RecyclerView list = list(podcast);
        // Counts child views, so all three rows must have been laid out in the RecyclerView.
        assertEquals(TITLES.length, list.getChildCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoads() {
        ActivityController<Podcast25764> first = Robolectric.buildActivity(Podcast25764.class).setup();
        system.runStartedServices();
        assertShowsShippedTitles(first.get());
        assertEquals(PlaylistStatus.SAVED, Podcast25764_PlaylistManager.readStatus(first.get()));
        first.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second launch read the saved file, which then
        // reports FRESH.
        Podcast25764_PlaylistManager.setCurrentPlaylist(null);
        Podcast25764 second = startLauncher();
        assertShowsShippedTitles(second);
        assertEquals(PlaylistStatus.FRESH, Podcast25764_PlaylistManager.readStatus(second));
    }

    @Test
    public void tapOpensEpisodeAndUpReturns() {
        Podcast25764 podcast = startLauncher();
        // Tapping row 1 should start the episode activity. The started intent is taken from the
        // shadow and used to build that activity.
        list(podcast).getChildAt(1).performClick();
        Intent open = shadowOf(podcast).getNextStartedActivity();
        Podcast25764_Episode episode = Robolectric.buildActivity(Podcast25764_Episode.class, open).setup().get();
        system.runStartedServices();

        assertEquals(TITLES[1], text(episode, R.id.title_text));
        // Row index 1 out of three episodes shows as "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Stories from the week.", text(episode, R.id.description_text));

        // clickMenuItem returns true when home was handled. The up intent must name the launcher,
        // and the episode screen must be finishing.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast25764.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
