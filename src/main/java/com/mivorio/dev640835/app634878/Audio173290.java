/*
 * Runs a single screen that lists audio tracks, plays them through a bound AudioService, and shows
 * a seek bar, play and pause buttons, previous and next buttons, and shuffle and repeat
 * indicators. The playlist comes from one of two places. When the track resources are not
 * expandable it is built straight from resource arrays. Otherwise Audio173290_PlaylistManager
 * loads or expands it in a service and reports back through broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into UI updates,
 * but only while the service is playing this screen's playlist. onStart binds the player and
 * registers three receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes are
 * kept in a named preferences file and pushed to both the local playlist and the service's live
 * one. Context menu actions chain through write-settings and storage permission requests before
 * setting a track as a ringtone, notification or alarm sound.
 */
package com.mivorio.dev640835.app634878;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the media control buttons and as the row click and context menu
 * callback for PlaylistAdapter, so one activity instance receives every user action on the screen.
 */
public class Audio173290 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    //
    // General
    //

    int contentId = -1;
    /**
     * Remembers a sound request while permission dialogs or the settings screen are open: 1
     * ringtone, 2 notification, 3 alarm, matching the context menu group ids. -1 means nothing is
     * pending. onRequestPermissionsResult, a refused or cancelled dialog, or a failed return from
     * settings resets the request to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row index that belongs to pendingRequestCode; it is read back in
     * onRequestPermissionsResult because the permission callback carries no position.
     */
    private int pendingPosition = -1;

    // Singleton parent checker instance.
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstLaunch = true;

    //
    // Media stuff
    //

    // Default player type.
    private PlayerType playerType = PlayerType.STREAM;

    //
    // General purpose UI
    //

    // Current toast (allows us to update the text).
    private Toast toast = null;

    // Set while the activity is being retained across a configuration change.
    private boolean retainingInstance;

    //
    // Theme
    //

    // Toolbar color.
    private int toolbarColor;

    // Primary color used by the media controls.
    private int primaryColor = -536870913;

    // Accent color used by the shuffle and repeat indicators.
    private int accentColor = -536870913;

    //
    // Playback state
    //
    // Status text (what is shown in the track title view).
    private String statusText;
    // Track title view.
    private TextView trackNameView;
    // Current seekbar.
    private SeekBar seekBar;
    // Current time view.
    private TextView currentTimeView;
    // Total time view.
    private TextView totalTimeView;
    // Play and pause buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;

    //
    // Playlist
    //

    private Playlist playlist;

    //
    // Audio service.
    //

    // Connection state.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart therefore does
     * not bind a second time, and onStop still unbinds a connection that never completed.
     */
    private boolean bindRequested = false;

    // Reference to audio service.
    private AudioService audioService;

    // Player service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // From here on, playTrack updates the seek bar directly instead of binding again.
            serviceBound = true;

            // Set up the seek bar, if any.
            updateSeekBar();

            // If paused, start blinking the current time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The blinker flashes the current time while paused, so a screen that reconnects
                // to an already paused service shows the same cue as a live pause.
                if (blinker != null) blinker.start();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist equal to
            // ours, its instance is adopted so that current index and state are shared. If the
            // service has none or an empty one, ours is handed over. If it holds a different
            // non-empty playlist, neither side changes and this screen's controls stay inactive
            // through isPlayingPlaylist.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // A zero start position and autoplay off mean that handing the playlist
                        // over never starts playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Reflect updated playlist state in adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // The adapter must point at the adopted instance, or the rows would show
                        // the stale copy's current index.
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // There is no playlist in service, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh asked for playback to start once the service is ready; the
                // flag is cleared right after so that the first track starts only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Set button states.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; serviceBound false makes the next playTrack call bind
            // again.
            serviceBound = false;
        }
    };

    /**
     * Receives notifications from audio service when it changes state,
     * changes position or text, or has an error to report.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is on this screen's playlist. Events
            // from another player's playlist therefore never touch these controls.
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
                String state_text = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                // A missing or unknown state name is ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.fromName(state_text);
                if (state == null) {
                    return;
                }

                // Each state sets the play and pause buttons and the blinker. Any state other than
                // Paused forces the time view visible, because a stopped blinker may have left it
                // hidden.
                switch (state) {
                    case Playing:
                        // updateSeekBar also reschedules the one-second seekUpdater, which stops
                        // rescheduling itself once playback pauses.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop releases seekBar, so it is looked up again here before being
                        // reset to zero.
                        if (seekBar == null) seekBar = (SeekBar)
                                findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked when stopped, unless it already shows the no_track
                        // text; that text is kept so the empty-list message survives.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // While preparing, the pause button already shows so the user can stop a
                        // slow start, and the position resets to 0:00 for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so that the rows can show which track
                // is playing or paused.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0. The same number drives the seek bar
                    // progress and the time label, so it must share units with the getDuration
                    // value that updateSeekBar sets as the bar's maximum.
                    int seek_position = intent.getIntExtra(
                            "com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter.format(seek_position));
                }
            } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. Otherwise, while stopped and with a
                // real title on screen, the title becomes empty, matching what the Stopped state
                // case does.
                if (now_playing == null || now_playing.length() == 0) {
                    now_playing = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        // Clear the title while stopped.
                        now_playing = "";
                    }
                }

                setTrackTitle(now_playing);
            } else if (!"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                String error_text = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");

                // An error without a message leaves the current title in place.
                if (error_text != null) {
                    setTrackTitle(error_text);
                }
            }
        }
    }

    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * at most one instance is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;

    //*****************************************************************
    //
    // Audio cache
    //
    //*****************************************************************

    /**
     * Brings the cache state of the playlist items in line with the player
     * state, in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: both doInBackground and onPostExecute read the activity's
         * fields through it without a null check.
         */
        Audio173290 activity;

        /**
         * Walks the playlist on a background thread and brings the cache entries into line with
         * the player. Pinned entries whose files are not kept are unpinned, queued entries are
         * downloaded when auto-download is on, stale PLAYING or STREAMING states are reset, and
         * the current item gets the service's state. The Boolean result says whether any cache
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService c = activity.cacheService;
                }

                // Nothing can be synced without both a playlist and the cache service; false keeps
                // onPostExecute from redrawing the list.
                return (new Boolean(false));
            }

            AudioItem i, trying_to_play = null;
            CacheItem item;
            CacheItem.CacheItemState state;
            String from_uri;
            boolean is_current;
            boolean table_updated = false;

            // Both settings are read once per run, so a change made during the loop takes effect
            // on the next sync.
            boolean keep_audio_files = CacheSettings.isCacheAvailable();
            boolean download_after_caching = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // is_playlist decides whether "current" means anything. For another playlist,
                // AudioItem.empty() is used as the comparison target.
                boolean is_playlist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());

                if (is_playlist) {
                    trying_to_play = activity.audioService.getCurrentItem();
                } else {
                    trying_to_play = AudioItem.empty();
                }

                int n = activity.playlist.size();
                // isCancelled is checked on every step, so onStop's cancel(true) ends a long walk
                // early; entries already updated stay updated.
                for (int j = 0; j < n && !isCancelled(); ++j) {
                    i = activity.playlist.getItem(j);
                    if (i != null) {
                        from_uri = i.uri;
                        is_current = i.isSameAs(trying_to_play);

                        if (activity.cacheService.contains(from_uri)) {
                            item = activity.cacheService.getCacheItem(from_uri);

                            // Example: an entry is pinned but caching is off, so it is unpinned.
                            // With caching on, a non-empty URI and an existing file at getPath, it
                            // stays pinned.
                            if (item.cached &&
                                    !(keep_audio_files && from_uri != null &&
                                        from_uri.length() > 0 &&
                                        (new File(activity.cacheService.getPath(
                                            from_uri))).exists())) {
                                // Unpin items whose audio files are not kept.
                                activity.cacheService.setCached(from_uri, false);
                                table_updated = true;
                            }

                            state = item.state;

                            // Only QUEUED entries trigger a download, and only when they are
                            // downloadable and not live. The two false flags match the plain
                            // download in context group 12.
                            if (download_after_caching && state == CacheItem.CacheItemState.QUEUED) {
                                // Download queued remote items.
                                if (i.isDownloadable() && !i.type.isLive())
                                    activity.cacheService.download(i.uri, false, false);
                            } else if (state == CacheItem.CacheItemState.PLAYING ||
                                    state == CacheItem.CacheItemState.STREAMING) {
                                // Reset the state unless this is the item being played.
                                if (!is_playlist || !is_current) {
                                    activity.cacheService.setState(from_uri,
                                            CacheItem.CacheItemState.STOPPED);
                                    table_updated = true;
                                }
                            }
                        }

                        // This runs whether or not the cache already knew the URI. The current
                        // item is marked STREAMING or PLAYING while playing and PAUSED while
                        // paused; any other service state leaves it unchanged.
                        if (is_playlist && is_current) {
                            // Update state of current item.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(from_uri, CacheItem.CacheItemState.STREAMING);
                                    table_updated = true;
                                } else {
                                    activity.cacheService.setState(from_uri, CacheItem.CacheItemState.PLAYING);
                                    table_updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(from_uri, CacheItem.CacheItemState.PAUSED);
                                table_updated = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service: only clear pinned items whose files are not kept.
                int n = activity.playlist.size();

                // The same cancellation check applies here, so onStop can end this loop as well.
                for (int j = 0; j < n && !isCancelled(); ++j) {
                    i = activity.playlist.getItem(j);
                    if (i != null) {
                        from_uri = i.uri;

                        if (activity.cacheService.contains(from_uri)) {
                            item = activity.cacheService.getCacheItem(from_uri);

                            // The same test as in the service branch: a pinned entry stays pinned
                            // only when caching is on, its URI is non-empty and its file exists.
                            if (item.cached &&
                                (!keep_audio_files ||
                                    from_uri == null || from_uri.length() <= 0 ||
                                    !(new File(activity.cacheService.getPath(from_uri)))
                                    .exists())) {
                                activity.cacheService.setCached(from_uri, false);
                                table_updated = true;
                            }
                        }
                    }
                }
            }

            // true as soon as any single entry changed during the walk.
            return (new Boolean(table_updated));
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed in the test below.
            Boolean map_updated = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && map_updated &&
                    activity.recyclerView != null) {
                // Refresh the list if the audio cache changed.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    AudioCacheService cacheService;
    boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service must also return a ServiceBinder; once it is bound, it is asked to
            // load this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio173290_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the connection also drops cacheConnectionState, so nothing waits on a service
            // that is gone.
            cacheConnectionState = null;
        }
    };
    /**
     * Cancelled and released in onStop; doInBackground's isCancelled checks depend on that
     * cancel(true).
     */
    private CacheSyncTask cacheSyncTask;
    private PendingLoader cacheConnectionState;

    /**
     * Receives notifications from audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //****************************************************************
    //
    // Track info dialog
    //
    //****************************************************************

    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    // If non-null, track info being fetched for this item.
    AudioItem pendingInfoItem;

    /**
     * Current background fetch for the progress dialog. The dialog's cancel listener and onDestroy
     * cancel it, and showStreamInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;

    // View for track info dialog (its scroll position is saved and restored).
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open. It is saved across rotation, and in
     * onCreate it forces an immediate playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * Volatile because it is read and written across threads. onPrepareDialog compares a live
     * stream's URI with it; a match skips the metadata fetch. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Returns true if the given HTML differs from the last bad HTML, false
     * otherwise.
     *
     * @param html HTML to compare
     * @return True if the HTML is new.
     */
    private boolean isNewBadHtml(String html) {
        // A null argument never counts as new. Example: with lastBadHtml "x", passing "x" gives
        // false and passing "y" gives true.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     *
     * @param item     Item being described.
     * @param metadata Stream metadata, if any.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata is compared by reference with StreamMetadata.empty(), so only that shared empty
        // instance takes the fallback branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune". An empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online status (any non-zero online value counts as online),
            // current and unique listeners, peak, maximum and bitrate, each formatted by a string
            // resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams carry no artist, album or year, so these are emptied; onPrepareDialog then hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream.
     *
     * @param item     Item being described.
     * @param metadata Stream metadata, if any.
     */
    void showStreamInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and item first marks the fetch as finished. A later
        // onSaveInstanceState then does not save the item to fetch again.
        infoTask = null;
        pendingInfoItem = null;

        // The dialog work is posted so it runs on the handler's thread even when this is called
        // from a fetch callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just hidden, before the info dialog
                    // opens at the top of its scroll view.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    //****************************************************************
    //
    // Playlists
    //
    //****************************************************************

    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts the first track; both clear it
     * after acting once.
     */
    private boolean pendingRefresh;

    /**
     * Receives UI-oriented notifications from playlist manager and responds
     * appropriately.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean set_playlist;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist loaded;
            String status;
            PlaylistStatus pl_status;
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service playlist with
                // the old local one. true means the service had no playlist or was on ours.
                set_playlist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                // The loaded playlist replaces the local one but keeps the stored repeat and
                // shuffle modes instead of the loaded ones.
                loaded = Audio173290_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Runs before refreshList, so the service's current index is copied into the
                    // new list before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves right after loading, passing the reconciled playlist back to the
                    // manager.
                    savePlaylist();

                    // Ensure audio service state is kept in sync.
                    if (set_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Ensure paused state is shown.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                set_playlist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                loaded = Audio173290_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Ensure audio service state is kept in sync.
                    if (set_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops even when no playlist came back.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name.
                    // Only ERROR_EXPANDING changes the screen, by stopping the spinner.
                    pl_status = PlaylistStatus.valueOf(status);
                    switch (pl_status) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track and play state where the service already plays an
     * equal playlist.
     *
     * @param newPlaylist Newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service. With a null service or null argument nothing
        // happens. When the service has no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.reset();
                // If the service list matches the old local one, the index work is skipped.
                // Otherwise a service list that is not the same playlist as the new one is left
                // alone and the method returns without handing anything over.
                if (!p.matches((Object) playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only when its item equals the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by item and then by URI.
                    int curr_index = p.getCurrentIndex();
                    if (curr_index == -1 ||
                            !AudioItem.areSame(p.getItem(curr_index),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            curr_index = newPlaylist.indexOf(current);
                            if (curr_index == -1) {
                                // Example: the service is on URI U, the old list had U at index 3,
                                // and the new list has U at index 5; the lookup gives 5. A miss
                                // leaves -1.
                                curr_index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            curr_index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(curr_index)) {
                        newPlaylist.setCurrentIndex(curr_index);
                    }
                }

                // Match the play state of the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A zero start position on hand-over keeps a later play from resuming partway into a
            // track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //****************************************************************
    //
    // Ringtones
    //
    //****************************************************************

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Receives notifications from ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for ringtone notifications.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Controls the share entry in the context menu; shareMenuVisible separately decides whether
     * the toolbar share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: every blinker tick flips it, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that creates the activity, which lets showStreamInfo and onPrepareDialog
     * post UI work from callbacks.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // A tick does nothing while the time view has not been looked up yet.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Records that the spinner was requested before the menu existed; onCreateOptionsMenu replays
     * the request.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the menu; it is set when the playlist is
     * expandable and is saved across rotation.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation read in onCreate; the shown code stores it without reading it back.
     */
    private int lastRotation = -1;

    //
    // Recycler view for tracks
    //

    protected RecyclerView recyclerView;
    /**
     * Gives the first completely visible row to savePlaylistState and restores it in refreshList
     * through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    //
    // Refresh menu item.
    // We need this reference to show progress while the playlist is being
    // expanded.
    //

    private MenuItem refreshMenuItem;

    /**
     * Seek updater is used to track progress of seek bar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            int seek_pos;

            // Without the service the updater stops silently, and updateSeekBar starts it again
            // later.
            if (audioService != null) {
                if (seekBar != null) {
                    seek_pos = audioService.getPosition();
                    // -1 means the position is unknown. The bar still receives -1 and the time
                    // shows 0:00.
                    if (seek_pos != -1) {
                        seekBar.setProgress(seek_pos);

                        setCurrentTime(TimeFormatter.format(
                                seek_pos));
                    } else {
                        seekBar.setProgress(seek_pos);

                        setCurrentTime("0:00");
                    }

                    // Keep updating once a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this,
                                1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns description of item, used by the share menu option and context
     * menu entry.
     *
     * @param item Item to describe.
     * @return Description of item, or an empty string when there is none.
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)", followed
        // by " " and the URI if the item is shareable. An item with no title uses its URI; a null
        // item gives an empty name. A non-empty name is wrapped in the listening_to string.
        String name = "";
        // Name is built from title, artist, album and year; URI is appended afterwards.
        boolean has_artist = false;
        boolean has_album = false;
        boolean has_year = false;
        String artist;
        String album;
        String year;

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                if (artist != null && artist.length() > 0)
                    has_artist = true;

                if (album != null && album.length() > 0)
                    has_album = true;

                if (year != null && year.length() > 0)
                    has_year = true;

                // Parentheses appear only when one of the three exists. Example: no artist, album
                // "Live" and year "1999" give "Song (Live, 1999)".
                if (has_artist || has_album || has_year) {
                    name += " (";
                    if (has_artist) {
                        name += artist;
                        if (has_album) name += ", " + album;
                        if (has_year) name += ", " + year;
                    } else if (has_album) {
                        name += album;
                        if (has_year) name += ", " + year;
                    } else if (has_year) {
                        name += year;
                    }

                    name += ")";
                }

                // A shareable item adds its URI after a space. Example: "Song (Band)" becomes
                // "Song (Band) " followed by the URI.
                if (item.isShareable()) {
                    if (name.length() > 0) name += " ";

                    name += item.uri;
                }
            } else {
                // An item with no title falls back to its URI; a null or empty URI ends with an
                // empty name.
                name = item.uri;
                if (name == null || name.length() <= 0) name = "";
            }
        }

        // An empty name gives an empty result rather than the listening_to wording, so callers can
        // pick their own fallback.
        return name.length() == 0 ? "" : getString(R.string.listening_to, name);
    }

    /**
     * Seek bar change listener.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls from the updater and broadcasts arrive with
                    // fromUser false. Ignoring them keeps the bar from seeking back to the
                    // position it was just given.
                    if (!fromUser || audioService == null) return;

                    // Seeks only when the service plays this screen's playlist.
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    // Always update current time display.
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // Both references must be non-null, and the local playlist must be the same as the
        // service's; in any other case the on-screen controls treat the service as idle.
        return ((audioService != null && playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing True to show Pause, false to show Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service is on this playlist;
        // otherwise play shows, so exactly one of the two is visible.
        boolean should_show_stop =
                (playing && isPlayingPlaylist());

        // Views are looked up once and cached, and onStop does not clear these two.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (should_show_stop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (should_show_stop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets current time display.
     */
    private void setCurrentTime(String current_time) {

        // The view is looked up on first use; updates are skipped while the layout lacks the time
        // view.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {

            currentTimeView.setText(current_time);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the saved row and handles a pending refresh. onCreate calls it only after
     * playlist is set, because the adapter is built from that field.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio173290);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)
                        recyclerView.getAdapter();

                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            // Scroll index into view after playlist and adapter have been set up.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Reads the row that savePlaylistState stored in the activity's own preferences; 0
                // means no row was saved yet.
                int firstVisible = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisible);
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean is_playlist = playlist.isSameAs(
                        audioService.getPlaylist());

                // A stopped service starts the first track, and so does a service paused on
                // another playlist. A service paused on this playlist, or one that is playing, is
                // left alone.
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    // Start the new list if the service is paused on another playlist.
                    if (!is_playlist) {
                        playTrack(0);
                    }
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Fetches the stored repeat mode.
     *
     * @return Repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads "REPEAT_MODE" from the shared "AudioActivity" preferences, with OFF as the
        // default. Enum valueOf throws on an unknown name and never returns null, so the fallback
        // chain below runs only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p;

        p = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);

        if (p != null) {
            repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Fetches the stored shuffle mode.
     *
     * @return Shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. As with repeat mode, valueOf never
        // yields null, so the playlist and service fallbacks run only without a preferences
        // object.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences p;

        p = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);

        if (p != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list position and playlist state.
     */
    private void savePlaylistState() {
        // Without a layout manager there is no row to record, so nothing is saved.
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, and is stored as 0.
        if (firstVisible == -1) firstVisible = 0;

        // Uses the activity's own preferences, not the shared "AudioActivity" file that holds the
        // modes.
        SharedPreferences p = getPreferences(MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putInt("listIndex", firstVisible);

                if (playlist != null) {
                    // Save playback state.
                    e.putString("playerState", playlist.playbackState.name());

                    // Save current track index.
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                e.commit();
            }
        }
    }

    /**
     * Returns true if we can write to the system settings or do not need a
     * permission for it.
     *
     * @return True if settings can be written.
     */
    private boolean canWriteSettings() {
        boolean can_write_settings = true;

        // Before API 23 there is no runtime check for writing system settings, so writing is
        // assumed to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write_settings = Settings.System.canWrite(this);
        }

        return can_write_settings;
    }

    /**
     * Detects devices that have no telephony, such as tablets.
     *
     * @return True if telephony is detected, false if no telephony is detected.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean has_telephony = true;

        // With no TelephonyManager the device is assumed to have telephony; only PHONE_TYPE_NONE
        // rules it out.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE) {
                has_telephony = false;
            }
        }

        return has_telephony;
    }

    /**
     * Shows refresh button as an animated progress bar.
     */
    private void showRefreshProgress() {
        // If the menu is not built yet, the request is remembered in progressPending and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressPending = false;
    }

    /**
     * Always looks the bar up again, because onStop releases it. The bar is enabled only while the
     * service plays this playlist, and its maximum is the track duration, in the same units as
     * getPosition.
     */
    private void updateSeekBar() {
        int seek_pos, seek_dur;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackNameView marks a title that has not been set since playTrack or
                    // onStop cleared the view, so the title is refreshed from the service.
                    if (trackNameView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    seek_pos = audioService.getPosition();
                    if (seek_pos != -1) {
                        seekBar.setProgress(seek_pos);

                        setCurrentTime(TimeFormatter.format(
                                seek_pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    seek_dur = audioService.getDuration();
                    // An unknown duration (-1) shows 0:00 as the total.
                    if (seek_dur != -1) {
                        setTotalTime(TimeFormatter.format(
                                seek_dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start seek updater if playing.
                    if (audioService.isPlaying()) {
                        // The first update comes one second later; seekUpdater then keeps
                        // rescheduling itself while playing.
                        seekBar.postDelayed(seekUpdater,
                                1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The change listener is attached only on the enabled path.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillisecs Maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager service to load the saved JSON file. maxAgeMillisecs limits how old it
        // may be: onCreate passes 86400000 (one day) or 0. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent i = new Intent("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.LOAD", null, this,
                Audio173290_PlaylistManager.class);
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173290_playlist.json");

        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(i);
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through its
     * static setter, which must run before startService.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.SAVE", null, this,
                Audio173290_PlaylistManager.class);
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173290_playlist.json");

        Audio173290_PlaylistManager.setLoadedPlaylist(playlist);

        startService(i);
    }

    /**
     * Plays the clicked track.
     *
     * @param position Index of the clicked row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative row positions are ignored; every other click plays that row.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the context menu for the track at the given index.
     *
     * @param menu     Context menu to show.
     * @param position Index of row being clicked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the row. onContextItemSelected decodes both.
        if (playlist == null) return;

        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as permission, so tablets without a phone
        // never see it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    //****************************************************************
    //
    // Multiple purpose UI functions.
    //
    //****************************************************************

    /**
     * Shows a toast with custom text, reusing the current toast.
     *
     * @param message Message to show.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused, so rapid toggles replace its
        // text instead of queueing several toasts.
        if (message == null || message.length() <= 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets total time display.
     */
    private void setTotalTime(String total_time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(total_time);
        }
    }

    /**
     * Apply theme colors.
     *
     * @param toolbarPrimaryColor Primary color of toolbar, or -1 to derive it
     *                            from the toolbar theme.
     */
    private void applyThemeColors(int toolbarPrimaryColor) {

        // -1 derives the primary color from the toolbar theme's text color; if the theme attribute
        // does not resolve, primaryColor keeps its current value. The accent then defaults to
        // primary, and becomes the theme's secondary text color when the theme resolves.
        if (toolbarPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            // Use passed color.
            primaryColor = toolbarPrimaryColor;
        }

        // By default, set our accent color to our primary color.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous and next, the title and both time labels take the primary color;
        // only the shuffle and repeat indicators take the accent.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) t.setTextColor(primaryColor);

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) t.setTextColor(primaryColor);

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) t.setTextColor(primaryColor);
    }

    /**
     * Sets item as ringtone, notification or alarm sound.
     *
     * @param position Position of item.
     * @param type     RingtoneManager sound type.
     */
    private void setItemAsSound(int position, int type) {
        // External storage must be mounted before anything else is checked. The request then fails
        // with a toast for a missing playlist or item, a live stream, or a ringtone on a device
        // without telephony.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams cannot be set as sounds.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtone cannot be set on devices with no telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type are sent to
                        // SetRingtoneService, which reports back through SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. setItemAsSound passes only these three.
     */
    private String soundTypeName(int type) {
        String text;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    /**
     * Plays track at the given index.
     */
    private void playTrack(int trackIndex) {
        // Sets the current index, then reads the item through the adapter, so recyclerView must
        // already exist. No item or no service means nothing plays.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // Ensure that service has reference to current playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action carries the row index. The same intent is also used for binding when
            // no connection exists yet.
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Nulling the title view makes the next updateSeekBar refresh the title from the
            // service.
            trackNameView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(i, playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds an empty playlist with this screen's name, modes and owner class and stores it as the
     * loaded playlist. It then asks the manager to expand it from the four resource arrays and
     * save the result. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173290_PlaylistManager.class);

        // Configure playlist via builder.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio173290/playlist_634878_640835_173290";

        builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();

        Playlist p = builder.build();
        Audio173290_PlaylistManager.setLoadedPlaylist(p);

        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio173290_track_files);
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio173290_track_titles);
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio173290_track_descriptions);
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio173290_track_types);
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173290_playlist.json");
        i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshProgress();
    }

    /**
     * statusText is kept even when the view is missing, so the title survives rotation and the
     * no_track comparisons in the receiver still work.
     */
    private void setTrackTitle(String text) {
        // Save status text.
        statusText = text;

        if (trackNameView == null) trackNameView = (TextView)
                findViewById(R.id.track_title);

        if (trackNameView != null) {
            trackNameView.setText(text);
        }
    }

    /**
     * Sets shuffle mode, showing a toast if a message is passed in.
     *
     * @param enabled Shuffle mode.
     * @param message Message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode enabled, String message) {
        // Enabling shuffle reshuffles the local list. The service's live list is reshuffled only
        // when its order differs from the local one, or when there is no local list.
        if (playlist != null) {
            playlist.shuffleMode = enabled;
            if (enabled == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get live playlist instance.
        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = enabled;

            if (enabled == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        // Update button state.
        updateShuffleIndicator(enabled);

        // Save settings.
        SharedPreferences p_p = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
        // The mode is stored under "PLAYLIST_MODE", which getShuffleMode reads, so the indicator
        // and menu checks follow this value.
        if (p_p != null) {
            SharedPreferences.Editor e_e = p_p.edit();
            if (e_e != null) {
                e_e.putString("PLAYLIST_MODE", enabled.name());
                e_e.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates shuffle button.
     *
     * @param mode Shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolors to primary and keeps the current icon. Every other mode resets the
        // shuffle icon in the accent color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:

                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Updates repeat button.
     *
     * @param repeatMode Repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
        // primary. OFF and any other mode use the plain icon in the accent color.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line above, so primaryColor
                    // is what shows.
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets repeat mode, showing a toast if a message is passed in.
     *
     * @param repeatMode Repeat mode.
     * @param message    Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the local list and the indicator, then saved under
        // "REPEAT_MODE" so getRepeatMode returns it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save settings.
        SharedPreferences p = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows message with simple OK/Cancel buttons.
     *
     * @param message        Text of message.
     * @param listener       Shared listener for positive and negative buttons.
     * @param cancelListener Cancel listener.
     */
    private void showConfirmDialog(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back and outside taps.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resends the whole playlist and starts at the current index, with 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist or idle, previous and next move only the
                // local index and redraw the rows; nothing plays.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored value, with a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up media controls, track list and playlist.
     *
     * @param savedInstanceState Saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and title state, and then either
        // requests the playlist from the manager or builds it from resources. The order matters:
        // the adapter needs the recycler view, and refreshList needs the playlist.
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173290_activity_title);

        // Create media controls.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);

        // -1 as the inflated id leaves the inflated layout's own id in place; if inflation gives
        // nothing, the stub is hidden.
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler; the calls below dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either an unfinished info fetch or an open info dialog counts as pending.
            trackInfoPending = pendingInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingRefresh = false;
        // While the manager is still loading, no playlist is requested or built here; its
        // broadcast will deliver one.
        if (!Audio173290_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio173290_track_types,
                    R.array.Audio173290_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the saved playlist at once while track info is involved.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio173290/playlist_634878_640835_173290";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio173290_track_files,
                        R.array.Audio173290_track_titles,
                        R.array.Audio173290_track_descriptions,
                        R.array.Audio173290_track_types);

                resourceBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;

                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();

                // Associate playlist data with this player.
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // Must happen after playlist has been set.
                refreshList();
            }
        } else {
            // On a fresh start during loading, the expandable flag is still worked out from the
            // resources so that the refresh item appears.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio173290_track_types,
                        R.array.Audio173290_track_files);
            }

            // If playlist is being expanded, ensure that UI shows this.
            if (Audio173290_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Direct hardware volume keys to control media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen orientation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.
                WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be missing, in which case lastRotation stays -1.
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // The colors are first derived from the toolbar theme; onToolbarSwatchReady may replace
        // them later.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info and track info progress dialogs.
     *
     * @param id Dialog to create.
     * @return New dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 builds the track info dialog and keeps its view in trackInfoView for
        // onPrepareDialog and scroll saving. Id 3 builds the indeterminate progress dialog shown
        // while info is fetched.
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog;
                        // without a running task the cancel changes nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced onto the toolbar, or removed. The refresh item is kept only
        // for expandable playlists, and a spinner request that came before the menu existed is
        // replayed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch, drops the service reference and halts blinking, so nothing touches
        // the destroyed activity's views.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // Clear service reference.
        audioService = null;
        if (blinker != null) blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Share prefers the service's now-playing text (but not no_track) plus the URI of a
        // shareable current item. It falls back to describing the local current item, and finally
        // to the name for contentId.
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // Fallback if we have nothing to share.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceNames.getName(this, contentId));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                consumed = true;
                break;

            // The shuffle items leave consumed false, so they also pass to the superclass handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The list position is saved before expanding, so refreshList can scroll back once
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Save current playlist state before refreshing.
                savePlaylistState();
                expandPlaylist();
                consumed = true;
                break;

            default:
                break;

        }

        if (consumed) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the track context menu.
     *
     * @param item Item that was selected.
     * @return True if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;

        // The item id is the playlist row and the group id is the action. Items without a row id
        // go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // When system settings can be written, the request goes to the storage
                    // permission step; otherwise the user is first sent to the write-settings
                    // screen, and onActivityResult resumes the request.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares one row's description, with the same contentId fallback as the
                    // toolbar share.
                    if (shareAllowed) {
                        Intent i = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = describeItem(shareItem);

                                // Fallback if we have nothing to share.
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ResourceNames.getName(this, contentId));

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.
                                                error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (i != null) startActivity(i);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // Showing dialog 3 makes onPrepareDialog read pendingInfoItem and
                            // start the matching fetch.
                            pendingInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null && i.isDownloadable() && !i.type.isLive()) {
                            if (cacheService != null) {
                                // Group 11 downloads with autoplay, group 12 without. Without a
                                // bound cache service, the same request is sent as a DOWNLOAD
                                // intent.
                                cacheService.download(i.uri, false, true);
                            } else {
                                // Not bound to the cache service; start it with an intent.
                                Intent cache_intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cache_intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", i.uri);
                                cache_intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(cache_intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null && i.isDownloadable() && !i.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(i.uri, false, false);
                            } else {
                                // Not bound to the cache service; start it with an intent.
                                Intent cache_intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cache_intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", i.uri);
                                cache_intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                startService(cache_intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            cacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Pause, stop and rewind act only on the row the service is playing from this
                    // playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        // For the playing row the track is rewound and its cached progress
                        // cleared. For any other row only the cached progress is cleared, which
                        // needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            // Rewind the current track.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(
                                                position), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(
                                                position), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            if (cacheService != null) {
                                // Without a bound cache service the delete is sent as a DELETE
                                // intent instead.
                                cacheService.deleteCached(i.uri);
                            } else {
                                // Not bound to the cache service; start it with an intent.
                                Intent cache_intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cache_intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", i.uri);
                                startService(cache_intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Receives results of permission requests.
     *
     * @param requestCode  Request code.
     * @param permissions  Permissions requested.
     * @param grantResults Request results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the context menu groups and use the row saved in pendingPosition. A
        // denial does nothing, and in every case the pending request is cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads or re-expands the playlist when returning from background.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status expands again, SAVED
        // loads the saved file up to one day old, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio173290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores state needed to restore dialogs after rotation.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the keys that onCreate reads back, so an open or pending info dialog, the title
        // and the refresh state all survive rotation.
        super.onSaveInstanceState(outState);

        // Remember if we're getting track info.
        if (pendingInfoItem != null) {
            // The item is saved only while a fetch is unfinished; onCreate reads its presence as a
            // sign that track info is pending.
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);

        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the receivers.
     */
    @Override
    protected void onStart() {
        // Binds the player and registers the playback, ringtone and playlist receivers. Each
        // receiver is registered only when its field is null, and onStop nulls it again, so
        // repeated starts never register twice.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this,
                    AudioService.class);

            i.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection,
                    BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive audio service events.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");

            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");

            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");

            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register to receive ringtone service events.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register to receive playlist manager events.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Restore seek bar state.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the expandable playlist unless the manager is already saving it, stops the cache
        // sync, unbinds, unregisters every receiver, and drops cached views.
        super.onStop();

        if (playlistExpandable && !Audio173290_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, which covers a bind whose connection never
        // arrived. Both flags are cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release track name view reference.
        trackNameView = null;

        // Release seek bar reference.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Called when the toolbar swatch is ready.
     *
     * @param toolbarColor        Toolbar color, or -1 if none.
     * @param toolbarPrimaryColor Primary color for the media controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                              int toolbarPrimaryColor) {
        // -1 means no toolbar color: the controls background is left as is, but the control colors
        // are still recomputed.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Match the media controls background to the toolbar.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Update theme colors based on the passed in color.
        applyThemeColors(toolbarPrimaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns parent hierarchy used for Up navigation.
     *
     * @return String array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names for Up navigation come from a string array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the playlist state when leaving.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position and play state are saved on every pause, since the activity may be
        // stopped or killed next.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts fetching track info for the
     * progress dialog.
     *
     * @param id     Dialog id.
     * @param dialog Dialog being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Id 2 fills the info dialog. Each optional section (artist, album, year, stream status,
        // description) shows its heading, line and text when its value is non-empty, and hides all
        // three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text instead of a blank
                        // heading.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Id 3 starts the fetch for pendingInfoItem. A live stream gets a metadata fetch,
            // unless its URI matches lastBadHtml, in which case info without metadata shows at
            // once. Other tracks read tags from an asset or a remote URI.
            AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLive()) {
                    if (isNewBadHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, infoItem);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        showStreamInfo(infoItem, StreamMetadata.empty());
                    }
                } else {
                    pendingInfoItem = infoItem;
                    TrackTagsCallback callback = new TrackTagsCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio173290$18(this, infoItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, TrackInfoMissingRunnable is posted instead.
                handler.post(new TrackInfoMissingRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries that match the stored modes each time the menu
        // opens, so they follow toggles made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the result of the write settings screen.
     *
     * @param requestCode  Request code.
     * @param resultCode   Result code.
     * @param intentResult Result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                // If writing is now allowed, the saved request resumes at the storage permission
                // step; otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        checkStoragePermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intentResult);
    }


    /**
     * Checks for permission to write to external storage, requesting it if
     * needed, and sets the sound once it is granted.
     *
     * @param requestCode Request code.
     * @param position    Index of the track.
     */
    private void checkStoragePermission(int requestCode, int position) {
        // Save this request.
        pendingRequestCode = requestCode;
        pendingPosition    = position;

        // Saves the request, then checks external storage permission. If it is not granted, the
        // request goes through an explanation dialog or straight to the system prompt, and
        // onRequestPermissionsResult finishes it. If it is granted, the sound is set at once and
        // the request cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is passed as the
                                        // permission request code, so the result maps back to the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(Audio173290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt opens directly with this request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted.

            switch (requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition    = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings and opens the settings
     * screen if confirmed.
     *
     * @param requestCode Request code.
     * @param position    Index of the track.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save this request.
        pendingRequestCode = requestCode;
        pendingPosition    = position;

        // Saves the request, then offers to open the write-settings screen for this app's package.
        // Result code 50 brings control back to onActivityResult; refusing or cancelling clears
        // the request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }
}
