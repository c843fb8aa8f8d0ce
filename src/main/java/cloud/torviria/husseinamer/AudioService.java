package cloud.torviria.husseinamer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the current playlist with a MediaPlayer. A downloadable
 * item that the audio cache holds as downloaded plays from the cached file, any other
 * downloadable or stream-only item streams from its URL, and a local item plays from its uri as
 * given. Each state change is sent as a STATE_CHANGED local broadcast, and the playlist's state
 * and current index follow the service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_START = "cloud.torviria.husseinamer.audio.action.START";
    private static final String ACTION_PLAY = "cloud.torviria.husseinamer.audio.action.PLAY";
    private static final String ACTION_PAUSE = "cloud.torviria.husseinamer.audio.action.PAUSE";
    private static final String ACTION_STOP = "cloud.torviria.husseinamer.audio.action.STOP";

    private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.husseinamer.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.husseinamer.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.husseinamer.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "cloud.torviria.husseinamer.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "cloud.torviria.husseinamer.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.husseinamer.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "cloud.torviria.husseinamer.extra.SEEK_TO";
    private static final String EXTRA_STATE = "cloud.torviria.husseinamer.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.husseinamer.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "cloud.torviria.husseinamer.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "cloud.torviria.husseinamer.extra.SEEK_POSITION";

    /**
     * The running instance, so the playlist manager's static calls can reach it. Null while no
     * service exists.
     */
    private static volatile AudioService instance;

    /**
     * Kept across starts: a START or PLAY without PLAYER_TYPE keeps the last value.
     */
    public int requestedPlayerType;
    public PlaybackState state = PlaybackState.Stopped;
    /**
     * The index in the playlist of the track being played, or last played; -1 when none.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Guards every player call that needs a prepared player. player is non-null whenever this is
     * true.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean cached;
    private boolean autoStart;
    /**
     * Set by each prepare and cleared by a pause during preparation. Together with autoStart, it
     * decides whether onPrepared starts playback.
     */
    private boolean startWhenPrepared;
    /**
     * Where onPrepared seeks to, in ms.
     */
    private int pendingSeek;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * True from bindService until the cache connection reports. A PLAY of a downloadable item
     * waits in pendingPlay meanwhile, so a downloaded file is not streamed by mistake.
     */
    private boolean cacheBindPending;
    private boolean cacheBound;
    private Intent pendingPlay;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null binder means there is no cache, and every downloadable item streams.
            audioCacheService = binder != null ?
                    (AudioCacheService) ((LocalBinder) binder).serviceReference.get() : null;
            // Also runs for a null binder, so a PLAY waiting for the cache is still played.
            onCacheReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBindPending is already false, so later PLAYs of downloadable items stream from
            // their URLs.
            audioCacheService = null;
        }
    };

    /**
     * Called by the playlist manager on its worker thread after loading a list. When the running
     * service plays the same list from another instance, the loaded instance takes over its
     * current track and state, and its items the durations the player has learned, so screens
     * showing the loaded list agree with the player.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = instance;
        // The same instance needs no update.
        if (service != null && loaded != null && service.playlist != null
                && service.playlist != loaded && service.playlist.isSamePlaylist(loaded)) {
            // indexOfItem gives -1 when the loaded list lacks the track, or when nothing is
            // current.
            loaded.setCurrentIndex(indexOfItem(loaded, service.getPlaylistItem()));
            loaded.state = service.state;
            for (int i = 0; i < loaded.size(); i++) {
                final int index = indexOfItem(service.playlist, loaded.getItem(i));
                // Only known durations, those above 0, are copied, so a duration the loaded list
                // already has is never overwritten with 0.
                if (index != -1 && service.playlist.getItem(index).duration > 0) {
                    loaded.getItem(i).duration = service.playlist.getItem(index).duration;
                }
            }
        }
    }

    /**
     * Called by the playlist manager with the expanded list, which becomes its current list right
     * after. A service holding the same list takes the expanded one over as onPlaylistLoaded does,
     * unless it is playing a track that the expanded list lacks, so its new tracks can be played.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        final AudioService service = instance;
        if (service != null && service.playlist != null
                && service.playlist.isSamePlaylist(expanded)) {
            // Runs first, so the check below sees expanded's current index taken over from the
            // service.
            onPlaylistLoaded(expanded);
            // -1 means the expanded list lacks the current track. A service that is not stopped
            // then keeps its old list.
            if (expanded.getCurrentIndex() != -1 || service.state == PlaybackState.Stopped) {
                service.playlist = expanded;
                service.currentTrackIndex = expanded.getCurrentIndex();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final Intent cacheIntent = new Intent("org.example.audioapp.AudioCache.action.START", null,
                this, AudioCacheService.class);
        // If the bind fails, cacheBindPending stays false and PLAYs are never held back;
        // downloadable items then stream.
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        cacheBindPending = cacheBound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on every bind.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;

        if (ACTION_START.equals(action)) {
            // START only records the player type; nothing plays.
            requestedPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, requestedPlayerType);
        } else if (ACTION_PLAY.equals(action)) {
            // Only the latest PLAY waits; a later one replaces an earlier one.
            if (cacheBindPending && needsCache(intent)) {
                pendingPlay = intent;
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Drops a PLAY that is waiting for the cache, so it cannot start after the STOP.
            pendingPlay = null;
            stop();
            stopSelf();
        }

        // The service is not restarted if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // Runs before the cache is unbound, so the cache still records STOPPED for the item.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        audioCacheService = null;
        // Leaves in place the reference of any newer instance that has already set itself.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A different list stops what is playing and takes the list's own current index. Another
     * instance of the list being played takes over the current track and state instead, as long
     * as it holds that track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && playlist.isSamePlaylist(newPlaylist)) {
            // getPlaylistItem still reads the old list at this point.
            final int index = indexOfItem(newPlaylist, getPlaylistItem());
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                newPlaylist.state = state;
                playlist = newPlaylist;
                currentTrackIndex = index;
                return;
            }
        }
        // stop records STOPPED for the old list's item before the list is replaced.
        stop();
        playlist = newPlaylist;
        currentTrackIndex = newPlaylist != null ? newPlaylist.getCurrentIndex() : -1;
        if (newPlaylist != null) {
            newPlaylist.state = state;
        }
    }

    public int getRequestedPlayerType() {
        return requestedPlayerType;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The item being played, or last played. An empty item (uri "") when there is none, so callers
     * can read its uri.
     */
    public AudioItem getCurrentItem() {
        final AudioItem item = getPlaylistItem();
        // A new empty item on every call; it belongs to no playlist.
        return item != null ? item : new AudioItem("", "", "", "");
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the player holds a prepared track, playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the current track is played from its URL.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True while the current track is played from the audio cache's downloaded file.
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track, or sets where a preparing track starts, and then broadcasts
     * POSITION_CHANGED. Does nothing while stopped.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else if (state == PlaybackState.Preparing) {
            // Replaces any earlier pending seek.
            pendingSeek = ms;
        } else {
            return;
        }
        // The broadcast carries the requested ms, not the position the player ends up at.
        broadcastPosition(ms);
    }

    /**
     * When true, a prepared track starts playing at once.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        final AudioItem item = getPlaylistItem();
        if (item != null && mp.getDuration() > 0) {
            // Converts ms to seconds; for example, 183500 ms gives 183.
            item.duration = mp.getDuration() / 1000;
        }
        // 0 is skipped, since a newly prepared track already starts at the beginning.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;

        // autoStart stays set across tracks, while startWhenPrepared applies to one preparation.
        if (autoStart || startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset before Stopped, so the state broadcast sees no prepared track.
        resetPlayer();
        setState(PlaybackState.Stopped);
        // The service ends after a track completes; it never moves on to the next track.
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void onCacheReady() {
        cacheBindPending = false;
        if (pendingPlay != null) {
            final Intent intent = pendingPlay;
            pendingPlay = null;
            play(intent);
        }
    }

    /**
     * Only a downloadable item asks the cache where it plays from.
     */
    private boolean needsCache(Intent intent) {
        // Before a playlist is set, the manager's current list is checked, because play would use
        // that list.
        final Playlist list = playlist != null ? playlist : Podcast25764_PlaylistManager.getCurrentPlaylist();
        final AudioItem item = list != null ?
                list.getItem(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex)) : null;
        return item != null && item.isDownloadable();
    }

    /**
     * Without TRACK_INDEX the current track plays. The paused current track resumes; a track
     * that is already playing or preparing just keeps going; any other track is prepared from the
     * start position SEEK_TO.
     */
    private void play(Intent intent) {
        requestedPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, requestedPlayerType);
        if (playlist == null) {
            setPlaylist(Podcast25764_PlaylistManager.getCurrentPlaylist());
        }
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        // An invalid index is dropped without any broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        if (index == currentTrackIndex && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                // Without SEEK_TO, the paused position is kept.
                if (intent.hasExtra(EXTRA_SEEK_TO)) {
                    player.seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
                }
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Preparing) {
                // A PLAY during preparation undoes an earlier pause, so the track starts once
                // prepared.
                startWhenPrepared = true;
            }
            return;
        }

        prepare(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    private void prepare(int index, int seekTo) {
        // Runs before the index changes, because setCacheStatus marks the item at the current
        // index.
        if (index != currentTrackIndex && state == PlaybackState.Playing) {
            setCacheStatus(CacheItem.Status.STOPPED);
        }
        resetPlayer();

        final boolean trackChanged = index != currentTrackIndex;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        if (trackChanged) {
            final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(intent);
        }

        final AudioItem item = playlist.getItem(index);
        String source = item.uri;
        // With no cache, or no downloaded file for the item, the item plays from its URL.
        if (item.isDownloadable() && audioCacheService != null
                && audioCacheService.hasDownloadedFile(item.uri)) {
            source = audioCacheService.getFilePath(item.uri);
            cached = true;
        } else if (!item.isLocal()) {
            streaming = true;
        }
        pendingSeek = seekTo;
        // After a PLAY, the track always starts once prepared, even when autoStart is false.
        startWhenPrepared = true;

        // Preparing is set before the data source, so a PAUSE in the meantime keeps the track
        // paused. The cache status is not changed for Preparing.
        setState(PlaybackState.Preparing);
        try {
            // One player serves the whole service life and is reset between tracks.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
            }
            player.setDataSource(this, Uri.parse(source));
            // Asynchronous: onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // Every setup failure takes the same path as a playback error.
            fail();
        } catch (IllegalArgumentException e) {
            fail();
        } catch (IllegalStateException e) {
            fail();
        } catch (SecurityException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            // The track then stays paused once prepared.
            autoStart = false;
            startWhenPrepared = false;
        }
    }

    private void stop() {
        if (state == PlaybackState.Stopped) {
            return;
        }
        // MediaPlayer does not allow stop while it is still preparing; in that case the reset
        // below is enough.
        if (prepared) {
            player.stop();
        }
        resetPlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * ERROR, then Stopped; the cache keeps ERROR as the item's status, so the screen still shows
     * the error once stopped.
     */
    private void fail() {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent first, so receivers hear of the error before the Stopped state.
        broadcastManager.sendBroadcast(intent);

        resetPlayer();
        setState(PlaybackState.Stopped);
        // Comes after Stopped, so ERROR replaces the STOPPED that setState recorded.
        setCacheStatus(CacheItem.Status.ERROR);
        stopSelf();
    }

    private void resetPlayer() {
        if (player != null) {
            // reset returns the player to idle, so setDataSource can be called again.
            player.reset();
        }
        prepared = false;
        streaming = false;
        cached = false;
        pendingSeek = 0;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == PlaybackState.Playing) {
            // streaming is read here, so prepare must set it before the track can reach Playing.
            setCacheStatus(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        } else if (newState == PlaybackState.Paused) {
            setCacheStatus(CacheItem.Status.PAUSED);
        } else if (newState == PlaybackState.Stopped) {
            setCacheStatus(CacheItem.Status.STOPPED);
        }

        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, requestedPlayerType);
        // The item is written into the broadcast as a Parcelable.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the audio cache's status of the item being played in step with the player.
     */
    private void setCacheStatus(CacheItem.Status status) {
        final AudioItem item = getPlaylistItem();
        if (audioCacheService != null && item != null) {
            // The cache is keyed by the item's uri.
            audioCacheService.setStatus(item.uri, status);
        }
    }

    private void broadcastPosition(int ms) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(intent);
    }

    private AudioItem getPlaylistItem() {
        return playlist != null ? playlist.getItem(currentTrackIndex) : null;
    }

    private static int indexOfItem(Playlist list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            // The first match by uri wins, so duplicate uris resolve to the earliest index. A null
            // item never matches.
            if (list.getItem(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }
}
