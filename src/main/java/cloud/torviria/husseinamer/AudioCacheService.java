/*
 * Keeps a map of audio download entries for one named cache file at a time, starts downloads into
 * it, and has helper services load and save such maps, passing every outcome on as local
 * broadcasts. Clients either bind and call the AudioCacheApi methods directly or send start
 * intents that onStartCommand turns into the same calls. currentCache belongs to currentFile, and
 * the static registry cacheMaps holds maps by file name: it is filled before a save starts and
 * read when a load reports LOADED. Four receivers registered in onCreate take results from the
 * downloader, saver, loader and updater and update entry status, the pending set, the foreground
 * count and the save stamps. Each queued download raises foregroundCount; when results bring it
 * back to zero the changes are saved and the foreground notification is removed.
 */
package cloud.torviria.husseinamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance itself through LocalBinder, so calls from them run directly on
 * the service's fields with no intent in between.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates,
     * whether at field initialisation, in switchToFile or in onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * URLs queued by download() or reported DOWNLOADING by the downloader. The set is created on
     * first add and set back to null when its last URL is removed, so isPending has to handle
     * null. A URL leaves the set when a downloader or updater result for it arrives.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so the registry outlives any one service instance. It maps a cache file name to its
     * map and is created on the first registerCache call. ConcurrentHashMap rejects null keys and
     * values, which is why registerCache filters empty keys and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file currentCache belongs to. While it is empty no file has been chosen yet, and
     * setCurrentFile then carries the existing entries over to the first file set instead of
     * saving them under a name.
     */
    private String currentFile = "";

    /**
     * File whose load waits for the running save to end. Each of the saver's SAVED, CANCELLED and
     * ERROR results starts it, and loadFile clears it once that file's load is started.
     */
    private String queuedFile = "";

    /**
     * hasUnsavedChanges compares these two stamps. lastChangeTime moves on every status change and
     * on each merge or load. lastSaveTime moves only when the saver reports SAVED for the file in
     * savingFilename, and then to savingTime, when that save was started, so changes made while it
     * ran still count as unsaved. Both start at zero, so a new instance reports no unsaved changes
     * until something changes.
     */
    private long lastSaveTime, lastChangeTime, savingTime;

    /**
     * Count of outstanding foreground requests. showForeground adds one for each queued download,
     * and each downloader or updater result that counts for a pending or current-file URL takes
     * one off. At zero or below it is clamped to zero, changes are saved and the foreground ends.
     * Example: two downloads queued make it 2; the first DOWNLOADED leaves 1 and the notification
     * stays; the second brings it to 0 and stopForeground(true) removes it.
     */
    private int foregroundCount;

    /**
     * Turns a map's delete outcome into a DELETED broadcast or an ERROR broadcast carrying the key
     * and the failed path. It is attached to every map this service creates or adopts, and
     * setCurrentFile and onDestroy detach it again.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(final String key, final String path, final boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Built at field initialisation so the API methods have a map before onCreate runs; onCreate
     * replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private String savingFilename;

    private String loadingFilename;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional extra listener. When set, it gets each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to the current map. Every status change first moves lastChangeTime, which is what
     * makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE and finally calls
     * statusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(final String file, final CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastStatusChange(file, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(file, status);
                    }
                }
            };

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The count goes up before startForeground. Every call uses the same notification id, so
     * further calls replace the one foreground notification instead of adding more.
     */
    private void showForeground(final Notification notification) {
        foregroundCount++;
        final int id = R.id.audio_download_notification;
        startForeground(id, notification);
    }

    /**
     * With a live instance the check runs in place. Otherwise the service is started with
     * SAVE_CACHE, ONLY_IF_CHANGED set and no FILENAME, so onStartCommand falls back to that
     * instance's currentFile. An instance created by this very intent has both stamps at zero and
     * an empty currentFile, so that request saves nothing.
     */
    static void requestSaveIfChanged(final Context context, final AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent work =
                new Intent("org.example.audioapp.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            work.putExtra("org.example.audioapp.extra.ONLY_IF_CHANGED", true);
            context.startService(work);
        }
    }

    /**
     * A null or empty key is ignored. A non-null map replaces any earlier entry under the key, and
     * a null map removes it.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Sets the flag "notfound_" plus the file name in the private preferences named
     * "AudioCacheService". loadFileIfAvailable reads the same key and does not start a merge load
     * for a flagged file. apply() writes in the background, so the call returns before the flag
     * reaches disk.
     */
    private static void markFileNotFound(final Context context, final String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences prefs =
                context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
                );
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, for a null map, or while the same file is already being
     * saved, so a second request for a running save is dropped rather than queued. The map is
     * registered under the file before AudioCacheSaver starts so it can be found by name.
     * savingTime is taken here because a matching SAVED result later copies it into lastSaveTime.
     */
    private void startSaving(final String file, final AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(this.savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(file, cache);
                intent.putExtra("org.example.audioapp.extra.FILENAME", file);
                savingFilename = file;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for the file, a fresh empty map becomes current at once (the
     * outgoing cache itself when save is true) and a load is requested. The loaded data arrives
     * later through LOADED and is merged in then. With a registered map, this service's listeners
     * are rebound to it. When save is true, the entries of the outgoing cache are merged into it
     * before it becomes current. currentFile is updated in both cases.
     */
    private void switchToFile(final String file, final boolean save) {
        final AudioCacheMap cache = AudioCacheService.findCacheMap(file);
        if (cache == null) {
            // Reusing the outgoing map when save is true keeps its entries under the new file
            // name. When no current map exists, a fresh one is made even if save is true.
            if (!save || currentCache == null) {
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheStatusListener;
            // Registering before the load lets a later LOADED for this file find a map. If no
            // other map has been registered under the name by then, findCacheMap returns this same
            // object.
            registerCache(file, currentCache);
            loadFile(file);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // The identity check stops a map from merging into itself. Example: after
            // setCurrentFile("b") with nothing registered, map M1 is current and registered as
            // "b". When LOADED "b" arrives and the loaded map M2 is registered under "b", M1's
            // entries are merged into M2 and M2 becomes current. If M1 is still the one
            // registered, nothing is merged.
            if (save && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFile = file;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for unknown
     * names.
     */
    public static AudioCacheMap findCacheMap(final String file) {
        AudioCacheMap map = null;
        if (file != null && file.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(file);
            }
        }
        return map;
    }

    /**
     * Saves currentCache under currentFile only when a change is newer than the last confirmed
     * save. With an empty currentFile startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, currentCache);
        }
    }

    /**
     * Sent by download() when the file is already on disk; FROM_URI is the URL and TO_PATH the
     * existing path.
     */
    private void broadcastAlreadyInCache(final String from, final String to) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", from);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set on it remain for the next build unless they are
     * overwritten: download() resets the text, and each PROGRESS result sets the text and the
     * progress. The channel id "audio_cache" is the channel onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            AudioCacheService.this.getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The name decides where the saver writes, while the contents always come from currentCache,
     * whichever file that map belongs to.
     */
    private void saveFile(final String file) {
        startSaving(file, currentCache);
    }

    /**
     * A set, so queuing the same URL twice leaves a single entry, and a single result removes it.
     */
    private void addPendingDownload(final String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    /**
     * -1 means there is no current map, which is the case after onDestroy.
     */
    @Override
    public int getProgress(final String file) {
        if (currentCache != null) {
            return currentCache.getProgress(file);
        }
        return -1;
    }

    /**
     * This setter and the two below it delegate to the current map and do nothing once onDestroy
     * has cleared it. Status changes then reach cacheStatusListener through the map.
     */
    public void setProgress(final String file, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(file, progress);
        }
    }

    public void setProgressAndStatus(
        final String file, final int progress, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(file, progress, status);
        }
    }

    public void setStatus(final String file, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(file, status);
        }
    }

    /**
     * Sent for a finished download from either the downloader receiver or the updater receiver,
     * with the URL and the local path.
     */
    void broadcastDownloaded(final String from, final String to) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", from);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Queues without overwrite and without an autoplay PendingIntent, so only the autoplay flag
     * travels with the download.
     */
    public boolean enqueueDownload(final String url, final boolean autoplay) {
        return download(url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or newly queued. It returns
     * false when there is no current map, the URL is null or empty, or no network is available. An
     * entry marked as downloaded whose file is missing falls through to a new download.
     */
    public boolean download(
            final String url,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent
    ) {
        // Checked first so a repeated request starts no second download and does not raise
        // foregroundCount again.
        if (isPending(url)) {
            return true;
        }
        if (currentCache != null && url != null && url.length() > 0) {
            // With overwrite set, an existing file is not looked for and the download is queued
            // again.
            if (!overwrite && currentCache.isDownloaded(url)) {
                final String to = currentCache.getFilePath(url);
                if (new File(to).exists()) {
                    currentCache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, to);
                    return true;
                }
            }
            // The foreground notification is raised before the status change so the count is up
            // before any result can lower it.
            if (NetworkUtil.isAvailable()) {
                // Shown only for a download that is queued, whose result takes the count off
                // again.
                showForeground(getNotificationBuilder().setContentText("").build());
                // QUEUED goes through the status listener, which also marks the map as holding
                // unsaved changes.
                currentCache.setStatus(url, CacheItem.Status.QUEUED);
                // Creates the cache directory, parents included, before a path inside it is made.
                // The result of mkdirs is not checked, and it returns false when the directory
                // already exists.
                new File(currentCache.getDirectory()).mkdirs();
                // The new path is stored in the entry first, and the TO_PATH extra below reads it
                // back from the map.
                final String to = currentCache.createFilePath(url);
                currentCache.setPath(url, to);
                final Intent work =
                    new Intent(this, FileDownloader.class);
                work.putExtra("org.example.audioapp.extra.FROM_URI", url);
                work.putExtra(
                    "org.example.audioapp.extra.TO_PATH",
                    currentCache.getFilePath(url)
                );
                work.putExtra("org.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                work.putExtra("org.example.audioapp.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this name back, and FileDownloaderReceiver
                // compares it with currentFile at arrival to decide whether the result belongs to
                // the current map, even if the file has been switched in the meantime.
                work.putExtra(
                    "org.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                    currentFile
                );
                work.putExtra(
                    "org.example.audioapp.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                if (autoplayIntent != null) {
                    work.putExtra(
                        "org.example.audioapp.extra.AUTOPLAY_INTENT",
                        autoplayIntent
                    );
                }
                work.putExtra("org.example.audioapp.extra.OVERWRITE", false);
                final ArrayList<String> unacceptablePrefixes = new ArrayList<>();
                unacceptablePrefixes.add("text/html");
                work.putStringArrayListExtra(
                    "org.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptablePrefixes
                );
                // The URL joins the pending set only after the downloader has been started. The
                // true return means the download was queued, not that it finished.
                startService(work);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * NONE when there is no current map; otherwise whatever the map reports for the key.
     */
    @Override
    public CacheItem.Status getStatus(final String file) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (currentCache != null) {
            status = currentCache.getStatus(file);
        }
        return status;
    }

    /**
     * Empty when there is no current map. download() creates this directory before it asks for a
     * path in it.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Used for deletes reported through deleteListener and for deletes started by
     * deleteCachedFile.
     */
    void broadcastDeleted(final String file, final String path) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", file);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the map's downloaded flag for the key, which hasDownloadedFile, download and
     * deleteCachedFile all check.
     */
    public void setSaved(final String file, final boolean saved) {
        if (currentCache != null) {
            currentCache.setDownloaded(file, saved);
        }
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item failed.
     */
    void broadcastError() {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A load for the file already loading is not started again. loadingFilename is cleared by a
     * LOADED result for the current file, by CANCELLED, FILE_NOT_FOUND and ERROR results for it,
     * and by onDestroy. Starting the queued file clears queuedFile.
     */
    void loadFile(final String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(this.loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("org.example.audioapp.extra.FILENAME", file);
                this.loadingFilename = file;
                startService(intent);
                if (file.equals(queuedFile)) {
                    this.queuedFile = "";
                }
            }
        }
    }

    /**
     * Error with a message, used when a delete fails; FILE carries the URL or key of the item.
     */
    void broadcastErrorFor(final String file, final String errorMessage) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("org.example.audioapp.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The file must not be null. It starts a merge load for another file unless that file was
     * flagged not found or is the current file. loadingFilename is not set here, so the loader
     * receiver tells these results apart by the MERGE_AND_DELETE extra alone.
     */
    public void loadFileIfAvailable(final String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                final SharedPreferences prefs =
                        getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE
                        );
                if (prefs != null) {
                    notFound =
                            prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                if (!file.equals(currentFile)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("org.example.audioapp.extra.FILENAME", file);
                    // The loader receiver reads this extra from the result to choose the
                    // merge-and-delete path instead of the current-file path.
                    intent.putExtra("org.example.audioapp.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The file must not be null; an empty name or the current name changes nothing. Example: going
     * from "" to "a" carries the current entries over to "a". Going from "a" to "b" registers and
     * saves "a", detaches its listeners and switches to "b" without carrying entries. When there
     * is no current map at all, a fresh one is made for "b".
     */
    public void setCurrentFile(final String file) {
        if (file.length() > 0) {
            if (currentCache != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // no previous file: carry the current entries over
                    switchToFile(file, true);
                    return;
                }
                // Registered under the old name first so that the map can still be found as "a"
                // after currentFile moves on.
                registerCache(currentFile, currentCache);
                saveFile(currentFile);
                // The old cache stays registered; it calls back into this service again only
                // once it is current again.
                currentCache.statusListener = null;
                currentCache.deleteListener = null;
            }
            switchToFile(file, false);
        }
    }

    /**
     * A new LocalBinder is made for each bind, each wrapping this same instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    /**
     * The broadcast manager is fetched first because the receivers and every broadcast helper use
     * it. Each receiver is created and registered only when its field is null, so none is
     * registered twice. The saving and loading names start empty, so no save or load counts as
     * running.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced as well, so the service always works on a map of its own
        // with this service's status listener attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                "org.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                "org.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                "org.example.audioapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                "org.example.audioapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                "org.example.audioapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter
                );
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("org.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("org.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("org.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilter
                );
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilter
                );
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(
                "org.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter
                );
            }
        }
    }

    /**
     * Receivers are unregistered first so results that arrive late are not handled. saveIfChanged
     * has to run before currentCache is cleared because it saves that map. Once it is cleared, the
     * API methods return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * False for a null URL and while the pending set is null.
     */
    boolean isPending(final String from) {
        boolean pending = false;
        if (pendingDownloads != null && from != null) {
            pending = pendingDownloads.contains(from);
        }
        return pending;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each start intent must carry an action; an unknown action is ignored. START_NOT_STICKY means
     * the system does not recreate the service after killing it unless start intents are still
     * pending, so no null intent is delivered here.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        String action = intent.getAction();
        if (action.equals("org.example.audioapp.AudioCache.action.START")) {

            // nothing to do, starting the service is enough

        } else if (action.equals("org.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String file =
                    intent.getStringExtra(
                            "org.example.audioapp.extra.FILENAME"
                    );
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
            // gets a null or empty name and startSaving ignores it.
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                file =
                        currentFile;
            }

            final boolean onlyIfChanged =
                    intent.getBooleanExtra(
                            "org.example.audioapp.extra.ONLY_IF_CHANGED",
                            false
                    );

            // Without ONLY_IF_CHANGED the save always starts; with it, only when there are unsaved
            // changes.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(file);
            }

        } else if (action.equals("org.example.audioapp.AudioCache.action.LOAD_CACHE")) {

            String file =
                    intent.getStringExtra("org.example.audioapp.extra.FILENAME");

            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // This is a current-file load, not a merge load. Its LOADED result is applied only if
            // the name still equals currentFile when the result arrives.
            loadFile(file);

        } else if (action.equals("org.example.audioapp.AudioCache.action.SET_ITEM")) {

            // not handled

        } else if (action.equals("org.example.audioapp.AudioCache.action.DOWNLOAD")) {

            // Same path as a direct download() call, including the pending and already-in-cache
            // checks.
            download(
                    intent.getStringExtra("org.example.audioapp.extra.FROM_URI"),
                    intent.getBooleanExtra(
                            "org.example.audioapp.extra.OVERWRITE",
                            false
                    ),
                    intent.getBooleanExtra("org.example.audioapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                            "org.example.audioapp.extra.AUTOPLAY_INTENT"
                    )
            );

        } else if (action.equals("org.example.audioapp.AudioCache.action.DELETE")) {

            deleteCachedFile(
                    intent.getStringExtra("org.example.audioapp.extra.FROM_URI")
            );

        }
        return START_NOT_STICKY;
    }

    /**
     * Shared by cancelled saves and cancelled loads; FILENAME names the cache file concerned.
     */
    void broadcastCancelled(final String filename) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only entries in QUEUED or DOWNLOADING get a cancel request. The downloader's CANCELLED
     * result then sets the status and lowers foregroundCount; nothing changes here directly.
     */
    public void cancelDownload(final String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            final CacheItem.Status status = currentCache.getStatus(url);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                final Intent work =
                    new Intent(
                        "org.example.audioapp.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                    );
                work.putExtra("org.example.audioapp.extra.FROM_URI", url);
                work.putExtra(
                    "org.example.audioapp.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                work.putExtra(
                    "org.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                    this.currentFile
                );
                startService(work);
            }
        }
    }

    /**
     * Returns true when the entry is marked as downloaded and the network is available, even if
     * the file turns out to be missing or the delete later fails. Deletion runs on a
     * FileDeleteTask, so the entry is reset and DELETED is broadcast only in its callback. A file
     * already missing is reset at once, with no broadcast.
     */
    public boolean deleteCachedFile(final String url) {
        boolean found = false;
        if (currentCache != null && url != null && url.length() > 0) {
            if (NetworkUtil.isAvailable()) {
                if (currentCache.isDownloaded(url)) {
                    found = true;
                    final String path = currentCache.getFilePath(url);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // Captured so that the callback updates the map that held the file,
                            // even if currentCache has changed by the time the callback runs.
                            final AudioCacheMap cache = currentCache;
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(final boolean deleted) {
                                            if (deleted) {
                                                // The reset applies to the cache that held the
                                                // file, even when the service is gone by now.
                                                cache.setDownloaded(url, false);
                                                cache.setStatus(url, CacheItem.Status.READY);
                                                broadcastDeleted(url, path);
                                            } else {
                                                broadcastErrorFor(
                                                        url,
                                                        getString(
                                                                R.string.unable_to_delete_file,
                                                                path
                                                        )
                                                );
                                            }
                                        }
                                    }
                            ).execute(path);
                        } else {
                            currentCache.setDownloaded(url, false);
                            currentCache.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public CacheItem getItem(final String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * True when an entry exists for the URL at all; hasDownloadedFile checks the downloaded flag
     * instead.
     */
    public boolean isCached(final String url) {
        boolean found = false;
        if (currentCache != null) {
            found = currentCache.contains(url);
        }
        return found;
    }

    public boolean hasDownloadedFile(final String url) {
        boolean found = false;
        if (currentCache != null) {
            found = currentCache.isDownloaded(url);
        }
        return found;
    }

    public String getFilePath(final String url) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(url);
        }
        return path;
    }

    public String getFileName(final String url) {
        String filename = "";
        if (currentCache != null) {
            filename = currentCache.getFileName(url);
        }
        return filename;
    }

    /**
     * Sent after a current-file load has been applied and after a successful merge, in both cases
     * once lastChangeTime has been moved.
     */
    void broadcastLoaded(final String filename) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status must not be null, since its enum name is what goes into the STATUS extra.
     */
    void broadcastStatusChange(final String url, final CacheItem.Status status) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("org.example.audioapp.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once the downloader reports that it has started on the URL; TO_PATH is the target path
     * it reported.
     */
    void broadcastDownloading(final String url, final String filename) {
        final Intent intent =
                new Intent("org.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", url);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only results whose FILENAME matches savingFilename count, so stale results from other saves
     * are ignored. Each of the three outcomes clears savingFilename so a new save can start, then
     * starts the queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            final String action = intent.getAction();
            if ("org.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename =
                    intent.getStringExtra("org.example.audioapp.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Only a matching SAVED result advances the save stamp, which clears
                    // hasUnsavedChanges for what changed before the save started.
                    lastSaveTime = savingTime;

                    // The saver's result is passed on under this service's own SAVED action, so
                    // listeners need only this service's actions.
                    final Intent savedIntent =
                        new Intent("org.example.audioapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("org.example.audioapp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // The name is cleared before the queued load starts. Clearing queuedFile
                    // afterwards also covers the case where loadFile skipped that file because it
                    // was already loading.
                    savingFilename = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("org.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                    "org.example.audioapp.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("org.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename =
                    intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles load results. A merge load folds another file's map into the current data; a
     * current-file load is adopted only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            final String action = intent.getAction();
            if ("org.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                    intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "org.example.audioapp.extra.MERGE_AND_DELETE",
                            false
                    )) {
                        // Merging happens only for a file other than the current one whose map has
                        // been registered. Example: current "b" with map Mb, then
                        // loadFileIfAvailable("a") and LOADED "a". Mb's entries merge into Ma, Ma
                        // becomes current and is registered as "b", the stored file "a" is
                        // deleted, flagged not found and removed from the registry.
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                final AudioCacheMap cache =
                                        AudioCacheService.findCacheMap(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = cacheStatusListener;
                                        if (cache != currentCache && currentCache != null) {
                                            cache.mergeFrom(currentCache);
                                        }
                                        currentCache = cache;
                                        // The adopted map is registered under the current file's
                                        // name, because it now holds that file's data.
                                        registerCache(currentFile, currentCache);
                                    }
                                    // the merged file is no longer needed
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(final boolean deleted) {
                                                }
                                            }

                                        ).execute(path);
                                    }
                                    markFileNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Moving lastChangeTime makes the merged data count as unsaved, so the
                        // next saveIfChanged writes it under currentFile.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        switchToFile(
                            filename,
                            true
                        );
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // A load counts as a change because entries held before it arrived may
                        // have been merged into the loaded map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("org.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                    "org.example.audioapp.extra.FILENAME"
                );
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (
                "org.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename =
                    intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "org.example.audioapp.extra.MERGE_AND_DELETE",
                        false
                )) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("org.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename =
                    intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (!intent.getBooleanExtra(
                        "org.example.audioapp.extra.MERGE_AND_DELETE",
                        false
                )) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to another cache
     * file. SAVED runs any autoplay and broadcasts DOWNLOADED. All three outcomes lower
     * foregroundCount only for a URL that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            final String action = intent.getAction();
            if ("org.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key =
                    intent.getStringExtra("org.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path =
                        intent.getStringExtra("org.example.audioapp.extra.PATH");
                    final boolean autoplay =
                        intent.getBooleanExtra(
                            "org.example.audioapp.extra.AUTOPLAY",
                            false
                        );
                    if (autoplay) {
                        final PendingIntent pending =
                            intent.getParcelableExtra(
                                "org.example.audioapp.extra.AUTOPLAY_INTENT"
                            );
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (final PendingIntent.CanceledException ce) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // When the URL was also in the current map, the downloader receiver has
                    // already removed it from the pending set and lowered the count, so here it is
                    // only broadcast. Otherwise the removal and the release happen here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(
                            key,
                            path
                        );
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(
                            key,
                            path
                        );
                    }
                }
            } else if ("org.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("org.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("org.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("org.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * forCurrent is worked out once per broadcast from the cache file name the download was
     * started with and currentFile at arrival. Each branch acts on a URL when forCurrent is true
     * or when the current map holds an entry for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            final String action = intent.getAction();
            final String downloadCacheFilename =
                intent.getStringExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrent =
                (downloadCacheFilename != null && downloadCacheFilename.equals(currentFile));
            if ("org.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url =
                    intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The URL is added to the pending set here as well, so isPending holds for it
                    // until a result removes it.
                    if (forCurrent ||
                            currentCache.contains(url)) {
                        final String to =
                            intent.getStringExtra("org.example.audioapp.extra.TO_PATH");
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);
                        AudioCacheService.this.broadcastDownloading(url, to);
                    }
                }
            }
            // A plain if rather than else if; the actions differ, so only one branch runs per
            // broadcast.
            if ("org.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url =
                    intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrent ||
                            currentCache.contains(url)) {
                        final String to =
                            intent.getStringExtra("org.example.audioapp.extra.TO_PATH");

                        // The downloaded flag is set before the status change, so a listener that
                        // reacts to DOWNLOADED already sees the flag.
                        currentCache.setDownloaded(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay =
                            intent.getBooleanExtra(
                                "org.example.audioapp.extra.AUTOPLAY",
                                false
                            );
                        if (autoplay) {
                            final PendingIntent pending =
                                intent.getParcelableExtra(
                                    "org.example.audioapp.extra.AUTOPLAY_INTENT"
                                );
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (final PendingIntent.CanceledException ce) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Decided before the URL leaves the pending set, since isPending would
                        // return false afterwards.
                        boolean releaseForeground =
                            (forCurrent ||
                                isPending(url));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(
                            url,
                            to
                        );
                        if (releaseForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        final String to =
                            intent.getStringExtra("org.example.audioapp.extra.TO_PATH");
                        // The updater is started only with a cache file name, a URL and a path,
                        // all non-empty.
                        if (downloadCacheFilename != null && !downloadCacheFilename.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            final Intent work =
                                new Intent(
                                    "org.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                                );
                            if (intent != null) {
                                // All extras from the downloader are copied, AUTOPLAY and
                                // AUTOPLAY_INTENT included, which is how autoplay reaches the
                                // updater's SAVED handling. The three extras set below replace any
                                // copied values under the same keys.
                                work.putExtras(intent.getExtras());
                            }
                            work.putExtra(
                                "org.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                                downloadCacheFilename
                            );
                            work.putExtra("org.example.audioapp.extra.KEY", url);
                            work.putExtra("org.example.audioapp.extra.PATH", to);
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                work
                            );
                        }
                    }
                }
            } else if ("org.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra(
                    "org.example.audioapp.extra.FROM_URI"
                );

                if (url != null && url.length() > 0) {
                    if (forCurrent ||
                            currentCache.contains(url)) {
                        // Both counts default to 0 when the extras are missing.
                        final long downloadedBytes = intent.getLongExtra(
                            "org.example.audioapp.extra.PROGRESS_BYTES",
                            0
                        );
                        final long totalBytes =
                            intent.getLongExtra(
                                "org.example.audioapp.extra.TOTAL_BYTES",
                                0
                            );
                        final String to = intent.getStringExtra(
                            "org.example.audioapp.extra.TO_PATH"
                        );
                        // Takes the text after the last '/', or after the last '\\' when there is
                        // no '/'. Example: "/files/audio/track.mp3" gives "track.mp3". A path with
                        // neither separator is used whole, and a null path leaves the text empty.
                        String filename = "";
                        if (to != null) {
                            int i = to.lastIndexOf('/');
                            if (i < 0) {
                                i = to.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = to.substring(i + 1);
                            } else {
                                filename = to;
                            }
                        }

                        final NotificationCompat.Builder builder =
                            getNotificationBuilder();
                        // The (int) casts keep only the low 32 bits, so counts up to 2^31-1 bytes
                        // pass through unchanged.
                        final Notification notification =
                            builder
                                .setContentText(filename)
                                .setProgress(
                                    (int) totalBytes,
                                    (int) downloadedBytes,
                                    false
                                )
                                .build();

                        // Using the id given to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                        );
                    }
                }
            } else if ("org.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra(
                    "org.example.audioapp.extra.FROM_URI"
                );
                if (url != null && url.length() > 0) {
                    if (forCurrent ||
                            currentCache.contains(url)) {
                        // The entry is set to CANCELLED whenever this branch runs. The pending
                        // entry and the foreground count are released only for a current-file or
                        // pending URL.
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (forCurrent ||
                                isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("org.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra(
                    "org.example.audioapp.extra.FROM_URI"
                );
                if (url != null && url.length() > 0) {
                    if (forCurrent ||
                            currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        final String error =
                            intent.getStringExtra(
                                "org.example.audioapp.extra.ERROR_MESSAGE"
                            );
                        // A non-empty downloader message is forwarded in the ERROR_MESSAGE extra,
                        // for the URL in FILE. Otherwise a plain ERROR with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            final Intent errorIntent =
                                    new Intent("org.example.audioapp.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("org.example.audioapp.extra.FILE", url);
                            errorIntent.putExtra("org.example.audioapp.extra.ERROR_MESSAGE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The same release as for a cancel: the URL leaves the pending set and the
                        // foreground ends once the count reaches zero.
                        if (forCurrent ||
                                isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

}
