/*
 * Drives Podcast25764_PlaylistManager with intents and records every local broadcast it sends. It
 * then checks the status stored in preferences, the static current playlist and the files in app
 * storage. The cases are expanding the playlist from resource arrays, with and without saving;
 * loading fresh, stale, missing and malformed files; expanding with no current playlist; and
 * cancelling queued work. The current playlist is static, so it outlives a single test, and setUp
 * clears it to give each test a known start.
 */
package cloud.torviria.husseinamer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 10: the playlist manager as Android runs it, seen through its broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are PREFIX + "broadcast." + name, and the cancel action is PREFIX +
     * "action.CANCEL".
     */
    private static final String PREFIX = Podcast25764_PlaylistManager.getActionPrefix();
    /**
     * Extras use a key prefix separate from the action prefix. The status comes under EXTRA +
     * "STATUS" and the age limit under EXTRA + "MAX_AGE_MILLISECS".
     */
    private static final String EXTRA = "com.example.podcastapp.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final AndroidPart android = new AndroidPart();
    /**
     * The receiver appends one entry per broadcast, and run clears the list before each request.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Podcast25764_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter matches only when it holds every category the intent carries, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry that category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(android.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Each broadcast is stored as its short name plus the status, if present. For
                // example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status STALE is stored as
                // "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Returns a copy, so the next run clearing the shared list cannot change a result a test
     * already holds.
     */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        android.start(intent, true);
        return new ArrayList<>(broadcasts);
    }

    /**
     * Every expand targets "list.json" and uses the three-episode resource arrays. The save flag
     * decides whether the expanded playlist is also written to that file.
     */
    private Intent expand(boolean save) {
        return Podcast25764_PlaylistManager.createExpandIntent(android.app, "list.json",
                R.array.Podcast25764_files, R.array.Podcast25764_titles,
                R.array.Podcast25764_descriptions, R.array.Podcast25764_track_types, save);
    }

    private PlaylistStatus status() {
        return Podcast25764_PlaylistManager.readStatus(android.app);
    }

    @Test
    public void expandSavesTheListAndLoadsItBack() {
        // The author is set only here. Later checks show that expansion keeps it and that the
        // saved file carries it back.
        Playlist start = new Playlist("Podcast25764", "Podcast");
        start.author = "Author";
        Podcast25764_PlaylistManager.setCurrentPlaylist(start);
        AudioService audio = android.bindable(AudioService.class, null);
        audio.setPlaylist(start);

        // Without saving, only EXPANDED is broadcast and no file is written.
        assertEquals(asList("PLAYLIST_EXPANDED"), run(expand(false)));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(android.app.getFileStreamPath("list.json").exists());

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(true)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Podcast25764_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The expanded playlist is the same object the audio service now holds, not a copy.
        assertSame(expanded, audio.getPlaylist());
        assertEquals("Author", expanded.author);
        AudioItem item = expanded.getItem(1);
        // Index 1 takes the second entry of each resource array.
        assertEquals(asList("http://localhost:8080/episode2.mp3", "Episode 2: Stories",
                "Stories from the week.", "download"),
                asList(item.uri, item.title, item.description, item.trackType));

        // Clearing the in-memory playlist makes the load read the file just saved. A file that
        // recent reports FRESH.
        Podcast25764_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"),
                run(Podcast25764_PlaylistManager.createLoadIntent(android.app, "list.json")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Podcast25764_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(asList("Podcast", "Author", 3), asList(loaded.title, loaded.author, loaded.size()));
        AudioItem back = loaded.getItem(1);
        assertEquals(asList(item.uri, item.title, item.description, item.trackType),
                asList(back.uri, back.title, back.description, back.trackType));
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        // Saves a real playlist file, then rewrites its timestamp to 25 hours ago, one hour past
        // DAY.
        new Playlist.PlaylistFile(new Playlist("Podcast25764", "Podcast")).save(android.app, "old.json");
        JSONObject json = new JSONObject(new String(
                Files.readAllBytes(android.app.getFileStreamPath("old.json").toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - DAY - 60 * 60 * 1000L);
        write("old.json", json.toString());

        Intent load = Podcast25764_PlaylistManager.createLoadIntent(android.app, "old.json");
        // With an age limit of one day, the 25-hour-old file is STALE and no current playlist is
        // set.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Podcast25764_PlaylistManager.getCurrentPlaylist());
        load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        // This same intent still yields STALE after the extra is removed, while a newly created
        // load intent for the same file loads it.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load));

        assertEquals(asList("PLAYLIST_LOADED"),
                run(Podcast25764_PlaylistManager.createLoadIntent(android.app, "old.json")));

        // A file that does not exist yields NOT_FOUND, and a file whose JSON cannot be parsed
        // yields ERROR_LOADING.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                run(Podcast25764_PlaylistManager.createLoadIntent(android.app, "missing.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        write("broken.json", "{not json");
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(Podcast25764_PlaylistManager.createLoadIntent(android.app, "broken.json")));
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // Presets the manager's stored status to EXPANDING, as if an earlier expand had stopped
        // partway, which isExpanding then reports.
        android.app.getSharedPreferences("com.example.podcastapp.Podcast25764.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Podcast25764_PlaylistManager.isExpanding(android.app));

        // With no current playlist, expanding broadcasts ERROR with ERROR_EXPANDING. That status
        // replaces EXPANDING, and no file is written even though saving was requested.
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand(true)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(Podcast25764_PlaylistManager.isExpanding(android.app));
        assertFalse(android.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelEndsTheQueuedWork() {
        Playlist start = new Playlist("Podcast25764", "Podcast");
        Podcast25764_PlaylistManager.setCurrentPlaylist(start);
        // The service is built directly so that its worker looper can be reached and paused.
        Podcast25764_PlaylistManager manager =
                Robolectric.buildService(Podcast25764_PlaylistManager.class).create().get();
        // Reads the private mServiceLooper field by reflection.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing keeps the load and expand requests queued, so the cancel request arrives before
        // either of them runs.
        shadowOf(worker).pause();
        manager.onStartCommand(Podcast25764_PlaylistManager.createLoadIntent(android.app, "list.json"), 0, 1);
        manager.onStartCommand(expand(true), 0, 2);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, android.app,
                Podcast25764_PlaylistManager.class), 0, 3);
        // Once unpaused, each queued request reports its own cancellation in queue order, and the
        // last one sets the stored status. The service stops itself, the current playlist is
        // untouched and no file is written.
        shadowOf(worker).unPause();
        android.finishWork(manager);

        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertSame(start, Podcast25764_PlaylistManager.getCurrentPlaylist());
        assertFalse(android.app.getFileStreamPath("list.json").exists());
    }

    /**
     * MODE_PRIVATE replaces any existing content of the file with the given UTF-8 text.
     */
    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = android.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
