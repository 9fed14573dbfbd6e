/*
 * Shows one fixed list of audio tracks, plays them through a bound AudioService and keeps the
 * transport bar (play, pause, previous, next, seek bar, shuffle and repeat indicators) in step
 * with that service. The playlist is either built at once from resource arrays or, when those
 * arrays mark it expandable, loaded, expanded and saved by the Audio173277_PlaylistManager
 * service, which answers through broadcasts handled by PlaylistManagerReceiver. onStart binds
 * AudioService and registers the three receivers, and onStop undoes all of it, so updates driven
 * by the service only reach the screen between those two calls. Shuffle and repeat choices are
 * kept in a named SharedPreferences file and applied to each playlist that arrives, and a per-row
 * context menu offers ringtone, share, track info and cache actions.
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
import android.util.Pair;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and also receives row clicks
 * and context-menu creation from PlaylistAdapter, so onClick, onItemClick and onCreateContextMenu
 * are all entered from views rather than from the lifecycle.
 */
public class Audio173277 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action. It must stay different from 1, 2 and 3, which are used as runtime
     * permission request codes and as context-menu group ids.
     */
    private static final int SETTINGS_ASK_REQUEST = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * loading dialog is shown first and replaced by the info dialog once a fetch completes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Named preference file for the shuffle and repeat modes, stored as enum names under the two
     * keys below; it is separate from getPreferences, which holds the list position and playback
     * state.
     */
    final static String PREFS_RESOURCE = "com.mivorio.dev640835.app634878.AudioActivity";
    final static String PREFS_REPEAT = "REPEAT_MODE";
    final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant or the value silently comes back as null, false or zero.
     */
    private static class StateKey {
        final static String GETTING_TRACK_INFO = "GettingTrackInfo";
        final static String LAST_BAD7_HTML = "LastBad7Html";
        final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        final static String TRACK_INFO_TITLE = "TrackInfoTitle";
        final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
        final static String TRACK_INFO_YEAR = "TrackInfoYear";
        final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
        final static String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
        final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
        final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        final static String STATUS_TEXT = "StatusText";
    }

    /**
     * Set only in onCreateOptionsMenu when the refresh action is kept, so it stays null before the
     * menu exists and whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * checks it and shows the spinner once the menu item exists.
     */
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager service; it
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    private static boolean firstLaunch = true;

    private Playlist playlist;

    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can refill the dialog
     * and onSaveInstanceState can carry it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;

    /**
     * When true, the next service connection or adapter update starts playback at index 0 and
     * clears the flag; onCreate always resets it to false.
     */
    private boolean pendingRefresh = false;
    private boolean retainingInstance = false;

    private PendingLoader playlistLoader;

    /**
     * Passed to ResourceNames.getName to build the fallback share text when no track text is
     * available.
     */
    int themeColorIndex = -1;

    private int toolbarColor;

    private View trackInfoView;
    /**
     * Ringtone request kept while permission dialogs or the settings screen are in front; -1 in
     * both fields means nothing is pending, and every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced in onStart with the stored default play mode, so this initial value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; checking both stops a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;

    /**
     * While cacheService is null, the download and delete actions fall back to starting
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * These flags gate the context-menu entries; with the values here, only the track info and
     * share entries are added for a row.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean showShareContextItem = true;
    private boolean showShareAction = true;
    private String statusText;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Cancelled and dropped in onStop so no background pass keeps running after the activity
     * stops.
     */
    private CacheUpdateTask cacheTask;

    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there and can safely show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * The fetch currently running for the info dialog, or null; pendingTrackInfoItem is the item
     * being fetched and is saved to the Bundle so the fetch can be restarted after recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose metadata came back null or empty; hasChangedHtml compares
     * against it so repeated requests for that stream skip the network fetch. It is volatile
     * because the metadata listener writes it and hasChangedHtml reads it.
     */
    private volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reconciles the two playlists when the service connects: the activity adopts the service's
     * list when it is the same one, hands its own list over when the service has none, and leaves
     * the service alone when it holds a different non-empty list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            //get service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // audioService has to be assigned before this call, because updateSeekBar reads it to
            // decide whether the seek bar is enabled.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Swapping to the service's instance makes both sides share one object, so the
                    // current index and playback state shown in the list are the service's own.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and auto-play off make sure that connecting never starts
                        // playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one; the activity's
                    // list becomes the service's list without being played.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the connection existed is carried out now by playing
                // the first track.
                if (pendingRefresh) {
                    int index = 0;
                    playTrack(index);
                    pendingRefresh = false;
                }
            }

            // Indicators come from the saved preferences rather than from either playlist, so they
            // match what the menus show.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }

    };

    /**
     * On connect it asks the cache service for the given cache file; on disconnect it drops
     * playlistLoader along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            //get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio173277_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }

    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTimeText, so the
            // blinker can start before the label exists.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after the visibility is applied, so starting with blinkOn false
                // hides the label on the first tick and shows it on the second.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time label once a second while the service is playing;
     * it posts itself again only when isPlaying is true, so a pause or stop ends the loop after
     * one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeIndex = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00" and the seek bar is handed -1, which ProgressBar clamps to its
                    // minimum.
                    if (timeIndex != -1) {
                        String s = TimeFormatter.format(timeIndex);
                        seekBar.setProgress(timeIndex);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(timeIndex);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start so a changed default play mode applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding only when neither flag is set keeps repeated onStart calls from stacking several
        // binds before the first connection arrives.
        if (!serviceBound && !serviceBinding) {
            // bind
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this,
                    AudioService.class);
            // The action and PLAYER_TYPE extra travel with the bind intent, so the service can see
            // them in onBind.
            serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so every start and stop pair registers and unregisters each
        // receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives the results of LOAD, EXPAND and SAVE requests sent to the playlist manager
        // service, including its errors.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start audioService is still null, so this disables the seek bar until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position and current track survive the activity being
        // stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes, to the activity-private preferences, the first fully visible row plus the playlist's
     * playback state name and current index. updateAdapter reads listIndex back to restore
     * scrolling; commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0 so the restored scroll target is always a valid row.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving, which
        // avoids queuing a second save of the same file.
        if (playlistExpandable && !Audio173277_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceBinding is set also covers a bind whose connection has not
        // arrived yet; both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar makes any still-posted progressRunnable stop at its null check, and
        // clearing titleView makes the next setTitleText look the view up again.
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner requested before stopping is not shown when
        // the menu is rebuilt.
        hideProgressSpinner();
    }

    /**
     * The playlist object goes to the manager through the static setCurrentPlaylist rather than
     * the intent, so it must be set before startService; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.SAVE", null,
                this, Audio173277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173277_playlist.json");
        Audio173277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE only re-tints the existing icon with the active color; every other mode resets the
     * shuffle icon and applies the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, indicates
     * it, persists it under PREFS_PLAYLIST_MODE and optionally shows a toast. When both fields
     * reference one object, as after onServiceConnected adopts the service's list, the first
     * shuffle has already reordered it and the order check compares the list with itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        boolean different = false;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service list counts as different and is reshuffled on
                // its own.
                different = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_RESOURCE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the indicator buttons produce a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK is the only mode that switches to the repeat-one icon; ALL_TRACKS and OFF share
     * the plain repeat icon and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so playback follows the new mode at once; the local playlist,
     * the indicator and the stored preference follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_RESOURCE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart through its which argument;
     * cancelListener runs when the dialog is dismissed with back or a touch outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds share text wrapped in listening_to. With title "Song", artist "A", year "1999" and a
     * shareable item, the inner text is "Song (A, 1999) <url>". Without a title only the URL is
     * used, shareable or not; with neither the result is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Null and empty strings both count as missing, so an empty artist never produces
                // a stray ", ".
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " ("; // (Artist, Album, Year)

                    // With artist "A", album "B" and no year, the parentheses hold "A, B"; with
                    // only a year they hold just "1999".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isShareable()) {
                    // Append the URL after the title and the optional (artist, album, year)
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else {
                // With no title the URL is used whether or not the item is shareable, and an item
                // with neither title nor URL gives empty text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text is returned as is rather than wrapped, so callers can detect it and use their
        // own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * One Toast is created lazily and reused, so quick repeated calls replace its text instead of
     * queuing separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this activity's; the
     * seek bar, the play and pause buttons and every AudioServiceReceiver update are gated on it,
     * so playback of another list leaves this screen untouched.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A value of -1 means no palette color; activeColor is then taken from the toolbar theme's
     * text color, and if that theme attribute resolves to 0 activeColor keeps its previous value.
     * inactiveColor is derived as the theme's secondary text color for activeColor, or equals
     * activeColor when there is no toolbar theme.
     */
    private void applyToolbarColors(int mainToolbarColor) {
        if (mainToolbarColor == -1) {
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeIndex));
            }
        }
        else {
            this.activeColor = mainToolbarColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            int color = activeColor;
            play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            int color = activeColor;
            pause.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTrack = (TextView)findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            int color = activeColor;
            prev.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            int color = activeColor;
            next.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later re-tint them according to the mode.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm, matching the
     * context-menu group ids. The request and track are stored first because the answer can arrive
     * later through onRequestPermissionsResult.
     */
    private void checkStoragePermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes from pendingRequestCode, so the result callback
                                // maps it back to the same ringtone type.
                                ActivityCompat.requestPermissions(Audio173277.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already granted: the ringtone is set at once and the pending pair
            // cleared; any code other than 1 to 3 only clears it.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Builds the screen in a fixed order: the control bar is inflated from its stub before the
     * buttons are looked up, the list is set up, saved state is restored, and only then is the
     * playlist loaded or built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173277_activity_title);

        boolean showingInfo = false;

        ViewStub barStub = (ViewStub)findViewById(R.id.music_controls);
        if (barStub != null) {
            // With NO_ID as the inflated id, the inflated root keeps whatever id it has in the
            // music_controls layout.
            barStub.setLayoutResource(R.layout.music_controls);
            barStub.setInflatedId(ViewStub.NO_ID);
            View inflated = barStub.inflate();
            if (inflated == null) {
                barStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the result is used without a null check, so a
        // layout without it fails here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // showingInfo becomes true when the info dialog was open or a fetch was pending; it
        // decides the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingInfo = savedInstanceState.getBoolean(StateKey
                    .SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(StateKey.LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(StateKey
                    .GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(StateKey.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(StateKey.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(StateKey.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(StateKey.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(StateKey.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(StateKey.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(StateKey.TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(StateKey.STATUS_TEXT);
            // A restored status text is put back on the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(StateKey.START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(StateKey.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(StateKey.PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;
        // A load already running in the manager, for example across a rotation, is not started
        // again; its result still arrives through PlaylistManagerReceiver.
        if (!Audio173277_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173277_track_types,
                    R.array.Audio173277_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, which is 24 hours, on a normal launch, and 0
                // when the info dialog was open or being fetched.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown straight away, with the saved shuffle and repeat modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173277/playlist_634878_640835_173277";
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this,
                                R.array.Audio173277_track_files,
                                R.array.Audio173277_track_titles,
                                R.array.Audio173277_track_descriptions,
                                R.array.Audio173277_track_types);
                resourceExpander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                updateAdapter();
            }
        }
        else {
            // Flags are recomputed only on a fresh launch; after recreation they were already
            // restored from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio173277_track_types, R.array.Audio173277_track_files);
            }
            // If the manager is expanding, the spinner is requested now; it is deferred through
            // progressPending until the menu exists.
            if (Audio173277_PlaylistManager.isExpanding(this)) {
                showProgressSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 applies the theme fallback colors until onToolbarSwatchReady supplies palette colors.
        applyToolbarColors(-1); // Apply ultimate fallback
    }

    /**
     * Pins the share action to the toolbar, keeps the refresh action only for expandable
     * playlists, and shows the spinner there if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * stored preferences. A stored ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
     * repeat_mode_all, and any other mode leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checked = null;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                checked = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checked = submenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the info dialog around a freshly inflated view kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads, and the indeterminate loading dialog
     * used while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch(dialogId) {

            case DIALOG_TRACK_INFO:
                // Set up the dialog builder
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel means a recreated
                                // activity does not reopen the dialog.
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

            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the fetch and removes the dialog, so
                        // the next showDialog builds a fresh one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Runs before every display of a managed dialog. For the info dialog it fills each section
     * from the trackInfo fields; for the loading dialog it starts the fetch, so each showDialog of
     * that dialog launches work for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is true, which is why showTrackInfoAsync sets
            // that flag before calling showDialog.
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

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together; an empty string hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_LOADING) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live items fetch stream metadata from the item's URI, unless that URI last
                // returned no metadata, in which case the dialog is shown at once with empty
                // metadata.
                if (item.type.isLive()) {
                    final String html = item.uri;
                    if (hasChangedHtml(html)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.ResultListener listener =
                                new MetadataTask.ResultListener() {
                                    public void onStart() {
                                    }

                                    public void onResult(final StreamMetadata metadata) {
                                        // Null and the shared empty instance both mark the stream
                                        // as bad; the comparison is by reference against
                                        // StreamMetadata.empty().
                                        if (metadata == null || metadata == StreamMetadata.empty()) {
                                            lastBadHtml = html;
                                        }
                                        showTrackInfoAsync(item, metadata);
                                    }
                                };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{html});
                    } else {
                        showTrackInfoAsync(item, StreamMetadata.empty());
                    }
                } else {
                    // Other items are read either from an asset file descriptor or from a remote
                    // URI, and both tasks report through the same listener.
                    pendingTrackInfoItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onStart() {
                        }

                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfoAsync(item, new StreamMetadata(info));
                        }

                        // On an error only the loading dialog is closed; no info dialog follows.
                        public void onError(String html, int code) {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An asset folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" on its own.
                            String path = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            // openFd throws when the asset cannot be opened as a file descriptor;
                            // the dialog then falls back to the title and description from the
                            // playlist item.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Fall back to the info known from the playlist
                                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                                        showTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch the loading dialog is removed; the removal is posted
                // because the dialog is in the middle of being shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * flow continues with the storage permission check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_ASK_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the permission request is interrupted, which is why its
     * length is checked; the pending pair is cleared for every code, including ones passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to a stopped activity with an expandable playlist, the manager's stored status
     * decides the next step: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus currentStatus = Audio173277_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info fetch and stops the blinker so neither keeps running for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from its live view only while the dialog is showing;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(StateKey.GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(StateKey.LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(StateKey.SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(StateKey.TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(StateKey.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKey.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKey.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKey.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKey.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKey.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(StateKey.START_PROGRESS_ON_ACTION_READY, progressPending);
        outState.putBoolean(StateKey.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(StateKey.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(StateKey.STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A main swatch of -1 leaves the control bar background unchanged, and a title swatch of -1
     * makes applyToolbarColors use the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int mainSwatch, int titleSwatch) {
        if (mainSwatch != -1) {
            this.toolbarColor = mainSwatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(titleSwatch);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeat entries count as handled only when a playlist exists; shuffle entries are applied but
     * left unhandled, so super.onOptionsItemSelected still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                handled = true;
                String text = "";

                // With a track loaded in the service, the share text is its now-playing text,
                // skipped when it equals the no_track placeholder, plus the item's URI if
                // shareable. A placeholder title on a non-shareable item leaves the text empty,
                // and the app-name fallback below is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        // Append the URL after the title and the optional (artist, album, year)
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }

                if (text.length() == 0) {
                    String app = ResourceNames.getName(this, themeColorIndex);
                    text = getString(R.string.listening_to, app);
                }

                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * If the refresh item does not exist yet, the request is stored in progressPending and applied
     * by onCreateOptionsMenu.
     */
    private void showProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the label visible because the blinker may have stopped during a hidden phase; with no
     * label looked up yet nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, which is saved to the Bundle and compared with the
     * no_track placeholder when playback stops.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Playing only counts when this activity's playlist is the one in the service, and exactly one
     * of the play and pause buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Moves the playlist's current index, then hands the whole playlist to the service and sends a
     * play action with the track index. If the adapter or the service is missing, the index still
     * moves but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing titleView lets updateSeekBar take the new track's now-playing text.
            titleView = null;

            // When not yet bound, the play intent is also used for binding, and onServiceConnected
            // refreshes the seek bar once the connection arrives.
            if (!serviceBound) {
                // bind
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When this list is the one playing, the service moves to the previous track;
                // otherwise only the local index moves and the list redraws, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it follows what the
                // indicator and menu show.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                            .audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                            .audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (playlistRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                .repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                                .repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has phone service. Only when
     * all pass does it start SetRingtoneService with the item, the playlist folder and the type;
     * each failure shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));

                        // Show a Toast "Unable to set ..."
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                .LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String text = null;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return text;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for both result actions, and neither action changes anything on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Set ringtone was successful
            }
            else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Opens the system write-settings screen for this package after the user confirms; the answer
     * comes back through onActivityResult with SETTINGS_ASK_REQUEST, which then moves on to the
     * storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string
                .write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(intent, SETTINGS_ASK_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reports phone service unless TelephonyManager says PHONE_TYPE_NONE; when the manager is
     * unavailable it reports true.
     */
    private boolean hasPhoneService() {
        boolean has = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * The menu item id carries the track index and the group id chooses the action, matching the
     * ids used when the menu is built. Groups this switch does not list return super's answer
     * directly, and an id of -1 also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each sound type asks for write-settings access first when it is missing and
                    // checks the storage permission only after that.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: {
                    // Builds the same text as the toolbar share for a playlist item, falling back
                    // to the app name when describeItem returns empty text.
                    if (showShareContextItem) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String text = describeItem(item2);

                                if (text.length() == 0) {
                                    String app = ResourceNames.getName(this, themeColorIndex);
                                    text = getString(R.string.listening_to, app);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case 6: { // Show track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (item2.type.isLive()) {
                                // Setting the pending item before showDialog matters, because
                                // onPrepareDialog reads it to start the fetch.
                                pendingTrackInfoItem = item2;
                                showDialog(DIALOG_TRACK_INFO_LOADING);
                            }
                            else {
                                pendingTrackInfoItem = item2;
                                showDialog(DIALOG_TRACK_INFO_LOADING);
                            }
                        }
                    }
                    }
                    break;
                case 11: // Auto play download
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        // Only downloadable non-live items are queued; play true asks the cache to
                        // start playback when the download finishes, and immediate stays false.
                        if (item2 != null && item2.isDownloadable()) {
                            if (!item2.type.isLive()) {
                                String url = item2.uri;
                                boolean immediate = false;
                                boolean play = true;
                                if (cacheService != null) {
                                    cacheService.download(url, immediate, play);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", url);
                                    serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY",
                                            play);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case 12: // Download
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isDownloadable()) {
                            if (!item2.type.isLive()) {
                                String url = item2.uri;
                                boolean immediate = false;
                                boolean play = false;
                                if (cacheService != null) {
                                    cacheService.download(url, immediate, play);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", url);
                                    serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY",
                                            play);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: // Cancel download
                {
                    // Cancelling needs the bound cache service; with no binding nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String url = item2.uri;
                            cacheService.cancelDownload(url);
                        }
                    }
                }
                break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when this row is the current track of the playlist the
                        // service is playing; other rows are ignored.
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        if (playingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        if (playingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        // The current track is also seeked to 0 in the player; other tracks only
                        // have their stored progress cleared, and only when the cache service is
                        // bound.
                        if (playingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                needRefresh = true;
                            }
                        }

                        // The list redraws only when some progress was actually reset.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete cache
                    // The cached copy is deleted through the bound service when present, otherwise
                    // through a DELETE intent carrying the item's URI.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String url = item2.uri;
                            if (cacheService != null) {
                                cacheService.deleteCached(url);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes get no menu entries at all; a valid index whose item is null still gets
        // the generic title and the other entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry needs both the flag and phone service, mirroring the check in
                // setAsRingtone.
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareContextItem) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so scroll state and view
     * holders survive a reload. It then scrolls to the saved listIndex, and a pending refresh
     * starts track 0 when the service is stopped, or paused on another playlist.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                        .audio_list_row_audio173277));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThis)) {
                    int index = 0;
                    playTrack(index);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Looks up the seek bar again on every call because onStop clears the field. The bar is
     * enabled only while this list is playing, its maximum is the track duration, and a progress
     * loop is posted while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int timeIndex = audioService.getPosition();
                    if (timeIndex != -1) {
                        String s = TimeFormatter.format(timeIndex);
                        seekBar.setProgress(timeIndex);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String s = TimeFormatter.format(totalTime);
                        setTotalTimeText(s);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue,
                                                  boolean fromUser) {
                        // User drags seek the player only when this list is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progressValue);
                            }
                            String s = TimeFormatter.format(progressValue);
                            setCurrentTimeText(s);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping its current track
    private void restoreServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // If the service list does not match, it must at least be the same playlist, or
                // the service keeps its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item it points at is the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item and then by URI. If it is not found, the new list's own
                    // index is left unchanged.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Prefer specific audio item
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Try fallback
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a playlist; with none, the list is handed over as it is.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates: a load or expansion adopts the
     * manager's playlist with the saved modes, a failed load triggers expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no list or was playing the previous one.
                boolean servicePlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio173277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list, with the saved modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (servicePlaylistPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // If this list is paused in the service, the time label starts blinking again,
                    // as it does after a fresh connection.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio173277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (servicePlaylistPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgressSpinner();
            } else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Quietly save
            } else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null URI and for the URI that last produced no metadata.
     */
    private boolean hasChangedHtml(String html) {
        boolean changed = html != null
                && !html.equals(lastBadHtml);
        return changed;
    }

    /**
     * Every broadcast is ignored unless this list is the one in the service. A state change
     * updates the title, buttons, blinker and seek bar and then redraws the list; position changes
     * move the seek bar; now-playing text and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateString);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder, which stays visible.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string
                                    .no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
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

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String s = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(s);
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; a real title arriving while
                    // stopped is blanked unless the placeholder is showing.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string
                                    .no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTitleText(title);
                } else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra(
                            "com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTitleText(errorString);
                    }
                }
            }
        }
    }

    /**
     * A missing key defaults to OFF, while a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException. The playlist and service fallback is reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_RESOURCE, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_REPEAT, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default when the key is missing.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_RESOURCE, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A URL counts as cached only when the bound cache service maps it to a file path that exists;
     * an empty URL or no service gives false.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Clears the task and the pending item at once, so a state saved from now on will not restart
     * the fetch. The dialog work is posted to the handler in a fixed order: remove the loading
     * dialog, fill the fields, reset the scroll, set showingTrackInfo, then show, since
     * onPrepareDialog checks the flag.
     */
    private void showTrackInfoAsync(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the playlist item plus optional stream metadata. Artist, album
     * and year are always cleared, so their sections stay hidden, and the description always comes
     * from the item.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metaData) {
        if (metaData != null && metaData != StreamMetadata.empty()) {
            String line = System.getProperty("line.separator");

            // Show live stream track info

            String current = metaData.getSongTitle();
            // With item title "Radio" and song "X", the title becomes "Radio", two line
            // separators, then "X"; an empty song title leaves just "Radio".
            if (current.length() > 0) {
                trackInfoTitle = item.title
                        + line + line + current;
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value gives the online status; the listener, peak, maximum and
            // bitrate lines follow, each on its own line.
            String development = metaData.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);

            development += line
                    + getString(R.string.metadata_current_listeners,
                    metaData.currentListeners,
                    metaData.uniqueListeners)
                    + line
                    + getString(R.string.metadata_peak_listeners,
                    metaData.peakListeners)
                    + line
                    + getString(R.string.metadata_max_listeners,
                    metaData.maxListeners)
                    + line
                    + getString(R.string.metadata_bitrate,
                    metaData.bitrate);
            trackInfoShoutcast = development;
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

    /**
     * Hands the manager an empty playlist shell with the saved modes through the static
     * setCurrentPlaylist, and passes the four resource array ids and the file name in the intent,
     * asking for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173277_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio173277.this);
        expander.name = "Audio173277/playlist_634878_640835_173277";
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;

        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = Audio173277.this.getClass().getName();
        Audio173277_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio173277_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio173277_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio173277_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio173277_track_types);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
                "Audio173277_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio173277.this.startService(intent);
        showProgressSpinner();
    }

    /**
     * Asks the manager to read the saved JSON file if it is no older than the given age; the reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expansion.
     */
    private void loadPlaylist(final long expiration) {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.LOAD", null,
                this, Audio173277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
                "Audio173277_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        Audio173277.this.startService(intent);
    }

    // Brings the cache states of the playlist items in line with the player and the stored files
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it without a null check.
         */
        Audio173277 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFile(url))) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, a QUEUED, downloadable, non-live item
                                // starts a background download with immediate and play both false.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                // A playing current track becomes STREAMING or PLAYING depending
                                // on how the service plays it, and a paused one becomes PAUSED; a
                                // stopped one is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, the pass only clears cached flags whose files are gone or
                    // whose storage is unavailable.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getCacheItem(url).cached
                                    && !(storageAvailable && activity.isCachedFile(url))) {
                                activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The returned flag tells onPostExecute whether anything changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
