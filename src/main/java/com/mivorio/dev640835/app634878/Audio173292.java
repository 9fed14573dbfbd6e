/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives an AudioService that does the playing. In onCreate the Playlist is either built at once
 * from four resource arrays or requested from Audio173292_PlaylistManager, which answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds to the service
 * and registers the broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * service fields are usable only between those calls. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local and the service playlist. Context-menu actions
 * either set a track as a ringtone after a write-settings and storage permission chain tracked in
 * pendingType and pendingIndex, or fetch track info in a background task and show it in managed
 * dialogs.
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

/*
 * Activity that handles displaying play controls and a list.
 */
public class Audio173292
        extends
        MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(0), the per-activity store that savePlayerState writes and refreshList
     * reads for the list scroll position.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev640835.app634878.AudioActivity";

    /**
     * Keys in the per-activity preferences written by savePlayerState. refreshList reads
     * PREF_LIST_INDEX back to scroll the list to the first fully visible row of the last session.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREFERENCES_NAME store. They hold enum name() strings that getPlaylistMode and
     * getRepeatMode turn back into constants with valueOf, so renaming a ShuffleMode or RepeatMode
     * constant makes a stored value throw IllegalArgumentException on the next read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed as the FILENAME extra for load, save and expand alike. A playlist saved after
     * expanding can only be found by a later load if all three use this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio173292_playlist.json";
    /**
     * Handed to cacheService.requestCache as soon as the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio173292_cache.dat";

    /**
     * Actions for the intents that loadPlaylist, savePlaylist and expandPlaylist send to
     * Audio173292_PlaylistManager through startService.
     */
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.EXPAND";

    /**
     * Broadcasts that the playlist manager sends back, filtered in onStart for
     * PlaylistManagerReceiver. LOADED and EXPANDED replace the playlist, NOT_LOADED triggers an
     * expand, SAVED is ignored, and ERROR with status ERROR_EXPANDING only hides the progress
     * indicator.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev640835.app634878.SetRingtoneService.ERROR";

    /**
     * Broadcasts from the audio service. AudioServiceReceiver reacts to them only while the
     * service is playing a playlist with the same tracks as this one.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev640835.app634878.broadcast.ERROR";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as the MAX_AGE_MILLISECS extra of a load;
     * onCreate sends 0 instead when a track info dialog is showing or pending.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * SETTINGS_REQUEST_CODE marks the return from the system write-settings screen in
     * onActivityResult. The other three codes serve as permission request codes and as pendingType
     * values, and are mapped to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * when the permission is granted.
     */
    protected static final int SETTINGS_REQUEST_CODE = 50;
    protected static final int RINGTONE_REQUEST_CODE = 1;
    protected static final int NOTIFICATION_REQUEST_CODE = 2;
    protected static final int ALARM_REQUEST_CODE = 3;

    /**
     * Ids for the managed dialogs. GETTING_TRACK_INFO_DIALOG is the spinner shown while a fetch
     * runs, and onPrepareDialog starts that fetch. TRACK_INFO_DIALOG shows the fields the fetch
     * filled in.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Group ids of the list item context menu. The item id of each entry holds the playlist index,
     * and onContextItemSelected switches on the group to pick the action. onCreateContextMenu adds
     * only the track info, ringtone, notification, alarm and share groups; the handler also covers
     * the download, cache and playback groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_EXPLICITLY_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    // ImageButton that plays the selected episode.
    private ImageButton playButton;

    // ImageButton that pauses the currently playing episode.
    private ImageButton pauseButton;

    // SeekBar for displaying progress while playing.
    private SeekBar seekBar;

    // TextView for displaying current time when playing an episode.
    private TextView currentTimeView;

    // TextView for displaying total time of the currently playing episode.
    private TextView totalTimeView;

    // TextView for displaying the title of the currently playing episode.
    private TextView titleView;

    // RecyclerView for displaying the list of episodes.
    protected RecyclerView recyclerView;

    // LayoutManager for the RecyclerView.
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; it is set when
     * the playlist is expandable and survives recreation through the saved state.
     * startProgressWhenActionReady records a showProgress call made before the menu existed, so
     * onCreateOptionsMenu can start the spinner once mnuRefresh is found.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenActionReady;
    /**
     * The refresh menu item, whose action view showProgress swaps for an indeterminate progress
     * layout. It is null before the menu is created and when the menu has no refresh item, and
     * showProgress then only sets the deferred flag.
     */
    private MenuItem mnuRefresh;

    // True if options menu should have a Share item.
    private boolean shareInMenu = true;

    // If shareEnabled is true, the context menu of a list item contains a Share item.
    private boolean shareEnabled = true;

    // If ringtoneEnabled is true, the context menu of a list item contains a Ringtone item.
    private boolean ringtoneEnabled = false;

    // If notificationEnabled is true, the context menu of a list item contains a Notification item.
    private boolean notificationEnabled = false;

    // If alarmEnabled is true, the context menu of a list item contains an Alarm item.
    private boolean alarmEnabled = false;

    // Used to show Toast messages.
    private Toast toast = null;

    /**
     * blinkVisible is the visibility the blinker applies on its next tick. The handler runs dialog
     * work on the main thread for callbacks that come from background tasks.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingLoad;

    /**
     * Set true when a non-configuration instance is retained and false in onPause.
     */
    private boolean retained;

    /**
     * True while the track info dialog is meant to be on screen. The OK button and cancel clear
     * it, and it is saved and restored so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * so onCreate can restore the title, and the Stopped handling compares it with the no_track
     * string.
     */
    private String statusText;

    /**
     * The item whose info is being fetched. It is parcelled in onSaveInstanceState so that after
     * recreation the restored GETTING_TRACK_INFO_DIALOG can start the fetch again; it is cleared
     * when a result arrives or the spinner is cancelled.
     */
    AudioItem pendingShowTrackInfoItem;

    /**
     * The running info fetch. The spinner's cancel and onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose metadata fetch gave no metadata, set in showTrackInfo.
     * isNewHtml compares with it, so asking again for the same stream shows empty info at once
     * instead of fetching.
     */
    volatile String lastBad7Html;

    /**
     * Set when the player connection comes up and cleared in onDestroy. Nearly every control path
     * checks it for null, because until binding completes the activity can only change the local
     * playlist.
     */
    private AudioService audioService;

    /**
     * The cache service and its bound flag. The context menu falls back to sending start intents
     * to AudioCacheService when the reference is null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop. A null field therefore means "not registered", which stops a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo or by the TrackInfoTask listener.
     * They are saved in the instance state so the dialog can be shown again unchanged after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When true, the next refreshList or player connection starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;

    /**
     * Resource id passed to ResourceNames.getName for the fallback share text when no track can be
     * described.
     */
    int sourceId = -1;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true and then
     * clears both, so each bind is paired with exactly one unbind.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * themeColor tints the main controls and labels, and tintColor tints the shuffle and repeat
     * indicators when they are inactive. Both start as white with alpha 0xDF (223 of 255, about
     * 87% opaque) and applyColors replaces them.
     */
    private int toolbarColor;
    private int themeColor = 0xDFFFFFFF; // ARGB
    private int tintColor = 0xDFFFFFFF;  // ARGB

    /**
     * Request code and playlist index of the ringtone-type action waiting on a permission, with -1
     * meaning none. Each outcome (granted, refused, dialog dismissed, settings left unchanged)
     * resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The playlist shown in the list. Playlist manager broadcasts replace it wholesale, and it is
     * null until a load or build finishes, which is why most users check it first.
     */
    private Playlist playlist;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It chooses between
     * loading through the playlist manager and building in onCreate, and it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    // Service connections.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Load the display controls with data matching the state of the player.
            updatePlaybackUi();
            // Starts the blinking time label at once if the service is already paused when the
            // activity attaches.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service has a non-empty playlist with the same
            // tracks, the activity adopts the service's object so both share one current index. If
            // the tracks differ, the service keeps its own. If the service has none, it takes this
            // one. startPosition 0 and autoplay off mean the handover itself never starts
            // playback.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // The service already has a playlist. If it has the same tracks, use it.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service doesn't have any playlist, so give it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh asked for before the service was bound starts playback from the first
                // track here.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes now that the service
            // can supply its playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; serviceBinding and audioService keep their
            // values.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // As soon as the cache service is bound it is asked to load CACHE_FILENAME.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops any pending load.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Toggles the visibility of the current time while the player is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the time label between visible and invisible, so a paused player shows a
        // blinking position. blinkVisible is toggled after it is applied: starting from false, the
        // first tick hides the label and the second shows it.
        @Override
        public final void run() {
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

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms through seekBar.postDelayed, but only while the service
        // reports playing, so pausing or stopping ends the chain. updatePlaybackUi restarts it
        // when playback resumes.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 marks a position the service does not know yet, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing belongs in the options menu it is forced to appear as an always-visible
        // action with the share icon; otherwise the item is removed.
        if (shareInMenu) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only when a refresh action is needed, and replays a showProgress
        // call that came before the menu existed.
        if (needRefreshAction) {
            mnuRefresh = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showProgress();
            }
        } else {
            mnuRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean itemProcessed;
        switch (itemId) {
            case R.id.share:
                // Get the item to share.
                String description = "";
                String title;
                // The share text prefers what the service is playing: the formatted listening_to
                // string around the now-playing text, unless that text is the no_track
                // placeholder. A shareable item's uri follows after a space. For now-playing
                // "Song" with a shareable uri U, the result is listening_to("Song") + " " + U.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item1.uri;
                    }
                } else {
                    // With no track in the service, the playlist's current item is described
                    // through describeTrack.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        description = describeTrack(track);
                    }
                }

                // If nothing could be described, the text names the source from sourceId.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceNames.getName(this, sourceId));
                }

                // Create the intent and share it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                itemProcessed = true;
                break;

            // Sends the service its stop action through startService. Nothing happens while the
            // service is not bound.
            case R.id.stop:
                // Stop the player if it has already started.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                itemProcessed = true;
                break;
            // Saves the scroll position and player state, then expands the playlist again from the
            // resource arrays; expandPlaylist also starts the spinner.
            case R.id.refresh:
                // Refresh the playlist.
                savePlayerState();
                expandPlaylist();
                itemProcessed = true;
                break;

            // Shuffle On
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemProcessed = false;
                break;

            // Shuffle Off
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemProcessed = false;
                break;

            // Repeat mode option
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; without one they
                // fall through to super.
                itemProcessed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                itemProcessed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                itemProcessed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;

            // Jumping to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemProcessed = true;
                break;

            default:
                itemProcessed = false;
                break;
        }

        // Super is consulted only for items not handled above.
        return itemProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved so the restored spinner dialog can start the fetch again
        // after recreation.
        if (pendingShowTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingShowTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress, refresh action and expandable flags are saved so a recreated activity need not
        // recompute them while the manager is still busy.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlaybackUi() {
        // Looked up again on every call because onStop clears the seekBar field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays a playlist with the same tracks
            // as this one; otherwise it stays disabled and the listener is not attached.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, in the same units as getPosition, so
                    // progress values map directly to positions.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when titleView is null, which is the case after
                    // playTrack or onStop cleared it. This keeps a title already set by a
                    // broadcast from being overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-a-second progress chain, which stops itself whenever
                    // playback is not running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every call. A drag seeks only while this
                // playlist is the service's, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            // Don't change the position if this playlist isn't playing.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons are switched to match the service's current state.
                updateControls(audioService.isPlaying());
            } else {
                // Disabled when no service is bound or it plays another playlist, so the user
                // cannot seek in someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateControls(boolean playing) {
        // Pause shows only when the service is playing and its playlist has the same tracks as
        // this one. For example, playing=true while another playlist plays still shows the play
        // button.
        boolean isStarted = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares tracks with isSameAs rather than object identity, so a freshly loaded copy of
        // the same list still counts as this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the title can be restored
        // after recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is found lazily and cached; onStop never clears this one, unlike titleView and
     * seekBar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new. Otherwise a uri counts as new unless it equals the last
        // live stream whose metadata fetch failed, which makes onPrepareDialog skip a fetch for
        // that stream.
        return html != null && !html.equals(lastBad7Html);
    }

    // True if the cache service has a local file for the given uri.
    private boolean isCached(String uri) {
        // The cache service maps the uri to a local path, and the file must actually exist on
        // disk. It is false without a bound cache service or for a null or empty uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forces the label back to visible, so stopping in the middle of a blink never leaves the
        // time hidden. Nothing happens before the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Resets both the bar and the label to the start; the bar is looked up if onStop cleared
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both modes come from the getters, which read shared preferences first, so the icons
        // follow the stored choice rather than the playlist's own fields.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Load the playlist.
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file, passing the maximum age. The answer
        // comes back as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which starts an
        // expand.
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, this, Audio173292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Expand the playlist.
    private void expandPlaylist() {
        // Application context, unlike loadPlaylist and savePlaylist, which use the activity.
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(), Audio173292_PlaylistManager.class);

        // Builds an empty named playlist that carries the current shuffle mode, repeat mode and
        // owner class. It is handed over through the manager's static slot, and the manager fills
        // it from the resource arrays named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173292/playlist_634878_640835_173292";
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The same static slot later holds the result, which PlaylistManagerReceiver reads with
        // getLoadedPlaylist.
        Audio173292_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173292_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173292_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173292_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173292_track_types);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With SAVE_AFTER_EXPANDING the manager writes the result to PLAYLIST_FILENAME, which is
        // why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until an EXPANDED broadcast or an ERROR broadcast with status
        // ERROR_EXPANDING hides it.
        showProgress();
    }

    // Save the playlist.
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_SAVE, null, this, Audio173292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist to save goes through the manager's static slot, not the intent. The
        // PLAYLIST_SAVED answer is ignored.
        Audio173292_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Display and update the list's contents.
    private void refreshList() {
        if (recyclerView != null) {
            // Set the adapter if one doesn't exist, otherwise give it the current playlist.
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once. This activity serves as its context, its track
                // click listener and its context menu builder; later calls only pass in the new
                // playlist.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio173292);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last visible item.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int visibleItem = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visibleItem);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // playlist with different tracks. A paused copy of this same playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Play a track in the current Playlist.
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set first so the list highlights the chosen track even when the service
            // is not bound yet.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist. recyclerView is assumed to be set up,
        // as onCreate does.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Hands the whole playlist to the service and asks it through an intent to play the
            // given index, without autoplay or a saved start position.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next updatePlaybackUi looks up the view again and sets the new
            // track's title.
            titleView = null;

            // Bind to the service if not already bound.
            if (!serviceBound) {
                // The play intent doubles as the bind intent when not yet bound. Once bound, the
                // UI is refreshed at once.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts its current index, or 0 with no
            // playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, so a later
                // play starts from the new track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and reports the new state in a
                // toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1) for rows that
        // are no longer bound.
        if (position >= 0) {
            playTrack(position);
        }
    }

    // Build the context menu of a list item.
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, final int index) {
        // Each entry's item id carries the playlist index so onContextItemSelected can find the
        // track. Track info is offered only when the item exists, and the menu is left empty for
        // an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony; hasTelephony treats a missing
            // TelephonyManager as present.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND,
                        index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Handle selection from the pop-up menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no playlist index and goes straight to super.
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Each ringtone-type action first needs write-settings access. Without it,
                    // requestWriteSettingsPermission opens the system screen and onActivityResult
                    // resumes the chain with requestStoragePermission. With it, storage permission
                    // is checked right away.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // Shares the describeTrack text for the chosen track, or the source name when
                    // the track cannot be described. Missing playlists or items produce a toast
                    // instead.
                    if (shareEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);

                                // If the description has no length, use the activity title.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ResourceNames.getName(this, sourceId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    // Stores the item and shows the spinner dialog; onPrepareDialog reads
                    // pendingShowTrackInfoItem and starts the matching fetch.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingShowTrackInfoItem = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are fetched. The third download
                        // argument matches the AUTOPLAY extra of the fallback intent used when the
                        // cache service is not bound: true here, false for a plain download below.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_EXPLICITLY_REMOVE_FROM_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An explicit removal only cancels the download; it needs a bound
                            // cache service and does nothing otherwise.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and resume both go through playTrack, which restarts the chosen index with
                // startPosition 0.
                case MENU_GROUP_PLAY:
                    playTrack(index);
                    break;

                case MENU_GROUP_RESUME:
                    playTrack(index);
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause only if this is the current track of the playing playlist.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_STOP:
                    // Stop only if this is the current track of the playing playlist.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_RESET:
                    // Reset the playback position of the track to the beginning.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the track now playing, the service seeks to 0 and the cached
                        // progress is cleared. For any other track only the cached progress is
                        // cleared, which needs the cache service. changed records whether the list
                        // must be redrawn to show the new time.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // If any playback time was changed, show it in the list.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                // The cache service isn't bound, so ask it to remove this file from the cache.
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, even when a guard inside stopped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void requestStoragePermission(final int action, int item) {
        // The action and index are stored before any dialog or request so the asynchronous answers
        // can finish the job. The action doubles as the permission request code that
        // onRequestPermissionsResult switches on.
        pendingType = action;
        pendingIndex = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first. Only its
            // OK button sends the real request; cancel, dismissal or any other button clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio173292.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showChoiceDialog(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // With permission already held, the action runs at once as the matching
            // RingtoneManager type and the pending values are cleared.
            switch (action) {
                case RINGTONE_REQUEST_CODE:
                    saveMediaAs(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    saveMediaAs(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    saveMediaAs(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // Ask the user to allow this app to modify system settings.
    private void requestWriteSettingsPermission(int action, int item) {
        // Stores the pending action so onActivityResult can continue once the user returns from
        // the system screen. SETTINGS_REQUEST_CODE marks that return.
        pendingType = action;
        pendingIndex = item;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showChoiceDialog(message, listener, onCancelListener);
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons, told apart by the which value; dismissing with back
        // or an outside touch calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // A grant runs the stored index with the type that matches the request code; a
                // refusal does nothing. In both cases the pending values are cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveMediaAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveMediaAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveMediaAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    // Convert a ringtone type value into a descriptive name.
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types shown have names, and any other value
                // throws; every caller here passes one of those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again rather than trusting
        // the result code. If granted and a request is pending, the chain continues with the
        // storage permission; otherwise the pending request is dropped.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // From API 23 on, write-settings access is a user-granted special permission; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
        // device with no phone radio, counts as absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Set a track as a ringtone, notification sound or alarm sound.
    private void saveMediaAs(int index, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist, a valid index and item,
        // not a live stream, and telephony for ringtones. Each failure shows its own toast; only
        // when all pass does SetRingtoneService get the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // Can't set a live stream.
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write to external storage.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Load the list view.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173292_activity_title);

        // Get references to the music controls and set listeners on the buttons.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the controls layout into the stub; setInflatedId(NO_ID) leaves the inflated
        // view with the id from its own layout.
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            View view = placeholder.inflate();
            if (view == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        // Every control sends its clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field because savePlayerState and refreshList use it to
        // read and set the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // State from a previous instance restores the track info dialog contents, the title and
        // the flags. trackInfoPending is true when a fetch or the dialog itself was active, which
        // changes the max age used for loading below.
        if (savedInstanceState != null) {
            // Restore values that may be used to restore the view to a previous state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingShowTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingShowTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Always false at creation.
        refreshPending = false;

        // If the manager is idle, the playlist is either loaded through it when expandable, or
        // built here from the four resource arrays and shown at once. If the manager is still
        // loading or expanding, for example after a rotation, the activity just waits for its
        // broadcast.
        if (!Audio173292_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio173292_track_types,
                    R.array.Audio173292_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use maxAgeMillisecs == 0 when the track info dialog is or will be shown.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_IN_MILLISECS : 0L);
            } else {
                // Otherwise, build it in this Activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173292/playlist_634878_640835_173292";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio173292_track_files, R.array.Audio173292_track_titles,
                        R.array.Audio173292_track_descriptions, R.array.Audio173292_track_types);
                tracks.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it came from
            // the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio173292_track_types,
                        R.array.Audio173292_track_files);
            }

            // An expand in progress gets its spinner back.
            if (Audio173292_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Place an ad in the content area.
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take its colors from the toolbar theme until onToolbarSwatchReady
        // supplies others.
        applyColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running info fetch with interruption and drops the references its callbacks
        // would use; the blinker is stopped so it no longer ticks.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingShowTrackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    protected void hideProgress() {
        // Removing the action view restores the plain refresh icon and cancels any deferred
        // request.
        if (mnuRefresh != null) {
            MenuItemCompat.setActionView(mnuRefresh, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    protected void showProgress() {
        // Without the menu item yet, the request is deferred through startProgressWhenActionReady.
        // For example, expandPlaylist in onCreate runs before onCreateOptionsMenu, so the spinner
        // appears when the menu is built.
        if (mnuRefresh != null) {
            MenuItemCompat.setActionView(mnuRefresh, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Receives the two ringtone result actions. The comparisons here change no state and show
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Worked out against the old playlist before it is replaced. The service takes the
                // new one only if it has no playlist or had the same tracks as this activity, so
                // an unrelated playlist playing elsewhere is left alone.
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Remember the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio173292_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: syncPlaylist lines the new list's current index up with the
                    // service's track before the list is drawn and before the file is saved.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // Resumes blinking if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Remember the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio173292_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Same steps as a load, without saving, because the manager was asked to save
                    // after expanding.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not a playlist came back.
                hideProgress();
            } else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listen for broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every broadcast unless the service's playlist has the same tracks as this
            // one, so a playlist playing from another screen does not change these controls.
            if (isPlayingThisPlaylist()) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateString);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing a new track resets the bar and time to the start, shows the
                        // pause button and stops blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlinking();
                            // A stopped player blanks the title, except when it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi sets the new duration and restarts the progress
                            // chain.
                            updatePlaybackUi();
                            updateControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change, presumably so the rows can
                    // show the playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // Position pushes from the service move the bar and label directly, with 0
                        // when the extra is missing.
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A stopped player that
                    // currently shows a real title gets a blank title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_AUDIO_ERROR.equals(action)) {
                    // The error message replaces the title; ERROR broadcasts without a message are
                    // ignored.
                    String message = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with the playback
     * state, on a background thread. It reads the activity's fields directly, and onStop cancels
     * it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio173292 activity;

        CacheSyncTask(Audio173292 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated;
            if (activity.playlist != null && activity.cacheService != null) {
                // keepCachedTracks is whether caching is available at all; downloadWhenQueued is
                // whether queued items should start downloading.
                boolean keepCachedTracks = CacheSettings.isCacheAvailable();
                boolean downloadWhenQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not playing, the empty item stands in for the current
                    // track; active matters only together with playingThisPlaylist.
                    AudioItem selectedAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean active = audioItem.isSameAs(selectedAudioItem);

                            if (activity.cacheService.contains(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A record marked cached is cleared when caching is unavailable or
                                // its file is missing. For example, a file deleted from storage
                                // gets cached=false and the list is redrawn.
                                if (cacheItem.cached && !(keepCachedTracks && activity.isCached(filename))) {
                                    activity.cacheService.setCached(filename, false);
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued record starts downloading if auto-download is on and
                                // the item is downloadable and not live. Otherwise a record left
                                // in PLAYING or STREAMING drops to STOPPED unless it is the
                                // service's current track of this playlist.
                                if (downloadWhenQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThisPlaylist || !active)) {
                                    activity.cacheService.setState(filename, CacheItem.CacheItemState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The active track then gets the service's actual state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (playingThisPlaylist && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(filename, CacheItem.CacheItemState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheItemState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(filename, CacheItem.CacheItemState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so nothing is playing.
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.cacheService.contains(filename)
                                    && activity.cacheService.getCacheItem(filename).cached
                                    && !(keepCachedTracks && activity.isCached(filename))) {
                                activity.cacheService.setCached(filename, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                cacheUpdated = false;
            }
            // True if any record changed, so onPostExecute knows whether to redraw the list.
            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds. A cancelled task never
            // redraws.
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The submenu entry for the stored shuffle mode is checked.
                int resourceId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playlistOption = subMenu.findItem(resourceId);
                if (playlistOption != null) {
                    playlistOption.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resourceId;
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat entry matching the stored mode is checked; an unexpected mode falls
                // back to off.
                switch (mode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem playlistOption = subMenu.findItem(resourceId);
                if (playlistOption != null) {
                    playlistOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local playlist each time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist gets the mode too, but is reshuffled only when its order
            // differs from the local one, or when there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Store the mode so it persists after the Activity terminates.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Get the shuffle mode from the preferences, the playlist or the service.
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist, the service and finally SEQUENTIAL are consulted only when
        // getSharedPreferences gives null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Get the repeat mode from the preferences, the playlist or the service.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        boolean persisted = false;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Same lookup as the shuffle mode with OFF as the default; persisted is set whenever
            // the preferences exist.
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
            persisted = true;
        }
        if (!persisted) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Set the repeat mode in the audio service, playlist and shared preferences. Show a toast message if one is provided.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, the local playlist, the icon and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Store the value so it persists after the Activity terminates.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // The first completely visible row is stored; NO_POSITION, as with an empty list or no
            // fully visible row, becomes 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    // Playback state and current index are written only when a playlist exists;
                    // the scroll index is written in any case.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and uses the full theme color; SEQUENTIAL and any
            // other mode reset the drawable and use the dimmer tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one drawable.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so ALL_TRACKS ends up
                    // tinted with themeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Give the service the new playlist, keeping its current track where possible.
    private void syncPlaylist(Playlist playlist) {
        // The parameter is the same object as the playlist field at the receiver's call sites.
        // Playlist.reset() runs before the comparison.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's playlist already matches this one, no index search is needed.
                // If the tracks differ, the method returns at once and the service keeps its own
                // list.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Find the index of the service's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex != -1) {
                        if (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            currentIndex = -1;
                        }
                    }
                    if (currentIndex == -1) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state so the rows show it
                // correctly.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void applyColors(int toolbarColor) {
        // -1 means no explicit color: themeColor becomes the text color of the toolbar theme, when
        // one is set.
        if (toolbarColor == -1) {
            // Use the text color of the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            themeColor = toolbarColor;
        }
        // tintColor starts equal to themeColor and becomes the theme's secondary text color
        // derived from it, so the inactive indicators look dimmer than the main controls.
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // Play, pause, previous, next and the three labels use themeColor. The shuffle and
            // repeat indicators use tintColor here, and updateShuffleIcon and updateRepeatIcon
            // switch them to themeColor when a mode is active.
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(themeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background color of -1 leaves the controls' background alone; the foreground value
        // goes to applyColors, where -1 again means theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are stored each time the activity leaves the
        // foreground.
        savePlayerState();

        retained = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred play mode is read again on each start, so a settings change takes effect
        // when the activity returns.
        playbackPreference = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service if it hasn't already been bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so receivers are never registered twice.
        if (audioReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter(ACTION_STATE_CHANGED);
            audioServiceReceiverFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            audioServiceReceiverFilter.addAction(ACTION_POSITION_CHANGED);
            audioServiceReceiverFilter.addAction(ACTION_TRACK_CHANGED);
            audioServiceReceiverFilter.addAction(ACTION_AUDIO_ERROR);
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioServiceReceiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter(ACTION_RINGTONE_SET);
            ringtoneReceiverFilter.addAction(ACTION_RINGTONE_ERROR);
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            playlistReceiverFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistReceiverFilter.addAction(ACTION_PLAYLIST_SAVED);
            playlistReceiverFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            playlistReceiverFilter.addAction(ACTION_PLAYLIST_ERROR);
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        // The controls are filled at once from the view's current state; the full state arrives
        // when onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED manager status re-expands
        // from the resource arrays, SAVED reloads the file with the one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            // Translate the playlist manager's status into the state of this Activity.
            PlaylistStatus status = Audio173292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager already has.
        if (playlistExpandable && !Audio173292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if a bind was asked for, even before the connection arrived, then clears both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so the next lookups find them again, and the spinner is
        // removed along with any deferred spinner request.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Managed dialogs are created once per id until removeDialog; onPrepareDialog
                // fills them each time they are shown. Both OK and cancel clear showingTrackInfo
                // so recreation does not bring the dialog back.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // request creates it afresh and onPrepareDialog starts a new fetch. Nothing
                // happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingShowTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Filled only while showingTrackInfo is set. An empty title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Each showing of the spinner starts the fetch for the pending item. Live streams get
            // stream metadata, and other items get tag info from an asset or a remote uri.
            final AudioItem item = pendingShowTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose last fetch failed is not fetched again; its dialog opens
                    // right away with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingShowTrackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingShowTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingShowTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            // A tag title wins if it is not empty, otherwise the item's title is
                            // used. Non-live items have no stream data, and the description always
                            // comes from the item.
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String audioDirectoryPath = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder and the uri joined by "/" when
                            // the folder is set and non-empty, otherwise the uri alone. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String relativePath = audioDirectoryPath != null && !"".equals(audioDirectoryPath)
                                    ? audioDirectoryPath + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingShowTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        fillTrackInfo(item, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset, non-live item is fetched by uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, as when a restored spinner has nothing left to fetch, the
                // spinner is removed once this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * A non-empty result is wrapped in the "listening to" string, and an empty one is returned
     * as it is. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". A URL item then gets its uri appended
     * after a space.
     */
    private String describeTrack(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            description = audioItem.title;
            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the available details in parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                if (audioItem.isShareable()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    // Fill the track info fields from the item and the stream metadata.
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The metadata is compared by identity with the shared empty sentinel. Real metadata adds
        // the song title after a blank line and a stream block with online or offline status,
        // current and unique listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year always come out empty here; only the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called from the fetch task's callback. The task and pending item are cleared at once,
        // and the dialog work is posted to the main thread through the handler.
        trackInfoTask = null;
        pendingShowTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that gave no metadata is remembered, so the next info request
                    // for the same uri skips the fetch through isNewHtml.
                    if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty())) {
                        lastBad7Html = item.uri;
                    }
                }
            });
        }
    }
}
