package com.ralsator.souratalkahfmichary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * Podcast screen: lists the episodes of the podcast feed, which Podcast27367_PlaylistManager loads
 * from the saved playlist or expands from the feed. A tap opens the episode in
 * Podcast27367_Episode.
 */
public class Podcast27367 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener {

    /**
     * The one file that loadPlaylist reads, expandPlaylist saves to, and the autoplay load intent
     * names.
     */
    private static final String PLAYLIST_FILE = "Podcast27367_playlist.json";

    // Abstracts away most of the theme-dependent stuff
    private static ThemeHelper themeHelper = new ThemeHelper();

    private Playlist currentPlaylist;
    private PlaylistAdapter playlistAdapter;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These action strings must match the filter built in onStart and the manager's
            // broadcasts.
            if ("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // showPlaylist skips a null shared playlist, so the list already shown stays.
                showPlaylist(Podcast27367_PlaylistManager.getSharedPlaylist());
            } else if ("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one older than a day: the episodes are read from the feed.
                expandPlaylist();
            }
        }
    }

    /**
     * The play request that AudioCacheService sends once it has downloaded the track. The service
     * plays the track of the playlist with this id, and has the manager load the saved playlist
     * when it does not hold it.
     */
    static PendingIntent buildAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The action and extra keys must match what AudioService reads; the player type 2 is
        // passed through unchanged.
        Intent playIntent = new Intent("com.ralsator.souratalkahfmichary.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is omitted.
        if (playlist != null) {
            playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYLIST_MANAGER_PREFIX", Podcast27367_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TITLE", title);
        }

        // Lets the service reload the playlist
        Intent loadPlaylistIntent = Podcast27367_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // A fresh request code keeps this PendingIntent separate from those built for other
        // tracks. The load intents differ only in extras, which PendingIntent matching ignores.
        // Without update flags, a match would come back with its old extras.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(),
                loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
        playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        // No update flag is set, so a repeated requestCode returns the earlier PendingIntent with
        // its old track index and title. Callers need a distinct code per request.
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist != null) {
            currentPlaylist = playlist;
            playlistAdapter.setPlaylist(playlist);
        }
    }

    /**
     * maxAgeMillis limits how old the saved file may be; an older one is answered with
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast27367_PlaylistManager.class);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Example: onCreate passes 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The product fits
        // in an int before it widens to long.
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an empty playlist as the manager's shared playlist, then asks the manager to fill
     * it from the podcast's resource arrays and save it. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27367_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Podcast27367/playlist_0";
        builder.activityClassName = getClass().getName();
        Podcast27367_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27367_track_files);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27367_track_titles);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27367_track_descriptions);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27367_track_types);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    /**
     * The episode screen shows the manager's shared playlist, so the one listed here is shared
     * before it opens.
     */
    @Override
    public void onItemClick(int index) {
        Podcast27367_PlaylistManager.setSharedPlaylist(currentPlaylist);
        Intent intent = new Intent(this, Podcast27367_Episode.class);
        // The index is the adapter position, which onBindViewHolder uses as the playlist index.
        // "TRACK_INDEX" must match the key the episode screen reads.
        intent.putExtra("TRACK_INDEX", index);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_options_menu, menu);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh reads the feed again whatever the saved file's age.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart, which runs after onCreate, registers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27367_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        playlistAdapter = new PlaylistAdapter(this, this);
        recyclerView.setAdapter(playlistAdapter);

        // Reload the saved playlist if it is less than a day old, else the feed is read again
        loadPlaylist(1000 * 60 * 60 * 24);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check keeps onStart from registering a second receiver. Broadcasts sent while
        // the screen is stopped are not delivered here.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // Intents without categories still match this filter; ones carrying DEFAULT are
            // accepted too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            // Clearing the field lets the next onStart register again.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }
}
