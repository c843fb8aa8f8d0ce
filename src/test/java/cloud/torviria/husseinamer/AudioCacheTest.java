/*
 * Tests the audio cache by driving AudioCacheService through AndroidPart, which creates services
 * and delivers their starts, while a local HTTP server serves a five-byte body as the episode.
 * Each test resets the static cache maps and the LocalBroadcastManager instance in setUp, then
 * records the DOWNLOADED, DELETED and LOADED broadcasts. The tests cover a download that is saved,
 * reloaded into a new service and deleted; entries that exist before any cache file; merging
 * another cache file; a download finishing after the current file changes; and eviction of the
 * least recently used entry.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 9: the audio cache through AudioCacheService, its services run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String START = "org.example.audioapp.AudioCache.action.START";
    /**
     * count matches broadcasts by this prefix followed by a name such as DOWNLOADED.
     */
    private static final String BROADCAST = "org.example.audioapp.AudioCache.broadcast.";
    /**
     * The server returns these bytes for every path, and the tests compare the file on disk
     * against them.
     */
    private static final byte[] BODY = {1, 2, 3, 4, 5};
    private List<Intent> received;
    private AndroidPart android = new AndroidPart();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url then uses the actual port the server got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode1.mp3";
        // Clearing these statics keeps maps and receivers from an earlier test out of this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registered before any service runs, so the first broadcast is already recorded.
        received = android.received(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The cache service as the episode screen starts and binds it. */
    private AudioCacheService bindCache() {
        // The episode screen's order: bind, start without waiting for work, choose the current
        // file, ask to load the other file, then deliver whatever starts those calls requested.
        AudioCacheService cache = android.bindable(AudioCacheService.class, START);
        android.start(cacheIntent(START, null), false);
        cache.setCurrentFile("audio_cache.dat");
        cache.loadFileIfAvailable("Podcast25764_cache.dat");
        android.runStartedServices();
        return cache;
    }

    private Intent cacheIntent(String action, String fromUri) {
        Intent intent = new Intent(action, null, android.app, AudioCacheService.class);
        return fromUri == null ? intent : intent.putExtra("org.example.audioapp.extra.FROM_URI", fromUri);
    }

    private int count(String name) {
        int n = 0;
        for (Intent intent : received) {
            n += intent.getAction().equals(BROADCAST + name) ? 1 : 0;
        }
        return n;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each round
     * so results posted from worker threads arrive; it fails if the condition never holds.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AndroidPart.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadIsSavedLoadedIntoANewServiceAndDeleted() throws Exception {
        AudioCacheService cache = bindCache();
        // The start is not awaited; runStartedServices then delivers the starts the service
        // requests, after which the item must be DOWNLOADED with the served bytes on disk.
        android.start(cacheIntent("org.example.audioapp.AudioCache.action.DOWNLOAD", url)
                .putExtra("org.example.audioapp.extra.AUTOPLAY", false), false);
        android.runStartedServices();
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        File file = new File(item.path);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(1, count("DOWNLOADED"));
        // The DOWNLOADED broadcast is the first one recorded, and its TO_PATH extra matches the
        // item's path.
        assertEquals(item.path, received.get(0).getStringExtra("org.example.audioapp.extra.TO_PATH"));

        // Progress 4321 is saved and the service destroyed; the second half checks that the
        // progress and path reach a new AndroidPart and service.
        cache.setProgress(url, 4321);
        android.start(cacheIntent("org.example.audioapp.AudioCache.action.SAVE_CACHE", null), false);
        android.runStartedServices();
        cache.onDestroy();
        android.runStartedServices();
        AudioCacheService.registerCache("audio_cache.dat", null);

        android = new AndroidPart();
        cache = bindCache();
        item = cache.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(4321, item.progress);
        assertEquals(file.getPath(), item.path);
        assertTrue(item.downloaded);
        android.start(cacheIntent("org.example.audioapp.AudioCache.action.DOWNLOAD", url), false);
        // Downloading a URL that is already downloaded must leave no foreground notification
        // attached.
        assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());
        android.start(cacheIntent("org.example.audioapp.AudioCache.action.LOAD_CACHE", null), false);
        android.runStartedServices();
        // received was registered once in setUp, so this count spans both bindings as well as the
        // explicit LOAD_CACHE.
        assertEquals(2, count("LOADED"));

        // The service is destroyed right after DELETE, so the removal finishes on another thread
        // and is polled below.
        cache.onStartCommand(cacheIntent("org.example.audioapp.AudioCache.action.DELETE", url), 0, 1);
        cache.onDestroy();
        waitUntil(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        // After deletion the entry stays in the map as READY and no longer downloaded.
        assertFalse(map.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, map.getStatus(url));
    }

    @Test
    public void entriesFromBeforeTheFirstFileAreCarriedIntoIt() {
        AudioCacheService cache = android.bindable(AudioCacheService.class, START);
        // Set before any current file exists; choosing the file afterwards must keep progress 1234
        // and PAUSED.
        cache.setProgressAndStatus(url, 1234, CacheItem.Status.PAUSED);
        cache.setCurrentFile("audio_cache.dat");
        android.runStartedServices();
        assertEquals(1234, cache.getProgress(url));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(url));
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setProgressAndStatus(url, 700, CacheItem.Status.PAUSED);
        AudioCacheMap.writeFile(android.app, "Podcast25764_cache.dat", other);
        File otherFile = android.app.getFileStreamPath("Podcast25764_cache.dat");

        AudioCacheService cache = bindCache();
        assertEquals(700, cache.getProgress(url));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(url));
        assertEquals(700, AudioCacheService.findCacheMap("audio_cache.dat").getProgress(url));
        assertNull(AudioCacheService.findCacheMap("Podcast25764_cache.dat"));
        // The merged file is deleted off the main thread, so its removal is polled.
        waitUntil(() -> !otherFile.exists());
        cache.loadFileIfAvailable("Podcast25764_cache.dat");
        // Once the file is gone, a second load request starts no service.
        assertNull(shadowOf(android.app).getNextStartedService());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = bindCache();
        assertTrue(cache.enqueueDownload(url, false));
        // Switching files before the download runs: the result must land in audio_cache.dat's
        // saved map, not in the current one.
        cache.setCurrentFile("other.dat");
        android.runStartedServices();
        assertFalse(cache.isCached(url));
        AudioCacheMap first = AudioCacheMap.readFile(android.app, "audio_cache.dat", 8);
        assertTrue(first.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
        assertEquals(1, count("DOWNLOADED"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedUrlAndItsFile() throws Exception {
        File file = new File(android.app.getFilesDir(), "a.mp3");
        Files.write(file.toPath(), BODY);
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key, its path and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes it the most recently used, so adding c evicts b instead.
        map.getStatus("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        // Adding d now evicts a, which deletes its file asynchronously and calls the listener
        // exactly once.
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        waitUntil(() -> !deleted.isEmpty());
        assertEquals("a " + file.getPath() + " true", deleted.get(0));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
    }
}
