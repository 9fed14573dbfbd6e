/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending play, pause, stop, next and previous requests to it as service intents and
 * reading position and state back from it. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded and expanded by Audio173288_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver, which hands the result to both the service and the
 * list adapter. AudioServiceReceiver updates the title, seek bar and buttons from player
 * broadcasts, but only while the service is playing this activity's playlist. Shuffle and repeat
 * modes are stored in shared preferences and applied to both the local and the service playlist. A
 * per-track context menu offers track info dialogs, sharing, cache downloads and ringtone setting
 * behind permission checks.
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

public class Audio173288 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; they carry the
     * track-info dialog text, the fetch in progress, the status line and the refresh flags across
     * recreation, so a key changed on only one side silently loses that value.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * REPEAT_MODE and PLAYLIST_MODE are keys in the PREFS_NAME preferences file and hold enum
     * constant names; LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go into the activity's own
     * getPreferences file written by savePosition.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialogs: METADATA_DIALOG is the progress dialog whose preparation starts
     * the info fetch, and TRACK_INFO_DIALOG shows the gathered result once onTrackInfoReady runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int METADATA_DIALOG = 3;
    /**
     * CACHE_FILENAME is passed to the cache service's requestCache, and PLAYLIST_FILENAME is sent
     * with every LOAD, EXPAND and SAVE request to the playlist manager.
     */
    private static final String CACHE_FILENAME = "Audio173288_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio173288_playlist.json";
    private static final String PREFS_NAME = "com.mivorio.dev640835.app634878.AudioActivity";
    /**
     * Computed in int arithmetic: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before
     * widening to long; it is passed as the max-age extra to the playlist manager.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Group ids matched in onContextItemSelected; they must stay distinct from
     * REQUEST_CODE_RINGTONE (1), NOTIFICATION_SOUND (2), ALARM_SOUND (3), SHARE (4), TRACK_INFO
     * (6) and WRITE_SETTINGS (50), since the switch picks the action from the group id alone.
     */
    private static final int REQUEST_CODE_DOWNLOAD_ONLY_MENU = 11;
    private static final int REQUEST_CODE_DOWNLOAD_ONLY_NO_AUTOPLAY_MENU = 12;
    private static final int REQUEST_CODE_PAUSE_DOWNLOAD_MENU = 13;
    private static final int REQUEST_CODE_PLAY_MENU = 14;
    private static final int REQUEST_CODE_PLAY_AND_DOWNLOAD_MENU = 15;
    private static final int REQUEST_CODE_PAUSE_MENU = 16;
    private static final int REQUEST_CODE_STOP_MENU = 17;
    private static final int REQUEST_CODE_RESTART_MENU = 18;
    private static final int REQUEST_CODE_DELETE_MENU = 19;


    /**
     * Resource id handed to ResourceNames.getName to build the fallback share text when no track
     * description can be produced.
     */
    int contextId = -1;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so almost every
     * caller checks it for null; it stays null until binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so the null check is what prevents double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * A ringtone request parked across the rationale dialog, the system permission prompt or the
     * write-settings screen; despite its name, pendingRingtoneType carries the playlist position
     * from the context menu, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private Playlist playlist;
    /**
     * Assigned in onCreate and used without null checks in playTrackAt, onClick and the receivers,
     * so those paths assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; bindPending
     * marks a bindService call already issued, so onStart and playTrackAt do not bind twice and
     * onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    private SeekBar seekBar;
    /**
     * When set, the next updateList or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Remembers that a refresh spinner was wanted before the options menu existed;
     * onCreateOptionsMenu replays showRefreshProgress when it is set, and the flag survives
     * recreation through the bundle.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports the resource arrays need expansion; it selects the
     * manager-driven path in onCreate and gates the work in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints start equal and are replaced by applyColorTheme; activeTint colors playback
     * controls and enabled mode icons, inactiveTint colors the shuffle and repeat icons while
     * their mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Gates for the context-menu entries and their handlers; with ringtone, notification and alarm
     * false those entries are not added and their cases in onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Whether the current time view is shown on the next blink
    private boolean blinkVisible = false;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing so it can be saved
     * in the bundle; the receiver compares it with the no_track string to decide whether to blank
     * the title on stop.
     */
    private String statusText;

    // Track info support
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null from the context-menu request until
     * onTrackInfoReady or cancellation, and saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;

    /**
     * Shared across instances and consulted only by isParentReachable.
     */
    static private ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the uri of the last live stream whose metadata came back empty; isNewHtml compares
     * against it so the same stream is not queried again, and it survives recreation through the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared when onTrackInfoReady runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text for the TRACK_INFO_DIALOG sections, filled by showTrackInfo and read by
     * onPrepareDialog; a null or empty value hides that section entirely.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and used both to fill the dialog and to read its scroll position
     * in onSaveInstanceState.
     */
    private View trackInfoView;

    private static boolean initialized = true;

    // Check mode enabled in preferences
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL when absent; Enum.valueOf throws
        // IllegalArgumentException for a name that is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            String modeStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        // Fallback order when no mode came from preferences: the local playlist, then the service,
        // then SEQUENTIAL.
        if(mode == null)  {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, reading REPEAT_MODE with OFF as the default name and falling
     * back to the playlist, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            String modeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if(mode == null)  {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Asks the playlist manager service to LOAD the saved playlist file with the given max age;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver fall back to expandPlaylist. onCreate passes 0 while track
     * info is being restored and ONE_DAY otherwise.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.LOAD", null, this, Audio173288_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The progress wheel can only be placed once onCreateOptionsMenu has stored refreshMenuItem;
     * before that the request is parked in progressActive and replayed there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Have a refresh menu item, show a progress wheel
            MenuItemCompat.setActionView(refreshMenuItem,
                    com.mivorio.dev640835.app634878.R.layout.actionbar_indeterminate_progress);
            // Cleared because the wheel is now on screen, so a later menu creation does not apply
            // it again.
            progressActive = false;
        } else {
            // No refresh menu item yet, setup a flag
            progressActive = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears the parked request; called when expansion
     * finishes or fails and from onStop.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Have a refresh menu item, undo the progress wheel
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays: a playlist carrying the
     * name, auto-load mode, current shuffle and repeat modes and owner class is stored with the
     * manager, and the intent carries the four array ids plus the file to save into. Completion
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING, both of which hide
     * the wheel shown here.
     */
    private void expandPlaylist() {
        // Kick off playlist expansion as a service
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173288_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio173288/playlist_634878_640835_173288";
        playlistExpander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Registered with the manager before the EXPAND intent is sent.
        Audio173288_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The files, titles, descriptions and track-type arrays are passed by resource id; they
        // are the same four arrays onCreate gives withResources on the non-expandable path.
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev640835.app634878.R.array.Audio173288_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev640835.app634878.R.array.Audio173288_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev640835.app634878.R.array.Audio173288_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev640835.app634878.R.array.Audio173288_track_types);

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // SAVE_AFTER_EXPANDING is true, which is why the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist itself.
        startService(intent);

        // Show wheel in action bar
        showRefreshProgress();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, and when the layout
     * has no such view the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev640835.app634878.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A single Toast is created lazily and reused, so each message replaces the text of the one
     * already showing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        // If no message then leave existing toast on screen
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev640835.app634878.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the first fully visible row so updateList can scroll back to it, plus the playback
     * state name and current index when a playlist exists; does nothing before the layout manager
     * is set up.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Returns -1 (RecyclerView.NO_POSITION) when no row is fully visible, for example with
            // an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, index);

                    // Save last player state
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs reports equal to ours;
     * the receivers, the seek bar and the next/previous buttons all branch on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Pause is shown and play hidden only when the argument is true and our playlist is the
     * service's; for example, the Paused broadcast passes false, so play reappears.
     */
    private void updatePlayPauseButtons(boolean currentItem) {
        boolean visible = currentItem && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On first call creates the adapter, passing this activity as track click listener and context
     * menu creator; later calls only swap the playlist. It then scrolls to the row saved by
     * savePosition, defaulting to 0.
     */
    private void updateList() {
        // Show the playlist in a list
        if (recyclerView != null) {
            // Set up the list adapter using the newly loaded playlist,
            // or reset the adapter's data
            if (recyclerView.getAdapter() == null) {
                // No adapter, create and assign
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev640835.app634878.R.layout.audio_list_row_audio173288));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Fire off playback per pending flag
            if (refreshPending && playlist != null && audioService != null) {
                // Runs only when a playback start was requested and both the playlist and the
                // service exist.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Java precedence groups this as isStopped() || (isPaused() && !matches).
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                // Cleared whether or not playback started, so the pending request fires at most
                // once.
                refreshPending = false;
            }
        }
    }

    /**
     * Moves the local selection to the index, then, if the adapter has an item there and the
     * service exists, hands the service this playlist and sends its play action with TRACK_INDEX;
     * without the service only the local index changes.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;

        // recyclerView is dereferenced without a check, so this must not run before onCreate has
        // assigned it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        boolean ok = (item != null && audioService != null);

        if (ok) {
            // Start up the service in the foreground with Play requested
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action string and target class both come from the running service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio173288.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar fetch it and set the
            // now-playing title, because updateSeekBar only sets the title when this field is
            // null.
            trackTitleView = null;
            // If binding has not completed, bind with the same intent; onServiceConnected then
            // calls updateSeekBar, which starts the progress polling.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure progress is being shown
                updateSeekBar();
            }
        }
    }

    private PendingLoader cacheListener;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, stamp the stored modes on it, sync it into the service, refresh the list and
     * icons; NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING hides the wheel.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlayback stays true only when the service exists and either has no playlist
                // or has the same one; for example, a service playing another screen's playlist
                // gives false, so that playlist is not replaced here.
                boolean startPlayback = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlayback = false;
                }

                // Keep modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The loaded playlist's own modes are replaced by the values read from
                // preferences, so the user's last choices survive a reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist and list unchanged.
                Playlist pl = Audio173288_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Inform the service
                    syncServicePlaylist(playlist);
                    // updateList also consumes refreshPending, so a requested playback start can
                    // fire here once the list is ready.
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to PLAYLIST_FILENAME through the
                    // manager.
                    savePlaylist();
                    // audioService cannot be null here, because startPlayback is false whenever it
                    // is.
                    if (startPlayback) {
                        // Make sure it will get picked up next track start
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Reconnects the seek bar and polling now that the playlist object has
                    // changed.
                    updateSeekBar();
                    // If the service is paused on this playlist, the time display resumes blinking
                    // as it does after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            }
            else if ("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh expansion from the resource
                // arrays is started instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the LOADED branch: only an empty service or one holding this
                // same playlist is given the new one.
                boolean startPlayback = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlayback = false;
                }

                // Keep modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio173288_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Inform the service
                    syncServicePlaylist(playlist);
                    // No savePlaylist here; the manager was told to save after expanding.
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (startPlayback) {
                        // Make sure it will get picked up next track start
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so the wheel does not stay
                // up.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws for any
                // other name, and statuses other than ERROR_EXPANDING are ignored.
                String status = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist does not match the current one, the new playlist is
                // applied only if isSameAs says it is the same list; otherwise the service keeps
                // what it has and the method returns. Callers have already assigned the new
                // playlist to the playlist field.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Now reset track to whatever is now current in the service
                    int currIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is set and points at the
                    // item the service is playing; otherwise the playing item is looked up in the
                    // new list by item, then by uri, so a track at index 4 of the old list that
                    // sits at index 6 of the new one yields 6.
                    if (currIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            currIndex = newPlaylist.indexOf(svcItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }

                // Stash player state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist first receives the service's playback state when the service had
            // one; then it is installed with start position 0 even if the service had no playlist
            // at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the player UI from service broadcasts; every action is ignored while the service is
     * playing some other playlist, so another screen's playback cannot change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR are handled
            // below; other registered actions fall through without effect.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing resets the seek bar and clock to zero, takes the title from
                        // the service and shows the pause button while loading.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Paused shows the play button and starts the blinking clock.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinker();
                            break;
                        }
                        // Playing restarts the seek bar setup and polling, shows pause and stops
                        // the blinking.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        }
                        case Stopped: {
                            // The cached seek bar is dropped in onStop, so it may need to be
                            // looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.mivorio.dev640835.app634878.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinker();

                            // Stopping blanks the title unless it is already the no_track text;
                            // for example "Song A" becomes empty while the no_track message stays.
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev640835.app634878.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Every row is rebound so per-track state icons match the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a cached seek bar the position is dropped until updateSeekBar looks
                    // the view up again.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title shows the no_track text; a real title that arrives
                    // while the service is stopped, with a status that is not no_track, is
                    // blanked.
                    if (title == null || title.length() == 0) {
                        title = getString(com.mivorio.dev640835.app634878.R.string.no_track);
                    }
                    else
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev640835.app634878.R.string.no_track))) {
                        title = "";
                    }

                    setTrackTitle(title);
                }
                else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title line; a broadcast without a message is
                    // ignored.
                    String msg = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Called on each blinker tick; blinkVisible says what the tick applies, then flips, so ticks
     * alternate visible and invisible. It does nothing until setCurrentTime has cached the view.
     */
    private void onBlinkerTick() {
        // Show or hide current time view
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    }

    /**
     * Stopping also forces the clock visible, so it is not left hidden on an invisible tick; with
     * no cached view the blinker is not stopped.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the service is paused on this playlist, either from a broadcast or on
     * connection.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reads the service position once per run and reposts itself 1000 ms later only while the
     * service is playing, so polling ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the cached seek bar.
        seekBar = (SeekBar) findViewById(com.mivorio.dev640835.app634878.R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is playing this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and progress values are the same
                    // units the service reports for position.
                    seekBar.setMax(audioService.getDuration());
                    // Fills in the title only when the view is not yet cached, which playTrackAt
                    // and onStop arrange by nulling it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; progressRunnable then keeps reposting
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this playlist is playing; the clock
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // Reaching this line requires a non-null service, so isPlaying is safe to call.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled when the service is absent or playing another playlist, so drags cannot
                // seek a foreign track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Drives onBlinkerTick; started on pause, stopped on play, prepare, stop and in onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            onBlinkerTick();
        }
    });

    /**
     * Registers the current playlist with the manager, then asks it to SAVE to PLAYLIST_FILENAME;
     * the manager answers with PLAYLIST_SAVED, which the receiver registers for.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.SAVE", null, this, Audio173288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before the intent goes out, in the same order as expandPlaylist.
        Audio173288_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player: it un-marks
     * cached entries whose files are gone, resumes queued downloads, and corrects PLAYING,
     * STREAMING and PAUSED states. doInBackground returns whether anything changed, and
     * onPostExecute rebinds the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Dereferenced throughout doInBackground, so it must be set before execute.
         */
        Audio173288 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // An entry marked cached is un-marked unless caching is available and its file
                // exists; for example, with caching available and the file deleted, setCached(key,
                // false) runs, and with caching unavailable every cached entry is un-marked.
                boolean deleteStale = CacheSettings.isCacheAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                // Match playlist items with cache items
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no playlist item counts as the current track.
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached && !(deleteStale && isCachedFile(activity, key))) {
                                    activity.cacheService.setCached(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued downloads resume without autoplay only when auto-download
                                // is enabled and the item is downloadable and not live.
                                if (resumeQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    // Resume the download
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false /* don't autoplay */);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingPlaylist || !currentTrack)) {
                                    // An item claiming to be playing shouldn't be if it isn't the
                                    // current track or we're not playing the playlist
                                    activity.cacheService.setState(key, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Check current playback state
                            if (playingPlaylist && currentTrack) {
                                // The current track's cache state is set from the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left unchanged otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(key, CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                            }
                        }
                    }
                }
                else {
                    // Just sync cache state
                    int playlistCount = activity.playlist.size();
                    // Without a service only the cached flags are reconciled, using the same
                    // file-existence rule.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)
                                    && activity.cacheService.getCacheItem(key).cached
                                    && !(deleteStale && isCachedFile(activity, key))) {
                                activity.cacheService.setCached(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it from the raw Object result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task does not touch the UI even if it changed cache entries.
            if (!isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Binds to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Make sure UI is up to date
            serviceBound = true;
            // The seek bar, title and buttons are refreshed first, now that a service exists.
            updateSeekBar();
            // A service already paused when we bind gets the blinking clock straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Make sure each side has the playlist
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs ours, ours is
                // replaced by the service's instance so both sides share one object and its state;
                // if the service's playlist is null or empty, it is given ours. A non-empty,
                // different service playlist is left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Check if we can restore the saved playlist
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update list with state
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Fire off playback per pending flag
                if (refreshPending) {
                    // A playback start requested before binding fires now that the service exists.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons are refreshed from the stored modes, since the service's modes may now apply.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Binds to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder contract as the audio connection; once connected, the cache service is
            // asked to load CACHE_FILENAME.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared here, only the bound flag and the listener.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its display label for toasts.
     */
    private String describeRingtoneType(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(com.mivorio.dev640835.app634878.R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(com.mivorio.dev640835.app634878.R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(com.mivorio.dev640835.app634878.R.string.alarm_sound);
                break;
            }
            default : {
                // Any other value throws, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
                // TYPE_ALARM.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Builds a "listening to" line for sharing. Artist, album and year appear in that order in
     * brackets, separated by commas, and only the ones present are included. For example, title
     * "Song", artist "A" and album "B" give "Song (A, B)". If the item is playable, its URL
     * follows after a space. With no title, only the URL is used, and with neither the result is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String display = "";
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String thisArtist = item.artist;
            String thisAlbum = item.album;
            String thisYear = item.year;
            boolean hasArtist = (thisArtist != null && thisArtist.length() > 0);
            boolean hasAlbum = (thisAlbum != null && thisAlbum.length() > 0);
            boolean hasYear = (thisYear != null && thisYear.length() > 0);
            // The brackets hold only the present fields, in artist, album, year order; for
            // example, title "Song" with only year "1999" gives "Song (1999)".
            if (hasArtist || hasAlbum || hasYear) {
                display = title + " (";
                if (hasArtist) {
                    display += thisArtist;
                    if (hasAlbum) {
                        display += ", " + thisAlbum;
                    }
                    if (hasYear) {
                        display += ", " + thisYear;
                    }
                }
                else
                if (hasAlbum) {
                    display += thisAlbum;
                    if (hasYear) {
                        display += ", " + thisYear;
                    }
                }
                else
                if (hasYear) {
                    display += thisYear;
                }
                display += ")";
            }
            else {
                display = title;
            }
            // Shareable items append their uri after a space.
            if (item.isShareable()) {
                if (display.length() > 0) {
                    display += " ";
                }
                display += item.uri;
            }
        }
        else {
            String url = item != null ? item.uri : null;
            if (url != null && url.length() > 0) {
                display = item.uri;
            }
        }
        // An empty description stays empty, so callers can fall back to the context name.
        return display.length() == 0 ? "" : getString(com.mivorio.dev640835.app634878.R.string.listening_to, display);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not live, and, for TYPE_RINGTONE, that the device has telephony; the first
     * failed check shows a long toast. On success SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int tracknum, int type) {
        // Start preparing a ringtone
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(tracknum) ? playlist.getItem(tracknum) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; for
                        // example, TYPE_NOTIFICATION on a device without a phone radio proceeds,
                        // while TYPE_RINGTONE shows the Wi-Fi toast.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start up the service in the foreground
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    com.mivorio.dev640835.app634878.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(com.mivorio.dev640835.app634878.R.string.unable_to_set_live_stream,
                                        describeRingtoneType(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            com.mivorio.dev640835.app634878.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev640835.app634878.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev640835.app634878.R.string.unable_to_set_no_external_storage,
                            describeRingtoneType(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Despite its name, the second argument is the playlist position from the context menu; it is
     * forwarded as the track number to setAsRingtone. The request is parked in the pending fields,
     * and if storage permission is missing the result returns through onRequestPermissionsResult
     * with this request code.
     */
    private void setRingtoneWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        // With permission already granted, the ringtone is set immediately in the else branch and
        // the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission request dialog optionally
                String message = getString(com.mivorio.dev640835.app634878.R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The system request uses pendingRequestCode because this listener runs
                        // after the method has returned; declining or any other button drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask the user to grant the permission
                                ActivityCompat.requestPermissions(Audio173288.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // Without a rationale to show, permission is requested directly using the
                // parameter as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the request code to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION_SOUND: {
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM_SOUND: {
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Returns false only when the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE : {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * These ids serve both as context-menu group ids and as permission request codes in
     * onRequestPermissionsResult, so they must not collide with the other request codes.
     */
    public static final int REQUEST_CODE_RINGTONE = 1;
    public static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    public static final int REQUEST_CODE_ALARM_SOUND = 3;
    public static final int REQUEST_CODE_TRACK_INFO = 6;

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        // The menu is built only for a valid position; each entry uses the action as its group id
        // and the position as its item id, which is how onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position holds an item; otherwise the header
                // falls back to a generic title.
                menu.add(REQUEST_CODE_TRACK_INFO, position, 0, com.mivorio.dev640835.app634878.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.mivorio.dev640835.app634878.R.string.audio_context_menu_title);
            }
            // Ringtone also requires telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_CODE_RINGTONE, position, 0, com.mivorio.dev640835.app634878.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_CODE_NOTIFICATION_SOUND, position, 0, com.mivorio.dev640835.app634878.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_CODE_ALARM_SOUND, position, 0, com.mivorio.dev640835.app634878.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(REQUEST_CODE_SHARE, position, 0, com.mivorio.dev640835.app634878.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Fills the dialog fields from the item and any fetched stream metadata; artist, album and
     * year are cleared here, so those sections stay hidden and only title, stream status and
     * description can show.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // metadata is compared by reference with StreamMetadata.empty(), so only that exact
        // instance counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // With a song title, the title section shows the item title, a blank line, then the
            // song title.
            String delim = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + delim + delim + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // The stream block lists online or offline status, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = (metadata.online != 0 ? getString(com.mivorio.dev640835.app634878.R.string.metadata_status_online) : getString(com.mivorio.dev640835.app634878.R.string.metadata_status_offline)) + delim +
                    getString(com.mivorio.dev640835.app634878.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
                    getString(com.mivorio.dev640835.app634878.R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
                    getString(com.mivorio.dev640835.app634878.R.string.metadata_max_listeners, metadata.maxListeners) + delim +
                    getString(com.mivorio.dev640835.app634878.R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    // Called when track info has been gathered; shows it on the UI thread
    private void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        // Cleared before the dialog work is posted, so a save in between no longer records a fetch
        // in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        // The handler belongs to the thread that built the activity, so the dialog work runs there
        // even when a task callback calls this from elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next
                    // showDialog(METADATA_DIALOG) recreates it and prepares a fresh fetch.
                    removeDialog(METADATA_DIALOG);
                    showTrackInfo(item, metadata);
                    // The info dialog opens scrolled to the top; a saved offset applies only after
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that returned no metadata has its uri stored, so isNewHtml
                    // skips querying it again and the next request opens with empty metadata
                    // straight away.
                    if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the last one stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Static and given the activity explicitly so CacheSyncTask can call it; true only when the
     * cache service exists, the url is non-empty and the file at its cache path exists.
     */
    private static boolean isCachedFile(Audio173288 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getPath(url)).exists();
    }

    /**
     * new Handler() binds to the Looper of the thread constructing the activity.
     */
    private final Handler handler = new Handler();

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches the control bar buttons by view id; unknown ids do nothing.
            int id = view.getId();
            if (id == com.mivorio.dev640835.app634878.R.id.play) {
                // Play hands the service this playlist and sends its play action for the current
                // index, using 0 when there is no playlist; without a service the click does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio173288.this, audioService.getClass());
                    int tracknum = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", tracknum);
                    // PLAYER_TYPE is sent as 0, as in onStart's bind intent.
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev640835.app634878.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio173288.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev640835.app634878.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio173288.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev640835.app634878.R.id.next) {
                // When the service is playing this playlist, next is sent to it; otherwise only
                // the local selection moves and the rows are rebound, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio173288.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Without a playlist the user sees the no-playlist toast.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev640835.app634878.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.mivorio.dev640835.app634878.R.id.prev) {
                // Previous follows the same split as next: a service action when our playlist is
                // playing, otherwise a local move.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio173288.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev640835.app634878.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.mivorio.dev640835.app634878.R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev640835.app634878.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev640835.app634878.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.mivorio.dev640835.app634878.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch(mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev640835.app634878.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev640835.app634878.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev640835.app634878.R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the status is saved even while the view is missing.
        this.statusText = title;

        // The view is cached until playTrackAt or onStop nulls it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev640835.app634878.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(com.mivorio.dev640835.app634878.R.id.indicator_repeat);
        if (icon != null) {
            // ONE_TRACK uses the repeat-one drawable with the active tint, ALL_TRACKS the plain
            // drawable with the active tint, and OFF or any other value the plain drawable with
            // the inactive tint.
            switch(mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app634878.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app634878.R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app634878.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev640835.app634878.R.attr.colorPrimary));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app634878.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and persists the
     * name; the optional message becomes a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored in the PREFS_NAME file that getRepeatMode reads.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE changes only the tint and keeps whichever drawable is showing; SEQUENTIAL
            // and other values also reset the drawable.
            switch(mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app634878.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app634878.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) {
            // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only
            // records the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different object from ours, so its mode is set
        // separately.
        Playlist svcPlaylist = null;
        if(audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when shuffling and its order differs from ours,
            // or when there is no local playlist.
            boolean reshuffle = (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true));

            if(reshuffle) {
                // Shuffle the service's version if different than ours
                svcPlaylist.shuffle();
            }
        }

        // Persisted in the PREFS_NAME file that getShuffleMode reads.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view through the setContentView override near the end of
        // this class, so findViewById works below.
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(com.mivorio.dev640835.app634878.R.string.Audio173288_activity_title);

        // Inflate player controls
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev640835.app634878.R.id.music_controls);
        // The player controls are inflated into the stub; with inflated id -1 (View.NO_ID) the
        // inflated root keeps its own id.
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev640835.app634878.R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get controls
        if (playButton == null) {
            // Each control button is routed to onClick; missing views are skipped.
            playButton = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev640835.app634878.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev640835.app634878.R.id.recycler);
        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView.setHasFixedSize(true);

        // Layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field so savePosition and updateList can read and
        // restore the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A recreated activity restores the info dialog state, last empty-metadata uri, status
        // line and refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Track info is being restored when either a fetch was in progress or the info dialog
            // was showing.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

            // Stash track info if we were showing it
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Display whatever status we were showing
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is requested from the saved file;
        // otherwise the playlist is built directly from the resource arrays.
        if(!Audio173288_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this is "normal" or "offline" version
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev640835.app634878.R.array.Audio173288_track_types,
                    com.mivorio.dev640835.app634878.R.array.Audio173288_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 0 when track info is showing or being restored, and ONE_DAY otherwise;
                // for example, rotating with the info dialog open sends 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0);
                refreshPlaylist(maxAge);
            }
            else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays and shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio173288/playlist_634878_640835_173288";
                playlistExpander = playlistExpander.withResources(this,
                        com.mivorio.dev640835.app634878.R.array.Audio173288_track_files,
                        com.mivorio.dev640835.app634878.R.array.Audio173288_track_titles,
                        com.mivorio.dev640835.app634878.R.array.Audio173288_track_descriptions,
                        com.mivorio.dev640835.app634878.R.array.Audio173288_track_types);
                playlistExpander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                // Now add it to the view
                updateList();
            }
        }
        else {
            // Update list on receipt of the broadcast
            if (savedInstanceState == null) {
                // Determine if this is "normal" or "offline" version
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev640835.app634878.R.array.Audio173288_track_types,
                        com.mivorio.dev640835.app634878.R.array.Audio173288_track_files);
                // On a fresh launch while the manager is busy, the flags are recomputed and the
                // list arrives later through PlaylistManagerReceiver, registered in onStart.
                needRefresh = playlistExpandable;
            }
            // The wheel is shown only while an expansion is running, not a load or save.
            if (Audio173288_PlaylistManager.isExpanding(this)) {
                // Listen for broadcast
                showRefreshProgress();
            }
        }

        // Let the user adjust the media volume with the volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in the contentAdLayout container.
        LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev640835.app634878.R.id.contentAdLayout);
        AdHelper.showBanner(this, layout);

        // Get current rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The current rotation is stored in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take its colors from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO_DIALOG builds an alert around the inflated info layout, and both OK and
        // cancel clear showingTrackInfo; METADATA_DIALOG builds an indeterminate progress dialog.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflate the custom title layout
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev640835.app634878.R.layout.audio_track_info, null);

                // Create the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case METADATA_DIALOG: {
                // Create the dialog
                ProgressDialog progress = new ProgressDialog(this);
                String msg = getString(com.mivorio.dev640835.app634878.R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next request recreates it and starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the info dialog is refilled from the trackInfo fields each
        // time and the progress dialog starts its fetch here.
        if(id == TRACK_INFO_DIALOG) {
            // Nothing is refilled when the dialog is not marked as showing or the view was never
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // Update title text or set to default
                TextView titleView =  (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title text.
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update artist text if available
                View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text together when its value is
                // non-empty, and hides all three otherwise; the same pattern repeats for album,
                // year, stream and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoArtist);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }

                // Update album text if available
                headingLabel = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoAlbum);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }

                // Update year text if available
                headingLabel = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoYear);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }

                // Update shoutcast text if available
                headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoShoutcast);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }

                // Update description text if available
                headingLabel = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoDescription);
                        textLabel.setVisibility(View.VISIBLE);

                        // Update scroll position of the parent scroll view
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; the offset is 0 for a new dialog and the saved value after
                            // recreation.
                            scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                } else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if(id == METADATA_DIALOG) {
            // Get metadata
            final AudioItem item = trackInfoItem;
            // A null item, for example when nothing was pending, only removes the progress dialog
            // below.
            if (item != null) {
                // Live streams use MetadataTask on the uri; other items use AssetInfoTask for
                // assets or RemoteInfoTask otherwise, and every path ends in onTrackInfoReady.
                if (item.type.isLive()) {
                    // A live stream is queried only when its URL differs from lastBadHtml.
                    // Otherwise the dialog opens with empty metadata.
                    if (isNewHtml(item.uri)) {
                        // Re-stored so it is saved if the activity is recreated during the fetch.
                        trackInfoItem = item;
                        MetadataTask.ResultListener metaListener = new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                onTrackInfoReady(item, metadata);
                            }
                        };
                        // Kept in trackInfoTask so the dialog's cancel and onDestroy can cancel
                        // it.
                        MetadataTask task = new MetadataTask(metaListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // A uri already known to return no metadata goes straight to the info
                        // dialog with empty metadata.
                        onTrackInfoReady(item, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            onTrackInfoReady(item, new StreamMetadata(info));
                        }
                    };

                    // Assets are read through a file descriptor from the AssetManager rather than
                    // by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the uri when set; for example, folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch below handles.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException t) {
                            // On failure the task and item are cleared and empty metadata is
                            // posted, so the progress dialog still gives way to the info dialog.
                            t.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoReady(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset, non-live items are read remotely from their uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Removal is posted, so it runs after preparation has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(METADATA_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        inflater.inflate(com.mivorio.dev640835.app634878.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; storing it lets
        // showRefreshProgress swap in the wheel.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A wheel requested before the menu existed is applied now.
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            // Nulling the field makes later showRefreshProgress calls park the request instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if(shuffleSubmenu != null) {
                // The checked submenu entries follow the stored modes each time the menu is
                // prepared.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu modeSubmenu = repeatModeItem.getSubMenu();
            if(modeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // Unrecognized repeat modes check the off entry.
                switch(mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = modeSubmenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Cases that set handled are not passed to the superclass; the shuffle entries leave
        // handled false, so the superclass also sees them.
        switch (item.getItemId()) {
            // Shows a fixed message.
            case R.id.goto_current_track: {
                Toast.makeText(this, com.mivorio.dev640835.app634878.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh: {
                handled = true;
                savePosition();
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries are applied only when a playlist exists.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio173288.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Create a sharing post
                String msg = "";
                // With a track loaded in the service, the message is its now-playing text unless
                // that is empty or no_track, followed by the item's uri when shareable; for
                // example, "Song" with a shareable uri u gives the listening_to text for "Song", a
                // space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    boolean gotTitle = (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(com.mivorio.dev640835.app634878.R.string.no_track)));
                    if (gotTitle) {
                        msg = getString(com.mivorio.dev640835.app634878.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean addUrl = (currentItem != null && currentItem.isShareable());
                    if (addUrl) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else
                if (playlist != null) {
                    // Without a service track, the local current item is described when the
                    // playlist has a current index.
                    if (playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to the listening_to text built from the contextId
                // name.
                if (msg.length() == 0) {
                    msg = getString(com.mivorio.dev640835.app634878.R.string.listening_to, ResourceNames.getName(this, contextId));
                }

                // A plain-text ACTION_SEND intent lets the user pick the app to share with.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        // Short-circuit evaluation skips the superclass for items handled here.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get index of selected item
        int position = item.getItemId();

        // Handle item selection
        boolean handled = true;

        // The item id carries the playlist position and the group id the action, as set in
        // onCreateContextMenu.
        if (position != -1) {
            switch (item.getGroupId()) {
                case REQUEST_CODE_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Settings write access is checked first; only once it is granted does the
                        // storage permission step in setRingtoneWithPermission run.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case REQUEST_CODE_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case REQUEST_CODE_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // Shares the chosen track's description, or the contextId fallback when it is
                // empty; a missing item or playlist shows a toast instead.
                case REQUEST_CODE_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        // Share this item
                        String msg = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(com.mivorio.dev640835.app634878.R.string.listening_to, ResourceNames.getName(this, contextId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, com.mivorio.dev640835.app634878.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev640835.app634878.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog so onPrepareDialog can pick it up and start
                // the fetch.
                case REQUEST_CODE_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(METADATA_DIALOG);
                        }
                    }
                    break;
                }
                // Play and play-and-download both just start the track here.
                case REQUEST_CODE_PLAY_MENU: {
                    playTrackAt(position);
                    break;
                }
                // Downloads with autoplay; with no bound cache service the same request goes out
                // as a DOWNLOAD intent carrying the uri and autoplay flag.
                case REQUEST_CODE_DOWNLOAD_ONLY_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true /* autoplay */);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case REQUEST_CODE_DOWNLOAD_ONLY_NO_AUTOPLAY_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false /* don't autoplay */);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Pausing a download needs the bound cache service; without it the item is
                // ignored.
                case REQUEST_CODE_PAUSE_DOWNLOAD_MENU: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletion goes through the bound cache service, or a DELETE intent when it is not
                // bound.
                case REQUEST_CODE_DELETE_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only on the current track of the playlist the service is
                // playing; other rows are ignored.
                case REQUEST_CODE_PAUSE_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if(isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio173288.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case REQUEST_CODE_STOP_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if(isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio173288.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track the player seeks to 0 and the stored cache progress is
                // reset; for any other track only the cache progress is reset, which needs the
                // cache service. Rows are rebound only if something was reset.
                case REQUEST_CODE_RESTART_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean doReset = false;
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if(isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            doReset = true;
                        }
                        else
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            doReset = true;
                        }
                        if(doReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case REQUEST_CODE_PLAY_AND_DOWNLOAD_MENU: {
                    playTrackAt(position);
                    break;
                }
                // Unknown groups go to the superclass and its answer becomes the result.
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * A color of -1 leaves the control bar background alone; the inverse color always reaches
     * applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int inverseColor) {
        if(color != -1) {
            toolbarColor = color;

            // Update control bar background
            LinearLayout controlBar = (LinearLayout) findViewById(com.mivorio.dev640835.app634878.R.id.music_controls);
            // The bar is found by the music_controls id and recolored with the swatch.
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // Update text and icons with color
        applyColorTheme(inverseColor);
    }

    /**
     * -1 takes the active tint from the toolbar theme's text color; any other value is used as the
     * active tint directly.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            // Get the color from the theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            activeTint = color;
        }
        // The inactive tint falls back to the active one when the theme gives no secondary color.
        inactiveTint = activeTint;

        // Get the lighter theme color
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), activeTint);
        }

        // Update icons with color
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        icon = (ImageView) findViewById(com.mivorio.dev640835.app634878.R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(com.mivorio.dev640835.app634878.R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat icons get the inactive tint here, until updateShuffleIcon or
        // updateRepeatIcon recolors them for their mode.
        icon = (ImageView) findViewById(com.mivorio.dev640835.app634878.R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(com.mivorio.dev640835.app634878.R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(com.mivorio.dev640835.app634878.R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    /**
     * Fixed answers for the superclass: no custom window color, "Audio" as the analytics type,
     * toolbar enabled, not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names are read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds to the audio service, registers the three broadcast receivers and refreshes the player
     * UI; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service
        if (!serviceBound && !bindPending) {
            // bindPending is set before binding so a playTrackAt before the connection arrives
            // does not bind again.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, Audio173288.this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for changes in player state
        if (audioServiceReceiver == null) {
            // Each filter adds CATEGORY_DEFAULT, so the broadcasts must carry a category that
            // matches.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for every playlist manager result, including PLAYLIST_SAVED.
        if (playlistManagerReceiver == null) {
            IntentFilter listFilter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, listFilter);
            }
        }

        // Show current status
        updateSeekBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * For expandable playlists the manager's saved status decides what happens: EXPANDED re-runs
     * the expansion, SAVED reloads the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio173288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change retention; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int lastRotation = -1;

    private boolean retainingInstance;

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause saves the scroll position and player state.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stash stuff for metadata update
        if (trackInfoItem != null) {
            // Stored only while a fetch is in progress, so onCreate can tell whether to resume it.
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);


        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Stash track info if we are showing it
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it shows; otherwise no
            // offset is written and onCreate's default of 0 applies.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The info text is saved even when the dialog is closed, so a later reopen shows the same
        // content.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Indicate progress
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        // These flags let a recreated activity keep or drop the refresh item and replay the wheel.
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Display whatever status we were showing
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio173288_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the sync loop and blocks onPostExecute from touching the UI.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or is still pending, then clears both flags.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Receivers registered in onStart are removed here, so no broadcasts are handled while
        // stopped.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop references
        trackTitleView = null;

        // Cached views are dropped so the next use looks them up again.
        seekBar = null;
        // Also clears progressActive.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so it cannot post dialog work to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Cleared here rather than in onServiceDisconnected.
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request codes are the ringtone group ids; on a grant, setAsRingtone receives the parked
     * position as the track number and the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared on grant and denial alike, so a refusal needs a new menu
        // tap.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still parked,
     * the flow continues to the storage permission step; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request, then explains why settings access is needed; OK opens the system
     * write-settings screen for this package, and the answer returns through onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        // Write setting permission required for Marshmallow+
        String message = getString(com.mivorio.dev640835.app634878.R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch the settings activity to let the user grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Called by the superclass to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev640835.app634878.R.layout.audio_main);
    }

    /**
     * 50 keeps the write-settings result distinct from the context-menu group ids;
     * REQUEST_CODE_SHARE is the share group id used by onCreateContextMenu.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    final static int REQUEST_CODE_SHARE = 4;

}
