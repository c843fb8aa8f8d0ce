/*
 * Drives the episode screen through playback under Robolectric with the audio and cache services
 * bound, and records each state-change broadcast as a "state uri" string in arrival order. setUp
 * clears the static current playlist and the cache service's static map so no test sees another's
 * data, and makes every shadow media player report a 60000 ms length. Each test opens the screen
 * through open or through the launcher, clicks controls, and then calls runStartedServices so that
 * started service intents are delivered before the assertions read the broadcasts, the views and
 * the services. The cases cover play, pause, seek and stop, a player error, a saved position
 * surviving a reload of the list, jumping to the playing track, download mode, and playing a file
 * fetched from a local HTTP server.
 */
package cloud.torviria.husseinamer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 3, 4 and 5: the episode screen's play, pause, seek, stop and play modes, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest {
    /**
     * The uri of track 0 of the shipped playlist, as the state broadcasts and the cache keys carry
     * it.
     */
    private static final String EPISODE1 = "http://localhost:8080/episode1.mp3";

    private final AndroidPart android = new AndroidPart();
    /**
     * Filled by the receiver registered in setUp, one entry per broadcast in order; tests compare
     * the whole list to check the sequence and that no extra state was sent.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Created only by the download-and-play test; tearDown stops it when it is set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The current playlist is static, so it is reset to keep a playlist from an earlier test
        // from leaking in.
        Podcast25764_PlaylistManager.setCurrentPlaylist(null);
        // Clears the cache service's static map by reflection, so saved progress and statuses
        // start empty in each test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every data source given to a shadow player reports a 60000 ms duration, which the tests
        // see as the "1:00" total and as the seek bar maximum; the second argument is the
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter("cloud.torviria.husseinamer.broadcast.STATE_CHANGED");
        // A filter must list every category an intent carries, so the default category is added to
        // let the state broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(android.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The current item comes as a Parcelable extra, and its uri is appended to the
                // state name, for example "Playing " followed by EPISODE1.
                AudioItem item = intent.getParcelableExtra("cloud.torviria.husseinamer.extra.CURRENT_ITEM");
                states.add(intent.getStringExtra("cloud.torviria.husseinamer.extra.STATE") + " " + item.uri);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds the shipped playlist from four parallel resource arrays (files, titles, descriptions,
     * track types), all indexed alike.
     */
    private Playlist shipped() {
        Resources res = android.app.getResources();
        return new Playlist.PlaylistExpander("Podcast25764", "Podcast").addTracks(
                res.getStringArray(R.array.Podcast25764_files), res.getStringArray(R.array.Podcast25764_titles),
                res.getStringArray(R.array.Podcast25764_descriptions),
                res.getStringArray(R.array.Podcast25764_track_types)).build();
    }

    /**
     * Sets the playlist before the services are bound and the screen is built, so all of them see
     * it; the cache service is bound with its start action.
     */
    private Podcast25764_Episode open(Playlist playlist, int track) {
        Podcast25764_PlaylistManager.setCurrentPlaylist(playlist);
        cache = android.bindable(AudioCacheService.class, "org.example.audioapp.AudioCache.action.START");
        audio = android.bindable(AudioService.class, null);
        return show(track);
    }

    /**
     * Takes the episode screen for the given track index through create, start and resume, and
     * then delivers the services it started.
     */
    private Podcast25764_Episode show(int track) {
        Podcast25764_Episode episode = Robolectric.buildActivity(Podcast25764_Episode.class,
                new Intent(android.app, Podcast25764_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
        android.runStartedServices();
        return episode;
    }

    /**
     * Clicks a view and then runs the services the click started, so the state broadcasts have
     * arrived when the caller asserts.
     */
    private void click(Podcast25764_Episode episode, int id) {
        episode.findViewById(id).performClick();
        android.runStartedServices();
    }

    private static String text(Podcast25764_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseSeekAndStopFollowTheService() {
        Podcast25764_Episode episode = open(shipped(), 0);
        click(episode, R.id.play);
        // A play sends Preparing and then Playing; with no saved file the service streams, and the
        // total reads 1:00 from the 60000 ms length.
        assertEquals(asList("Preparing " + EPISODE1, "Playing " + EPISODE1), states);
        assertTrue(audio.isStreaming());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(episode, R.id.time_total));
        assertEquals("Streaming", text(episode, R.id.status_text));

        // Advances the main looper by 5.5 s of fake time; the current time shows whole seconds, so
        // 5500 ms reads 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", text(episode, R.id.time_current));

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly as a user change (fromUser true) to 30000 ms; the
        // service seeks there and the cache stores it as the progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AndroidPart.idle();
        assertEquals(30000, audio.getPosition());
        assertEquals(30000, cache.getProgress(EPISODE1));
        assertEquals("0:30", text(episode, R.id.time_current));

        // Two more seconds of playing take the position to 32000 ms, and pause stores that value
        // as the progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(episode, R.id.pause);
        assertEquals("Paused " + EPISODE1, states.get(2));
        assertEquals(32000, cache.getProgress(EPISODE1));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        click(episode, R.id.play);
        assertEquals("Streaming", text(episode, R.id.status_text));
        // Stop from the menu sends Stopped, resets the current time to 0:00 and empties the status
        // text.
        shadowOf(episode).clickMenuItem(R.id.stop);
        android.runStartedServices();
        assertEquals(asList("Preparing " + EPISODE1, "Playing " + EPISODE1, "Paused " + EPISODE1,
                "Playing " + EPISODE1, "Stopped " + EPISODE1), states);
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void aFailedPlayShowsError() {
        // A preparation delay of -1 keeps the shadow player from finishing preparation on its own,
        // so only Preparing is sent before the error is injected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        Podcast25764_Episode episode = open(shipped(), 0);
        click(episode, R.id.play);
        // Reads the service's private player field so an I/O error can be raised through its
        // shadow.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AndroidPart.idle();
        assertEquals(asList("Preparing " + EPISODE1, "Stopped " + EPISODE1), states);
        assertEquals("Error", text(episode, R.id.status_text));
    }

    @Test
    public void aSavedPositionStaysAfterTheLauncherReloadsTheList() {
        // The services are bound before the launcher is built, so the launcher and every episode
        // screen opened from it use the same instances.
        cache = android.bindable(AudioCacheService.class, "org.example.audioapp.AudioCache.action.START");
        audio = android.bindable(AudioService.class, null);
        ActivityController<Podcast25764> launcher = Robolectric.buildActivity(Podcast25764.class).setup();
        android.runStartedServices();
        ActivityController<Podcast25764_Episode> first = openFrom(launcher, 0);
        click(first.get(), R.id.play);
        // 20.5 s of fake playback, so pause stores a progress of at least 20000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20500));
        click(first.get(), R.id.pause);
        int saved = cache.getProgress(EPISODE1);
        assertTrue(saved >= 20000);
        // Goes back to the launcher; the second track is then played, and that must not replace
        // the first track's saved progress.
        back(first, launcher);
        ActivityController<Podcast25764_Episode> second = openFrom(launcher, 1);
        click(second.get(), R.id.play);
        back(second, launcher);

        // Reopening track 0 after the launcher has reloaded its list must show the saved position
        // on a seek bar with max 60000 and resume within one second of it, while the second
        // track's cache status ends as STOPPED.
        Podcast25764_Episode again = openFrom(launcher, 0).get();
        SeekBar bar = (SeekBar) again.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertEquals(saved, bar.getProgress());
        assertEquals("1:00", text(again, R.id.time_total));
        click(again, R.id.play);
        assertTrue(audio.getPosition() >= saved && audio.getPosition() < saved + 1000);
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus("http://localhost:8080/episode2.mp3"));
    }

    /**
     * Clicks the track's row in the launcher list, takes the intent that click started, and runs
     * the lifecycles in forward-navigation order: launcher paused, episode screen set up, launcher
     * stopped.
     */
    private ActivityController<Podcast25764_Episode> openFrom(ActivityController<Podcast25764> launcher, int track) {
        ((RecyclerView) launcher.get().findViewById(R.id.episode_list)).getChildAt(track).performClick();
        Intent open = shadowOf(launcher.get()).getNextStartedActivity();
        ActivityController<Podcast25764_Episode> episode = Robolectric.buildActivity(Podcast25764_Episode.class, open);
        launcher.pause();
        episode.setup();
        launcher.stop();
        android.runStartedServices();
        return episode;
    }

    /**
     * Runs the lifecycles in back-navigation order: episode screen paused, launcher restarted and
     * resumed, then the episode screen stopped and destroyed.
     */
    private void back(ActivityController<Podcast25764_Episode> episode, ActivityController<Podcast25764> launcher) {
        episode.pause();
        launcher.restart().resume();
        episode.stop().destroy();
        android.runStartedServices();
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingTrack() {
        Podcast25764_Episode playing = open(shipped(), 0);
        click(playing, R.id.play);
        // A second screen on track index 2 opens while track 0 plays; only the screen that is not
        // showing the playing track offers the goto item.
        Podcast25764_Episode other = show(2);
        assertFalse(menuItemVisible(playing, R.id.goto_current_track));
        assertTrue(menuItemVisible(other, R.id.goto_current_track));

        // Choosing the item switches the second screen to the playing track: its title, "1 of 3"
        // and a visible pause button.
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1: Welcome", text(other, R.id.title_text));
        assertEquals("1 of 3", text(other, R.id.track_text));
        assertEquals(View.VISIBLE, other.findViewById(R.id.pause).getVisibility());
        assertFalse(menuItemVisible(other, R.id.goto_current_track));
    }

    /**
     * Forces the options menu to be rebuilt and idles the looper so the visibility reflects the
     * current state, then reads the item from the toolbar's menu.
     */
    private static boolean menuItemVisible(Podcast25764_Episode episode, int id) {
        episode.invalidateOptionsMenu();
        AndroidPart.idle();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void downloadModeQueuesTheDownloadInsteadOfPlaying() {
        // With DOWNLOAD as the default play mode and external storage mounted, play must start
        // exactly one FileDownloader for the track, mark it QUEUED in the cache and send no state
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(android.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast25764_Episode episode = open(shipped(), 0);
        // Clicked without runStartedServices, so the started service intents stay queued and can
        // be drained and counted below.
        episode.findViewById(R.id.play).performClick();
        AndroidPart.idle();

        List<Intent> started = new ArrayList<>();
        // Drains the queue of started service intents; getNextStartedService returns null once
        // none is left.
        for (Intent intent; (intent = shadowOf(android.app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        assertEquals(1, started.size());
        assertEquals(FileDownloader.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(EPISODE1, started.get(0).getStringExtra("org.example.audioapp.extra.FROM_URI"));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(EPISODE1));
        assertTrue(states.isEmpty());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileAndSoDoesPlay() throws Exception {
        // Port 0 lets the system pick a free port; every request receives the same small audio
        // body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ID3 audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3";
        // Track 0 points at a.mp3 and track 1 at b.mp3 on the same server; the screen is opened on
        // track 1.
        Playlist playlist = new Playlist.PlaylistExpander("Podcast25764", "Podcast").addTracks(
                new String[] {uri.replace("b.mp3", "a.mp3"), uri}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"download", "downloaded"}).build();
        PreferenceManager.getDefaultSharedPreferences(android.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25764_Episode episode = open(playlist, 1);

        // A long click opens a dialog listing the play options, and the entry whose item id is 11
        // is chosen.
        episode.findViewById(R.id.play).performLongClick();
        AndroidPart.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == 11) {
                shadowOf(menu).performItemClick(i);
            }
        }
        android.runStartedServices();

        // Only Preparing and Playing for b.mp3 are sent, and the player's data source is the path
        // of the cached file, not the remote uri.
        assertEquals(asList("Preparing " + uri, "Playing " + uri), states);
        assertTrue(audio.isCached());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertTrue(menuItemVisible(episode, R.id.delete));
        String path = cache.getFilePath(uri);
        assertEquals("ID3 audio", new String(Files.readAllBytes(new File(path).toPath())));
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(android.app, Uri.parse(path)), shadowOf(player).getDataSource());

        // After a stop, a plain play uses the cached file again.
        shadowOf(episode).clickMenuItem(R.id.stop);
        android.runStartedServices();
        click(episode, R.id.play);
        assertEquals("Playing " + uri, states.get(states.size() - 1));
        assertTrue(audio.isCached());
        assertEquals(DataSource.toDataSource(android.app, Uri.parse(path)), shadowOf(player).getDataSource());
    }
}
