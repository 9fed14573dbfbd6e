/*
 * Hosts a music player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is built
 * straight from resource arrays, or, when those arrays call for expansion, it comes from
 * Audio173282_PlaylistManager, which loads, expands and saves it as JSON and reports back by
 * broadcast to PlaylistManagerReceiver. AudioServiceReceiver copies playback state, position and
 * now-playing text into the controls, but only while the service plays a playlist that isSameAs
 * the one shown here. The player service is bound and the three receivers registered in onStart,
 * and all of them are released in onStop, so these callbacks only arrive while the screen is
 * started. A long press on a track opens a context menu that leads to a track info dialog,
 * sharing, cache actions and a two-step permission chain for setting a track as ringtone,
 * notification or alarm sound.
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
 * Acts as click listener for the transport and indicator buttons and as both adapter callbacks, so
 * PlaylistAdapter is built with this activity in three roles and row taps and long presses come
 * back here.
 */
public class Audio173282 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    /**
     * Name of the private SharedPreferences file that holds the REPEAT_MODE and PLAYLIST_MODE
     * names; list position and playback state are written to getPreferences instead, which is a
     * separate per-activity file.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev640835.app634878.AudioActivity";

    // Permission request codes
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    /**
     * These three values are also passed as request codes to requestPermissions, which is how
     * onRequestPermissionsResult knows which sound action to finish.
     */
    private static final int SET_ALARM_SOUND = 3;

    // Sound types handed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * The three SOUND_TYPE values go into the RINGTONE_TYPE extra of SetRingtoneService;
     * getSoundTypeName maps exactly these three to display names and throws for any other value.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending sound request; it is kept apart from the values 1 to 3 that serve as runtime
     * permission codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once, and
     * onPrepareDialog refills the info dialog or starts the fetch every time one is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    // Permission request values
    int fallbackStringId = -1;
    /**
     * The sound action and track index waiting on a permission; -1 in either means nothing is
     * pending. They carry the request across the rationale dialog, the settings screen and the
     * runtime permission result, and every exit path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    //
    // Playlist
    //

    private Playlist playlist;
    /**
     * When true, track 0 is played once the service connects or the playlist view is refreshed;
     * onCreate starts it false and each user clears it after acting on it.
     */
    private boolean pendingPlaylistSync;
    /**
     * View inside the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Keys in getPreferences: refreshPlaylistView reads the list scroll position back, and
     * savePlaylistState also writes the playback state name and current index.
     */
    private static final String PLAYER_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Overwritten in every onStart from the default play mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //
    // Audio
    //

    private boolean serviceBound = false; // is service bound?
    /**
     * Set when a bind is requested and cleared in onStop.
     */
    private boolean bindingPending = false; // in process of binding to service?
    /**
     * True while cacheConnection holds a connected AudioCacheService; cleared again on disconnect.
     */
    private boolean cacheConnected = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Each of these flags gates its context menu entry in onCreateContextMenu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    private static boolean autoStartEnabled = true;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it routes
     * onCreate, onRestart and onStop through the manager and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle; it is saved in instance state so the title survives
     * recreation, and the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set by playerConnection and nulled in onDestroy; the controls check it for null before every
     * use, and without it taps do nothing.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the started state.
     */
    private PlaylistCacheTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Text for the track info dialog, filled by fillTrackInfo and saved in instance state, so a
     * dialog restored after rotation can be redrawn without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Instance state key for lastBadHtml, the uri of the last live stream whose metadata fetch
     * gave nothing.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
    private static final String GETTING_INFO_URL = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Scroll offset of the dialog text; saved on rotation, reset to 0 for each new dialog, and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * True from the moment the info dialog is shown until OK or cancel; it gates refilling in
     * onPrepareDialog and makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched. It must be set before DIALOG_FETCHING_TRACK_INFO is
     * shown, is saved as a Parcelable on rotation, and is cleared when the result arrives, the
     * fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Instance state keys for progressPending, refreshNeeded and playlistExpandable, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    // UI Elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * The running info fetch, whichever of the task types it is; the progress dialog's cancel
     * listener and onDestroy cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    private PendingLoader cacheCallback;

    /**
     * Created during construction, so its runnables run on the thread that built the activity; it
     * is used to move dialog changes out of the call that produced a result.
     */
    private final Handler handler = new Handler();

    /**
     * accentColor tints the active controls and inactiveColor the shuffle and repeat indicators
     * while their mode is off; applyColors recomputes both.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Shared by every instance; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * On connect it unwraps the AudioCacheService from the ServiceBinder, marks the cache
     * connected and asks it to use Audio173282_cache.dat; on disconnect the flag and cacheCallback
     * are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.requestCache("Audio173282_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            cacheCallback = null;
        }
    };

    // When binding the first time, hand the playlist to the service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceBound flips only here, not when the bind is requested; bindingPending stays
            // set until onStop clears both.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // updateSeekBar enables the bar only when isPlayingThisPlaylist already holds, so it
            // reflects the service's list before any hand-over below.
            updateSeekBar();

            // State changes made while this screen was stopped reached no registered receiver, so
            // a service found paused starts the blinking time display here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                final Playlist otherPlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty list that isSameAs this one, and the
                // activity adopts the service's instance; it holds a non-empty but different list,
                // and nothing is handed over; or it holds none or an empty one, and this playlist
                // is handed to it.
                if (otherPlaylist != null && otherPlaylist.size() != 0)
                {
                    // Adopt the service's playlist when it is the same one
                    if (playlist.isSameAs(otherPlaylist))
                    {
                        // Taking the service's instance instead of pushing this one keeps the
                        // service's current track and state, and the adapter is switched to the
                        // same instance so the rows show them.
                        playlist = otherPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(otherPlaylist);
                    }
                }
                else
                {
                    // Set the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A start deferred until connection plays track 0 now, and the flag is cleared so
                // it happens once.
                if (pendingPlaylistSync)
                {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            // Both indicator icons are redrawn from the modes stored in preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Builds the "Listening to ..." text for the share feature.
     */
    private String formatListeningTo(AudioItem item)
    {
        // Stays empty for a null item, and the result is then an empty string.
        String titleArtistAlbumAndYear = "";

        if (item != null)
        {
            String title = item.title;
            // Without a title the uri alone is used, and in that case the shareable uri is not
            // appended a second time.
            if (title == null || title.length() <= 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                    titleArtistAlbumAndYear = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;

                boolean hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;

                // The parentheses list whichever of artist, album and year are non-empty, comma
                // separated: title Song with artist A and album B gives Song (A, B), with only
                // album B it gives Song (B), and with none of the three it is just Song.
                if (hasArtist || hasAlbum || hasYear)
                {
                    titleArtistAlbumAndYear = title + " (";
                    if (hasArtist)
                    {
                        titleArtistAlbumAndYear += artist;
                        if (hasAlbum)
                            titleArtistAlbumAndYear += ", " + album;
                        if (hasYear)
                            titleArtistAlbumAndYear += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        titleArtistAlbumAndYear += album;
                        if (hasYear)
                            titleArtistAlbumAndYear += ", " + year;
                    }
                    else if (hasYear)
                    {
                        titleArtistAlbumAndYear += year;
                    }
                    titleArtistAlbumAndYear += ")";
                }
                else
                {
                    titleArtistAlbumAndYear = title;
                }
                // A shareable item gets its uri after a space, so Song (A) with uri u becomes Song
                // (A) u.
                if (item.isShareable())
                {
                    if (titleArtistAlbumAndYear.length() > 0)
                        titleArtistAlbumAndYear += " ";
                    titleArtistAlbumAndYear += item.uri;
                }
            }
        }

        // An empty result is returned as is so callers can spot it and fall back to the
        // fallbackStringId name; anything else is wrapped by the listening_to format string.
        if (titleArtistAlbumAndYear.length() == 0)
            return "";

        return getString(R.string.listening_to,
                titleArtistAlbumAndYear);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            // Play hands this playlist to the service and sends the play action with the current
            // index, or 0 without a playlist; PLAYER_TYPE 0 matches the extra sent at bind time in
            // onStart. Play, pause and stop do nothing while no service is connected.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio173282.this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio173282.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio173282.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise only the local list's current index moves and the rows are redrawn, so
                // the selection changes without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio173282.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio173282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio173282.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio173282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Cycle shuffle mode
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current value from
                // preferences and toasting the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle repeat mode
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode each time.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
        { @Override public void run()
            {
                // Blinker calls this repeatedly; each call flips the time view's visibility and
                // blinkOn, so the time shows on every other tick, and stopBlinking forces it
                // visible again.
                if (currentTimeView != null)
                {
                    if (blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkOn = blinkOn ? false : true;
                }
            }
        });

    // Used by above, but need quick reference to it
    private boolean blinkOn = false;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The group id picks the action and the item id carries the track index, because
        // onCreateContextMenu adds each entry with the track index as its item id. An item id of
        // -1 goes to the superclass untouched.
        final int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            // Setting a sound needs two grants in order: write system settings first, through the
            // settings screen, then external storage at runtime; the track index is carried
            // through pendingRequestItem between the steps.
            case 1: // Set ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE, itemId);
                    }
                }
                return true;

            case 2: // Set notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;

            case 3: // Set alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
                    }
                }
                return true;

            // Shares the long-pressed track, not the playing one; an item with neither title nor
            // uri gives an empty text and falls back to the fallbackStringId resource name.
            case 4: // Share
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String listeningToText = formatListeningTo(item);

                            if (listeningToText.length() == 0)
                                listeningToText = getString(R.string.listening_to, ResourceNames.getName(this, fallbackStringId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        }
                        else
                        {
                            Toast.makeText(Audio173282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio173282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // The fetch itself starts in onPrepareDialog of the progress dialog, which reads
            // pendingItem, so pendingItem must be set before showDialog.
            case 6: // Show track info
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {

                        pendingItem = item;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                return true;

            // Live streams and items that are not downloadable are skipped. With the cache service
            // connected the download call is direct, otherwise an intent starts AudioCacheService
            // with the uri and AUTOPLAY set to true.
            case 11: // Download and play
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Same as the previous group, but the intent path sends AUTOPLAY false.
            case 12: // Download
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a connected cache service; without one the entry does nothing.
            case 13: // Cancel queued download
                if (playlist != null)
                {
                    if (this.audioCacheService != null)
                    {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Play now and Play both start playback at this index through playTrackAt.
            case 14: // Play now
                playTrackAt(itemId);
                return true;

            case 15: // Play
                playTrackAt(itemId);
                return true;

            // Pause and stop act only when the service plays this same playlist and the pressed
            // row is its current track; any other row does nothing.
            case 16: // Pause this track
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            case 17: // Stop playing this track
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            // Resets saved progress to 0. For the current track of the running playlist it also
            // seeks the player to 0; for any other row only the cache service's stored progress is
            // reset, which needs the cache service connected. Rows are redrawn only when something
            // was reset.
            case 18: // Reset to start
                if (audioService != null && playlist != null)
                {
                    boolean updateUI = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);

                        updateUI = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updateUI = true;
                    }

                    if (updateUI)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached copy through the connected cache service, or through a DELETE
            // intent when not connected.
            case 19: // Delete cached file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE with the action as request
     * code so onRequestPermissionsResult can finish it, or, when already granted, performs the
     * action at once and clears the pending pair.
     */
    private void ensureStoragePermission(int permissionType, int itemIndex)
    {
        pendingRequestType = permissionType;
        pendingRequestItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the system asks for one; only OK goes on to the
            // request, while the negative button or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads pendingRequestType
                                        // from the field; it still holds the requested action
                                        // unless something cleared it meanwhile.
                                        ActivityCompat.requestPermissions(Audio173282.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        }
        else
        {
            // Do whatever needs write storage permission
            switch (permissionType)
            {
                // An unknown action type does nothing here, but the pending pair is cleared either
                // way.
                case SET_RINGTONE:
                    setItemAsSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND:
                    setItemAsSound(itemIndex, SOUND_TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * The request code is the action recorded in ensureStoragePermission, and on a grant the saved
     * track index is used. A cancelled request arrives with empty arrays and is treated as a
     * denial, which does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestItem, SOUND_TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestItem, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestItem, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every code, including ones passed on to the superclass.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the permission is now granted the request goes
        // on to the storage step with the saved action and index, otherwise it is dropped. The
        // result code is not looked at, only canWriteSettings.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestItem != -1)
                {
                    ensureStoragePermission(pendingRequestType, pendingRequestItem);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before M the WRITE_SETTINGS permission is granted at install time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Explains the need in a dialog; OK opens the system write-settings screen with
     * startActivityForResult so onActivityResult can resume the request, while the negative button
     * or cancelling drops it.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex)
    {
        pendingRequestType = permissionType;
        pendingRequestItem = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                                Audio173282.this.startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers leaving the dialog without a button.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener dialogListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets up the controls, restores saved state, and picks one of three ways to obtain the
     * playlist before setting the volume stream, the ad banner and the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173282_activity_title);

        // Inflate the music_controls layout into its stub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one taken
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not cached yet; every transport and indicator button
        // shares this activity as click listener and onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on the adapter contents, so adapter
        // updates need no relayout of the view itself.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);


        boolean alreadyShowing = false;

        // Restores what onSaveInstanceState wrote; a non-null pendingItem means an info fetch was
        // under way, which alreadyShowing records for the load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO_URL);

            if (pendingItem != null)
                alreadyShowing = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // The restored title is shown at once instead of waiting for the next now-playing
            // broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        pendingPlaylistSync = false;

        // If the manager is already loading, this instance only works out expandability when
        // freshly created, since after recreation the saved flag is used, and shows progress if it
        // is expanding; the result then arrives by broadcast.
        if (Audio173282_PlaylistManager.isLoading(Audio173282.this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio173282_track_types,
                        R.array.Audio173282_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio173282_PlaylistManager.isExpanding(Audio173282.this))
                showProgressIndicator();
        }
        else if (playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio173282_track_types,
                R.array.Audio173282_track_files))
        {
            // Reached when the else-if both stored the expandability in playlistExpandable and
            // found it true; a load from the saved file is requested.
            refreshNeeded = true;

            // The maximum age is 86400000 ms, that is 24 hours, on a normal start, and 0 when a
            // track info dialog or its fetch is being restored.
            long maxAgeMillis = 0;
            if (!showingTrackInfo && !alreadyShowing)
                maxAgeMillis = 86400000L;

            loadPlaylist(maxAgeMillis);
        }
        else
        {
            // Neither case applies, so the playlist is built here from the four resource arrays
            // with the modes stored in preferences, so the list matches what the indicators show.
            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

            playlistBuilder.name = "Audio173282/playlist_634878_640835_173282";

            Playlist.PlaylistExpander tracksBuilder = playlistBuilder.withResources(this,
                    R.array.Audio173282_track_files,
                    R.array.Audio173282_track_titles,
                    R.array.Audio173282_track_descriptions,
                    R.array.Audio173282_track_types);

            tracksBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();

            playlist = tracksBuilder.build();
            refreshPlaylistView();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adLayout);

        // Remember orientation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The dialog is built once around an empty layout that onPrepareDialog fills; both
                // OK and cancel clear showingTrackInfo so it is not refilled or reopened after
                // rotation.
                trackInfoView = LayoutInflater.from(Audio173282.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio173282.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();

                break;

            case DIALOG_FETCHING_TRACK_INFO:
                // Cancelling the progress dialog interrupts the running task and removes the
                // dialog so a later request builds and prepares a fresh one; with no task the
                // cancel leaves state alone.
                dialog = new ProgressDialog(Audio173282.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (metadataTask != null)
                            {
                                // interrupt the task thread
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_FETCHING_TRACK_INFO);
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
     * refreshNeeded keeps the refresh item in the options menu, progressPending remembers a
     * spinner requested before the menu existed, and refreshItem is that menu item or null.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshItem;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuVisible the share item is forced onto the toolbar with an icon; otherwise
        // it is removed.
        if (shareMenuVisible)
        {
            // We want a share item on the toolbar
            final MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // The refresh item shows an indeterminate progress bar while the playlist is expanded
            refreshItem = menu.findItem(R.id.refresh);
            // If showProgressIndicator ran before the menu existed it left progressPending set,
            // and the spinner is applied now that refreshItem exists.
            if (progressPending)
                showProgressIndicator();
        }
        else
        {
            // Without the refresh item there is nowhere to show progress, so refreshItem is nulled
            // and later show calls only set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Any info fetch is cancelled and blinking stopped so neither touches the views after
        // destruction.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        if (blinker != null)
            blinker.stop();

        // Only the reference is dropped; the binding itself was released in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        final int itemId = item.getItemId();

        boolean handled = true;

        switch (itemId)
        {
            case R.id.share:
            {
                // Prefers what the service is playing: its now-playing text, unless empty or equal
                // to the no_track string, plus the item's uri when shareable. Without a service
                // track the playlist's current item is formatted, and when both give nothing the
                // fallbackStringId name is used.
                String statusAudioFile = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        statusAudioFile = getString(R.string.listening_to, nowPlayingText);

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (statusAudioFile.length() > 0)
                            statusAudioFile += " ";
                        statusAudioFile += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    statusAudioFile = formatListeningTo(playlist.getCurrentItem());
                }

                if (statusAudioFile.length() == 0)
                    statusAudioFile = getString(R.string.listening_to, ResourceNames.getName(this, fallbackStringId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusAudioFile);

                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;


            case R.id.refresh:
                // Saves the list position and playback state first, then restarts expansion, which
                // shows the progress spinner.
                savePlaylistState();
                expandPlaylist();
                break;

            // The shuffle entries change the mode but leave handled false, so the call also
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat entries need a playlist; without one they fall through to the superclass
            // instead.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * True for a non-null uri other than the last live stream whose metadata came back empty; a
     * null uri returns false, which sends the caller to the empty-metadata path without a fetch.
     */
    private boolean differsFromLastBad(String url)
    {
        // requesting something different than what failed last time
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below follows one pattern: a non-empty value shows heading, rule and
            // text, while an empty or null value hides all three with GONE so they take no space.
            // The title is never hidden and uses track_has_no_title when empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // Album
                View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                // Year
                View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                // Shoutcast stats
                View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted because the ScrollView can only reach the saved offset after
                            // the new text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_FETCHING_TRACK_INFO)
        {
            // The fetch is started from the prepare step, so it runs whenever this dialog is
            // prepared with pendingItem set; without an item the dialog is removed instead.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams get their metadata from MetadataTask on the uri, except when that
                // same uri failed last time, where empty metadata is shown at once instead of
                // fetching again.
                if (item.type.isLive())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        pendingItem = item;

                        // Fetch the stream metadata in the background
                        MetadataTask task = new MetadataTask(new MetadataTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        });

                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    final TrackInfoTask.Listener loader = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(item, new StreamMetadata(info));
                        }
                    };

                    // Assets are opened as file descriptors relative to the playlist folder:
                    // folder music with uri a.mp3 gives music/a.mp3, and an empty or missing
                    // folder uses the uri as is.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(loader);
                        metadataTask = task;

                        try
                        {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String audioPath = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(audioPath) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the fetch state is cleared and the
                            // dialog still appears, with empty metadata, through a posted call.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any other file is read by RemoteInfoTask from its uri.
                        RemoteInfoTask task = new RemoteInfoTask(loader);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Nothing to fetch, so the progress dialog is removed; posting lets the current
                // prepare call return first.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the active shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set the active repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at repeat_mode_off, so a mode outside the three cases checks the Off
                // entry.
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:         menuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:   menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  menuId = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: EXPANDED status triggers another
        // expansion and SAVED a load from file with the same 24 hour maximum age as onCreate.
        if (playlistExpandable)
        {
            AdHelper.resume();

            final PlaylistStatus status = Audio173282_PlaylistManager.getStatus(Audio173282.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Recorded before the superclass builds the instance to retain; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Writes everything onCreate reads back.
        if (pendingItem != null)
            savedInstanceState.putParcelable(GETTING_INFO_URL, pendingItem);
        savedInstanceState.putString(LAST_BAD_URL, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is only read from the live view while the info dialog shows; otherwise
        // the key is absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_ACTION, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode preference is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(Audio173282.this);

        // A bind is requested only when neither bound nor already pending, so repeated starts do
        // not stack bindings; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, Audio173282.this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start; onStop unregisters and nulls it,
        // which lets the next onStart register a new one.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // The bar stays disabled until the service is connected and plays this playlist.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to file here, except while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio173282_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Cancelling sets the flag that PlaylistCacheTask checks between items.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending or arrived connection is unbound here.
        if (serviceBound || bindingPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again; a null trackTitleView also lets
        // updateSeekBar rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner from the menu and clears progressPending.
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // A toolbarColor of -1 means none was supplied and the controls' background is left alone;
        // textColor always goes on to applyColors, where -1 means use the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyColors(textColor);
    }

    /**
     * Play, pause, previous, next and the three texts take accentColor. The shuffle and repeat
     * indicators start in inactiveColor, the theme's secondary text color derived from the accent,
     * until updateShuffleIcon and updateRepeatIcon switch them. If the theme attribute resolves to
     * 0, accentColor keeps its previous value and inactiveColor equals it.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            // Use the toolbar theme's color
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, theme));
        }
        else
        {
            accentColor = textColor;
        }

        inactiveColor = accentColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, theme), accentColor);

        ImageView buttonView;

        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);


        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);


        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as the layout; it must contain the recycler view, which onCreate uses
     * without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs when a fetch finishes or fails. The task and pending item are cleared at once, while
     * the dialog swap is posted to the handler, so the fetching dialog is removed and the info
     * dialog shown in one step on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() { @Override public void run()
            {
                removeDialog(DIALOG_FETCHING_TRACK_INFO);

                fillTrackInfo(item, metadata);

                // Every new dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
                // A live item that came back with null or empty metadata records its uri, so the
                // next request for it skips the fetch through differsFromLastBad.
                if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty()))
                    lastBadHtml = item.uri;
            }});
    }

    /**
     * Metadata that is StreamMetadata.empty(), compared by reference, counts as none. With
     * metadata, the stream's song title goes under the item title after an empty line, so Station
     * and Song become Station, empty line, Song; the shoutcast text lists online or offline,
     * current and unique listeners, peak, maximum and bitrate, one per line. Without it only the
     * item title is kept and the shoutcast text is emptied.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank here, so onPrepareDialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Also remembers the text in statusText, which is saved across recreation and compared with
     * no_track by the receivers.
     */
    void setTrackTitle(String nowPlaying)
    {
        statusText = nowPlaying;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(nowPlaying);
    }

    void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * True only with a connected cache service and a non-empty uri whose cache path exists on
     * disk.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only once the time view is known, and always leaves it visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar, looking it up first if needed, and shows 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.reset();

                // When the service's list does not match the activity's but is the same playlist,
                // the new list takes over the service's position: the service's current index is
                // used if the item there is the service's current item, else the service's item is
                // searched in the new list by identity and then by uri. A service list of a
                // different playlist ends the call without any hand-over.
                if (!audioServicePlaylist.matches((Object) playlist))
                {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;

                    int nowPlayingIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it still points at the item the
                    // service reports as current; a missing service item gives -1.
                    if (nowPlayingIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem()))
                    {
                        // Look the service's item up in the new playlist
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            nowPlayingIndex = newPlaylist.indexOf(audioServiceItem);

                            if (nowPlayingIndex == -1)
                                nowPlayingIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                        }
                        else
                        {
                            nowPlayingIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex))
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache state of the playlist items up to date.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; doInBackground and onPostExecute
         * both dereference it, so it must be set before execute.
         */
        Audio173282 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only when the background pass changed an entry and the task was
            // not cancelled.
            final Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // While autoDelete is on, a cached flag survives only if the file exists on disk;
                // while it is off, every cached flag found is cleared.
                final boolean autoDelete = CacheSettings.isCacheAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // With the service connected, entries are also aligned with playback: only the
                    // service's current item, and only while the service plays this playlist, may
                    // stay PLAYING or STREAMING, and any other such entry is set STOPPED.
                    final boolean playlistRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    final AudioItem nowPlayingItem = (playlistRunning ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        final boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                        if (activity.audioCacheService.contains(uri))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Verify a cached file is on the file system
                            if (cacheItem.cached && !(autoDelete && activity.cachedFileExists(uri)))
                            {
                                activity.audioCacheService.setCached(uri, false);
                                updated = true;
                            }

                            final CacheItem.CacheItemState state = cacheItem.state;

                            // A queued entry is downloaded when auto download is on, unless live
                            // or not downloadable; the now-playing check in the else branch then
                            // does not run for it.
                            if (autoDownload && state == CacheItem.CacheItemState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                    activity.audioCacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                // Only the now playing item may be playing or streaming
                                if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) &&
                                        (!playlistRunning || !isNowPlayingItem))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The now-playing row's state then comes from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (playlistRunning && isNowPlayingItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the cached flags are checked, by the same file
                    // rule.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        final String uri = item.uri;

                        if (activity.audioCacheService.contains(uri)
                                && activity.audioCacheService.getCacheItem(uri).cached
                                && !(autoDelete && activity.cachedFileExists(uri)))
                        {
                            activity.audioCacheService.setCached(uri, false);
                            updated = true;
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(updated);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for intents regarding the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts while the service plays a different playlist are dropped entirely, so
            // other playback does not move these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");

                // The STATE extra must be the exact name of an AudioService.PlaybackState constant.
                // Any other name, or a missing extra, is ignored.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                if (playbackState == null)
                {
                    return;
                }

                // Preparing shows the new title and the pause button and zeroes the position;
                // Stopped resets the bar, shows play and blanks the title unless it already reads
                // no_track; Playing reloads the bar from the service, which restarts the
                // per-second updater; Paused shows play and blinks the time.
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControlButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        updateSeekBar();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after every state change so each track's state marker follows.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String metadata = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Text arriving while the service is
                // stopped and the title is not already no_track is blanked, in line with the
                // Stopped handling above.
                if (metadata == null || metadata.length() == 0)
                {
                    metadata = getString(R.string.no_track);
                }
                else if (audioService != null &&
                       audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                       statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    metadata = "";
                }
                setTrackTitle(metadata);
            }
            else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; without one the title stays.
                String errorString = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                if (errorString != null)
                    setTrackTitle(errorString);
            }
        }
    }

    /**
     * Receiver for intents regarding saving sounds as system sounds.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // ringtone set
            }
            else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action))
            {
                // error saving ringtone
            }
        }
    }

    /**
     * Receives broadcasts when a playlist is loaded, expanded or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service against the old
                // list; a service with no playlist counts as playing this one.
                final boolean isPlayingThisPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Use the active shuffle and repeat modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio173282_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything as it was.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is sent back to the manager to be saved to file right away.
                    savePlaylistToFile();

                    // Use the new playlist
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Resumes the paused display when the service sits paused on the new list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When loading gives no playlist, expansion from the resource arrays is started
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as for a loaded list, without the save step, since the expand
                // intent already asked the manager to save after expanding.
                final boolean isPlayingThisPlaylist =
                    (audioService != null && (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist)));

                // Use the active shuffle and repeat modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio173282_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideProgressIndicator();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and context
     * menu creator; later calls only swap its playlist.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio173282));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }

            // Scrolls to the first fully visible row saved by savePlaylistState, 0 if none was
            // saved.
            final SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending start plays track 0 only if the service is stopped, or paused on a
            // different playlist, so a track paused on this list is not restarted.
            if (pendingPlaylistSync && playlist != null && audioService != null)
            {
                final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrackAt(0);

                pendingPlaylistSync = false;
            }
        }
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    volatile String lastBadHtml;

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex >= 0)
            playTrackAt(trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Nothing is added for a missing playlist or an invalid index. Each entry carries the
        // track index as item id and a group id that onContextItemSelected dispatches on: 6 for
        // track info, added only when the item exists, then 1 to 4 for ringtone, notification,
        // alarm and share behind their flags.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone type.
            if (ringtoneEnabled && isPhoneDevice())
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     */
    private void updateControlButtons(boolean active)
    {
        // The pause button shows only when active is true and the service plays this playlist; in
        // every other case the play button shows, so exactly one of the two is visible when both
        // exist.
        boolean isPlaying = (active && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name; a
     * null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored name decides the mode, with OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local list; turning it off only sets the mode fields and
     * reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The audio service's playlist follows the same mode
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled when there is no local list or when
                // hasSameOrder reports its order differs from the local one.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL when nothing is stored and the same valueOf
     * exception for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only retints, keeping whatever drawable the button already has.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone for ringtones; each failure shows its own toast and stops there.
     */
    private void setItemAsSound(int position, int type)
    {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio173282.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == SOUND_TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio173282.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // On success SetRingtoneService receives the item, the playlist folder and
                        // the sound type, and its outcome comes back by broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio173282.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio173282.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio173282.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio173282.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three SOUND_TYPE constants throws IllegalArgumentException, so
     * callers must pass one of them.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager to load Audio173282_playlist.json, passing maxAgeMillis as the
     * maximum age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.LOAD",
            null,
            Audio173282.this,
            Audio173282_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173282_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The spinner shown at the end stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it. The intent is built on the application context.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.EXPAND",
            null,
            Audio173282.this.getApplicationContext(),
            Audio173282_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio173282.this);

        playlistBuilder.name = "Audio173282/playlist_634878_640835_173282";
        playlistBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // The manager receives the playlist set up with the name, modes and owner class through
        // its static current playlist, which must happen before the intent is sent.
        Audio173282_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173282_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173282_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173282_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173282_track_types);

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173282_playlist.json");
        // The intent carries only resource ids for the four arrays, and asks the manager to save
        // the result to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgressIndicator();
    }

    /**
     * Reuses a single Toast instance, updating its text, instead of creating one per message;
     * empty or null messages are skipped.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to save to the same JSON file used for loading.
     */
    private void savePlaylistToFile()
    {
        final Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.SAVE",
            null,
            Audio173282.this,
            Audio173282_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173282_playlist.json");
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is set before startService.
        Audio173282_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Nothing is saved before the layout manager exists. A list with no fully visible row stores
     * 0, and the playback state name and current index are added only with a playlist.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the local index, then reads the item through the adapter; with no item or no service
     * nothing is played.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The adapter is read from playlistView without a null check on the view, so this needs
        // onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next updateSeekBar write the now-playing title.
            trackTitleView = null;

            // The same play intent is reused for bindService when not yet bound, and
            // bindingPending makes onStop unbind it.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Looks the bar up again on every call. It is enabled only while the service plays this
     * playlist, with the maximum set to the duration; the position and duration getters returning
     * -1 show 0 and 0:00. While playing, progressUpdater is posted one second later.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Show progress of track
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress;
                    progress = audioService.getPosition();

                    // A position of -1 from the service shows as 0 and 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1)
                        setTotalTimeText(TimeFormatter.format(progress));
                    else
                        setTotalTimeText("0:00");

                    // Update the position every second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are forwarded, and they seek the service only while this
                        // playlist plays; progress set by code, such as the updater's, is ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow whether the service is playing at this moment.
                updateControlButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ticks once per second: it reads the position and updates the bar and time, then posts itself
     * again only while the service is playing, so the chain ends on pause or stop and
     * updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Only rescheduled while playing; a stopped chain is restarted from
                    // updateSeekBar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The one check deciding whether the service plays the list shown here; it needs both objects
     * and relies on Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists refreshItem is null, so the request is kept in progressPending, which
     * onCreateOptionsMenu applies later and instance state carries across recreation.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * The action view and the pending flag are cleared together, so a later menu build does not
     * bring back a finished spinner.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }
}
