/*
 * Drives a music player screen that lists a playlist of audio items and controls playback through
 * a bound AudioService. It also lets the user share tracks, view track information, manage cached
 * downloads and set a track as ringtone, notification or alarm sound. The playlist is either built
 * straight from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or
 * expanded by the Audio173262_PlaylistManager service, which reports back through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the player service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so broadcast-driven UI
 * updates happen between those calls. Shuffle and repeat modes live in a shared preferences file
 * and are reapplied to each playlist the activity receives.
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
import android.graphics.Color;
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

/**
 * This is a music player that plays a list of songs from the app's assets
 * folder or from service streaming. The user can set a song as the ringtone.
 */
public class Audio173262 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to ResourceNames.getName to build the share text used when neither the service nor
     * the selected item yields any listening text.
     */
    int fallbackTextColor = Color.WHITE;

    /**
     * The trackInfo fields hold the texts shown by the track info dialog (id 2). showTrackInfo
     * fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
     * across recreation so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * showTrackInfo sets artist, album and year to empty strings, which makes onPrepareDialog hide
     * their heading, divider and text; the title, stream and description sections are the ones it
     * gives content.
     */
    String trackInfoYear;
    /**
     * Holds the multi-line stream status block (online state, listeners, bitrate) built from
     * stream metadata, or an empty string when there is none, which hides that section of the
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    private static boolean keepAlive = true;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager service. It decides whether onCreate goes through the manager, whether
     * onRestart reloads and whether onStop saves the playlist to file; it is also kept in the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Overwritten on every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for new
     * content.
     */
    int trackInfoScrollY;
    /**
     * Created once by showToast and then reused, so a new notice replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Both start as white with alpha 0xDF until applyToolbarColors replaces them. The accent tints
     * the controls and an active shuffle or repeat indicator; the secondary colour tints
     * indicators that are off.
     */
    private int accentColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
    private int secondaryColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored with the instance state and compared with the no_track string to decide whether
     * a stopped state should blank the title.
     */
    private String statusText;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
     * called and stays set until onStop. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound flags start false, so onCreateContextMenu adds no ringtone, notification or
     * alarm items and groups 1 to 3 in onContextItemSelected only report the item as handled.
     * shareEnabled gates the share context item and shareMenuEnabled the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The item whose info the progress dialog (id 3) is fetching. It is saved as a parcel under
     * "GettingTrackInfo" so the lookup restarts after recreation, and cleared by showTrackInfo, by
     * cancelling the dialog and by onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; the metadata, asset and remote lookups are all stored through this field.
     */
    TrackInfoTask infoTask;
    /**
     * The URI of a live stream whose lookup returned no metadata. While a stream's URI equals it,
     * hasNewErrorHtml returns false, so dialog 3 skips a new MetadataTask for that stream and
     * shows the empty result at once.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog is open and cleared by its OK button or by cancelling it.
     * It gates onPrepareDialog's filling of dialog 2 and, when restored in onCreate, turns off the
     * one-day age limit for loading the saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
     * its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The playlist shown in the list. It is replaced when the service connects holding the same
     * playlist, and when the playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    private PendingLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or playlist refresh with a connected service starts
     * track 0 and clears it. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu then
     * shows the spinner. It is saved as "StartProgressWhenActionReady" so a recreated screen keeps
     * the spinner.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu. It follows playlistExpandable and is saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission; -1 means nothing is pending. They survive the rationale dialog, the permission
     * request and the write-settings screen, and each outcome resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheStatusTask cacheStatusTask;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted from lookup callbacks change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blinker tick; the current time is shown when it was true and hidden when it
     * was false.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate, or -1 when there is no default display.
     */
    private int rotation = -1;

    /**
     * Receives the player service. Besides storing it, onServiceConnected reconciles the two
     * playlists before the UI reads them, and onServiceDisconnected only clears the bound flag,
     * leaving audioService referring to the old service until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and play/pause buttons now that the service's position
            // can be read.
            updateSeekBar();
            // A service that is already paused makes the current time blink, as a Paused broadcast
            // would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already has a non-empty playlist. If it is the same as the local
                // one, the local field adopts the service's instance so index and playback state
                // are shared, and the adapter shows it. A different non-empty service playlist is
                // left alone and neither side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                    // The service has no playlist or an empty one, so it receives the local
                    // playlist, starting from position 0 and without autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Starts the first track once, for a refresh that asked for it before the service
                // was connected.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences rather than from either
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and asks it for the cache data file "Audio173262_cache.dat". On
     * disconnect the bound flag and cacheObserver are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio173262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Toggles the current time's visibility on each tick, making it blink while playback is
     * paused. It is started on a Paused state and stopped on Preparing, Playing and Stopped, which
     * also force the time visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Updates the seek bar and current time from the service's position, then reposts itself after
     * 1000 ms only while the service is playing, so the chain ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPos = audioService.getPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText("0:00");

                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title it gives "title (artist, album, year)",
     * leaving out empty parts with their commas: title "Song", no artist, album "Hits", year
     * "1999" gives "Song (Hits, 1999)". For a shareable item a space and the URI follow. Without a
     * title the URI alone is used, whether shareable or not.
     */
    private String listeningTextFor(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                listeningTo = audioItem.title;
                boolean byKnown = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean onKnown = (audioItem.album != null && audioItem.album.length() > 0);
                boolean ofKnown = (audioItem.year != null && audioItem.year.length() > 0);
                if (byKnown || onKnown || ofKnown) {
                    listeningTo += " (";
                    if (byKnown) {
                        listeningTo += audioItem.artist;
                        if (onKnown) {
                            listeningTo += ", " + audioItem.album;
                        }
                        if (ofKnown) {
                            listeningTo += ", " + audioItem.year;
                        }
                    } else if (onKnown) {
                        listeningTo += audioItem.album;
                        if (ofKnown) {
                            listeningTo += ", " + audioItem.year;
                        }
                    } else if (ofKnown) {
                        listeningTo += audioItem.year;
                    }
                    listeningTo += ")";
                }
                if (audioItem.isShareable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningTo = audioItem.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to string. An empty text, as for a null
        // item, gives an empty result, so callers can fall back to their own text.
        if (listeningTo.length() > 0) {
            listeningTo = getString(R.string.listening_to, listeningTo);
        }
        return listeningTo;
    }

    /**
     * Overridden with an empty body, so nothing runs when the user leaves the screen, the
     * superclass's handling included.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout for the base class's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles permission to write to external storage before setting a track
     * as a sound. If we have permission we call 'setAsSound', otherwise the
     * permission is requested here.
     *
     * @param soundType  1 = Ringtone, 2 = Notification sound, 3 = Alarm sound.
     * @param trackIndex The index of the track to be set as sound.
     */
    private void handleStoragePermission(int soundType, final int trackIndex) {
        // Stored first, because the rationale dialog's callbacks and onRequestPermissionsResult
        // have only these fields to recover which sound and track were asked for.
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        int wePermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (wePermission != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the request is made only after the user confirms.
            // The sound type doubles as the request code, so onRequestPermissionsResult can tell
            // the three requests apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio173262.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;
                                    // Any button other than OK drops the pending request; the
                                    // dialog's Cancel button uses this same listener.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio173262.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The permission is already held. Types outside 1 to 3 fall through the switch without
            // effect, but the pending values are still cleared.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist, if it is
     * not older than the given age.
     */
    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; the latter makes the activity expand the playlist from its
        // resources instead.
        Intent intent = new Intent(
                "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.LOAD", null, this,
                Audio173262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173262_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and item at once, so a state save no longer restarts the lookup. The dialog
     * work is posted to the handler because callers are lookup callbacks or the asset error path.
     * The posted work closes the progress dialog (3), fills the trackInfo fields and opens the
     * info dialog (2).
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity. It and null both give a
                    // title-only dialog with no stream section.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: item "Radio X"
                        // with song "Track Y" gives "Radio X", an empty line, then "Track Y".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the system line
                        // separator.
                        trackInfoShoutcast =
                                (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // New content starts at the top; only a restored dialog uses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio173262.this.showDialog(2);
                    // A live stream that gave no metadata is remembered, so asking again for the
                    // same stream shows this empty result without starting another MetadataTask.
                    if (audioItem.type.isLive() && (result == null || result == StreamMetadata.empty())) {
                        lastErrorHtml = audioItem.uri;
                    }
                }
            });
        }

    }


    /**
     * SEQUENTIAL and any other mode draw the shuffle icon in the secondary colour. SHUFFLE only
     * changes the tint to the accent colour and keeps whichever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist,
     * updates the indicator and stores the mode in the preferences.
     *
     * @param shuffleMode The shuffle mode.
     * @param notice      A notice to show, or if empty then nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice) {
        // The local list is reshuffled right away, so the list shows the new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service may hold a different Playlist instance. It gets the mode as well, and is
        // reshuffled only when there is no local playlist or its order differs from the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Same preferences file as loadShuffleMode and loadRepeatMode; the enum name is stored
        // under "PLAYLIST_MODE" and commit writes it synchronously before the toast.
        final String PREFS_NAME = "com.mivorio.dev640835.app634878.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so only the indicator button produces a toast.
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * OFF draws the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the accent colour and ALL_TRACKS the plain icon in the accent colour; any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, the indicator and the
     * stored "REPEAT_MODE" preference; a null or empty notice shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        final String PREFS_NAME = "com.mivorio.dev640835.app634878.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * The OK and Cancel buttons share okListener, which tells them apart by the button argument;
     * dismissing with back or a touch outside reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument means "playing": true shows the pause button and hides play. It is forced to
     * false unless the service is playing this activity's playlist, so playback of another
     * playlist leaves the play button visible.
     */
    private void setPlayControlsVisible(boolean isPlayVisible) {

        isPlayVisible = isPlayVisible && this.isServicePlayingPlaylist();

        // Looked up on first use when the field is still empty.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing settings is now allowed, the pending sound request continues with the storage
     * permission step; otherwise it is dropped. The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so this returns true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            canWrite = false;
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Shows a toast, creating it if necessary and updating its message.
     *
     * @param message Text of at least one character.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once with empty text and its
        // text replaced on each call.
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

    /**
     * True for a non-null URL that differs from the last live stream whose lookup gave no
     * metadata; a null lastErrorHtml makes every non-null URL count as new.
     */
    private boolean hasNewErrorHtml(String url) {
        return (url != null && !url.equals(lastErrorHtml));
    }

    /**
     * Stores the pending sound request, explains why, and on OK opens the system screen for
     * changing system settings; the outcome returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        pendingPermissionType = soundType;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects which app's entry the settings screen
                                // opens.
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up on first use and caches it in totalTimeView.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);

        }
    }

    /**
     * Derives accent and secondary colours and tints the controls with them. White counts as no
     * usable colour: the accent then comes from the toolbar theme's text colour if the
     * toolbar_theme attribute resolves, else the previous accent stays. Any other colour becomes
     * the accent. onCreate calls this with white, onToolbarSwatchReady with the swatch's tint.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }

        } else {
            accentColor = primaryColor;
        }
        // Without a resolvable toolbar theme the secondary colour equals the accent; with one it
        // is derived from the theme and the accent.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the secondary colour here; updateShuffleIndicator and
        // updateRepeatIndicator apply the accent to an active mode when they next run.
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatimageImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatimageImageView != null) {
            repeatimageImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);

        }
    }


    /**
     * Sets the audio file as ringtone, notification sound or alarm sound.
     *
     * @param trackIndex Index of track to use as sound. From context menu.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Each check ends with a long toast on failure: external storage must be mounted, a
        // playlist must exist, the index must be valid, the item must not be a live stream, and a
        // ringtone additionally needs a phone. The work itself is done by SetRingtoneService,
        // whose result broadcasts reach SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the RingtoneManager type
                        // travel as extras.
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts playing the track at the given list position.
     *
     * @param listIndex The selected list position, so the track to play.
     */
    private void playTrack(int listIndex) {
        // The local playlist's index is set first, even when nothing can be played. The item comes
        // from the adapter, and playback starts only when that item exists and the service is
        // connected.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(listIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            // The service receives this playlist from position 0 without autoplay, and the play
            // action then names the track by index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", listIndex);

            // Started as well as bound, so the play command reaches the service through
            // onStartCommand.
            this.startService(intent);

            // Dropping the cached title view makes the next updateSeekBar set the title to the
            // now-playing text, which it does only while trackTitleView is null.
            this.trackTitleView = null;

            // After a disconnect the service is bound again and playerConnection's callback
            // updates the UI; while bound the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Caches the view in currentTimeView, the same field the blinker toggles.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gets the display name of a sound type, used in toasts to the user.
     *
     * @param type the ringtone, notification sound or alarm sound type.
     * @return The localized name of the sound type.
     * @throws IllegalArgumentException
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track
     * resources and to save it afterwards.
     */
    private void expandPlaylist() {
        // Builds a playlist from an expander given only the name, owner class and stored modes,
        // hands it to the manager through its static setter, and asks the manager to fill it from
        // the four track resource arrays and save it. A PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status hides the spinner shown here.
        Intent intent = new Intent(
                "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173262_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173262/playlist_634878_640835_173262";
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio173262_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173262_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173262_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173262_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173262_track_types);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173262_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgress();

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the two indicators. Play, pause and stop do nothing until the
     * service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play action names track 0.
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn; nothing starts
                // playing.
                if (this.isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
            } else if (viewId == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so it follows the
                // preference: SEQUENTIAL switches to SHUFFLE, anything else to SEQUENTIAL, each
                // with a toast.
                Playlist.ShuffleMode originalMode = loadShuffleMode();
                if (originalMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
                Playlist.RepeatMode originalMode = loadRepeatMode();
                switch (originalMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    /**
     * The context menu has the following groups...
     * <p/>
     * 1 = ringtone
     * 2 = notification sound
     * 3 = alarm sound
     * 4 = share
     * 6 = track info
     * 11 = download to cache and play
     * 12 = download to cache
     * 13 = cancel download
     * 14, 15 = play
     * 16 = pause
     * 17 = stop
     * 18 = restart from the beginning
     * 19 = delete cached file
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu adds each item with the track position as item id and the action as
        // group id, so both are read back here; -1 or an unknown group goes to the superclass.
        int position = item.getItemId();
        AudioItem audioItem;
        boolean handled = false;

        if (position != -1) {
            switch (item.getGroupId()) {
                // A sound request first needs the write-settings permission, then the storage
                // permission, and only then calls setAsSound; each missing step is requested and
                // the chain resumes once it is granted. Disabled types still report the item as
                // handled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // The share text falls back to a generic listening text when listeningTextFor
                // returns nothing for the item.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = listeningTextFor(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ResourceNames.getName(this, fallbackTextColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 differ only in the autoplay flag. A bound cache service is
                // called directly; otherwise the download is requested by starting the cache
                // service with the URI. Live streams and items that are not downloadable are
                // ignored.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent route here.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Both play groups start the chosen track.
                case 14:
                    playTrack(position);
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the current track of the service's playlist this seeks to 0 and resets its
                // stored cache progress. For any other row only the stored progress is reset,
                // which needs the cache service. The list is redrawn when either happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshCurrentList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            refreshCurrentList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshCurrentList = true;
                        }

                        if (refreshCurrentList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the item's cached file through the bound cache service or, when it is
                // not bound, through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Wires up the controls, restores the saved state and obtains the playlist: built straight
     * from resources, loaded through the manager's saved file, or awaited from a manager task
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173262_activity_title);
        // Inflate the music controls from their view stub.
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            // Inflates the music controls into the stub; NO_ID keeps the id of the inflated
            // layout's root.
            stubControls.setLayoutResource(R.layout.music_controls);
            stubControls.setInflatedId(ViewStub.NO_ID);
            View view = stubControls.inflate();
            if (view == null) {
                stubControls.setVisibility(View.GONE);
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info lookup was in progress when the state was saved.
        boolean showingDownload = false;
        // Reads back what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A new instance never carries a pending refresh over from saved state.
        refreshPending = false;
        // While the manager is idle: an expandable playlist is loaded from its saved JSON, and a
        // plain one is built from the resource arrays and shown at once.
        if (!Audio173262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173262_track_types, R.array.Audio173262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old, unless
                // track info is being shown.
                long maxAge = (!showingTrackInfo && !showingDownload) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173262/playlist_634878_640835_173262";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Audio173262_track_files,
                        R.array.Audio173262_track_titles,
                        R.array.Audio173262_track_descriptions,
                        R.array.Audio173262_track_types);
                loadedExpander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding and its broadcast will deliver the
            // playlist. Only a fresh start recomputes the flags, since a recreation restored them
            // above; a running expansion shows the spinner again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173262_track_types, R.array.Audio173262_track_files);
            }
            if (Audio173262_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts from the toolbar theme colours; onToolbarSwatchReady may replace them later.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The content view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio173262.this)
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
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog so a later request creates a fresh one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share action always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; refreshMenuItem is kept for
        // the spinner, and a spinner requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished lookup, drops the item and the service reference, and stops the
     * blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                String listeningTo = "";
                // The service's now-playing text is preferred, ignoring the no_track text, and the
                // current item's URI is appended when it is shareable. Without a service track,
                // the local playlist's current item is described by listeningTextFor.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null) {
                        if (titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, titleText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = listeningTextFor(audioItem);
                }
                // An empty text falls back to a generic listening text built from ResourceNames.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceNames.getName(this, fallbackTextColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
            }
            break;
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;
            // Saves the list position first, then rebuilds the playlist from its resources through
            // the manager.
            case R.id.refresh: {
                handled = true;
                savePlaylistState();
                expandPlaylist();
            }
            break;

            // handled stays false for the shuffle items, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only with a playlist; without one the mode is not
            // changed and the superclass gets the item.
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and playback state each time the screen pauses.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills managed dialogs before each showing: id 2 from the trackInfo fields, id 3 by starting
     * the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section follows one rule: non-empty text makes its heading, divider and text
            // visible, while empty or null text hides all three. The title instead falls back to
            // track_has_no_title.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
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
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View ShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View ShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView ShoutcastTextView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (ShoutcastHeadingView != null) {
                            ShoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastLineView != null) {
                            ShoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastTextView != null) {
                            ShoutcastTextView.setText(trackInfoShoutcast);
                            ShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ShoutcastHeadingView != null) {
                            ShoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (ShoutcastLineView != null) {
                            ShoutcastLineView.setVisibility(View.GONE);
                        }
                        if (ShoutcastTextView != null) {
                            ShoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out and the
                                // saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts the lookup for trackInfoItem. Live streams use a MetadataTask unless this URI
            // already gave nothing; other items use an AssetInfoTask on the asset's descriptor or
            // a RemoteInfoTask on the URI. Each result reaches showTrackInfo.
            case 3: {
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;

                    if (audioItem.type.isLive()) {
                        if (hasNewErrorHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            MetadataTask.ResultListener trackInfoListener = new MetadataTask.ResultListener() {
                                @Override
                                public void onResult(final StreamMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            MetadataTask infoTask = new MetadataTask(trackInfoListener);
                            this.infoTask = infoTask;
                            infoTask.execute(new String[]{audioItem.uri});

                        } else {
                            // This stream gave no metadata before, so the empty result is shown
                            // without a new request.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoTask.Listener trackSourceListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // File info is wrapped in a StreamMetadata; showTrackInfo treats
                                // only null and StreamMetadata.empty() as missing.
                                showTrackInfo(audioItem, new StreamMetadata(info));
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(trackSourceListener);
                            this.infoTask = infoTask;
                            try {
                                String assetName = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder is prefixed: folder "music" and URI "a.mp3"
                                // open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});

                            } catch (IOException e) {
                                // When the asset cannot be opened the info dialog still appears,
                                // showing title and description only.
                                e.printStackTrace();
                                this.infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(trackSourceListener);
                            this.infoTask = infoTask;
                            infoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to fetch, as after a recreation without one; the removal is posted
                    // so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;

        }
    }

    /**
     * Checks the submenu items from the stored preferences each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set shuffle item
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // isOn is true for SEQUENTIAL and then selects shuffle_mode_off; SHUFFLE selects
                // shuffle_mode_on.
                boolean isOn = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
                int itemId = (isOn) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // set repeat item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types handleStoragePermission used as codes, and a grant
     * calls setAsSound for the pending track. The pending values are cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtones
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notifications
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarms
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
        }
    }

    /**
     * Each item uses the action as group id and the track position as item id, which
     * onContextItemSelected reads back. Track info is offered only when the item exists, and the
     * ringtone item also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int i) {
        if ((playlist != null) && playlist.isValidIndex(i)) {
            final AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);

            }
            if (alarmSoundEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE; if no TelephonyManager is
     * available a phone is assumed.
     */
    private boolean isPhoneAvailable() {
        boolean hasPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * For expandable playlists this resumes ads and reacts to the manager's stored status:
     * EXPANDED expands again, SAVED reloads the file if it is under a day (86400000 ms) old; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio173262_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog texts and flags that onCreate restores; the keys must match the ones read
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is pending; its presence makes onCreate restart
        // the lookup and load the saved playlist with a maxAge of 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is visible; otherwise no offset
        // is written and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service, registers the receivers and refreshes the seek bar; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when no binding exists or is in progress; the START action with player type 0
        // creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev640835.app634878.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so a start
        // never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this disables the seek bar, unless a service reference
        // survives from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist to file unless the manager is still saving or expanding it.
        if (playlistExpandable) {
            boolean keepWorking = Audio173262_PlaylistManager.isSavingOrExpanding(this);
            if (!keepWorking) {
                savePlaylistToFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds even a binding still in progress, and resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The cached views are dropped so they are looked up again after the next start, which
        // also lets updateSeekBar set the title.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * A swatch other than white colours the control bar; the tint colour always goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int tintColor) {
        if (lightColor != Color.WHITE) {
            toolbarColor = lightColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track
     * and playback state when it plays the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist does not match the local one, it must at least be
                // the same as newPlaylist, or the service is left untouched; then the service's
                // position is carried into newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it points at the item the service is
                    // playing. Example: index 3 holds another item, and the current item is found
                    // at 5 in newPlaylist by identity or URI, so newPlaylist's index becomes 5.
                    int currPos = servicePlaylist.getCurrentIndex();
                    if ((currPos == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currPos), audioService.getCurrentItem())) {
                        // The index can't be trusted, so find the service's item in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currPos = newPlaylist.indexOf(audioItem);
                            if (currPos == -1) {
                                currPos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currPos = -1;
                        }
                    }
                    // An item that was not found leaves -1, which is not a valid index, so
                    // newPlaylist keeps its own index.
                    if (newPlaylist.isValidIndex(currPos)) {
                        newPlaylist.setCurrentIndex(currPos);
                    }
                }
                // The service's playback state is copied so the new list shows it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the service's
     * cache path.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }


    /**
     * The receiver waits for messages broadcasted from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist.
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {

                    String stateText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateText);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the now-playing title, the pause button and a steady
                        // time reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayControlsVisible(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time, shows the play button, stops blinking
                        // and blanks a real title; the no_track text is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            setPlayControlsVisible(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the bar, which also restarts the one-second progress
                        // updates.
                        case Playing:
                            updateSeekBar();
                            setPlayControlsVisible(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            setPlayControlsVisible(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // Redraws the rows so their state indicators follow the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the bar and time to the reported position, 0 when the
                    // extra is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and a real title is on screen, so a stopped player's title stays
                    // empty.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)) {
                            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                    ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title.
                    String errorText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result broadcasts; both actions are
     * accepted here without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlists delivered by the manager: LOADED and EXPANDED replace the local
         * playlist and pass it on to the service, NOT_LOADED triggers an expansion, and an
         * expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous local one; true when the service has none or holds
                // that one.
                boolean isPlayback = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode originalRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode originalMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio173262_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written back to file.
                    savePlaylistToFile();

                    // A service that had no playlist or the previous one receives the new list.
                    if (isPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist resumes the blinking time.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving here, since the expand request asked the
                // manager to save; the spinner is hidden even when no playlist arrived.
                boolean isPlayback = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode originalRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode originalMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio173262_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgress();
            } else if ("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status name goes through valueOf, which throws for a name outside
                    // PlaylistStatus. Only ERROR_EXPANDING is acted on and hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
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


    /**
     * statusText is recorded even when the title view is missing, so it is saved and restored
     * regardless.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll position and starts a pending refresh.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            // The adapter is created once with this activity as click listener and context menu
            // creator; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173262));
            } else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The position comes from this activity's own preferences, written by
            // savePlaylistState, not from the shared mode preferences.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays track 0 if the service is stopped or paused on another
            // playlist, and is cleared either way once a playlist and service exist.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored name with OFF as default; an unknown name makes valueOf throw. The fallback
     * to the playlist, the service or OFF runs only if no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final String PREFS_NAME = "com.mivorio.dev640835.app634878.AudioActivity";
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Works as loadRepeatMode does, with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final String PREFS_NAME = "com.mivorio.dev640835.app634878.AudioActivity";
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, which may be -1.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the connected service holds a playlist that isSameAs this activity's; most UI
     * updates and the previous, next and seek controls depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached
     * files and with what the audio service is playing.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it,
         * so it must be set before execute.
         */
        Audio173262 activity;

        /**
         * Runs off the UI thread and returns whether any cache state changed; both loops stop
         * early once the task is cancelled, as onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updatedIndicators;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                AudioItem activeAudioItem;
                if (activity.audioService != null) {
                    boolean audioServicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // active item; the active-item branches below also require
                    // audioServicePlayingPlaylist.
                    activeAudioItem = (audioServicePlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    updatedIndicators = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isActiveAudioItem = audioItem.isSameAs(activeAudioItem);
                            if (activity.audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // An item marked cached loses the mark when cache storage is
                                // unavailable or its file is gone.
                                if (cacheItem.cached && !(storageAvailable && activity.hasCachedFile(audioUri))) {
                                    activity.audioCacheService.setCached(audioUri, false);
                                    updatedIndicators = true;
                                }

                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are downloaded again; a PLAYING or STREAMING mark on
                                // any item other than the service's active one becomes STOPPED.
                                if (resumeQueued && (cacheItemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING) || (cacheItemState == CacheItem.CacheItemState.STREAMING)) {
                                    if (!audioServicePlayingPlaylist || !isActiveAudioItem) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheItemState.STOPPED);
                                        updatedIndicators = true;
                                    }
                                }
                            }
                            // The active item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (audioServicePlayingPlaylist && isActiveAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheItemState.STREAMING);
                                        updatedIndicators = true;
                                    } else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheItemState.PLAYING);
                                        updatedIndicators = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheItemState.PAUSED);
                                        updatedIndicators = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached marks are checked.
                    int trackCount = activity.playlist.size();
                    updatedIndicators = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.contains(audioUri)
                                    && activity.audioCacheService.getCacheItem(audioUri).cached
                                    && !(storageAvailable && activity.hasCachedFile(audioUri))) {
                                activity.audioCacheService.setCached(audioUri, false);
                                updatedIndicators = true;
                            }
                        }
                    }
                }
            } else {
                updatedIndicators = false;
            }
            return new Boolean(updatedIndicators);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedIndicators = (Boolean) result;
            if (!isCancelled() && updatedIndicators && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the seek bar up on each call, since onStop drops it. It is enabled only while the
     * service plays this playlist; with a track the maximum becomes the duration, position and
     * times are shown, and the one-second updater starts when playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && this.isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached, which playTrack and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0 and "0:00"; a duration of -1 likewise shows "0:00"
                    // as total.
                    int currPos = audioService.getPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // progress set by code never seeks back.
                        if (fromUser) {
                            if ((audioService != null)) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play or pause button follows whether the service is playing.
                setPlayControlsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylistToFile() {
        // The playlist is handed over through the manager's static setter before the service is
        // started; only the file name travels in the intent.
        Intent intent = new Intent(
                "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.SAVE", null,
                this, Audio173262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173262_playlist.json");
        Audio173262_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }


    /**
     * Puts the spinner into the refresh item. Before the menu exists it sets progressPending
     * instead, which onCreateOptionsMenu applies later.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal look if the menu exists and cancels any pending spinner.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
}
