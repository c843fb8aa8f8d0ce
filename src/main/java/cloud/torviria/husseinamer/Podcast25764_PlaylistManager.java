/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents from createLoadIntent and createExpandIntent or carrying the save and cancel
 * actions. Each step records a PlaylistStatus in the volatile status field and, through setStatus,
 * in a private preferences file, so the static readStatus and is... checks can report progress
 * without a reference to the service. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. The static currentPlaylist links the actions: a successful
 * load or expand replaces it, and expand and save read it, so both need a prior load or
 * setCurrentPlaylist call. Cancel is acted on in onStartCommand on the main thread, which flags
 * the PlaylistFile or PlaylistExpander the worker is using.
 */
package cloud.torviria.husseinamer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.husseinamer.Playlist.PlaylistExpander;
import cloud.torviria.husseinamer.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25764_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and the broadcast actions; getActionPrefix exposes it so
     * receivers can match the broadcasts. Extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.example.podcastapp.Podcast25764.PlaylistManager.";
    /**
     * Name of the preferences file where setStatus persists the status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.example.podcastapp.Podcast25764.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.podcastapp.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Shared across service instances and callers through getCurrentPlaylist and
     * setCurrentPlaylist; expand and save operate on whatever it holds when their intent runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the object the worker
     * created and can mark it CANCELLED mid-operation.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ever set, to true, by a cancel intent in onStartCommand; nothing shown clears it, so it
     * holds for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast25764_PlaylistManager() {
        super("Podcast25764_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, which tests the age only when the
     * limit is above 0; the 24-hour default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,  context, Podcast25764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist with the tracks of the four string arrays. With
     * saveAfterExpanding, the result is then saved to filename.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId,
                                     int titlesResId, int descriptionsResId, int trackTypesResId,
                                     boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Podcast25764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Returns null on cancel, file failure, a stale file or an I/O error, and sets FRESH and tells
     * AudioService only on success. For a stale file: limit 86,400,000 ms (24 h) and a timestamp
     * 25 h old gives an age of 90,000,000, which exceeds the limit, so status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before loading so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(Podcast25764_PlaylistManager.this, filename);

                // Returns without changing status, so the caller still sees LOADING unless it
                // detects a cancel.
                if (playlistFile.isCancelled() || playlistFile.state == PlaylistFile.FileState.FAILED) {
                    return null;
                }

                long playListAgeMillis = now - playlistFile.timestamp;

                if (maxFileAgeMillis > 0) {
                    // A negative age means the stored timestamp is in the future; it is treated as
                    // stale too.
                    if (playListAgeMillis < 0 || playListAgeMillis > maxFileAgeMillis) {
                        // The file is older than the max file age.
                        // Don't load it and return the stale status;
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = new Playlist(playlistFile, Podcast25764_PlaylistManager.this);

                if (playlist != null) {
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent assigns
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any ContextWrapper can query it; an absent key gives UNKNOWN.
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String statusStr = prefs.contains("STATUS") ? prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast25764_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist ends in ERROR_SAVING and an error broadcast
     * before any file is touched; otherwise status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a cancel can reach it; onDestroy leaves it alone while status is
        // SAVING.
        playlistFile = new PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this to report the
     * right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers and onHandleIntent all send through this instance, so it must
        // exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Do not cancel when saving.
            if (playlistFile != null && (playlistFile.state == PlaylistFile.FileState.PENDING
                    || playlistFile.state == PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the file above.
        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String filename;
        long maxFileAgeMillis;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the extra is
                // missing.
                maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxFileAgeMillis);

                // A cancel wins over a loaded playlist: it is then neither made current nor
                // announced as loaded.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so a receiver calling getCurrentPlaylist gets this
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                    // file failed or was cancelled inside loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Use the current playlist, set in the static member variable.
                playlist = currentPlaylist;

                // Only the current playlist is expanded.
                // Do not attempt to load the playlist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                boolean saveAfterExpand = false;
                // A missing extra yields 0, which names no resource, so getStringArray below would
                // throw Resources.NotFoundException; callers must supply all four IDs.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // "".equals(null) is false, so a null filename passes here and savePlaylist then
                // rejects it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpand = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The new playlist keeps the current one's id, title, author, image URL,
                        // description and link, with the tracks from the four arrays added before
                        // build.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist
                            .title);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray
                                    (descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.author =
                                playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;

                            playlist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Checked after build, since a cancel from onStartCommand can land while tracks
                // are being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is handed the expanded playlist, which replaces
                    // currentPlaylist a few lines below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers of the expanded broadcast read the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the expanded broadcast, so status goes EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(Podcast25764_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Called on the main thread for every start request before the intent is queued, so a cancel
     * reaches work already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
