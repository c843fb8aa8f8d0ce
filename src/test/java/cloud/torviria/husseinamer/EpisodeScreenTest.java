/*
 * Exercises the episode screen's date text, download progress, share text and play-button context
 * menu against a playlist built from the given uris. setUp binds the cache and audio services
 * before each test and keeps the cache service so a test can mark a track as saved. Each test sets
 * the static current playlist, opens the screen on track 0 and reads views through
 * PodcastScreenTest.text.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 2, 5 and 6 through the episode screen, with the playlist and services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private AndroidPart system;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        system = new AndroidPart();
        cache = system.bindable(AudioCacheService.class, "org.example.audioapp.AudioCache.action.START");
        system.bindable(AudioService.class, null);
    }

    /** Makes the playlist of the given uris ("download" tracks titled "Title n") the current one. */
    private static void playlist(String... uris) {
        // Titles are numbered from 1 and every track has the "download" type; an empty
        // descriptions array is passed.
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Title " + (i + 1);
            types[i] = "download";
        }
        Podcast25764_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast25764", "Podcast")
                .addTracks(uris, titles, new String[0], types).build());
    }

    /** Opens the episode screen on track 0 of the current playlist. */
    private ActivityController<Podcast25764_Episode> show() {
        // Returns the controller rather than the activity, so a test can deliver a new intent to
        // the same screen.
        ActivityController<Podcast25764_Episode> controller = Robolectric.buildActivity(Podcast25764_Episode.class,
                new Intent(system.app, Podcast25764_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        system.runStartedServices();
        return controller;
    }

    private static AudioItem item(int index) {
        return Podcast25764_PlaylistManager.getCurrentPlaylist().getItem(index);
    }

    /**
     * Formats a time as an RFC 822 date in GMT, with US names so day and month names do not depend
     * on the default locale.
     */
    private static String rfc822(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    @Test
    public void dateReadsRelativeToNowOrAsGiven() {
        playlist("http://127.0.0.1:1/date1.mp3", "http://127.0.0.1:1/date2.mp3");
        // A publication date three days before now reads as "3 days ago"; text that is not a date
        // is shown as given.
        item(0).pubDate = rfc822(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        item(1).pubDate = "sometime in spring";
        ActivityController<Podcast25764_Episode> controller = show();
        assertEquals("3 days ago", PodcastScreenTest.text(controller.get(), R.id.date_text));

        // newIntent switches the running screen to track index 1 without building a new activity.
        controller.newIntent(new Intent(system.app, Podcast25764_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("sometime in spring", PodcastScreenTest.text(controller.get(), R.id.date_text));
    }

    @Test
    public void downloadProgressShowsSizesAndMovesBar() {
        String uri = "http://127.0.0.1:1/progress.mp3";
        playlist(uri);
        Podcast25764_Episode episode = show().get();
        // The downloader's progress broadcast is sent by hand with 1.5e9 of 3e9 bytes, values
        // beyond the int range, and the bar still sits at half its maximum.
        Intent progress = new Intent("org.example.audioapp.FileDownloader.broadcast.PROGRESS")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("org.example.audioapp.extra.FROM_URI", uri)
                .putExtra("org.example.audioapp.extra.PROGRESS_BYTES", 1500000000L)
                .putExtra("org.example.audioapp.extra.TOTAL_BYTES", 3000000000L);
        LocalBroadcastManager.getInstance(episode).sendBroadcast(progress);
        AndroidPart.idle();

        // Sizes are shown in GB with one decimal.
        assertEquals("Downloading 1.5 GB of 3.0 GB", PodcastScreenTest.text(episode, R.id.status_text));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0.5, bar.getProgress() / (double) bar.getMax(), 0.001);
    }

    @Test
    public void shareSendsTitleDetailsAndUri() {
        String uri = "http://127.0.0.1:1/share.mp3";
        playlist(uri);
        Podcast25764_Episode episode = show().get();
        // The item fields are set after the screen is open, and the share text built on the click
        // still includes them.
        item(0).subtitle = "Sub";
        item(0).artist = "Artist";
        item(0).pubDate = "Tue, 02 Jan 2024 10:00:00 GMT";

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text joins the title, then subtitle, artist and the date in short form in
        // parentheses, then the uri.
        assertEquals("Listening to: Title 1 (Sub, Artist, Jan 2, 2024) " + uri,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersDownloadOrPlayByCache() {
        String uri = "http://127.0.0.1:1/context.mp3";
        playlist(uri);
        Podcast25764_Episode episode = show().get();
        List<String> offered = contextMenu(episode);
        assertTrue(offered.toString(), offered.contains("Download") && offered.contains("Stream"));
        assertTrue(offered.toString(), !offered.contains("Play") && !offered.contains("Delete download"));

        // Once the cache reports the track as saved, the menu offers Play and Delete download in
        // place of Download and Stream.
        cache.setSaved(uri, true);
        offered = contextMenu(episode);
        assertTrue(offered.toString(), offered.contains("Play") && offered.contains("Delete download"));
        assertTrue(offered.toString(), !offered.contains("Download") && !offered.contains("Stream"));
    }

    /**
     * Has the play button fill a new context menu through its normal creation path and collects
     * the titles of the items.
     */
    private static List<String> contextMenu(Podcast25764_Episode episode) {
        ContextMenu menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
