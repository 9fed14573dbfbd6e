/*
 * Shows one playlist of audio tracks and controls a bound AudioService that plays it. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio173261_PlaylistManager. The manager's replies arrive as broadcasts and reach the service
 * through applyPlaylist. The list, seek bar, play and pause buttons and mode indicators are then
 * redrawn from the service's state and its broadcasts, which are received only between onStart and
 * onStop. Shuffle and repeat modes live in shared preferences and are pushed to both the local and
 * the service playlist. Context and options menus add track-info dialogs, cache downloads, sharing
 * and a permission-gated flow that sets a track as ringtone, notification or alarm sound.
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
import android.view.ViewGroup;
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

public class Audio173261 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Name given to every playlist built here, through PlaylistExpander.name in expandPlaylist and
     * in onCreate.
     */
    private static final String CACHE_KEY = "Audio173261/playlist_634878_640835_173261";
    /**
     * File the playlist manager loads from, saves to and expands into. The same name goes out with
     * every LOAD, SAVE and EXPAND intent, so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio173261_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate under the same names.
     * Changing a key on only one side silently loses that value when the activity is recreated.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys for the pending spinner, the refresh action, the expandable flag and the title text.
     * onCreate restores them before it decides how to load the playlist.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs. showDialog with one of these reaches onCreateDialog once and
     * onPrepareDialog on every show, and onPrepareDialog is where the track lookup starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the ringtone flow.
     */
    private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so it is shared by all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Last text passed to setTrackTitle. It is saved under KEY_STATUS_TEXT so it survives
     * recreation, and the state broadcasts compare it with the no_track text to tell a real title
     * from the placeholder.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Between onStop and
     * the next connection it may still point at the instance from the earlier binding.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. While it is null, the context-menu actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Passed to ResourceNames.getName to build the fallback share text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    private int initialRotation = -1;

    /**
     * Cancelled and dropped in onStop, so a sync pass does not outlive the started activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The running track-info lookup. It is cancelled from the progress dialog's cancel listener
     * and in onDestroy, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live item whose lookup gave no metadata. hasNewHtml compares against it so
     * the same stream is not queried again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is saved in the bundle so that a lookup interrupted by
     * recreation counts as pending in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * Text and scroll offset for the track-info dialog. updateTrackInfo fills the text, and
     * everything is saved so an open dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track-info dialog is on screen; both ways of closing it clear the flag.
     */
    boolean showingTrackInfo;
    /**
     * The inflated dialog body, kept so that onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    private PendingLoader cacheRequest;
    /**
     * Playlist shown in the list. After onServiceConnected or applyPlaylist it may be the very
     * object the service holds, so changes to its index or modes then reach the service directly.
     */
    private Playlist playlist;

    /**
     * Refresh item from the options menu. It is null until the menu exists, and null when the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Request code of a ringtone flow waiting on a dialog or permission: 1 for ringtone, 2 for
     * notification, 3 for alarm. It is -1 when no flow is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the item to set, as passed from
     * onContextItemSelected; it is -1 when no flow is pending.
     */
    private int ringtoneType = -1;

    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu applies it, and
     * it is saved so it survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; it is set only when the playlist is
     * expandable.
     */
    private boolean refreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load or expand) rather than straight
     * from resources. onStop and onRestart act on the manager only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the service are ready,
     * from onServiceConnected or refreshPlaylistAdapter, and the flag is then cleared.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlayerType playerMode = PlayerType.STREAM;

    private SeekBar seekBar;
    private Toast toast = null;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkOn = false;

    /**
     * Tint colours for the control bar, replaced by applyToolbarColors. The shuffle and repeat
     * indicators use primary for an active mode and accent otherwise.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, serviceStarting as soon as bindService is
     * called. onStart binds only when both are false, so a second bind is not issued while the
     * first is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags decide which entries onCreateContextMenu adds and which ones
     * onContextItemSelected acts on; only share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareOptionVisible = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted from showTrackInfo
     * and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the
     * service's playlist with this activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is read through get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused gets the blinking elapsed time at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds an equal playlist, this activity adopts the
                    // service's object so both share one current index and one state, and the
                    // adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it is handed this playlist without
                    // auto-play. A service that holds a different, non-empty playlist is left
                    // alone.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A load that asked to start the first track was waiting for the service; the
                // track starts now, and only once.
                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to open the named cache data file.
            cacheService.requestCache("Audio173261_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }

    };

    // toggles the visibility of the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkOn, so consecutive ticks alternate between visible and
            // invisible. stopBlinking ends with the view visible, whatever the last tick left.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Repaints once per second. It reschedules itself only while the service reports
            // playing, so after a pause it stays idle until updatePlaybackUi posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00; any other
                    // value is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", year "2001" and
     * not streamed gives "Song (A, 2001)". A streamed item gets " " and its uri appended. With no
     * title, only the uri is used. A null item gives an empty text. A text that is not empty is
     * wrapped in the listening_to string.
     */
    private String buildTitleText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined by ", ". Example: title "Song", no artist,
                // album "B", year "1999" gives "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = text + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // isShareable decides whether the uri is added. Example: title "Song" with no
                // other fields and a shareable uri u yields "Song u".
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the text is the uri alone, or empty when the uri is missing too.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        // An empty text stays empty so callers can put their own fallback in its place, as both
        // share actions do.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android 6.0 there is no runtime write-settings grant, so writing is assumed to be
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it afterwards. The template playlist, carrying the current shuffle and repeat modes, goes
     * over through setCachedPlaylist, and the array ids go in the intent. PlaylistManagerReceiver
     * stops the spinner started here when a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast
     * with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        Intent expandPlaylist = new Intent("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.EXPAND", null, context, Audio173261_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = CACHE_KEY;
        builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is passed through a static setter rather than through the intent.
        Audio173261_PlaylistManager.setCachedPlaylist(builder.build());

        int filesResourceId = R.array.Audio173261_track_files;
        int titlesResourceId = R.array.Audio173261_track_titles;
        int descriptionsResourceId = R.array.Audio173261_track_descriptions;
        int typesResourceId = R.array.Audio173261_track_types;

        expandPlaylist.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
        expandPlaylist.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", titlesResourceId);
        expandPlaylist.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResourceId);
        expandPlaylist.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResourceId);

        expandPlaylist.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylist.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylist);
        startRefreshIndicator();
    }

    /**
     * Hands a playlist that was just loaded or expanded to the service, keeping the track the
     * service is on. If the service holds some other playlist that is neither the old one nor the
     * new one, it returns without touching the service.
     */
    private void applyPlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service still holds this activity's old playlist, the index carry-over
                // below is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at it is the one the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. Example: the service reports
                    // index 4, but the current item is found at 2 in the new list, so the new
                    // list's index becomes 2.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = playlist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index in place.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                playlist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so a freshly loaded list always
            // reaches a bound service, starting from position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }

    }

    /**
     * Swaps the refresh action for a spinner. If the options menu has not been built yet,
     * progressPending remembers the request and onCreateOptionsMenu applies it.
     */
    private void startRefreshIndicator() {
        // show the progress spinner in place of the refresh action
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause is shown only when the service is playing and holds this playlist. Audio from
        // another playlist leaves the play button visible here.
        boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();

        // View lookups are cached in these fields. onStop does not clear these two, so the cached
        // buttons are reused after a restart.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file and passes a maximum age in
     * milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the cached
     * playlist and PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.LOAD", null, this, Audio173261_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void stopRefreshIndicator() {
        // restore the refresh action
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even without a menu item, so a pending spinner is not shown later by
        // onCreateOptionsMenu.
        progressPending = false;
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, then updates the
     * indicator, persists the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or when its order
            // differs from the local one. A list already shuffled above is therefore not shuffled
            // a second time when the two share an order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads; commit writes
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row in this activity's preferences so refreshPlaylistAdapter
     * can scroll back to it, plus the playlist's playback state and current index. With no fully
     * visible row (-1), 0 is stored.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share the onYes listener, so callers tell them apart by the which argument;
     * onCancel covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYes)
                .setNegativeButton(android.R.string.cancel, onYes)
                .setOnCancelListener(onCancel)
                .create().show();

    }

    /**
     * Records the pending ringtone flow, then asks the user to grant write-settings access on the
     * system screen. onActivityResult picks the flow up again with the stored code and index, and
     * any refusal clears both fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {

        permissionRequestCode = requestCode;
        ringtoneType = type;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package through a
                        // package: uri.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);
                        break;
                    // The negative case falls through to default, so cancel and any other button
                    // clear the pending flow alike.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // the user cancelled the dialog
                    default:
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onWriteSettingsDialogCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // the user cancelled the dialog
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onWriteSettingsDialogCancel
        );

    }

    /**
     * Second step of setting a sound: makes sure external storage may be written. If it may,
     * setAsRingtone runs at once. Otherwise the system request, preceded by an explanation dialog
     * when the system advises one, ends in onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        ringtoneType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onReadWriteExternalClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio173261.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // the user cancelled the dialog
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onReadWriteExternalCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onReadWriteExternalClick,
                        onReadWriteExternalCancel
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }


        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; type here carries
            // the playlist index.
            switch (requestCode) {
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is pending after the direct path.
            permissionRequestCode = -1;
            ringtoneType = -1;
        }
    }

    /**
     * Starts SetRingtoneService for the item at index after checks made in this order: storage
     * mounted, playlist present, item exists, item not live, and a phone radio for ringtones. Each
     * failed check shows a long toast and stops.
     */
    private void setAsRingtone(int index, int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone is refused on devices without telephony, matching
                // onCreateContextMenu, which hides that entry there.
                if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, so callers
     * must pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Makes trackIndex current and sends a play request for it. The item is read from the adapter;
     * with no adapter or no item at that position the method returns after the index was already
     * set. Nothing is sent when audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action name comes from the service and is sent as a start command carrying
            // the index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the seek bar and labels from the service. The bar is disabled unless the service
     * holds this playlist. Otherwise it takes the duration as its maximum, shows the current
     * position and both time labels, and gets a fresh listener, and the one-second ticker starts
     * when audio is playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view is not cached, which playTrack and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Clears the progress and the elapsed label, looking up the bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view has been looked up, and leaves it visible because a tick may
     * have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds this activity's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL. Enum.valueOf never returns null
     * and throws on an unknown stored name, so the playlist, service and SEQUENTIAL fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String playModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playModeName);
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
     * Same scheme as getShuffleMode, using REPEAT_MODE with the default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * A null uri counts as not new. Example: after a live item with uri u gave no metadata,
     * lastBadHtml is u, so hasNewHtml(u) is false and the dialog shows the item without another
     * lookup.
     */
    private boolean hasNewHtml(String htmlId) {
        return htmlId != null && !htmlId.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }


    /**
     * Stores the text as statusText before showing it, so the saved title always matches the one
     * on screen.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Fills the dialog fields from the item and, for streams, from metadata. With metadata, the
     * title is the item title, then a blank line and the song title when one exists, and a status
     * block lists online state, listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are always emptied, so onPrepareDialog hides those sections; item must not be
     * null.
     */
    private void updateTrackInfo(AudioItem item, StreamMetadata mm) {
        if (mm != null && mm != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (mm.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + mm.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = mm.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSep +
                    getString(R.string.metadata_current_listeners,
                            mm.currentListeners,
                            mm.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners,
                            mm.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners,
                            mm.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate,
                            mm.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;

    }

    /**
     * Delivers a lookup result. The task and pending item are cleared at once. The rest is posted
     * to the handler, which removes the progress dialog, fills the fields, resets the scroll
     * offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem finalItem, final StreamMetadata mm) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    updateTrackInfo(finalItem, mm);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live item that produced no metadata is remembered, so the next request for
                    // it skips the lookup.
                    if (finalItem.type.isLive() && (mm == null || mm == StreamMetadata.empty())) {
                        lastBadHtml = finalItem.uri;
                    }
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the current
            // one instead of queuing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
     * reset the drawable and tint it accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat
            // icon, tinted primary and accent respectively.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the persisted modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies a repeat mode to the service and to the playlist, updates the indicator, persists
     * the mode under REPEAT_MODE and shows the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the control colours. -1 asks for the text colour of the toolbar theme; if that theme
     * attribute resolves to 0, the previous primary colour is kept. Accent is the theme's
     * secondary text colour computed against primary, or primary itself when there is no theme.
     * Shuffle and repeat get accent here, and the indicator methods may tint them primary later.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }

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
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" argument, whether the parent screen can be
        // opened.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds the playlist to the list. The first call creates the adapter, passing this activity as
     * click listener and context-menu creator, and later calls swap in the new playlist. It then
     * scrolls to the row saved by savePlaylistState. If a first-track start is pending, it plays
     * track 0 when the service is stopped or is paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio173261
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                // Once the playlist and the service are both present, the pending start is cleared
                // whether or not it played.
                pendingPlaylistLoad = false;
            }

        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Only the write-settings screen is handled here; on return the grant is checked directly
        // rather than through resultCode.
        switch (requestCode) {
            case RESULT_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // With the grant, the flow continues to the storage-permission step using the
                    // stored code and index.
                    if (permissionRequestCode != -1 && ringtoneType != -1) {
                        requestRingtonePermission(permissionRequestCode, ringtoneType);
                    }
                } else {
                    // user does not allow permission
                    permissionRequestCode = -1;
                    ringtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and the playlist state each time the activity is paused.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is passing through a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as pending track info and then reloads with a maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds to AudioService with the START action and player type 0. serviceStarting stops a
        // second bind from being issued before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent(
                    "com.mivorio.dev640835.app634878.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // while the activity is started. The null checks keep each receiver from being registered
        // twice.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still refer to the service from an earlier binding here, since onStop
        // does not clear it.
        updatePlaybackUi();
    }

    /**
     * Asks the playlist manager to write the current playlist to the playlist file. The playlist
     * goes through the static setter, the file name through the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.SAVE", null, this, Audio173261_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio173261_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio173261_PlaylistManager.isSavingOrExpanding(this)
                ) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection is bound or only pending, and resets both flags so the
        // next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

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

        // Cached views are dropped so they are looked up afresh, which also makes updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();

    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, restores saved
     * state and chooses the playlist source. An expandable playlist is loaded asynchronously
     * through the manager. Otherwise the playlist is built from the resource arrays on the spot
     * and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173261_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place rather than giving it a new one.
            stub.setInflatedId(ViewGroup.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        boolean pendingNewTrackInfo = false;

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A dialog that was showing, or a lookup that was running, counts as pending track
            // info.
            pendingNewTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);


            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            refreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);

        }

        // Always cleared here; it is not restored from the bundle.
        pendingPlaylistLoad = false;

        // Runs only while the manager is idle, so a load or expansion left running by an earlier
        // instance is not started twice.
        if (!Audio173261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173261_track_types, R.array.Audio173261_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // The maximum age is one day (86,400,000 ms), or 0 when track info was showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !pendingNewTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist directly from the resources
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = CACHE_KEY;
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio173261_track_files,
                        R.array.Audio173261_track_titles,
                        R.array.Audio173261_track_descriptions,
                        R.array.Audio173261_track_types);
                resourceBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Built synchronously and shown at once, with no spinner and no broadcast
                // involved.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load or expansion started earlier is still running. On a fresh start the flags are
            // recomputed; after recreation they come from the bundle. The receiver picks up the
            // result when it arrives.
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173261_track_types, R.array.Audio173261_track_files);
            }
            // a load or expansion is already running
            if (Audio173261_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }


        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time; if there is no display it stays -1.
            initialRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies
        // others.
        applyToolbarColors(-1);
    }

    /**
     * On return from the background, an expandable playlist is synced with the manager's last
     * result: an EXPANDED status expands again, and a SAVED status reloads with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio173261_PlaylistManager.getStatus(this);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled and the service reference and pending item are dropped;
        // the blinker is stopped so it no longer toggles the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Creates each managed dialog once. The info dialog's view is kept in trackInfoView, and both
     * OK and cancel clear showingTrackInfo. The progress dialog's cancel listener cancels a
     * running lookup and removes the dialog so it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs on every show. For the info dialog it fills the sections; for the progress dialog it
     * starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of artist, album, year, status and description shows its heading, line and text
            // only when its string is not empty, and hides all three otherwise. An empty title
            // shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;
                TextView text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, and the offset is restored
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The kind of lookup follows the item. A live stream fetches stream metadata unless
            // its uri just failed, an asset is opened from the app's assets, and anything else is
            // fetched remotely. Each task is stored in trackInfoTask so it can be cancelled.
            final AudioItem finalItem = pendingTrackItem;
            if (finalItem != null) {

                if (finalItem.type.isLive()) {
                    if (hasNewHtml(finalItem.uri)) {
                        pendingTrackItem = finalItem;
                        MetadataListener listener = new MetadataListener(this, finalItem);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(finalItem.uri);
                    } else {
                        showTrackInfo(finalItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = finalItem;
                    TrackInfoListener listener = new TrackInfoListener(this, finalItem);
                    if (finalItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = finalItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // With folder "audio" and uri "a.mp3", the asset opened is
                                // "audio/a.mp3"; an empty or missing folder uses the uri alone.
                                filename = folder + "/" + finalItem.uri;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and an error runnable is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowIoErrorRunnable(this, finalItem));
                            }
                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(finalItem.uri);
                    }
                }

            } else {
                // The dialog was shown with no item, so a report runnable is posted instead of a
                // lookup.
                if (handler != null) {
                    handler.post(new ReportNoItemRunnable(this));
                }
            }
        }

    }

    /**
     * Context entries carry the playlist index as item id and the action as group id, as
     * onCreateContextMenu adds them. Groups 14 and 15 play. 16 pauses and 17 stops, but only the
     * track the service is on. 18 rewinds to 0 and clears cached progress. 11 and 12 download with
     * and without autoplay, 13 cancels a download and 19 deletes the cached copy. 6 opens track
     * info, 1 to 3 set a sound and 4 shares.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        int index = id;
        // Item id -1 means the entry carries no index, so it goes to the base class.
        if (id == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the service holds this playlist and index is its
                        // current track.
                        boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needPlaylistAdapterRefresh = false;
                        boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The cached progress for the uri is reset so the row shows the start
                            // again, and the list is redrawn for that.
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }
                            needPlaylistAdapterRefresh = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);
                            needPlaylistAdapterRefresh = true;
                        }
                        if (needPlaylistAdapterRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // A download needs an item that is downloadable and not live.
                                // Without a bound cache service, the request is sent as a DOWNLOAD
                                // intent carrying the uri and the autoplay flag.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640835.app634878.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The index travels as the type argument and ends up in ringtoneType.
                            // Without write-settings access, that grant is requested first.
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = buildTitleText(audioItem);
                                // When buildTitleText gives nothing, the text falls back to
                                // listening_to with the name ResourceNames gives for themeIndex.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceNames.getName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        }
        return handled;
    }

    /**
     * Builds the options menu. Share is pinned as an action when allowed. Refresh stays only for
     * expandable playlists, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            // Saves the scroll row first, then rebuilds the playlist through the manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, with the current item's
                // uri appended when the item is shareable. Example: now playing "X" with shareable
                // uri u gives listening_to("X") + " " + u. With no track in the service, the
                // playlist's current item is used, and an empty result falls back to the generic
                // text.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTitleText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceNames.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);


                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the base class also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist is present.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item matching each persisted mode, so the submenus show the current choice
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int checkedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem currentItem = shuffleModeMenu.findItem(checkedId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentMode;
                switch (repeatMode) {
                    case OFF:
                        currentMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentMode = R.id.repeat_mode_all;
                        break;
                    default:
                        currentMode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentItem = repeatModeMenu.findItem(currentMode);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 belong to the ringtone flow, and ringtoneType holds the item index stored
        // earlier. A denial does nothing. The pending fields are cleared in every case, including
        // for codes passed on to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    /**
     * Handles the control bar. Play and pause send service actions. Prev and next drive the
     * service when it holds this playlist, and otherwise move this playlist's cursor and redraw
     * the rows. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this playlist first, even one it was not
                    // playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    // Starts at the playlist's current index, or at 0 without a playlist.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        // Adds entries with the index as item id and the action number as group id, which
        // onContextItemSelected decodes. Nothing is added for an invalid index; track info needs
        // an item, and the ringtone entry also needs a phone radio.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isCellular()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    /**
     * Brings the cache entries of the playlist items in line with the
     * cached files and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read by doInBackground on a worker thread, so it must be assigned before the task is
         * executed.
         */
        Audio173261 activity;

        @Override
        protected void onPostExecute(Object result) {

            Boolean resultFlag = (Boolean) result;

            // The list is redrawn only when the background pass changed a cache entry and the task
            // was not cancelled.
            if (!isCancelled() && resultFlag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Walks every playlist item on a worker thread. Entries marked cached whose file is
            // not found are marked uncached; when isCacheAvailable is false the file is not
            // checked, so every cached entry is marked uncached. With the service bound, queued
            // items start downloading when auto-download is on, playing or streaming marks left on
            // other items become STOPPED, and the item the service is on gets PLAYING, STREAMING
            // or PAUSED.
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean autoDelete = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another playlist, items are compared against an empty
                    // item, so no item counts as the current one.
                    AudioItem serviceItem = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {

                        // Checked on every pass of the loop, so a cancel from onStop ends the sync
                        // early.
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String audioItemId = audioItem.uri;
                            boolean same = audioItem.isSameAs(serviceItem);

                            boolean cached = false;
                            boolean downloaded = false;
                            boolean found = activity.cacheService.contains(audioItemId);
                            if (found) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemId);
                                cached = cacheItem.cached;
                                if (cached) {
                                    if (autoDelete) {
                                        downloaded =
                                                activity.cacheService != null &&
                                                        audioItemId != null && audioItemId.length() > 0 &&
                                                        (new File(activity.cacheService.getPath(audioItemId))).exists();
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setCached(audioItemId, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    if (!playing || !same) {
                                        activity.cacheService.setState(audioItemId, CacheItem.CacheItemState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Whatever the stored state, the entry of the service's current item
                            // is overwritten: playing gives STREAMING or PLAYING, paused gives
                            // PAUSED, and any other state leaves it as it is.
                            if (playing && same) {
                                // whatever the cache state was, update it
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(audioItemId, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setState(audioItemId, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(audioItemId, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }

                    }


                } else {
                    // no audio service: only check that cached files still exist

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioItemId = audioItem.uri;
                            boolean found = activity.cacheService.contains(audioItemId);
                            if (found) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemId);
                                boolean cached = cacheItem.cached;
                                if (cached) {
                                    boolean downloaded = false;
                                    if (autoDelete) {
                                        downloaded =
                                                activity.cacheService != null &&
                                                        audioItemId != null && audioItemId.length() > 0 &&
                                                        (new File(activity.cacheService.getPath(audioItemId))).exists();
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setCached(audioItemId, false);
                                        result = true;
                                    }
                                }
                            }
                        }

                    }
                }

            }

            // The flag is boxed for the raw AsyncTask signature and unboxed again in
            // onPostExecute.
            return new Boolean(result);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {

        // A background colour of -1 leaves the control bar as it is. The primary colour goes to
        // applyToolbarColors, where -1 again means derive from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace this
     * activity's, keep the persisted repeat and shuffle modes, go to the service through
     * applyPlaylist, and refresh the list and indicators. A playlist that could not be loaded is
     * expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced; a service with no playlist also counts as
                // playing this one.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist servicePlaylist = Audio173261_PlaylistManager.getCachedPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is saved back at once, now carrying the persisted modes.
                    savePlaylist();

                    // The service is given the new list again explicitly, even when applyPlaylist
                    // returned early.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist servicePlaylist = Audio173261_PlaylistManager.getCachedPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started in expandPlaylist stops whether or not a playlist was handed
                // back.
                stopRefreshIndicator();

            } else if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must match a PlaylistStatus constant, because valueOf throws
                    // otherwise; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are applied to the control bar only while the service holds this
            // playlist; those about another playlist are dropped.
            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateString);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopping blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any recognised state, so the list reflects the new
                    // state.
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A real text is blanked while the service is
                    // stopped and the title is not already no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing one changes nothing.
                    if (error != null) {
                        setTrackTitle(error);
                    }

                }
            }


        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

}
