/*
 * Shows one audio playlist in a RecyclerView and drives AudioService playback for it. onCreate
 * builds the list from the Audio173287 resource arrays or, when Playlist.isExpandable says so,
 * asks Audio173287_PlaylistManager for it. The manager's LOADED or EXPANDED broadcast reaches
 * PlaylistManagerReceiver, which installs the list through mergePlaylist and refreshList. onStart
 * binds AudioService and registers the receivers that onStop removes, and AudioServiceReceiver
 * keeps the seek bar, times, title and buttons in step while the service plays this list. Row
 * context menus lead to sharing, a background track-info lookup, cache actions and a permission
 * chain that ends in SetRingtoneService.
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
 * Activity for displaying audio playlist.
 */
@SuppressWarnings("WeakerAccess")
public class Audio173287 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Keys in the activity's own preferences, written by saveListPosition; refreshList reads
     * KEY_LIST_INDEX back to scroll the list to the row that was first fully visible when the
     * activity paused.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys under which onSaveInstanceState stores the track-info dialog state and onCreate
     * restores it, so an open dialog or a pending lookup survives recreation such as a rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for lastBadHtml, kept across recreation so a live stream whose metadata lookup
     * already came back empty is not queried again.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Bundle keys for a deferred refresh-spinner request, for whether the refresh menu item is
     * kept, and for whether the list comes from the playlist manager.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for statusText, the last text passed to setTrackTitle; onCreate writes it back
     * into the title view.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Runtime permission request codes. requestWriteStorage passes them to requestPermissions and
     * also keeps them in pendingPermissionRequest, and onRequestPermissionsResult maps each one
     * back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue
     * the ringtone flow with the storage step.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Context menu group ids. onCreateContextMenu uses the group for the action and the item id
     * for the row position, and onContextItemSelected switches on the group and reads the position
     * from the item id.
     */
    private static final int CONTEXT_MENU_IMPORT_RINGTONE = 1;
    private static final int CONTEXT_MENU_IMPORT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_IMPORT_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_IN_PROGRESS = 3;

    /**
     * Joined with the prefix "Audio173287/" to name the playlist, both when it is built from
     * resources and when it is expanded by the manager.
     */
    private static final String PLAYLIST_ID = "playlist_634878_640835_173287";

    /**
     * The list on screen. It is replaced by the manager's loaded or expanded list, or by the
     * service's own instance when onServiceConnected finds that both describe the same list.
     */
    private Playlist playlist;
    /**
     * Resource id the share actions fall back to when no now-playing text can be built; it is
     * handed to ResourceNames.getName as it stands.
     */
    int fallbackResId = -1;

    /**
     * Pending ringtone request, where -1 in both means none. pendingRingtoneType carries the row
     * position from onContextItemSelected through the settings and permission steps, and each path
     * that ends the flow sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most playback actions do nothing while
     * it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    private boolean pendingRefresh;
    private Toast toast = null;
    /**
     * themeColor colors transport icons, time texts and active mode indicators; tintColor colors
     * inactive indicators. Both start at a fixed value that applyColors replaces.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    private int tintColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart and playTrack do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for context menu and toolbar entries; each option is checked both when the menu is
     * built and again when its item is selected.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog changes out of dialog callbacks and lookup results.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private String statusText;
    /**
     * Whether the refresh action stays in the options menu; set for lists that come from the
     * playlist manager and restored from the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item while the menu exists, null otherwise; showRefreshProgress swaps its
     * action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Views looked up lazily. seekBar and trackTitleView are cleared in onStop, and a null
     * trackTitleView also makes updatePlaybackUi rewrite the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Track-info dialog state: whether the dialog is open, its scroll offset and the texts
     * onPrepareDialog shows. All of them are saved in the Bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_IN_PROGRESS is shown, read by
     * onPrepareDialog, and cleared by showTrackInfo or when the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    /**
     * Running info lookup, kept so onDestroy and the progress dialog's cancel listener can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup ended with empty metadata; isNewHtml compares
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * True when the list is loaded and expanded by the playlist manager rather than built in place
     * from resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshProgress runs before the menu exists, so that onCreateOptionsMenu shows
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Cache service set by cacheConnection; the download and delete actions fall back to intents
     * while it is null.
     */
    private AudioCacheService cacheService;
    private PendingLoader cacheRequest;
    private boolean cacheBound;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;

    private static boolean showDefaults = true;

    /**
     * Builds the share and "listening to" text. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". A remote item also gets its URI added after a space. With no
     * title, the URI alone is used, and an empty text gives an empty result.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Extras go in brackets in artist, album, year order, joined by ", ": artist "A"
                // with album "B" gives "Song (A, B)", and album "B" with year "1999" alone gives
                // "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title;
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The URI is appended even when only the title is known, giving "Song", a space,
                // then the URI.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // An empty return lets callers substitute the fallback resource name.
        if (text.length() == 0) {
            return "";
        }
        // The assembled text becomes the argument of the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when a cache service is bound, the path is non-empty and the file the cache
     * service maps it to exists; CacheRefreshTask uses it to drop cached flags whose files are
     * gone.
     */
    private boolean hasCachedFile(String path) {
        boolean result = false;
        if (cacheService != null) {
            if (path != null && path.length() > 0) {
                File file = new File(cacheService.getPath(path));
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null gives false, which sends a live
     * item straight to an empty info dialog.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, giving the largest acceptable
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.LOAD", null, this, Audio173287_PlaylistManager.class);
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173287_playlist.json");
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by its which
     * argument; dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone chain when system settings cannot be written. It stores the
     * request, and on OK opens the system screen for this package; onActivityResult picks up from
     * there with the stored values. Cancel, back or any other button clears them.
     */
    private void requestWriteSettings(int what, int ringtoneType) {
        pendingPermissionRequest = what;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is held, then starts the ringtone job. When
     * already granted it runs at once and clears the pending values; otherwise the request code is
     * the pending PERMISSION_REQUEST_* value and onRequestPermissionsResult continues with the
     * stored row position.
     */
    private void requestWriteStorage(int what, int ringtoneType) {
        pendingPermissionRequest = what;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // the system request follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio173287.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        what);
            }
        } else {
            // what selects the RingtoneManager type and ringtoneType is the row position:
            // PERMISSION_REQUEST_NOTIFICATION_SOUND with position 4 sets track 4 as the
            // notification sound.
            switch (what) {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from API
     * 23 the system setting decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only when the service is known, this activity has a list, and the service's list
     * isSameAs it; it gates the transport buttons, the seek bar, the playback broadcasts and the
     * row actions.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts a fresh expansion of the resource arrays by the manager service. A shell carrying
     * name, modes and owner is registered as the manager's current playlist before the EXPAND
     * intent is sent, and the manager is told to save after expanding. The spinner shown here is
     * hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173287_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173287/" + PLAYLIST_ID;
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio173287_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173287_track_files);
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173287_track_titles);
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173287_track_descriptions);
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173287_track_types);
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173287_playlist.json");
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshProgress();
    }

    /**
     * pos is the row position and type a RingtoneManager constant. Each failed precondition shows
     * its own toast: unmounted storage, no list, no item at pos, a live stream, or a ringtone on a
     * device without telephony. Otherwise the item, the list folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int pos, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // on any device.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent saveIntent = new Intent(this, SetRingtoneService.class);
                            saveIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                            saveIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            saveIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(saveIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the row menu. Each entry's group is its action and its item id the row position,
     * which onContextItemSelected reads back. An invalid position leaves the menu empty, and a
     * null item still gets the option entries under a generic header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_IMPORT_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_IMPORT_NOTIFICATION_SOUND, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_IMPORT_ALARM_SOUND, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Makes position current, then, with a service reference and an item at that adapter position,
     * hands this list to the service with start position 0 and auto-play off and sends the play
     * action with TRACK_INDEX. Nothing is sent while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
                // service's now-playing text.
                trackTitleView = null;
                // Without a live connection a bind is requested, and onServiceConnected then
                // refreshes the controls; with one the controls are refreshed here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state name and current index,
     * committing synchronously since it runs from onPause and right before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list or when one row is
            // taller than the screen; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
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
     * Reads "PLAYLIST_MODE" from the shared AudioActivity preferences with SEQUENTIAL as default.
     * Enum valueOf throws on an unknown name rather than returning null, so the fallbacks below
     * run only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup for "REPEAT_MODE", with OFF as default and the same fallback chain through the
     * list, the service and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Creates the adapter on first use with this activity as context and listeners, otherwise
     * hands it the current list, then scrolls to the saved row. With pendingRefresh set and a
     * service present, it starts track 0 when the service is stopped or paused on another list,
     * and then clears the flag.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173287));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Label used in toast messages; any value other than the three RingtoneManager types throws.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the service.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused so repeated messages replace its text instead of queueing; null or empty
     * messages are ignored.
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
     * Acts only once the time view has been looked up, and then forces it visible since the blink
     * may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * A swatchColor of -1 means no swatch, so themeColor becomes the text color of the toolbar
     * theme, when one resolves. tintColor is then derived from themeColor as that theme's
     * secondary text color. Transport icons and time texts take themeColor, and the two mode
     * indicators take tintColor until updateShuffleIndicator or updateRepeatIndicator highlights
     * them.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            themeColor = swatchColor;
        }
        tintColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeToolbarContext = ThemeUtils.getThemeContext(this, themeResId);
            tintColor = ThemeUtils.getSecondaryTextColor(themeToolbarContext, themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        //noinspection Range
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        //noinspection Range
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView prevTrack = (ImageView) findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        //noinspection Range
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 leaves the controls background alone; the text color goes on to applyColors,
     * where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Inflates the controls, wires click listeners, restores Bundle state, and then either builds
     * the list from resources or leaves it to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173287_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of assigning a new one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are declared near the end of the class and may already be set, hence
        // the null checks before lookup.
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
        // No null check here: the layout must contain the recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when recreation interrupted a lookup or an open info dialog; it sets the accepted
        // age of the saved list to 0 below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Only a restored non-null status is written back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        pendingRefresh = false;

        // A new load or build starts only while the manager is neither loading nor expanding;
        // otherwise the running job's broadcast is awaited by the receiver registered in onStart.
        if (!Audio173287_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173287_track_types, R.array.Audio173287_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86 400 000 ms is one day; when restoring a track-info state the age limit passed
                // is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built in place from the four resource arrays
                // with the stored modes and shown at once, with this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173287/" + PLAYLIST_ID;
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio173287_track_files,
                        R.array.Audio173287_track_titles,
                        R.array.Audio173287_track_descriptions,
                        R.array.Audio173287_track_types);
                builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here as well; after recreation
            // they came from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173287_track_types, R.array.Audio173287_track_files);
            }
            // Shows, or defers, the spinner while an expansion started earlier is still running.
            if (Audio173287_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    /**
     * Binds the playback service with a START action, registers the three receivers if they are
     * not registered yet, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start from PodcastPreferences; the bind intent below carries a PLAYER_TYPE
        // extra of 0.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once and set back to null in onStop, so a second
        // onStart without an onStop does not register it twice.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Also runs before the connection arrives; with no service the seek bar is just disabled.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves the manager-backed list unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio173287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when only the bind request was made, so a connection still pending is not
        // left behind.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Forces fresh lookups, and a title rewrite, on the next updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        // Resets the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the info lookup and the blinker and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    /**
     * Set while a configuration change retains the instance and reset in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For a manager-backed list, the manager's status picks the restart action: EXPANDED leads to
     * a new expansion, SAVED to a reload accepting a list up to one day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus stillValid = Audio173287_PlaylistManager.getStatus(this);
            if (stillValid == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (stillValid == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The current scroll offset is read and stored only while the info dialog is open; otherwise
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (gettingTrackInfo != null) {
            savedState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

        savedState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    savedState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Share is pinned as a toolbar action when enabled, else removed. The refresh item is kept
     * only for manager-backed lists, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Checks the submenu entry matching the stored mode each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks the on entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Unknown repeat modes check the off entry.
                switch (repeatMode) {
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text, with the current item's URI
            // appended when shareable. Without a loaded track it formats the list's current item
            // instead, and an empty result falls back to the resource name.
            case R.id.share: {
                final String nowPlayingText;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String programName = audioService.getNowPlayingText();
                    if (programName != null && programName.length() > 0) {
                        // The no_track placeholder is not shared as if it were a title.
                        if (!programName.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, programName);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceNames.getName(this, fallbackResId));
                }
                nowPlayingText = text;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            // Returning false lets the superclass also see the selection after the mode is stored.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat entries are handled here, and the mode stored, only while a list exists;
            // without one the selection goes to the superclass.
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position set in onCreateContextMenu; -1 goes to the superclass.
        final int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                // onPrepareDialog starts the lookup from gettingTrackInfo, so the field must be
                // set before showDialog.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            gettingTrackInfo = selectedItem;
                            showDialog(DIALOG_IN_PROGRESS);
                        }
                    }
                    break;
                }
                // The settings step comes first when writing settings is not allowed, and
                // onActivityResult resumes with the storage step. The row position travels as the
                // ringtoneType argument.
                case CONTEXT_MENU_IMPORT_RINGTONE: {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestWriteStorage(PERMISSION_REQUEST_RINGTONE, pos);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, pos);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_IMPORT_NOTIFICATION_SOUND: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestWriteStorage(PERMISSION_REQUEST_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, pos);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_IMPORT_ALARM_SOUND: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestWriteStorage(PERMISSION_REQUEST_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, pos);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(pos);
                            if (shareItem != null) {
                                String text = formatNowPlaying(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceNames.getName(this, fallbackResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Skips items that are not downloadable or are live. Uses the bound cache service
                // directly when present, else an intent; this case passes true where
                // CONTEXT_MENU_DOWNLOAD passes false, both in the call's last argument and in the
                // AUTOPLAY extra.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(pos);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(pos);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Acts only with a bound cache service, unlike the download and delete cases which
                // fall back to an intent.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(pos);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                // Both play entries behave the same way.
                case CONTEXT_MENU_PLAY_NOW: {
                    playTrack(pos);
                    break;
                }
                case CONTEXT_MENU_PLAY_TRACK: {
                    playTrack(pos);
                    break;
                }
                // Acts only on the row that is current in the list the service is playing.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // For the playing row it seeks to 0 and resets stored progress; for other rows
                // only the cache progress is reset, and only with a bound cache service. The rows
                // are redrawn when anything changed.
                case CONTEXT_MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(pos);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(deleteItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unrecognised groups return the superclass result directly, skipping handled =
                // true.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again. If allowed
     * and a request is pending, the storage step runs with the stored request and row; otherwise
     * the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestWriteStorage(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues with the stored row position. An empty grantResults, as when the request is
     * interrupted, counts as denied. The pending values are cleared in every case, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
     * DIALOG_TRACK_INFO copies the saved texts into the dialog, hiding each optional section's
     * heading, line and text when its text is empty. DIALOG_IN_PROGRESS starts the lookup for
     * gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Does nothing unless the dialog is marked as showing and its view has been inflated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = null;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = null, artistLine = null;
                    TextView artistText = null;
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = null, albumLine = null;
                    TextView albumText = null;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = null, yearLine = null;
                    TextView yearText = null;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = null, shoutcastLine = null;
                    TextView shoutcastText = null;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = null, descriptionLine = null;
                    TextView descriptionText = null;
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text is laid out; it is restored only when a description is
                            // shown.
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
            }
        } else if (id == DIALOG_IN_PROGRESS) {
            // Live items use MetadataTask, unless the URI is the last one that failed, which shows
            // empty info at once. Other items use AssetInfoTask for assets or RemoteInfoTask
            // otherwise. Each path ends in showTrackInfo.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataTask.ResultListener completionHandler = new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata trackResult) {
                                showTrackInfo(item, trackResult);
                            }
                        };

                        MetadataTask trackLoader = new MetadataTask(completionHandler);
                        trackInfoTask = trackLoader;
                        trackLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoTask.Listener completionHandler = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            showTrackInfo(item, new StreamMetadata(trackInfo));
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(completionHandler);
                        trackInfoTask = task;
                        String fileName = null;
                        try {
                            fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // For folder "audio" and URI "song.mp3" the asset opened is
                                // "audio/song.mp3"; an empty or missing folder leaves the URI as
                                // it is.
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_IN_PROGRESS);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(completionHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later main-thread
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_IN_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates a fresh view and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK or back clears showingTrackInfo. DIALOG_IN_PROGRESS is an
     * indeterminate spinner whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio173287.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            case DIALOG_IN_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is recorded; removing the dialog means the
                        // next showDialog creates and prepares a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            //noinspection deprecation
                            removeDialog(DIALOG_IN_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Play sends this list to the service with the list's current index, or 0 without a list. Prev
     * and next go through the service when it plays this list, and otherwise only move the list's
     * current row and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View src) {
        if (src != null) {
            final int srcId = src.getId();
            if (srcId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (srcId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (srcId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (srcId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without the service playing this list, stepping only changes which row the
                    // list marks as current.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (srcId == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (srcId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (srcId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService outcome actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Blinks the current time display while playback is paused.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and flips it, so ticks alternate shown and hidden;
            // nothing happens before the time view is looked up.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void updateTrackInfo(AudioItem currentTrack, StreamMetadata trackResult) {
        String line_separator = System.getProperty("line.separator");
        // Compared by reference with StreamMetadata.empty(), so only that exact instance or null
        // counts as no metadata.
        if (trackResult != null && trackResult != StreamMetadata.empty()) {
            if (trackResult.getSongTitle().length() > 0) {
                // For an item titled "Radio" playing "Tune", the title becomes "Radio", an empty
                // line, then "Tune".
                trackInfoTitle = currentTrack.title + line_separator + line_separator + trackResult.getSongTitle();
            } else {
                trackInfoTitle = currentTrack.title;
            }
            // Five lines: online or offline, current and unique listeners, peak listeners, max
            // listeners and bitrate, each from its string resource.
            trackInfoShoutcast = (trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line_separator +
                    getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + line_separator +
                    getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + line_separator +
                    getString(R.string.metadata_max_listeners, trackResult.maxListeners) + line_separator +
                    getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            trackInfoTitle = currentTrack.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty on every call, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentTrack.description;
    }

    /**
     * Displays a dialog with information about the given track.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        // Cleared at once so the progress dialog's cancel no longer targets the finished lookup;
        // the dialog work itself is posted through handler.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //noinspection deprecation
                    removeDialog(DIALOG_IN_PROGRESS);
                    updateTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no metadata is remembered so isNewHtml skips
                    // another lookup for it.
                    if (item.type.isLive() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this activity's list; any other
     * broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                    // A missing state extra or an unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateName);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Stopped resets progress and shows play; a real title is blanked, while a
                        // null or no_track title is left as it is.
                        case Stopped: {
                            resetProgress();
                            setPlayPauseVisible(false);
                            stopBlinking();
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing rereads duration and position and schedules the one-second
                        // updater.
                        case Playing: {
                            updatePlaybackUi();
                            setPlayPauseVisible(true);
                            stopBlinking();
                            break;
                        }
                        // Paused shows play and blinks the elapsed time.
                        case Paused: {
                            setPlayPauseVisible(false);
                            startBlinking();
                            break;
                        }
                        // Preparing shows the new title and zeroes the progress.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Each recognised state redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra uses the same units as the seek bar's max, which
                        // updatePlaybackUi sets from getDuration.
                        int progress = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; text arriving while stopped becomes blank when a
                    // real title is currently shown.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Receives manager results. LOADED and EXPANDED both install the manager's current list with
     * the stored modes, merge it with the service, redraw and refresh indicators; LOADED also
     * saves it and refreshes the controls. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list field is replaced: false without a service or when the
                // service holds a different list, true when the service has no list or the same
                // one.
                boolean playingList = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio173287_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused track of this list restarts the blinking elapsed time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingList = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio173287_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike LOADED, no save follows here, since expandPlaylist already asked the
                    // manager to save after expanding.
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name from the extra is parsed as a PlaylistStatus; only
                // ERROR_EXPANDING hides the spinner.
                PlaylistStatus status = null;
                final String name = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (name != null) {
                    status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. Callers assign it to the
     * playlist field first, so the matches test compares the service's old list with the new one.
     * A list that neither matches nor isSameAs the old one returns early without reaching the
     * service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URI. For example an old index 2 whose item moved to row 5 becomes 5.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // A -1 result, or any index isValidIndex rejects, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so the new list is handed over in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when value is true and the service plays
     * this list, play otherwise.
     */
    private void setPlayPauseVisible(boolean value) {
        boolean isPlayingPlaylist = value && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles
     * lists: a service with no list or an empty one receives this one; one holding the same list
     * makes this activity adopt the service's instance, so both share index and state; a different
     * non-empty list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts track 0 once the service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateIndicators();
        }

        // Only the bound flag is dropped and audioService is kept, so playTrack requests a new
        // bind on its next call.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service and asks it for this activity's cache file; on
     * disconnect the bound flag and the pending loader are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio173287_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Runs once per second through seekBar.postDelayed while the service reports playing, updating
     * progress and elapsed time; it stops rescheduling once playback stops or the seek bar is
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int location = audioService.getPosition();
                    // -1 means no position is known, so the elapsed time shows 0:00.
                    if (location != -1) {
                        seekBar.setProgress(location);
                        setTimeCurrent(TimeFormatter.format(location));
                    } else {
                        seekBar.setProgress(location);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looks the view up on first use and keeps it.
     */
    private void setTimeCurrent(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTimeTotal(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Zeroes progress and elapsed time; used for the Stopped state.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The seek bar is looked up afresh on each call and enabled only while the service plays this
     * list. Max, position and total time come from the service when it has a track, with -1 shown
     * as 0:00. The title is rewritten only when trackTitleView has been cleared.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int location = audioService.getPosition();
                    if (location != -1) {
                        seekBar.setProgress(location);
                        setTimeCurrent(TimeFormatter.format(location));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Each call while playing posts another updater tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follow whether the service is playing.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the mode on this list, shuffling it for SHUFFLE, mirrors it on the service's list,
     * redraws the indicator, persists "PLAYLIST_MODE" and shows message when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Keep the service's playlist in the same mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same order as this list, as it does when both share
                // one instance, it is not shuffled a second time; with no list here the service's
                // list is shuffled.
                boolean notSharedReference = true;
                if (playlist != null) {
                    notSharedReference = !servicePlaylist.hasSameOrder(playlist);
                }
                if (notSharedReference) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE takes the highlight color; any other mode resets the icon and uses the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this list, redraws the indicator, persists
     * "REPEAT_MODE" and shows message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the muted tint, ONE_TRACK the repeat-one icon highlighted, and
     * ALL_TRACKS the plain icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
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

    /**
     * Before the menu exists, the request is recorded in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText records the value even when the view is missing, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Registers this list as the manager's current playlist before sending SAVE, using the same
     * JSON file name as load and expand.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.SAVE", null, this, Audio173287_PlaylistManager.class);
        service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173287_playlist.json");
        Audio173287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Reconciles cache entries with the list off the UI thread and reports whether anything
     * changed, and onPostExecute then redraws the rows. The activity field must be set before
     * execute, since doInBackground reads it straight away.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio173287 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useExternal = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different list, the current item is
                    // AudioItem.empty(), and urlIsCurrentTrack being false keeps every row out of
                    // the current-item branch.
                    boolean urlIsCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = urlIsCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on each iteration so a cancel from onStop ends the loop early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItemIsThisUrl = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is dropped when external cache is unavailable
                                    // or the cached file no longer exists.
                                    if (!useExternal || !activity.hasCachedFile(url)) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable non-live
                                // items start downloading.
                                if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    // Entries marked playing or streaming that are not the
                                    // service's current item of this list go back to STOPPED.
                                    if (!urlIsCurrentTrack || !currentItemIsThisUrl) {
                                        activity.cacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its state as it is.
                            if (urlIsCurrentTrack && currentItemIsThisUrl) {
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
                    // Without a service only the cached flags are checked.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!useExternal || !activity.hasCachedFile(url)) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (isCancelled()) {
            } else if ((Boolean) result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
