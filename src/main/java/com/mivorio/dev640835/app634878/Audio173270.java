/*
 * Runs a playlist player screen: a RecyclerView of tracks, a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and a context menu per track. Playback is done by a bound
 * AudioService. The activity and the service hand one Playlist object back and forth, and each
 * side checks isSameAs to decide whether the other is playing the same list. The playlist is
 * either built at once from resource arrays or loaded and expanded by the playlist manager
 * service, whose replies arrive as broadcasts. Shuffle and repeat modes live in a shared
 * preferences file that every getter and setter reads again. onStart binds the service and
 * registers the receivers, onStop undoes both, and setting a track as a ringtone, notification or
 * alarm sound first passes through the write-settings and storage permission steps.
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
import android.text.format.DateUtils;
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
 * The adapter calls back into this activity: onItemClick for a tap on a row and
 * onCreateContextMenu for a long press. Button taps arrive through onClick, which is registered on
 * each transport control in onCreate.
 */
public class Audio173270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * In the context menu the group id picks the action and the item id carries the playlist index
     * of the pressed row, so onContextItemSelected switches on getGroupId and reads the track from
     * getItemId.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_CACHE_AND_PLAY = 11;
    private final static int MENU_GROUP_CACHE_ONLY = 12;
    private final static int MENU_GROUP_STOP_CACHE = 13;
    private final static int MENU_GROUP_PLAY_FROM_LIST = 14;
    private final static int MENU_GROUP_QUEUE_FROM_LIST = 15;
    private final static int MENU_GROUP_PAUSE_FROM_LIST = 16;
    private final static int MENU_GROUP_STOP_FROM_LIST = 17;
    private final static int MENU_GROUP_RESET_FROM_LIST = 18;
    private final static int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * These three keys are written to the activity-private preferences by savePlaylistPosition;
     * only the list index is read back, by refreshAdapter, to restore the scroll position.
     */
    private final static String KEY_CURRENT_TRACK = "currentTrack";
    private final static String KEY_PLAYER_STATE = "playerState";
    private final static String KEY_TRACK_LIST_INDEX = "listIndex";

    /**
     * Name given to the Playlist builder both in onCreate and in expandPlaylist, so the
     * resource-built list and the expanded list carry the same name.
     */
    private final static String KEY_PLAYLIST_KEY = "Audio173270/playlist_634878_640835_173270";

    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Passed to ResourceNames.getName to build the share text used when no track text can be made.
     */
    int fallbackThemeColor = -1;

    /**
     * Background colour of the music controls bar, taken from onToolbarSwatchReady only when a
     * swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * The activity's list; after onServiceConnected finds the service holding an equal list, this
     * field points at the service's own object, so index and state changes on one side are seen by
     * the other.
     */
    private Playlist playlist;

    private ImageButton pauseButton;

    private ImageButton playButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Last text handed to setTrackTitle, kept even when the view is not found yet; it is saved in
     * the instance state and compared with the no_track string when the player stops.
     */
    private String statusText;

    /**
     * Set by onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears
     * serviceBound alone, so a check of this field does not by itself show that the binding is
     * live.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;

    /**
     * Cancelled and dropped in onStop so it cannot redraw the list after the activity stops.
     */
    private CacheStatusTask cacheTask;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingLoader;

    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; while null,
     * showProgressIndicator just remembers the request in progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a progress spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found, and it is saved across
     * recreation.
     */
    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist comes
     * from the manager service rather than straight from resources.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; it governs loading in onCreate, re-expanding in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to ask for a fresh load with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Reset to false in onCreate; when it is true, onServiceConnected and refreshAdapter start
     * track 0 and then clear it.
     */
    private boolean refreshOnResume;

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission answer; -1
     * means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track waiting to be set as a sound, not a sound type;
     * onActivityResult resumes only when both this and pendingPermissionRequest differ from -1.
     */
    private int pendingRingtoneType = -1;

    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog and are all saved to and restored from
     * the instance Bundle, so the dialog can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
     * into the saved state so a recreated activity still counts the dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info or metadata task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch gave nothing; onPrepareDialog skips a new
     * fetch for the same URI and shows the basic info at once.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused; each call sets new text on the same Toast and shows
     * it.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyTheme, which onCreate calls at its end, so the initial
     * value only lasts until then.
     */
    private int primaryColor = -536870913;

    private int accentColor = -536870913;

    /**
     * serviceBinding marks a bindService call that has not yet connected; onStop unbinds when
     * either flag is set and clears both, and onStart binds only when neither is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Reconciles the activity's playlist with the service's once the binding comes up; it must run
     * before any control sends the service a command that depends on the list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            // serviceReference is a field of the shared ServiceBinder, and the cast assumes the
            // binder came from AudioService.
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar is enabled only if the
            // service was already playing a list equal to this one.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds an equal non-empty list, and the activity adopts the
            // service's object and gives it to the adapter; the service holds nothing or an empty
            // list, and the activity's list is handed over; the service holds a different
            // non-empty list, and neither side changes.
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;
                        // Start offset zero and no auto play, so handing over a list does not
                        // start sound by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            // The indicators are drawn from the saved preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // On connect the cache service is asked to load the cache index file for this screen.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio173270_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clearing pendingLoader on disconnect leaves no loader tied to a gone service.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Feature switches for the context menu and the options menu; onCreateContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next run; it flips every run, so the time text goes
     * visible, invisible, visible and so on.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view on each tick while playback is paused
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
     * Built with the no-argument constructor on the thread that creates the activity, so posted
     * runnables run on the main looper; showTrackInfo posts through it before touching views or
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Polls the service once a second and posts itself again only while the service reports
     * playing, so a pause or stop ends the chain after one more tick.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; then the text shows "0:00"
                    // rather than a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Title first, then artist, album and year in parentheses, then the URL
     * when the item shows it. For example "Song", artist "A", year "1999" gives "Song (A, 1999)".
     * Without a title only the URL is used. A non-empty text is wrapped in listening_to, and an
     * empty text gives an empty result.
     */
    private String buildListeningText(AudioItem track) {
        String text;
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                StringBuilder textBuilder = new StringBuilder();
                String album;
                String artist;
                String year;
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;
                textBuilder.append(title);
                artist = track.artist;
                album = track.album;
                year = track.year;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    textBuilder.append(" (");
                    if (haveArtist) {
                        textBuilder.append(artist);
                        if (haveAlbum) {
                            textBuilder.append(", ");
                            textBuilder.append(album);
                        }
                        if (haveYear) {
                            textBuilder.append(", ");
                            textBuilder.append(year);
                        }
                    } else if (haveAlbum) {
                        textBuilder.append(album);
                        if (haveYear) {
                            textBuilder.append(", ");
                            textBuilder.append(year);
                        }
                    } else if (haveYear) {
                        textBuilder.append(year);
                    }
                    textBuilder.append(")");
                }
                if (track.isShareable()) {
                    if (textBuilder.length() > 0) {
                        textBuilder.append(" ");
                    }
                    textBuilder.append(track.uri);
                }
                text = textBuilder.toString();
            } else {
                String url = track.uri;
                text = (url != null && url.length() > 0) ? track.uri : "";
            }
        } else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound, after write-settings access is in place. It stores the
     * request, then either asks for storage access (with a rationale dialog first when the
     * platform says one is due) or, if access is already granted, applies the sound at once and
     * clears the pending state.
     */
    private void requestStorageForRingtone(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio173270.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                            }
                            break;
                            // Both a negative answer and an unexpected button drop the pending
                            // request, so a later permission result cannot act on stale values.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                };
                // Dismissing the dialog without a button clears the pending request too.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // constants; for example type 3 with track 5 calls setAsSound(5, TYPE_ALARM).
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, and tells them apart by the which argument it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; maxAge is passed through
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.LOAD", null, this, Audio173270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173270_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a metadata or info fetch ends. It clears the pending fetch at once, then posts
     * the dialog work to the main looper, where it fills the trackInfo fields and shows dialog 2,
     * whose onPrepareDialog copies them into views.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.pendingTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            final AudioItem track = item;
            final StreamMetadata trackMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and forgets the progress dialog, so the next showDialog(3) builds
                    // a new one.
                    removeDialog(3/*track info*/);
                    StreamMetadata streamMetadata;
                    // The empty marker is compared by reference, so only the object returned by
                    // StreamMetadata.empty() counts as having no metadata.
                    if (trackMetadata != null && trackMetadata != StreamMetadata.empty()) {
                        StringBuilder builder = new StringBuilder();
                        String eol = System.getProperty("line.separator");

                        streamMetadata = trackMetadata;
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // For a station titled "Radio" and a song "Tune" the title becomes
                            // "Radio", two line separators, then "Tune".
                            trackInfoTitle = track.title + eol + eol + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A nonzero online field picks the online text; the following lines add
                        // listener counts and bitrate, one per line.
                        builder.append(streamMetadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_bitrate, streamMetadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay blank in this path, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Scroll resets to the top for new content; a saved offset applies only when
                    // the same dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no metadata has its URI stored, so the next info
                    // request for it skips the network fetch; for example asking twice for the
                    // same silent stream fetches only once.
                    if (track.type.isLive()
                            && (trackMetadata == null || trackMetadata == StreamMetadata.empty())
                            && isDifferentFromLastHtml(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Sets the mode on the activity's list and on the service's list, shuffling each when the mode
     * is SHUFFLE, then redraws the indicator, saves the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        // The service's list is shuffled only when hasSameOrder reports it differs from the
        // activity's list, or when the activity has no list.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist;
                if (playlist != null) {
                    samePlaylist = audioServicePlaylist.hasSameOrder(playlist);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Both modes live in this named preferences file, which getShuffleMode and getRepeatMode
        // read; the value is the enum constant's name, and commit writes it at once.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878" + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showToast(string);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
     * puts back the plain shuffle icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * The mode goes to the service and to the activity's list separately, since the two may hold
     * different Playlist objects.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878" + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showToast(string);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the primary colour with different icons; OFF and anything else
     * show the plain repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's state and current index; -1,
     * given for an empty list or when no row is fully shown, is stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_TRACK_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF when nothing is saved; valueOf either returns a
     * constant or throws IllegalArgumentException, so the fallback chain below runs only if
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878" + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878" + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * False for a null URI, so a live track without a URI never starts a metadata fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Takes a RingtoneManager type: 1 is ringtone, 2 notification, 4 alarm; any other value
     * throws. It is only called to build error messages in setAsSound.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;
        switch (soundType) {
            case 1:
                soundName = getString(R.string.ringtone);
                break;
            case 2:
                soundName = getString(R.string.notification_sound);
                break;
            case 4:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is found; live streams are refused, and so is a ringtone on a
     * device for which isGsmPhone is false. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int position, int soundType) {
        String errorMessage;
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getSoundTypeName(soundType)});
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE; a
     * device without a phone radio gives false.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one, while trackTitleView
     * and seekBar are cleared there.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so a title set before the layout is
     * ready is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has the track and the service exists,
     * hands the playlist over and starts the service with the index. It needs recyclerView to be
     * set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text from the service, since it sets the title only while this field is null.
            trackTitleView = null;
            // The play intent is reused to bind when the binding has dropped; otherwise the seek
            // bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * False when either side has no list; isSameAs decides equality, not object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, because the blinker may have left it hidden;
     * with no time view nothing is done.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if onStop cleared it, then shows position zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again, because onStop clears it. The bar is enabled and wired only
     * while the service plays this activity's list; then max, position, total time and play
     * buttons follow the service, and polling starts if it is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Title is taken from the service only when the cached title view was cleared,
                    // as playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playbackPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration shows "0:00" instead of a formatted
                    // negative time.
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while it plays this list, but the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button is shown, and play hidden, only while playing and the service's list equals
     * this one; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showStop = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play sends the current index (0 without a playlist) with player type 0; pause and stop go
     * straight to the service. Previous and next drive the service when it plays this list, or
     * else only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                if (isPlayingCurrentPlaylist()) {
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
                // Shuffle toggles between the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are dropped; RecyclerView reports NO_POSITION as -1 for a row that is not
     * bound.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Built only for a valid index. The track info entry appears only when the item is found, and
     * the ringtone entry also needs isGsmPhone to be true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    contextMenu.setHeaderTitle(selectedItem.title);
                    contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isGsmPhone()) {
                    contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateContextMenu; an id of -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        final int index = menuItem.getItemId();
        if (index != -1) {
            result = true;
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs write-settings access first (asked for on API 23
                        // and up) and then storage access, and both steps carry the request type
                        // and the index.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String text;
                        Intent shareItemIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                text = buildListeningText(selectedItem);
                                // When no text can be built from the item, the share falls back to
                                // listening_to filled with the name from ResourceNames.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceNames.getName(this, fallbackThemeColor));
                                }
                                shareItemIntent = new Intent(Intent.ACTION_SEND);
                                shareItemIntent.setType("text/plain");
                                shareItemIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareItemIntent != null) {
                            startActivity(shareItemIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Stores the item and shows the progress dialog; onPrepareDialog for
                            // id 3 reads trackInfoItem to start the fetch.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Only downloadable, non-live items are cached. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts the service with
                        // AUTOPLAY set to true here and to false in the cache-only case below.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STOP_CACHE:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_FROM_LIST:
                    playTrack(index);
                    break;
                case MENU_GROUP_QUEUE_FROM_LIST:
                    playTrack(index);
                    break;
                case MENU_GROUP_PAUSE_FROM_LIST:
                    // Pause and stop act only when the pressed row is the current item of the list
                    // the service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingItem = playingSamePlaylist
                                && playlist.isCurrentIndex(index);
                        if (playingItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_FROM_LIST:
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingItem = playingSamePlaylist
                                && playlist.isCurrentIndex(index);
                        if (playingItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_RESET_FROM_LIST:
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingItem = playingSamePlaylist
                                && playlist.isCurrentIndex(index);
                        // For the playing item, playback seeks to 0 and the cached progress is
                        // zeroed; for other items only the cached progress is zeroed, which needs
                        // a bound cache service. The list is redrawn only if something changed.
                        boolean updated = false;
                        if (playingItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null){
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    // With no bound cache service the deletion is sent as a DELETE intent instead.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * saved row. With refreshOnResume set it starts track 0 when the service is stopped, or paused
     * on a different list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutId;
                layoutId = R.layout.audio_list_row_audio173270;
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_TRACK_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Below API 23 the permission does not exist and access is assumed; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request and, after OK, opens the system screen that grants this package
     * write-settings access with request code 50; onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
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
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static helper whether the parent named "material" can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 derives the primary colour from the toolbar theme's text colour, leaving it unchanged
     * when that theme cannot be resolved; any other value is used as the primary colour itself.
     * The accent is the theme's secondary text colour, or the primary when there is no theme, and
     * both tint the controls.
     */
    private void applyTheme(int theme) {
        int themeRes;
        if (theme == -1) {
            themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeRes));
            }
        } else {
            primaryColor = theme;
        }
        accentColor = primaryColor;
        themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeRes), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A darkVibrant of -1 leaves the bar background alone; the colour is passed to applyTheme,
     * where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int color) {
        if (darkVibrant != -1) {
            toolbarColor = darkVibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(color);
    }

    /**
     * Code 50 is the write-settings screen. If access was granted and a request is pending, the
     * storage step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStorageForRingtone(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and menu state, and
     * then picks the playlist source: built from resources now, loaded by the manager service, or
     * left to a load already in progress. The theme is applied last so it tints views that exist
     * by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173270_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking the
            // stub's.
            viewStub.setInflatedId(-1);
            View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean savedShowingInfo = false;
        if (savedInstanceState != null) {
            // The saved flag is kept apart from the field so a pending fetch, restored below, can
            // also count as showing without changing showingTrackInfo.
            savedShowingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedShowingInfo = true;
            }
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshOnResume = false;
        // When the manager service is idle: a list that needs no expansion is built at once from
        // the resource arrays with the saved modes; otherwise a load is requested and the refresh
        // action is enabled.
        if (!Audio173270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173270_track_types,    R.array.Audio173270_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = KEY_PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder
                    .withResources(this, R.array.Audio173270_track_files, R.array.Audio173270_track_titles, R.array.Audio173270_track_descriptions, R.array.Audio173270_track_types);
                resourceBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            } else {
                needRefreshAction = true;
                long maxAge;
                // A day's max age normally; 0 when the track info dialog was showing or being
                // fetched at save time.
                if (!showingTrackInfo && !savedShowingInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                     maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the list is expandable,
            // and a restart keeps the saved flag; a spinner appears only when expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173270_track_types,   R.array.Audio173270_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio173270_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyTheme(-1);
    }

    /**
     * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo; id 3 is the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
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
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and drops the dialog so
                // it is built again next time; with no fetch running nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default: {
                dialog = super.onCreateDialog(dialogType);
            }
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-loaded lists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch and stops the blinker so neither touches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
            }
            break;
            // With a track in the service the text is listening_to plus the now-playing text (left
            // out when it is the no_track string), followed by the URI if the item is shareable;
            // otherwise the playlist's current item is used, and then the name fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceNames.getName(this, fallbackThemeColor));
                }
                Intent shareItemIntent = new Intent(Intent.ACTION_SEND);
                shareItemIntent.setType("text/plain");
                shareItemIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareItemIntent);
                handled = true;
            }
            break;
            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedInstance = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles by current item: if the service's list matches the old activity list, or
        // equals the new one, the new list gets the service's current index and playback state
        // before it is handed over. If the service's list is neither, the service is left
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the one
                    // the service reports playing; otherwise the item is searched in the new list,
                    // first as an item and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the manager service's answers. A loaded or expanded list replaces the activity's
     * list, takes the saved modes, is reconciled with the service and shown; a failed load starts
     * an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    // Worked out before the list is replaced: true when the service has no list or
                    // plays one equal to the old activity list.
                    playlistWasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio173270_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a freshly loaded list is saved again; an expansion asks the manager to
                    // save on its own through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        // playlistWasPlaying can be true only when audioService was non-null, so
                        // this call has a service to use.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if  ("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    playlistWasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio173270_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current list.
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        // For dialog 2 each section (artist, album, year, stream info, description) shows its
        // heading, divider line and text only when its field is non-empty, and hides all three
        // otherwise.
        if (dialogType == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before layout would have no content height to scroll
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogType == 3) {
            // For dialog 3 the fetch is picked by item type: live streams get a metadata task
            // unless the URI already gave nothing, assets are read locally and other items
            // remotely. Every path ends in showing dialog 2.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset still ends in a dialog: the basic info is shown with
                            // empty metadata.
                            e.printStackTrace();
                            pendingTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item (for example, the dialog rebuilt after its fetch already finished)
                // the progress dialog is just removed, posted so it does not happen during
                // preparation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentItem = repeatMenu.findItem(resId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageForRingtone and map to ringtone, notification and
     * alarm; the pending index names the track. The pending state is cleared afterwards whatever
     * the outcome, including for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Puts a fresh list from the builder, with the saved modes, into the manager as its current
     * playlist, then sends the resource array ids so the service fills it in and saves it
     * afterwards. The spinner shows until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173270_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = KEY_PLAYLIST_KEY;
        builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio173270_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173270_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173270_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173270_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173270_track_types);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173270_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * The list itself is not put in the intent: it is handed to the manager through
     * setCurrentPlaylist before the service starts, so that call must come first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.SAVE", null, this, Audio173270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173270_playlist.json");
        Audio173270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable list is refreshed by its saved status: EXPANDED
        // expands again, SAVED reloads with a day's max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio173270_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is captured only while the info dialog is shown; otherwise the last
     * value in trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (trackInfoItem != null) {
            b.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressPending);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action and registers three receivers. Each receiver field
     * is null only after onStop, so a second onStart does not register twice; the seek bar is
     * refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds, unregisters the receivers and clears the cached views so they are found
     * again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio173270_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before the refresh item exists the request is only remembered, and onCreateOptionsMenu shows
     * it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing the action view puts the plain refresh icon back, and any request still waiting is
     * dropped.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so a
     * different playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateName);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        case Stopped:{
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is cleared unless it is unset or already the
                            // no_track text.
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Paused:{
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                    // Rows are redrawn after every state change so the list can mark the current
                    // track's new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int value = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped, and while the title shows something other than no_track, becomes
                    // blank instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService == null ||
                            audioService.getPlaybackState() != AudioService.PlaybackState.Stopped) {
                        } else {
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)) {
                }  else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Scans the playlist against the cache service and updates each entry's cached flag and state;
     * it returns true when anything changed so the list is redrawn. activity has no constructor to
     * set it, so it must be assigned before execute or doInBackground fails on it.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio173270 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry whose file can no longer be confirmed is marked as not cached
                                if (cacheItem.cached && !(cacheAvailable && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheItemState entryState = cacheItem.state;
                                // With auto download on, a queued entry starts downloading, but
                                // only for downloadable, non-live items.
                                if (autoDownload && entryState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (entryState == CacheItem.CacheItemState.PLAYING || entryState == CacheItem.CacheItemState.STREAMING) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current item is reset to STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state is copied from the service: streaming,
                            // playing or paused; a stopped service leaves it as it is.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only stale cached flags are cleared, and playback states
                    // are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getCacheItem(url).cached
                                    && !(cacheAvailable && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCached(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                updated = false;
            }
            return Boolean.valueOf(updated);
        }

        /**
         * A cancelled task or an unchanged cache leaves the list as it is; otherwise all rows are
         * redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hadUpdate = (Boolean) result;
            if (!isCancelled() && hadUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
