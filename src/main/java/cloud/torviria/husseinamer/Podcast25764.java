package cloud.torviria.husseinamer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher screen: lists the podcast's episodes and opens the episode screen for the one
 * tapped. The episodes come from the saved playlist file; when there is none, the shipped episode
 * arrays fill a new playlist, which is then saved.
 */
public class Podcast25764 extends AndromoActivity {
    /**
     * The load and the expand both name this file. They must stay the same for the playlist built
     * from the arrays to be found by the next load.
     */
    private static final String PLAYLIST_FILENAME = "Podcast25764_playlist.dat";

    private DetachingRecyclerView episodeList;
    private PlaylistReceiver playlistReceiver;

    /**
     * The auto-play intent handed to a download: it plays the track through AudioService. The
     * playlist and title are not sent; the service takes the playlist manager's current playlist.
     */
    static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("cloud.torviria.husseinamer.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.husseinamer.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.husseinamer.extra.PLAYER_TYPE", 2);
        // With FLAG_UPDATE_CURRENT, a pending intent already made with the same requestCode takes
        // this track index. Each download therefore needs its own code to keep its own track.
        // FLAG_IMMUTABLE stops the holder of the intent from filling in the extras.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25764_activity_title);

        episodeList = findViewById(R.id.episode_list);
        episodeList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so broadcasts sent while the screen is stopped
        // are lost. Every onStart starts a new load after registering.
        playlistReceiver = new PlaylistReceiver();
        final String prefix = Podcast25764_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The manager sends its broadcasts with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started only after the receiver is registered, so the reply to this load has a listener.
        startService(Podcast25764_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onStop() {
        // Cleared after unregistering, so a second onStop does not unregister again.
        if (playlistReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25764_activity_title);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the list showing whatever it showed before.
        if (playlist != null) {
            episodeList.setAdapter(new EpisodeAdapter(playlist));
        }
    }

    /**
     * Shows the loaded or expanded playlist. When no saved playlist could be loaded, a new empty
     * one becomes the manager's current playlist and is expanded from the shipped arrays and saved.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String prefix = Podcast25764_PlaylistManager.getActionPrefix();

            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The expand fills the manager's current playlist, so this must be set before the
                // service is started.
                Podcast25764_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast25764",
                        getString(R.string.Podcast25764_activity_title)));
                startService(Podcast25764_PlaylistManager.createExpandIntent(Podcast25764.this,
                        PLAYLIST_FILENAME, R.array.Podcast25764_files, R.array.Podcast25764_titles,
                        R.array.Podcast25764_descriptions, R.array.Podcast25764_track_types, true));
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The playlist is taken from the manager, not from the broadcast's extras.
                showPlaylist(Podcast25764_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * One row per episode, showing its title. A tap opens the episode screen on that track.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
        private final Playlist playlist;

        EpisodeAdapter(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new EpisodeHolder(view);
        }

        @Override
        public void onBindViewHolder(EpisodeHolder holder, int position) {
            AudioItem item = playlist.getItem(position);
            // A missing item shows an empty row instead of failing the bind.
            holder.titleView.setText(item != null ? item.title : "");
        }

        @Override
        public int getItemCount() {
            return playlist.size();
        }
    }

    private class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;

        EpisodeHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the adapter is being changed; such a tap is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                Intent intent = new Intent(Podcast25764.this, Podcast25764_Episode.class);
                // One row per item in playlist order, so the row position is the track index in
                // the playlist.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        }
    }
}
