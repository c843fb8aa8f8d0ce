/*
 * Runs FileDownloader through AndroidPart's start against an in-process HTTP server and checks the
 * sequence of broadcast actions it sends. The server answers every path with the same 3000 bytes.
 * It gives 404 for paths containing "missing", a text/html type for .html paths, and holds a
 * request under /held until the release latch opens, which lets cancel intents arrive while a
 * download is running. The requests counter shows whether a download reached the network at all.
 * Received broadcasts are collected in order and reduced to the last segment of their action
 * names.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 8: FileDownloader run as Android runs an IntentService, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Static but refilled with 7 in each setUp, so every response and every downloaded file is
     * 3000 bytes of 7.
     */
    private static final byte[] BODY = new byte[3000];
    private final AndroidPart android = new AndroidPart();
    private List<Intent> received;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * requested opens when a /held request reaches the server; release lets that request answer,
     * and tearDown opens it so a held server thread does not wait out its 10 s.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/held")) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int status = path.contains("missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(status, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = android.app.getExternalFilesDir(null);
        // Drops LocalBroadcastManager's static instance by reflection, so this test's receivers
        // are registered on a new manager rather than on one left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        received = android.received(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * A null target is sent as a null path extra, which the service answers with the
     * invalid-parameters error; the cache file name extra is echoed back in every broadcast.
     */
    private Intent download(String url, File to) {
        Intent intent = new Intent(android.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to == null ? null : to.getPath());
        intent.putExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        return intent;
    }

    /**
     * The timestamp is compared with the running download's own timestamp to decide whether the
     * cancel applies.
     */
    private Intent cancel(String url, long timestamp) {
        Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, android.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the text after the last dot, so an action ending in ".PROGRESS" reads as
            // PROGRESS.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void downloadsToAFileOrFolderAndKeepsAnExistingFile() throws Exception {
        File file = new File(dir, "a.mp3");
        android.start(download(base + "/a/song.mp3", file), true);
        // One 3000-byte body gives DOWNLOADING, a single PROGRESS of 3000 of 3000 bytes, and
        // DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent intent : received) {
            assertEquals(base + "/a/song.mp3", intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertEquals("audio_cache.dat", intent.getStringExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME"));
        }
        assertEquals(BODY.length, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(file.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // A folder target takes the file name from the url path without the query, so
        // episode2.mp3?x=1 is saved as episode2.mp3.
        android.start(download(base + "/b/episode2.mp3?x=1", dir), true);
        File named = new File(dir, "episode2.mp3");
        assertEquals(named.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));

        // With overwrite false and the file already present, only DOWNLOADED is sent, the one-byte
        // file is kept, and the request count shows no request was made.
        received.clear();
        Files.write(file.toPath(), new byte[]{1});
        int before = requests.get();
        android.start(download(base + "/a/song.mp3", file).putExtra(FileDownloader.EXTRA_OVERWRITE, false), true);
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals(file.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(file.toPath()));
        assertEquals(before, requests.get());
    }

    @Test
    public void failuresEndInError() {
        File page = new File(dir, "page.html");
        // The unacceptable type text/html is matched against the server's "text/html;
        // charset=utf-8"; the run ends in ERROR and leaves no file behind.
        android.start(download(base + "/page.html", page).putStringArrayListExtra(
                FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))), true);
        assertEquals("ERROR", actions().get(actions().size() - 1));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(page.exists());

        received.clear();
        File missing = new File(dir, "missing.mp3");
        // A 404 gives DOWNLOADING then ERROR, and no file is left.
        android.start(download(base + "/missing.mp3", missing), true);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertEquals(base + "/missing.mp3", last().getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(missing.exists());

        String invalid = android.app.getString(R.string.error_invalid_parameters);
        received.clear();
        // A missing source url and a missing target path each fail with the invalid-parameters
        // message and nothing else.
        android.start(download(null, new File(dir, "x.mp3")), true);
        android.start(download(base + "/a/song.mp3", null), true);
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
        assertEquals(invalid, received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(invalid, received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsOnlyTheRunningUrlAtOrAfterItsTimestamp() throws Exception {
        String url = base + "/held/song.mp3";
        File file = new File(dir, "held.mp3");
        // Started with false and finished later through finishWork, while the other calls pass
        // true and assert right after.
        FileDownloader downloader = (FileDownloader) android.start(
                download(url, file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L), false);
        // Waits until the server holds the request, so the cancels below arrive while the download
        // is running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // A cancel for another url, and one whose timestamp 500 is earlier than the download's
        // 1000, both leave the download running.
        android.start(cancel(base + "/other.mp3", 2000), false);
        android.start(cancel(url, 500), false);
        assertFalse(actions().contains("CANCELLED"));

        // A cancel for the same url at 2000, not earlier than 1000, stops it: releasing the server
        // and finishing the work gives CANCELLED with no DOWNLOADED or ERROR, and the partial file
        // is removed.
        android.start(cancel(url, 2000), false);
        release.countDown();
        android.finishWork(downloader);
        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.toString(), actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        assertEquals(url, last().getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(file.exists());

        received.clear();
        // A cancel with no url and no timestamp still answers with one CANCELLED broadcast.
        android.start(new Intent(FileDownloader.ACTION_CANCEL, null, android.app, FileDownloader.class), false);
        assertEquals(Arrays.asList("CANCELLED"), actions());
    }
}
