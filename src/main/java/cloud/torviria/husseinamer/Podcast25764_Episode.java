/*
 * Shows one podcast episode from the playlist supplied by Podcast25764_PlaylistManager and lets
 * the user play, pause, stop, rewind, seek, download, cancel, delete and share it. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of it, so the service references and receivers are only live between those two calls.
 * showTrack is the central path: it records trackIndex, fills the header views, restores the
 * stored position from the cache service, and refreshes menus and play/pause state. Commands reach
 * AudioService as intents sent with startService, and the receivers carry state, position and
 * download changes back into the seek bar, status text and menu items.
 */
package cloud.torviria.husseinamer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most behavior hangs off AndromoActivity hooks overridden below (toolbar, parent navigation,
 * options menu, analytics), with state kept in fields that the lifecycle callbacks fill and clear.
 */
public class Podcast25764_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int DOWNLOAD_AND_PLAY = 11;
    /**
     * The ids 11 to 19 must stay distinct from each other, because addContextItem adds an id only
     * when the menu does not already hold it, and onContextItemSelected switches on them.
     */
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    // Configuration values
    int parentIndex = -1;
    /**
     * Static and only read in this class, at the options menu and context menu checks, so those
     * checks see downloads as allowed.
     */
    private static boolean downloadsEnabled = true;

    // Related to the menu item in the toolbar
    private MenuItem gotoCurrentTrackItem,
            downloadItem,
            cancelDownloadItem,
            deleteItem;

    // UI elements
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Drives the blinking of the current-time text through the Runnable built in onCreate;
     * statusBlinkVisible holds the visibility that the next tick will apply.
     */
    private BlinkTimer blinker;
    private boolean statusBlinkVisible;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private View buttonsView;
    private ProgressBar downloadProgress;

    // Audio service variables
    private Playlist playlist;
    /**
     * Index of the displayed item in playlist, -1 until showTrack accepts an index. It is saved
     * under "Track" and compared with the service's currentTrackIndex to decide whether this
     * screen shows the track that is playing.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Bound becomes true only once onServiceConnected receives a live service, while requested is
     * set just before bindService, so onStart does not bind a second time while a connection is
     * still pending. onStop clears both flags.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * Same pairing as the audio flags: requested guards against a second start and bind in
     * onStart, and bound records a completed connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    // Other variables
    private LocalBroadcastManager broadcastManager;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Posts the delayed status restore that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    private boolean shareEnabled = true;
    /**
     * STREAM until onStart reads the preferred mode from PodcastPreferences; the play button and
     * the PLAY context item pass it to playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Starting tint for the controls; applyToolbarColor overwrites it with the swatch accent or
     * the toolbar theme's text color.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;


    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // The same string array is scanned in onCreate to find parentIndex for this activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int accentColor) {
        // A darkColor of -1 means no swatch color was produced, so the control and header
        // backgrounds keep their layout colors.
        if (darkColor != -1) {
            toolbarColor = darkColor;

            // Music controls
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            // Info part
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Runs even when darkColor is -1, so the controls are tinted either from the given accent
        // or, when that is -1 too, from the toolbar theme.
        applyToolbarColor(accentColor);

    }

    // Tints the player controls and texts; -1 means take the color from the toolbar theme
    private void applyToolbarColor(int color) {
        // If the theme attribute resolves to 0, accentColor keeps its previous value, so the views
        // are tinted with whatever color was last applied, the field default on the first call.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Each lookup is null-checked because these views come from the controls layout inflated
        // into a ViewStub in onCreate, and the method also runs from onToolbarSwatchReady.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered on this local broadcast manager in onStart and removed from it
        // in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast25764_activity_title);

        // Initialize Click listeners
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();

        // Initialize ServiceConnections
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName comp, IBinder binder) {
                // If the binder's reference yields null the connection is ignored and
                // audioServiceBound stays false, so later calls see no service.
                audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                if (audioService == null) {
                    return;
                }

                audioServiceBound = true;

                // Update the seek bar now that the service is available
                setupSeekBar();

                if (playlist != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();

                    // If the audio service playlist is empty, then set it
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 matches the PLAYER_TYPE extra on every intent this
                        // activity sends and the value the STATE_CHANGED receiver requires before
                        // reacting.
                        audioService.requestedPlayerType = 2;
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // The service already holds this playlist, so use its instance
                        playlist = audioServicePlaylist;
                    } else {
                        // We only set the new playlist if playback isn't going on right now,
                        // no matter what's playing
                        final AudioService.PlaybackState uiState = audioServicePlaylist.state;
                        // Example: if the service is Playing another playlist, the activity keeps
                        // its own playlist without handing it over; a later playTrack call gives
                        // it to the service anyway.
                        if (uiState != AudioService.PlaybackState.Preparing &&
                                uiState != AudioService.PlaybackState.Playing &&
                                uiState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.requestedPlayerType = 2;
                        }
                    }

                    // Options menu visibility reads audioService, so it is rebuilt now that the
                    // field is set.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on the displayed track and its item matches,
                    // blinking of the current time is stopped so the paused position reads
                    // steadily.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem uiItem = playlist.getCurrentItem();
                        if (uiItem != null &&
                                uiItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // If the current playlist is null, AudioService may have a valid playlist
                    // in a paused state.
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null
                            && audioServicePlaylist.size() > 0
                            && audioService.getRequestedPlayerType() == 2) {
                        // The service's playlist is adopted only when it was registered for this
                        // activity: its className must equal this class name, or this class name
                        // must contain its simpleName. showTrack then displays the service's
                        // current index.
                        final String activityClass = Podcast25764_Episode.this.getClass().getName();
                        if (activityClass.equals(audioServicePlaylist.className) || activityClass.contains(audioServicePlaylist.simpleName)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName comp) {
                // Android calls this when the service connection is lost, not on unbindService, so
                // onStop clears the same fields itself.
                audioServiceBound = false;
                audioService = null;
            }
        };

        // Unlike the audio connection, cacheServiceBound is set even when the reference is null;
        // every use of audioCacheService still checks for null.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName comp, IBinder binder) {
                audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                if (audioCacheService != null) {
                    // The same two cache files are loaded in onStart when the service is already
                    // bound, so both paths leave the service pointing at the same data.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadFileIfAvailable("Podcast25764_cache.dat");

                    if (playlist != null) {
                        final AudioItem uiItem = playlist.getItem(trackIndex);
                        if (uiItem != null) {
                            refreshCacheStatus(uiItem.uri);

                            // If we're playing the current track, do not restore
                            // from the audio cache since the audio service has priority
                            boolean playingCurrentTrack = false;
                            if (audioService != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                                    playingCurrentTrack = true;
                                }
                            }
                            if (!playingCurrentTrack) {
                                restoreSavedProgress(uiItem.uri);
                            }
                        }

                        // Runs only when a playlist exists; otherwise the download items keep
                        // their state until onPrepareOptionsMenu runs.
                        refreshMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName comp) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };

        // Blinks the current time
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentText != null) {
                    timeCurrentText.setVisibility(
                            statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    statusBlinkVisible = !statusBlinkVisible;
                }
            }
        });

        // Configure the UI
        ViewStub podcastStub = findViewById(R.id.music_controls);
        if (podcastStub != null) {
            podcastStub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id set in its
            // own layout.
            podcastStub.setInflatedId(-1);

            View podcastView = podcastStub.inflate();
            if (podcastView == null) {
                podcastStub.setVisibility(View.GONE);
            }
        }

        // Install listeners for play and pause buttons ...
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find the index of this activity in the parent class list
        if (parentIndex == -1) {
            // Scans each listed array for the entry that, prefixed with the package name and a
            // dot, equals the activity's qualified name; for example "Podcast25764" becomes
            // "cloud.torviria.husseinamer.Podcast25764" and matches. The labeled break leaves both
            // loops at the first match, and parentIndex stays -1 if none matches.
            int[] parentClassArrays = new int[]{
                    R.array.activity_000_classes,
            };

            arraySearch:
            for (int arrayIndex = 0; arrayIndex < parentClassArrays.length; arrayIndex++) {
                int arrayResId = parentClassArrays[arrayIndex];
                String[] resourceArray = getResources().getStringArray(arrayResId);
                String pkg = getPackageName();
                String prefix = pkg + ".";
                for (int i = 0, size = resourceArray.length; i < size; i++) {
                    String item = resourceArray[i];
                    if ("cloud.torviria.husseinamer.Podcast25764".equals(prefix + item)) {
                        parentIndex = i;
                        break arraySearch;
                    }
                }
            }
        }

        // A missing "Track" key reads as 0. While playlist is still null here, trackIndex is only
        // kept, and onStart shows it after fetching the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25764_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // Support device volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default control color
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Called through the AndromoActivity override, so the activity's layout is
        // audio_episode_main.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four cached items let refreshMenuItems and updateMenuVisibility toggle visibility
        // without a Menu reference; they stay null until this runs, and every user checks for
        // null.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get items that exist
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item is forced into the toolbar with its own icon; with
        // sharing off it is removed so onOptionsItemSelected never sees it.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "goto current track" item
        if (gotoCurrentTrackItem != null) {
            // Default to false
            boolean visible = false;

            // For the option to be visible, we should have a valid player to show it for, have
            // a valid current track and the displayed track must not be the current track
            if (playlist != null && audioService != null) {
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                visible = playingPlaylist && currentIndex != -1 && currentIndex != trackIndex;
            }

            gotoCurrentTrackItem.setVisible(visible);
        }

        // Download shows only for a downloadable item not yet downloaded whose cache status allows
        // a start; cancel shows while queued or downloading; delete shows only when a downloaded
        // copy exists. Example: status QUEUED hides download and shows cancel.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            final String fromUri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);

            final boolean isDownloadable = (audioItem != null &&
                    audioItem.isDownloadable() &&
                    !audioCacheService.hasDownloadedFile(fromUri));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasDownloadedFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // All three download items are hidden when the cache service is unbound or there is no
        // playlist, because their status cannot be read.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so this screen cannot
                // stop playback that another playlist started.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("cloud.torviria.husseinamer.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                // We must start the audio cache service if it's not running yet.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    // When unbound, the request goes out as a DOWNLOAD intent carrying the same
                    // uri and autoplay false; startService also starts the cache service if it is
                    // not running.
                    intent = new Intent("org.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("org.example.audioapp.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("org.example.audioapp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("org.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("org.example.audioapp.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel is applied only while the cache service is bound; without a binding the
                // selection does nothing but is still consumed.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    // Store the new position without waiting for a positionChanged event
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem itm = playlist.getCurrentItem();
                        if (itm != null) {
                            audioCacheService.setProgress(itm.uri, 0);
                        }
                    }
                    // If we're currently looking at the current track, we want to
                    // update the progress bar to show we've rewinded the player
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // Builds the shared line as the title, then a parenthesized list of whichever of
                // subtitle, artist and formatted date are non-empty, then the uri. Example: title
                // T, artist A and a parseable date D give "T (A, D) U" for uri U. A date that
                // fails to parse is left out.
                String shareText = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String title = playlistItem.title;
                        String subtitle = playlistItem.subtitle;
                        String artist = playlistItem.artist;
                        String pubDate = playlistItem.pubDate;
                        String link = playlistItem.uri;
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasSubtitle || hasArtist || hasDate) {
                            title += " (";
                            Date date;
                            if (hasSubtitle) {
                                title += subtitle;
                                if (hasArtist) {
                                    title += ", " + artist;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }

                        title += " ";

                        shareText = title;
                        shareText += link;
                    }
                    // Without a playlist the activity title is shared instead; the chosen text is
                    // passed as the argument of the listening_to string.
                    shareTitle = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));

                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Reuses this instance for a new episode request: setIntent keeps the new extras for
        // onStart, the manager's playlist replaces the current one only when it is non-null, and a
        // TRACK_INDEX of -1 or a missing extra leaves the displayed track unchanged.
        if (newIntent != null) {
            setIntent(newIntent);

            final Playlist newPlaylist = Podcast25764_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreate to reopen the same episode after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager is asked only when no playlist is held, so one adopted from the service or
        // from onNewIntent survives a stop and start.
        if (playlist == null) {
            playlist = Podcast25764_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackPosition = trackIndex;
            // A known trackIndex from a restore or an earlier showTrack wins over the launch
            // intent's TRACK_INDEX.
            if (trackPosition != -1) {
                showTrack(trackPosition);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackPosition != -1) {
                        showTrack(trackPosition);
                    }
                }
            }
        }

        // Re-read on each start, so a preference changed on the settings screen applies when the
        // user returns here.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            // BIND_AUTO_CREATE creates the service for the binding, but without startService it is
            // not started; playback intents later start it through startAndBindAudio.
            Intent serviceIntent = new Intent("cloud.torviria.husseinamer.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("cloud.torviria.husseinamer.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            // Make sure the cache service is started and bound only once
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("org.example.audioapp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // queued downloads are not tied to this screen.
            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // The service is already bound, reload the cache files
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadFileIfAvailable("Podcast25764_cache.dat");
                }
            }
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.husseinamer.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.husseinamer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.husseinamer.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.husseinamer.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.husseinamer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audioapp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.DELETED");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.ERROR");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.LOADED");
            filter.addAction("org.example.audioapp.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns early while audioService is null, so after a fresh bind the real setup happens
        // in the audio connection's onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to save pending changes before the binding is dropped below;
        // audioCacheService may be null here.
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);

        // Both flags are cleared with the unbind so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // progressUpdater returns early when seekBar is null, so clearing it ends the one-second
        // refresh loop; statusText is looked up again by the status helpers when next needed.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container used in onCreate.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist the menu shows only its header, since every item
        // depends on the file's cache status.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        boolean isDownloadable = item != null && item.isDownloadable();
        if (!isDownloadable || audioCacheService.hasDownloadedFile(getCurrentFile())) {
            // Already downloaded or not downloadable at all
            if (audioService == null) {
                // With no service, isPlayingCurrentTrack returns false, so PLAY is offered
                // whenever the service is unbound.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, Podcast25764_Episode.PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Example: if the displayed track is playing the menu gets PAUSE and STOP but not
                // PLAY; if it is paused it gets PLAY and STOP.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, Podcast25764_Episode.PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextItem(menu, Podcast25764_Episode.PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, Podcast25764_Episode.STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // The file is not yet downloaded
            if (downloadsEnabled && canStartDownload(getCurrentFile())) {
                addContextItem(menu, Podcast25764_Episode.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addContextItem(menu, Podcast25764_Episode.DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addContextItem(menu, Podcast25764_Episode.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // STREAM is offered only while the file is not streaming, downloading, downloaded,
            // playing or paused.
            if (canPlay(getCurrentFile())) {
                addContextItem(menu, Podcast25764_Episode.STREAM, R.string.audio_context_menu_stream);
            }
            // audioService is not checked in this branch on its own; isPlayingCurrentTrack returns
            // false when it is null, so isPlaying is never reached without a service.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addContextItem(menu, Podcast25764_Episode.PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextItem(menu, Podcast25764_Episode.STOP, R.string.audio_context_menu_stop);
            }
        }
        // REWIND follows the seek bar, which can show a stored position for a track that is not
        // playing; selecting it only acts when the service holds this playlist.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextItem(menu, Podcast25764_Episode.REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.hasDownloadedFile(getCurrentFile())) {
            addContextItem(menu, Podcast25764_Episode.DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case STREAM:
                // STREAM ignores the preferred play mode, while PLAY below uses playMode from the
                // preferences.
                playTrack(PlayMode.STREAM);

                getActivityTitleForAnalytics();

                return true;
            case PLAY:
                playTrack(playMode);

                getActivityTitleForAnalytics();

                return true;
            case PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case STOP:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("cloud.torviria.husseinamer.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case DOWNLOAD:
                // We must start the audio cache service if it's not running yet
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("org.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("org.example.audioapp.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("org.example.audioapp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem uiItem = playlist.getItem(trackIndex);
                    if (uiItem != null) {
                        // A fresh IdGenerator id goes into the PendingIntent from
                        // Podcast25764.createDownloadIntent, which reaches the cache service
                        // either directly or through the AUTOPLAY_INTENT extra together with
                        // autoplay true.
                        final int intentId = IdGenerator.next();
                        final PendingIntent autoPlayIntent = Podcast25764.createDownloadIntent(this, playlist, trackIndex, uiItem.title, intentId);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("org.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.example.audioapp.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("org.example.audioapp.extra.AUTOPLAY", true);
                            intent.putExtra("org.example.audioapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case REWIND:
                if (isPlayingThisPlaylist()) {
                    // Same rewind sequence as the options menu: seek the service to 0, store 0 as
                    // the current item's progress, and reset the bar if this screen shows the
                    // playing track.
                    audioService.seekTo(0);
                    // Store the new position without waiting for a positionChanged event
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem itm = playlist.getCurrentItem();
                        if (itm != null) {
                            audioCacheService.setProgress(itm.uri, 0);
                        }
                    }
                    // If we're currently looking at the current track, we want to
                    // update the progress bar to show we've rewinded the player
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("org.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("org.example.audioapp.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private SeekBar getSeekBar() {
        // Lazy lookup cached in the field; callers check the returned value and then use seekBar
        // directly.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Attached to the play button, and to buttonsView while playback is not running, by
     * setPlayPauseVisible.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button, and to buttonsView while playing; pausePlayback ignores taps
     * unless the displayed track is the one playing.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Keeps the three download items in line with the displayed file's cache status, touching only
     * items whose visibility changed.
     */
    private void refreshMenuItems() {
        // Update the download related menu items for the displayed track
        if (audioCacheService != null && playlist != null) {
            final String fromUri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = (audioItem != null &&
                    audioItem.isDownloadable() &&
                    !audioCacheService.hasDownloadedFile(fromUri));

            // needsInvalidate avoids rebuilding the menu when nothing changed;
            // supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again, which recomputes
            // the same items.
            boolean needsInvalidate = false;
            if (downloadItem != null) {
                final boolean oldValue = downloadItem.isVisible();
                final boolean newValue = isDownloadable && canStartDownload(fromUri);
                if (oldValue != newValue) {
                    downloadItem.setVisible(newValue);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean oldValue = cancelDownloadItem.isVisible();
                // The cancel item here follows DOWNLOADING status only.
                final boolean newValue = isDownloadable && isDownloading(fromUri);
                if (oldValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                final boolean oldValue = deleteItem.isVisible();
                final boolean newValue = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasDownloadedFile(getCurrentFile());
                if (oldValue != newValue) {
                    deleteItem.setVisible(newValue);
                    needsInvalidate = true;
                }
            }

            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean needsInvalidate = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }

            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Chooses how to start the displayed track: local, stream-only and already cached items play
     * at once; other downloadable items stream when requestedMode is STREAM or are otherwise
     * enqueued with the cache service. Every PLAY intent carries TRACK_INDEX, player type 2 and
     * SEEK_TO read from the seek bar, and the same position is saved to the cache first.
     */
    private void playTrack(PlayMode requestedMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Request player type
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.requestedPlayerType = 2;
            audioService.setAutoStart(true);
        }

        Intent intent;
        AudioItem uiItem = playlist.getItem(trackIndex);
        if (uiItem != null) {
            if (uiItem.isLocal() || uiItem.isStreamOnly()) {
                intent = new Intent("cloud.torviria.husseinamer.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("cloud.torviria.husseinamer.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("cloud.torviria.husseinamer.extra.PLAYER_TYPE", 2);
                final int startPosition = getSeekProgress();
                intent.putExtra("cloud.torviria.husseinamer.extra.SEEK_TO", startPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(uiItem.uri, startPosition);
                }
                // The status text changes at once rather than waiting for the service's
                // STATE_CHANGED broadcast.
                showCacheStatus(CacheItem.Status.PLAYING);
                startAndBindAudio(intent);
                return;
            } else if (!uiItem.isDownloadable()) {
                // An item that is neither local, stream-only nor downloadable is left without any
                // feedback.
                return;
            }
            // Every remaining path reads or writes cache state, so without the cache service the
            // user gets a toast and nothing is sent.
            if (audioCacheService == null) {
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.hasDownloadedFile(uiItem.uri)) {
                // The file is already in the cache
                intent = new Intent("cloud.torviria.husseinamer.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("cloud.torviria.husseinamer.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("cloud.torviria.husseinamer.extra.PLAYER_TYPE", 2);
                final int startPosition = getSeekProgress();
                intent.putExtra("cloud.torviria.husseinamer.extra.SEEK_TO", startPosition);
                audioCacheService.setProgress(uiItem.uri, startPosition);
                // Shows STREAMING only when the service's current item has this uri and reports
                // streaming; otherwise PLAYING.
                showCacheStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                startAndBindAudio(intent);
                return;
            }
            // Example: a downloadable episode not yet cached, in STREAM mode, plays from its uri
            // and shows STREAMING unless the service reports that item as cached.
            if (requestedMode == PlayMode.STREAM) {
                intent = new Intent("cloud.torviria.husseinamer.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("cloud.torviria.husseinamer.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("cloud.torviria.husseinamer.extra.PLAYER_TYPE", 2);
                final int startPosition = getSeekProgress();
                intent.putExtra("cloud.torviria.husseinamer.extra.SEEK_TO", startPosition);
                audioCacheService.setProgress(uiItem.uri, startPosition);
                showCacheStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                startAndBindAudio(intent);
                return;
            }
            // Stops when the file is already queued, downloading, downloaded or playing, so
            // repeated taps do not enqueue it twice.
            if (!canStartDownload(uiItem.uri)) {
                return;
            }
            if (uiItem.uri != null && uiItem.uri.length() > 0) {
                if (!NetworkUtil.isStorageAvailable()) {
                    Toast.makeText(this,
                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                // The seek bar position is stored before enqueueing, so playback that follows the
                // download can start from it.
                audioCacheService.setProgress(uiItem.uri, getSeekProgress());

                if (!audioCacheService.enqueueDownload(uiItem.uri, true)) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void updateMenuVisibility() {
        if (gotoCurrentTrackItem == null) {
            return;
        }

        boolean needsInvalidate = false;
        // Visible only when the service is bound, a track is shown, the service holds this
        // playlist and the playlist's current index differs from the displayed one.
        final boolean oldValue = gotoCurrentTrackItem.isVisible();
        final boolean newValue = audioService != null &&
                trackIndex != -1 &&
                isPlayingThisPlaylist() && !isCurrentTrack();
        if (oldValue != newValue) {
            gotoCurrentTrackItem.setVisible(newValue);
            needsInvalidate = true;
        }

        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Checks only the playlist, not the track; use isPlayingCurrentTrack when the displayed
        // track matters.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's own current index and needs no service, unlike
        // isPlayingCurrentTrack, which reads currentTrackIndex from the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private String getCurrentFile() {
        // Returns the empty string when there is no playlist or item; the receivers and
        // isCurrentFile reject empty names, so no broadcast matches then.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0) ?
                filename.equals(getCurrentFile()) : false;
    }

    private boolean canPlay(String file) {
        // With the cache service unbound the status counts as NONE, so canPlay returns true.
        CacheItem.Status status = (audioCacheService != null) ?
                audioCacheService.getStatus(file) : CacheItem.Status.NONE;

        return status != CacheItem.Status.STREAMING &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING &&
                status != CacheItem.Status.PAUSED;
    }

    private boolean canStartDownload(String file) {
        // Returns false while unbound, so the download options stay hidden until the cache service
        // connects.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(file);
        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(file);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(file) == CacheItem.Status.DOWNLOADING;
    }

    private int getSeekProgress() {
        // The value shares its scale with seekBar's max, which showTrack and setupSeekBar set; it
        // is 0 when the bar is missing.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setTotalTime(String text) {
        if (timeTotalText == null) {
            // The text views are looked up lazily and cached, so these setters can run before or
            // after the controls stub is inflated.
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText == null) {
            return;
        }

        // STOPPED and READY clear the text, and every other status shows its label from getLabel.
        if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void showTrack(int index) {
        // An index with no item in the playlist is ignored, keeping the previous track and
        // trackIndex on screen.
        if (playlist == null) {
            return;
        }
        AudioItem uiItem = playlist.getItem(index);
        if (uiItem == null) {
            return;
        }

        trackIndex = index;

        final String title = uiItem.title;
        final String description = uiItem.description;
        String date = "";
        if (uiItem.pubDate != null && uiItem.pubDate.length() > 0) {
            Date d = DateParser.parse(uiItem.pubDate);
            Date now = new Date();
            if (d != null) {
                // Shows the publication date relative to now, to minute resolution with
                // abbreviated units and months; a date the parser rejects is shown as the raw
                // string.
                CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = timeSpanString.toString();
            } else {
                date = uiItem.pubDate;
            }
        }
        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        String itemsList;
        TextView trackView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is 1-based: index 0 of a 12-item playlist shows with arguments 1 and 12.
            itemsList = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(itemsList);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView dateView = findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description is replaced by the no_description string; an empty one is shown
            // as is.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeadingView = findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = findViewById(R.id.artist_text);
        String artist = "";
        if (artist != null && artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Status comes first, then the download bar is hidden unless the file is DOWNLOADING, then
        // the stored position is placed on the seek bar.
        refreshCacheStatus(uiItem.uri);
        if (getCacheStatus(uiItem.uri) != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreSavedProgress(uiItem.uri);

        if (uiItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(uiItem.duration));

            if (getSeekBar() != null) {
                // The max is the item's duration times 1000, the scale of positions from the
                // service and cache; for example a duration of 90 gives a max of 90000.
                seekBar.setMax(uiItem.duration * 1000);
            }
        }

        // Runs after trackIndex changes, since the menus and play/pause state all compare against
        // the new index.
        updateMenuVisibility();
        refreshMenuItems();
        syncPlayerState();

        getActivityTitleForAnalytics();
        String eventLabel = "Podcast (" + ActivityNames.getTitle(this, parentIndex) + ")";
    }

    private void refreshCacheStatus(final String file) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(file));
        }
    }

    private CacheItem.Status getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheItem.Status.NONE;
    }

    private void restoreSavedProgress(final String file) {
        // Without the cache service there is no stored position, so the bar keeps its current
        // value.
        if (audioCacheService == null) {
            return;
        }

        final int position = audioCacheService.getProgress(file);
        // A stored position of 0 or less leaves the bar and time text unchanged.
        if (position > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Applies the service's current state to the controls with the same rules as the STATE_CHANGED
     * receiver, so a newly shown track reflects playback without waiting for a broadcast.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }

        setPlayPauseVisible(audioService.isPlaying());

        final AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            // A status kept by the cache service, such as DOWNLOADED, takes precedence over the
            // generic PLAYING label.
            showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.Status.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            // Show buffering only for downloadable items not yet in the cache
            if (playlist != null) {
                AudioItem uiItem = playlist.getItem(trackIndex);
                if (uiItem != null) {
                    // Buffering is shown only for downloadable items that have no downloaded copy;
                    // local or cached items skip the message.
                    boolean isAvailableFromCache = uiItem.isDownloadable() &&
                            audioCacheService != null &&
                            audioCacheService.hasDownloadedFile(uiItem.uri);

                    if (uiItem.isDownloadable() && !isAvailableFromCache) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private CacheItem.Status resolveCacheStatus(String uri, final CacheItem.Status alternativeStatus) {
        // Example: a file with cache status DOWNLOADED shows DOWNLOADED while playing; status
        // NONE, or no cache service, shows the alternative, such as PLAYING.
        CacheItem.Status status = audioCacheService != null ?
                audioCacheService.getStatus(uri) : CacheItem.Status.NONE;
        if (status != CacheItem.Status.NONE) {
            return status;
        }
        return alternativeStatus;
    }

    private void setPlayPauseVisible(boolean flag) {
        // flag true shows pause, hides play and routes taps on buttonsView to pause; false does
        // the reverse.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(flag ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(flag ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        // Nothing happens unless the service holds this playlist on the displayed track, so
        // pausing from another episode's screen has no effect.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            // Mark the file as paused in the cache right away
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }

            startService(new Intent("cloud.torviria.husseinamer.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void setupSeekBar() {
        // Always looks the bar up again rather than using the cached field, since onStop clears
        // seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // Show progress for this activity's track only if the displayed track is the current track
        // of the audio service's playlist and also if this activity's playlist is the same as
        // the currently active playlist
        final boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        final boolean forCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
        // Two position sources: the live service position when it is prepared on the displayed
        // track, otherwise the progress stored in the cache for the item.
        if (audioService.isPrepared() && forCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            final int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);

                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);

                setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the one-second refresh loop only while playing; progressUpdater reposts
                // itself as long as playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                final int position = audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // Each call installs a new listener, replacing the previous one on the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // A user drag seeks the service only when it is on the displayed track, but the
                // time text and stored cache progress update either way, so a later play starts at
                // the chosen spot through SEEK_TO.
                if (fromUser && audioService != null) {
                    // Only seek if we're currently playing this track and that track
                    // is the displayed track, not any track.
                    final boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    final boolean fromCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                    if (fromCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // The pause button shows only while the service plays the displayed track.
        setPlayPauseVisible(audioService.isPlaying() && forCurrentTrack);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Resets the time text even when no seek bar is found.
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the bar from the service position and reposts itself every second while playing.
     * When paused it updates once and stops; it also stops once seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            boolean isPlaying = audioService != null && (audioService.isPlaying() || audioService.isPaused());

            if (!isPlaying) {
                return;
            }

            final boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            final boolean forCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
            // Positions from another track or playlist are not drawn, but the loop keeps running
            // while the service plays.
            if (forCurrentTrack) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Blinking starts only once setCurrentTime has cached timeCurrentText, and the text is
            // made visible at the start.
            if (timeCurrentText != null) {
                blinker.start();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startAndBindAudio(Intent intent) {
        // Sends the intent first so the service is started, then binds if needed; when already
        // bound, setupSeekBar refreshes the bar for the new playback.
        startService(intent);

        // Bind to audio service
        if (!audioServiceBound) {
            audioBindRequested = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private static void addContextItem(ContextMenu menu, int id, int stringId) {
        // Skips ids already in the menu, since some branches of onCreateContextMenu could add the
        // same id twice.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the activity title string; the analytics calls in this class read it.
        return getString(R.string.Podcast25764_activity_title);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cloud.torviria.husseinamer.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateString = intent.getStringExtra("cloud.torviria.husseinamer.extra.STATE");
                final int requestedPlayerTypeValue = intent.getIntExtra("cloud.torviria.husseinamer.extra.PLAYER_TYPE", 0);
                final AudioItem currentUiItem = intent.getParcelableExtra("cloud.torviria.husseinamer.extra.CURRENT_ITEM");

                // Reacts only to broadcasts for player type 2 that carry an item, when the
                // playlist's current index is the displayed track and that item matches. Any other
                // state change resets the bar, shows play and starts blinking.
                final boolean forLocalPlayer = (requestedPlayerTypeValue == 2);
                final boolean isSameItem = forLocalPlayer && (currentUiItem != null && playlist != null && playlist.getCurrentIndex() == trackIndex) && currentUiItem.isSameAs(playlist.getCurrentItem());
                if (isSameItem) {
                    // The STATE extra must be a PlaybackState name; Enum.valueOf throws for any
                    // other string or null.
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);

                    setPlayPauseVisible(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.Status.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        // Show buffering only for downloadable items not yet in the cache
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                boolean isAvailableFromCache = playlistItem.isDownloadable() &&
                                        audioCacheService != null &&
                                        audioCacheService.hasDownloadedFile(playlistItem.uri);

                                if (playlistItem.isDownloadable() && !isAvailableFromCache) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a move to Playing refreshes the goto-current-track item.
                    if (AudioService.PlaybackState.valueOf(newStateString) == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }

                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }
            } else if ("cloud.torviria.husseinamer.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.husseinamer.extra.FILE");
                // Position updates are applied only for the displayed file and are also written to
                // the cache, so restoreSavedProgress shows them later.
                if (isCurrentFile(uri)) {
                    int seekTo = intent.getIntExtra("cloud.torviria.husseinamer.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatTime(seekTo));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekTo);
                    }
                }
            } else if ("cloud.torviria.husseinamer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on this screen
            } else if ("cloud.torviria.husseinamer.broadcast.TRACK_CHANGED".equals(action)) {
                int changedTrackIndex = intent.getIntExtra("cloud.torviria.husseinamer.extra.TRACK_INDEX", -1);
                // Follows the service to its new track whenever it differs from the displayed one.
                if (changedTrackIndex != trackIndex) {
                    showTrack(changedTrackIndex);
                }
            } else if ("cloud.torviria.husseinamer.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // A playback error changes the status only while the service is bound.
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("org.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                // Broadcasts for any other uri, or with an empty or missing one, are ignored, so
                // only the displayed episode's download updates this screen.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }

                long progressBytes = intent.getLongExtra("org.example.audioapp.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("org.example.audioapp.extra.TOTAL_BYTES", 0L);
                // With a known total the text reads as x of y and the bar is updated; an unknown
                // total of 0 shows only the bytes received.
                if (totalBytes > 0) {
                    setStatusMessage(TimeFormatter.formatBytesProgressText(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    setProgressBar(progressBytes, totalBytes);
                } else {
                    setStatusMessage(TimeFormatter.formatBytesText(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                refreshMenuItems();
            } else if ("org.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }

                showCacheStatus(CacheItem.Status.CANCELLED);
                hideDownloadProgress();

                refreshMenuItems();
            } else if ("org.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }

                String errorMessage = intent.getStringExtra("org.example.audioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheItem.Status.ERROR);
                }

                hideDownloadProgress();

                refreshMenuItems();
            }
        }

        private void setProgressBar(final long currentPosition, final long duration) {
            // Both byte counts go through TimeFormatter.scaleBytes to get the int values
            // ProgressBar needs; the bar hides once progress is not below max.
            final int progress = TimeFormatter.scaleBytes(currentPosition);
            final int max = TimeFormatter.scaleBytes(duration);

            if (downloadProgress == null) {
                downloadProgress = findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
                downloadProgress.setMax(max);
                downloadProgress.setProgress(progress);
                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("org.example.audioapp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast25764_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("org.example.audioapp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("org.example.audioapp.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be a CacheItem.Status name; Enum.valueOf throws
                        // for any other string.
                        final CacheItem.Status status = CacheItem.Status.valueOf(statusString);

                        showCacheStatus(status);

                        refreshMenuItems();
                    }
                }
            } else if ("org.example.audioapp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentFile())) {
                    return;
                }

                refreshMenuItems();
            } else if ("org.example.audioapp.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "org.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentFile())) {
                    return;
                }

                hideDownloadProgress();

                refreshMenuItems();

                showCacheStatus(CacheItem.Status.DOWNLOADED);

                if (fromUri != null) {
                    if (audioCacheService != null && playlist != null) {
                        // When the audio service is bound its current position is stored along
                        // with DOWNLOADED; otherwise only the status is set.
                        final int position = (audioService != null) ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("org.example.audioapp.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }
                showCacheStatus(CacheItem.Status.CANCELLED);
                refreshMenuItems();
            } else if ("org.example.audioapp.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache ERROR broadcast names its file in the FILE extra, like STATUS_CHANGE,
                // while the other actions here use FROM_URI.
                final String fromUri = intent.getStringExtra("org.example.audioapp.extra.FILE");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }

                String errorMessage = intent.getStringExtra("org.example.audioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
                refreshMenuItems();
            } else if ("org.example.audioapp.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                    return;
                }

                // Shows the deleted message, then restores the normal status after 4.5 seconds.
                setStatusMessage(context.getString(R.string.status_deleted));

                if (handler != null) {
                    // The Runnable reads audioService and audioCacheService when it runs, so if
                    // onStop cleared them meanwhile it falls through to the null checks and only
                    // refreshes the menu items.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    showCacheStatus(CacheItem.Status.PLAYING);
                                } else if (audioService.isPaused()) {
                                    showCacheStatus(CacheItem.Status.PAUSED);
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                            } else {
                                if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                            }
                            refreshMenuItems();
                        }
                    }, 4500L);
                }

                // The toast shows even if the status text view is missing.
                Toast.makeText(Podcast25764_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
    }
}
