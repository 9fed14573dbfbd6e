/*
 * An Android activity that shows one audio playlist with transport controls and plays it through a
 * bound AudioService. onCreate builds the playlist straight from resource arrays, or asks
 * Audio173279_PlaylistManager to load or expand it; the result comes back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both. AudioServiceReceiver turns playback broadcasts into seek bar, time, title and
 * play/pause updates, but only while the service holds this activity's playlist. Shuffle and
 * repeat choices live in shared preferences and are copied onto both the local and the service
 * playlist. A per-track context menu adds sound-setting, sharing, track-info and cache actions;
 * the sound-setting path first passes a write-settings check and then a storage-permission check.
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
import android.media.MediaMetadataRetriever;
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
 * The activity passes itself three times to PlaylistAdapter in refreshPlaylistView, as the row
 * click listener and as the context menu builder. Row clicks arrive in onItemClick. Menu picks
 * arrive in onContextItemSelected, with the playlist position carried as the menu item id.
 */
public class Audio173279 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {
  private static boolean enableCaching = true;
  /**
   * isParentReachable shares this one static checker across all instances and gives it
   * SUPPORTED_PARENTS.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Registered in onStart for five playback actions and unregistered in onStop, so it only updates
   * the controls while the activity is started. Broadcast receivers registered this way run on the
   * main thread, so it may touch views directly.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped unless the service holds this activity's playlist. A service that
      // is playing some other playlist therefore never changes this screen's seek bar, title or
      // buttons. It also covers the case where the service is not bound yet.
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
        // A missing or unknown state name is ignored.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateText);
        if (playbackState == null) {
          return;
        }
        // Preparing takes the title from the service and rewinds the seek bar and time to zero.
        // Stopped rewinds too and blanks the title. Playing reloads the seek bar, which re-arms
        // the once-a-second position updater. Paused makes the current-time label blink. Every
        // state except Paused ends any blinking.
        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
          break;
          case Stopped:
            resetPlaybackPosition();
            updatePlayPauseButtons(false);
            stopBlink();
            // The title is blanked only when it is not already the no_track text, so a "no track"
            // message stays on screen after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlink();
          break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
          break;
          default:
          break;
        }
        // recyclerView is assumed set, because onCreate fills it before any receiver is
        // registered. Every state change redraws all rows so the rows can show the new play or
        // pause state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The service's position extra drives both the bar and the label, so they stay in step.
          // A missing extra reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. A real text that arrives while the service is
        // stopped is blanked instead, matching the Stopped branch above. The exception is when the
        // title already reads no_track, in which case the new text is shown.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
        // This local shadows the statusText field. setTrackTitle still stores the message in the
        // field, so it survives in the saved instance state.
        String statusText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
        if (statusText != null) {
          setTrackTitle(statusText);
        }
      }
    }
  }
  /**
   * Receives the replies from Audio173279_PlaylistManager after startPlaylistLoad, expandPlaylist
   * or savePlaylistFile. The new playlist is read from the manager's static getCurrentPlaylist
   * rather than from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before activePlaylist is replaced. It is true when the service has no
        // playlist or holds the old active one, and only then is the service handed the new list
        // below. The repeat and shuffle modes are read from preferences so that a loaded file does
        // not override the user's current choice.
        boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(activePlaylist));
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio173279_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          activePlaylist = newPlaylist;
          activePlaylist.repeatMode = savedRepeatMode;
          activePlaylist.shuffleMode = savedShuffleMode;
          // syncPlaylist copies the service's current track and playback state into the new list,
          // so the highlighted row matches what is playing.
          syncPlaylist(activePlaylist);
          refreshPlaylistView();
          refreshIndicators();
          // Only a load is written back here. An expansion asks the manager to save by itself,
          // through SAVE_AFTER_EXPANDING in expandPlaylist.
          savePlaylistFile();
          if (audioServicePlaying) {
            audioService.setPlaylist(activePlaylist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          // The swap redraws the controls, so the blinking of a paused track is started again.
          if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // If there is no usable saved playlist file, the playlist is rebuilt from the resource
        // arrays. The result then comes back as PLAYLIST_EXPANDED.
        expandPlaylist();

      } else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(activePlaylist));
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio173279_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          activePlaylist = newPlaylist;
          activePlaylist.repeatMode = savedRepeatMode;
          activePlaylist.shuffleMode = savedShuffleMode;
          syncPlaylist(activePlaylist);
          refreshPlaylistView();
          refreshIndicators();
          if (audioServicePlaying) {
            audioService.setPlaylist(activePlaylist);
            audioService.startPosition = 0;
          }
        }
        // The spinner started by expandPlaylist stops even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved

      } else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra must be a PlaylistStatus constant name, because valueOf throws on
          // anything else. Only ERROR_EXPANDING has an effect, which is to stop the refresh
          // spinner. Other errors leave the screen as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
            break;
            default:
            break;
          }
        }
      }
    }
  }
  /**
   * Registered in onStart and unregistered in onStop for the two replies from SetRingtoneService.
   * Both branches are empty, so neither reply changes the screen.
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

  /**
   * Runs on a worker thread and matches the cache service's records to the active playlist. It
   * returns a Boolean that is true when any record changed, and onPostExecute then redraws the
   * list. The activity field must be set before execute. onStop cancels the task that is held in
   * cacheStatusTask.
   */
  final class CacheStatusTask extends AsyncTask {
    Audio173279 activity;
		@Override
    protected final void onCancelled() {
    }
		@Override
    protected final void onPostExecute(Object result) {
      // A cancelled task skips the redraw, because the activity may already be stopped.
      if (!isCancelled()) {
        if (((Boolean)result).booleanValue()) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
		@Override
    protected final Object doInBackground(final Object[] args) {
      boolean changed = false;
      if (activity.activePlaylist != null && activity.cacheService != null) {
        // exists starts false and is only set by checking the file on disk when
        // deleteUnusedOnStartup is true. Otherwise every record marked cached gets setCached
        // false. The same rule is repeated in the branch with no service bound.
        boolean deleteUnusedOnStartup = CacheSettings.isCacheAvailable();
        boolean resumeCachingOnStartup = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // A track may be playing
          boolean isPlaylistPlaying = activity.activePlaylist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds some other playlist, the current item is AudioItem.empty().
          // Then sameTrack is false for every item, and all leftover PLAYING or STREAMING records
          // are reset.
          AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.activePlaylist.size();
          AudioItem item;
          String uri;
          boolean sameTrack;
          // isCancelled is checked on every pass, so cancel(true) from onStop ends a long playlist
          // scan early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            item = activity.activePlaylist.getItem(i);
            if (item != null) {
              uri = item.uri;
              sameTrack = item.isSameAs(currentItem);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  boolean exists = false;
                  if (deleteUnusedOnStartup) {
                    if (activity.cacheService != null && uri != null && uri.length() > 0) {
                      String path = activity.cacheService.getPath(uri);
                      exists = new File(path).exists();
                    }
                  }
                  if (!exists) {
                    activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheItemState state = cacheItem.state;
                // QUEUED records are resumed only when resuming is enabled, and only for
                // downloadable, non-live items. The call is download(uri, false, false), the same
                // call the precache menu action makes.
                if (resumeCachingOnStartup && state == CacheItem.CacheItemState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                  // A PLAYING or STREAMING record is reset to STOPPED unless it belongs to the
                  // service's current track in this playlist. For example, if track 2 plays and
                  // track 5 still says STREAMING, track 5 becomes STOPPED.
                  if (!isPlaylistPlaying || !sameTrack) {
                    activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's record is taken from the live service state: STREAMING or
              // PLAYING while it plays, PAUSED while paused. A stopped service leaves the record
              // as it is.
              if (isPlaylistPlaying && sameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                  } else {
                    activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // All tracks are stopped
          int count = activity.activePlaylist.size();
          AudioItem item;
          String uri;
          for (int i = 0; i < count && !isCancelled(); ++i) {
            item = activity.activePlaylist.getItem(i);
            if (item != null) {
              uri = item.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  boolean exists = false;
                  if (deleteUnusedOnStartup) {
                    if (activity.cacheService != null && uri != null && uri.length() > 0) {
                      String path = activity.cacheService.getPath(uri);
                      exists = new File(path).exists();
                    }
                  }
                  if (!exists) {
                    activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
  }

  /**
   * Fills cacheService when the cache service binds and asks it for the activity's own cache file.
   * When the connection drops it clears cacheBound and pendingLoader, but it keeps cacheService.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or the cast throws. The service object is taken from
      // its serviceReference.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.requestCache(MIVORIO_CACHE_FILENAME);
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoader = null;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Created on the first call to showToast and reused after that, so a new message replaces the
   * old text instead of queuing another toast.
   */
  private Toast toast = null;

  /**
   * This builds the text for getString(listening_to). For example, title "Song", artist "A" and
   * year "1999" give "Song (A, 1999)", with the url appended after a space when the item shows
   * urls. An untitled item uses its url, and a null url becomes "", which is returned without
   * listening_to.
   */
  private String getNowPlayingText(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The brackets list whichever of artist, album and year are present, separated by commas.
        // For example, title "Song" with album "B" and no artist or year gives "Song (B)", and
        // title "Song" with only year "1999" gives "Song (1999)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        title = item.uri;
        if (title == null || title.length() == 0) {
          title = "";
        }
      }
    }
    return title.length() == 0 ? "" : getString(R.string.listening_to, title);
  }
  /**
   * Each tick flips the current-time label between visible and invisible, so a paused position
   * blinks. startBlink and stopBlink start and stop the ticks. The run does nothing until
   * setCurrentTime has found the label.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // The view is set from blinkVisible and then the flag is inverted. Two ticks therefore
        // give one hide and one show, starting from whatever the flag held.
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
   * These view fields are looked up the first time they are needed. onStop clears seekBar and
   * trackTitleView so that they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;

  /**
   * The second of the two permission steps for setting a ringtone, notification or alarm sound.
   * The type and position are kept in the pending fields. The type is also used as the permission
   * request code, which onRequestPermissionsResult maps back to a RingtoneManager type. When
   * access is already granted, the sound is set at once and the pending fields are cleared.
   */
  private void requestStoragePermission(int ringtoneType, int position) {
    pendingRingtoneType = ringtoneType;
    pendingPosition = position;
    int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      // If Android says a rationale is due, the user must confirm a message before the system
      // prompt appears. Otherwise the system prompt is shown directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio173279.this,
                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                   pendingRingtoneType);
              break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or cancelling clears the pending request, so a later onActivityResult
                // or permission result has nothing to resume.
                pendingRingtoneType = -1;
                pendingPosition = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingPosition = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           ringtoneType);
      }
    } else {
      // The literal cases 1, 2 and 3 match GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION_SOUND and
      // GROUP_SET_ALARM_SOUND. Any other type sets nothing, but the pending fields are still
      // cleared.
      switch (ringtoneType) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRingtoneType = -1;
      pendingPosition = -1;
    }
  }
	/**
	 * When true, the first track is played once a playlist and the service are both present. This
	 * happens in the service connection or in refreshPlaylistView, and the flag is then cleared.
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation,
   * together with progressWhenReady.
   */
  private boolean refreshActionNeeded;
  private MenuItem refreshItem;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Set when a spinner is requested before the options menu has built refreshItem.
   * onCreateOptionsMenu then starts the spinner.
   */
  private boolean progressWhenReady;

  /**
   * Both colours are overwritten by applyThemeColors during onCreate, and again when
   * onToolbarSwatchReady reports a swatch.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  private static final String PLAYLIST_FILENAME = "Audio173279_playlist.json";
  private static final String MIVORIO_CACHE_FILENAME = "Audio173279_cache.dat";
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  /**
   * Dialog ids for the showDialog and onCreateDialog family. The "getting" dialog starts the
   * metadata fetch in onPrepareDialog, and the fetch result opens DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * True when the playlist comes from Playlist.isExpandable over the resource arrays. It decides
   * whether onStop saves the playlist file and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean contextShareEnabled = true;
  private boolean actionBarShareEnabled = true;
  private Playlist activePlaylist;
  /**
   * Passed to ResourceNames.getName to build the share text when no track text can be made.
   */
  int fallbackResId = -1;
  /**
   * The value -1 means no ringtone request is pending. Both fields are set together and cleared
   * together, and onActivityResult resumes only when neither is -1.
   */
  private int pendingRingtoneType = -1;
  private int pendingPosition = -1;
  /**
   * Holds the uri of the last live stream whose metadata came back empty or failed, so the next
   * info request for that uri skips the network. It is volatile because task callbacks write it,
   * and it is kept in the saved instance state.
   */
  volatile String lastBadHtml;
  private boolean blinkVisible = false;
  /**
   * These fields fill the track-info dialog in onPrepareDialog. They are saved and restored with
   * the instance state, so the dialog can be rebuilt after rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  /**
   * The running metadata task. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and it is cleared by each result path.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * Created when the activity is constructed. It moves task results onto that thread before they
   * touch dialogs or fields.
   */
  private final Handler handler = new Handler();

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored, so a click on a row that has no adapter position plays
    // nothing.
    if (position >= 0) {
      playTrack(position);
    }
  }
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
    AudioItem ai;
    if (activePlaylist != null && activePlaylist.isValidIndex(position)) {
      ai = activePlaylist.getItem(position);
      if (ai != null) {
        contextMenu.setHeaderTitle(ai.title);
        contextMenu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with telephony. Notification and alarm
      // sounds depend only on their own flags.
      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        contextMenu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected boolean isParentReachable() {
    // Checks, through the shared static checker, whether a parent activity from SUPPORTED_PARENTS
    // can be reached.
    return parentChecker.isReachable(this, SUPPORTED_PARENTS);
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system write-settings screen: if access is now granted and a request is
    // pending, the flow moves on to the storage-permission step. If access is still refused, the
    // request is dropped.
    if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingPosition != -1) {
          requestStoragePermission(pendingRingtoneType, pendingPosition);
        }
      } else {
        pendingRingtoneType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private int displayRotation = -1;

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the service the active playlist and asks it to start at the playlist's current
      // index. With no playlist the index sent is 0. Pause and stop are sent only while the
      // service is bound.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(activePlaylist);
          audioService.startPosition = 0;
          Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          actionIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", activePlaylist != null ? activePlaylist.getCurrentIndex() : 0);
          actionIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
          startService(actionIntent);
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
        // isPlaylistPlaying already checks that audioService is not null. When this playlist is
        // not the service's, prev and next only move the local cursor and redraw the rows, without
        // starting playback.
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (activePlaylist != null) {
          activePlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio173279.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (activePlaylist != null) {
          activePlaylist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio173279.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK, then
        // ALL_TRACKS, then back to OFF. Each change is stored and confirmed with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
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
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean result = true;
    int id = menuItem.getItemId();
    int position = -1;
    // Items with id -1 did not come from onCreateContextMenu, which always stores a position, so
    // they go to the superclass.
    if (id == -1) {
      result = super.onContextItemSelected(menuItem);
    } else {
      switch (menuItem.getGroupId()) {
        case GROUP_SET_RINGTONE:
          if (ringtoneEnabled) {
            position = id;
            // Setting a system sound needs two grants. Write-settings comes first (always true
            // below Android M), then the storage permission inside requestStoragePermission.
            if (canWriteSettings()) {
              requestStoragePermission(GROUP_SET_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(GROUP_SET_RINGTONE, position);
            }
          }
        break;
        case GROUP_SET_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            position = id;
            if (canWriteSettings()) {
              requestStoragePermission(GROUP_SET_NOTIFICATION_SOUND, position);
            } else {
              requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, position);
            }
          }
        break;
        case GROUP_SET_ALARM_SOUND:
          if (alarmEnabled) {
            position = id;
            if (canWriteSettings()) {
              requestStoragePermission(GROUP_SET_ALARM_SOUND, position);
            } else {
              requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, position);
            }
          }
        break;
        case GROUP_SHARE:
          if (contextShareEnabled) {
            Intent shareIntent = null;
            if (activePlaylist != null) {
              AudioItem item = activePlaylist.getItem(id);
              if (item != null) {
                // The share text is the item's "listening to" line. When that line is empty, a
                // name built from fallbackResId is used instead.
                String text = getNowPlayingText(item);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, ResourceNames.getName(Audio173279.this, fallbackResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(Audio173279.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio173279.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
        break;
        case GROUP_TRACK_INFO:
          if (activePlaylist != null) {
            AudioItem item = activePlaylist.getItem(id);
            if (item != null) {
              trackInfoItem = item;
              // showDialog calls onPrepareDialog, which starts the metadata fetch for
              // trackInfoItem.
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        break;
        case GROUP_CACHE:
          if (activePlaylist != null) {
            AudioItem item = activePlaylist.getItem(id);
            if (item != null) {
              // Live streams and items that cannot be downloaded are skipped. In download, the
              // third argument is true here and false for precache, matching the AUTOPLAY extra of
              // the intent fallback.
              if (item.isDownloadable() && !item.type.isLive()) {
                if (cacheService != null) {
                  cacheService.download(item.uri, false, true);
                } else {
                  // When the cache service is not bound, the same download goes to
                  // AudioCacheService as a started-service intent.
                  Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                  startService(intent);
                }
              }
            }
          }
        break;
        case GROUP_PRECACHE:
          if (activePlaylist != null) {
            AudioItem item = activePlaylist.getItem(id);
            if (item != null) {
              if (item.isDownloadable() && !item.type.isLive()) {
                if (cacheService != null) {
                  cacheService.download(item.uri, false, false);
                } else {
                  Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        break;
        case GROUP_CANCEL_DOWNLOAD:
          if (activePlaylist != null && cacheService != null) {
            AudioItem item = activePlaylist.getItem(id);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
        break;
        case GROUP_PLAY_TRACK:
          playTrack(id);
        break;
        case GROUP_PLAY_CACHED_TRACK:
          playTrack(id);
        break;
        case GROUP_PAUSE:
          if (audioService != null && activePlaylist != null) {
            // Pause and stop act only when this row is the service's current track in the same
            // playlist. startPosition is cleared and autoplay is turned off before the command is
            // sent.
            if (activePlaylist.isSameAs(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
        break;
        case GROUP_STOP:
          if (audioService != null && activePlaylist != null) {
            if (activePlaylist.isSameAs(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
        break;
        case GROUP_RESET:
          if (audioService != null && activePlaylist != null) {
            boolean changed = false;
            // For the track that is playing now, reset also seeks the player to 0 and clears its
            // stored progress. For any other track only the stored progress is cleared, which
            // needs the cache service; without it nothing changes and no redraw happens.
            if (activePlaylist.isSameAs(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(activePlaylist.getUri(id), 0);
              }
              changed = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(activePlaylist.getUri(id), 0);
                changed = true;
              }
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        break;
        case GROUP_DELETE_CACHED_TRACK:
          if (activePlaylist != null) {
            AudioItem item = activePlaylist.getItem(id);
            if (item != null) {
              if (cacheService != null) {
                // Deletes through the bound cache service, or else sends a DELETE intent to
                // AudioCacheService with the item's uri.
                cacheService.deleteCached(item.uri);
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
    }
    return result;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the control bar, wires its buttons, sets up the list, restores the saved state and
    // then picks a playlist source. The order matters because the restored flags decide how the
    // playlist is loaded.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio173279_activity_title);

    ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsViewStub != null) {
      musicControlsViewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated layout keeps its own ids, so the lookups below can find the
      // buttons.
      musicControlsViewStub.setInflatedId(View.NO_ID);
      View view = musicControlsViewStub.inflate();
      if (view == null) {
        musicControlsViewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    {
      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null) {
        imageButton.setOnClickListener(this);
      }
    }
    {
      ImageButton imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null) {
        imageButton.setOnClickListener(this);
      }
    }
    {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
        imageButton.setOnClickListener(this);
      }
    }
    {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
        imageButton.setOnClickListener(this);
      }
    }

  	// recyclerView is used without null checks later, in the receivers, onClick, playTrack and
  	// onServiceConnected. The layout must therefore contain R.id.recycler.
  	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
  	recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoPending;
  	if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Each key here must match the one written in onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A dialog that is showing or a fetch that is in progress counts as pending. It changes the
      // maximum age given to the playlist load below.
      trackInfoPending = trackInfoItem != null || showingTrackInfo;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    autoPlayPending = false;

    // If the manager is idle, an expandable playlist is loaded from its saved file. The maximum
    // age is one day, or 0 when track info is pending. Otherwise the playlist is built at once
    // from the four resource arrays, with the stored shuffle and repeat modes.
    if (!Audio173279_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio173279_track_types, R.array.Audio173279_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio173279/playlist_634878_640835_173279";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio173279_track_files, R.array.Audio173279_track_titles, R.array.Audio173279_track_descriptions, R.array.Audio173279_track_types);
        resourceBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        activePlaylist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // If the manager is already busy, for example after a rotation, its broadcast will supply
      // the playlist. The expandable flag is recomputed only on a fresh start, and a running
      // expansion gets its spinner back.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio173279_track_types, R.array.Audio173279_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      if (Audio173279_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

  	// -1 means no toolbar text colour was given, so applyThemeColors reads one from the toolbar
  	// theme.
  	applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it on every
      // show. OK and cancel both clear showingTrackInfo, so the dialog is not restored after
      // recreation.
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio173279.this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
  			      @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog aborts the fetch. removeDialog drops the cached dialog,
        // so the next showDialog runs onCreateDialog and onPrepareDialog again. Nothing happens
        // when no task is running.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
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
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing from the action bar is enabled, the share item is always shown as an action
    // with its icon. Otherwise the item is removed from the menu.
    if (actionBarShareEnabled) {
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
    // refreshItem is kept only when a refresh action is wanted. A spinner that was requested
    // before the menu existed is started now.
    if (refreshActionNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  protected void onDestroy() {
    // Cancels a pending metadata fetch, stops the blink ticks and drops the service reference.
    // Unbinding is done in onStop.
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    if (blinker != null) {
      blinker.stop();
    }
    audioService = null;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String text = "";
        // The bound service's text comes first; the no_track text counts as empty. The current
        // item's uri is added when it may be shared. Without a service track, the playlist's
        // current item is used. With neither, the fallback resource name is used.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item2.uri;
          }
        } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
          text = getNowPlayingText(activePlaylist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ResourceNames.getName(Audio173279.this, fallbackResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
      break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      break;
      case R.id.refresh:
        // The scroll position and playback state are stored before the playlist is rebuilt, so
        // refreshPlaylistView can restore the scroll when PLAYLIST_EXPANDED arrives.
        savePlaybackState();
        expandPlaylist();
      break;
      // The shuffle entries return false after setting the mode, so the superclass also sees the
      // selection. The repeat entries do the same only when there is no playlist.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
      break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
      break;
      case R.id.repeat_mode_off:
        if (activePlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
      break;
      case R.id.repeat_mode_single:
        if (activePlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
      break;
      case R.id.repeat_mode_all:
        if (activePlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
      break;
      case R.id.goto_current_track:
        Toast.makeText(Audio173279.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
      default:
        handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list scroll position, playback state and current index in activity-private
    // preferences every time the activity leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when there is text. Otherwise all three are GONE. A missing title
        // shows a placeholder instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv;
          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          {
            View v0 = trackInfoView.findViewById(R.id.artist_heading);
            View v1 = trackInfoView.findViewById(R.id.artist_line);
            TextView v2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (v0 != null) {v0.setVisibility(View.VISIBLE);}
              if (v1 != null) {v1.setVisibility(View.VISIBLE);}
              if (v2 != null) {v2.setText(trackInfoArtist);v2.setVisibility(View.VISIBLE);}
            } else {
              if (v0 != null) {v0.setVisibility(View.GONE);}
              if (v1 != null) {v1.setVisibility(View.GONE);}
              if (v2 != null) {v2.setVisibility(View.GONE);}
            }
          }
          {
            View v0 = trackInfoView.findViewById(R.id.album_heading);
            View v1 = trackInfoView.findViewById(R.id.album_line);
            TextView v2 = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (v0 != null) {v0.setVisibility(View.VISIBLE);}
              if (v1 != null) {v1.setVisibility(View.VISIBLE);}
              if (v2 != null) {v2.setText(trackInfoAlbum);v2.setVisibility(View.VISIBLE);}
            } else {
              if (v0 != null) {v0.setVisibility(View.GONE);}
              if (v1 != null) {v1.setVisibility(View.GONE);}
              if (v2 != null) {v2.setVisibility(View.GONE);}
            }
          }
          {
            View v0 = trackInfoView.findViewById(R.id.year_heading);
            View v1 = trackInfoView.findViewById(R.id.year_line);
            TextView v2 = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (v0 != null) {v0.setVisibility(View.VISIBLE);}
              if (v1 != null) {v1.setVisibility(View.VISIBLE);}
              if (v2 != null) {v2.setText(trackInfoYear);v2.setVisibility(View.VISIBLE);}
            } else {
              if (v0 != null) {v0.setVisibility(View.GONE);}
              if (v1 != null) {v1.setVisibility(View.GONE);}
              if (v2 != null) {v2.setVisibility(View.GONE);}
            }
          }
          {
            View v0 = trackInfoView.findViewById(R.id.shoutcast_heading);
            View v1 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView v2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (v0 != null) {v0.setVisibility(View.VISIBLE);}
              if (v1 != null) {v1.setVisibility(View.VISIBLE);}
              if (v2 != null) {v2.setText(trackInfoShoutcast);v2.setVisibility(View.VISIBLE);}
            } else {
              if (v0 != null) {v0.setVisibility(View.GONE);}
              if (v1 != null) {v1.setVisibility(View.GONE);}
              if (v2 != null) {v2.setVisibility(View.GONE);}
            }
          }
          {
            View v0 = trackInfoView.findViewById(R.id.description_heading);
            View v1 = trackInfoView.findViewById(R.id.description_line);
            TextView v2 = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (v0 != null) {v0.setVisibility(View.VISIBLE);}
              if (v1 != null) {v1.setVisibility(View.VISIBLE);}
              if (v2 != null) {
                v2.setText(trackInfoDescription);
                v2.setVisibility(View.VISIBLE);
                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                  // The scroll is posted so it runs after layout has measured the description. It
                  // restores trackInfoScrollY, which was saved across rotation.
                  sv.post(new Runnable() {
                    @Override
                    public final void run() {
                      sv.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (v0 != null) {v0.setVisibility(View.GONE);}
              if (v1 != null) {v1.setVisibility(View.GONE);}
              if (v2 != null) {v2.setVisibility(View.GONE);}
            }
          }
        }
      break;
      case DIALOG_GETTING_TRACK_INFO:
        // The item is captured in a final local because the result paths clear trackInfoItem
        // before the posted work runs.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLive()) {
            // Live streams fetch stream metadata unless this uri failed last time. In that case
            // the dialog opens at once with empty metadata, without touching the network.
            if (differsFromLastBad(item.uri)) {
              trackInfoItem = item;
              MetadataTask.ResultListener resultListener = new MetadataTask.ResultListener() {
                @Override
                public final void onResult(StreamMetadata metadata) {
                  // An empty result marks the uri as bad for next time, but the dialog still opens
                  // with the item's own title and description.
                  if (metadata == null || metadata == StreamMetadata.empty()) {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, metadata);
                }
                @Override
                public final void onError(String html, int code) {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  lastBadHtml = item.uri;
                  // Errors remove the progress dialog through the handler, so the dialog call runs
                  // on the activity's thread and not on the task's thread.
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                    });
                  }
                }
              };
              MetadataTask metadataTask = new MetadataTask(resultListener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
              @Override
              public final void onTrackInfo(final TrackInfo info) {
                trackInfoTask = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoItem = null;
                      // With no metadata, the title falls back to the item's title and artist,
                      // album and year are blank. Non-live tracks never have stream-status text,
                      // and the description always comes from the item.
                      if (info != null) {
                        trackInfoTitle = info.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                      } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                      }
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
              @Override
              public final void onError(String html, int code) {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            };
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
              trackInfoTask = assetInfoTask;
              try {
                String url = item.uri;
                String folder = activePlaylist != null ? activePlaylist.folder : null;
                // Assets may sit in the playlist's folder. For example, folder "music" and uri
                // "a.mp3" open "music/a.mp3". A null or empty folder opens the uri as it is.
                String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // A restore can leave the dialog with no item, for example after the fetch finished
          // before rotation. The dialog then removes itself.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
      break;
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    {
      // Marks the submenu radio entries that match the stored modes before each display. An
      // unknown repeat mode marks "off".
      MenuItem item0 = menu.findItem(R.id.shuffle_mode);
      if (item0 != null) {
        SubMenu sub0 = item0.getSubMenu();
        if (sub0 != null) {
          int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
          MenuItem subItem = sub0.findItem(selectedId);
          if (subItem != null) {
            subItem.setChecked(true);
          }
        }
      }
    }
    {
      MenuItem item0 = menu.findItem(R.id.repeat_mode);
      if (item0 != null) {
        SubMenu sub0 = item0.getSubMenu();
        if (sub0 != null) {
          int selectedId;
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
            case OFF:
              selectedId = R.id.repeat_mode_off;
            break;
            case ONE_TRACK:
              selectedId = R.id.repeat_mode_single;
            break;
            case ALL_TRACKS:
              selectedId = R.id.repeat_mode_all;
            break;
            default:
              selectedId = R.id.repeat_mode_off;
            break;
          }
          MenuItem subItem = sub0.findItem(selectedId);
          if (subItem != null) {
            subItem.setChecked(true);
          }
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the group value that requestStoragePermission passed in. Only the first
    // grant result is checked. The pending fields are cleared for every request code, including
    // those handed to the superclass.
    switch (requestCode) {
      case GROUP_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
      break;
      case GROUP_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
      break;
      case GROUP_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRingtoneType = -1;
    pendingPosition = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // The playlist manager stores its status, and this decides what happens on return. EXPANDED
    // triggers a new expansion, SAVED reloads the file with a one-day maximum age, and other
    // statuses do nothing.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio173279_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    // Marks that the activity is being recreated with a retained instance. onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing, since its view is there to
    // measure. Otherwise the last value stays in the field.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  @Override
  protected void onStart() {
    super.onStart();
    // The default play mode is read again on every start, so a change made in settings takes
    // effect when the user returns.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // bindingRequested prevents a second bind while the first connection is still pending. onStop
    // unbinds in either case and clears both flags.
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
  		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
  		// TRACK_CHANGED is included in the filter, but AudioServiceReceiver has no branch for it,
  		// so it changes nothing.
  		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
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
    if (ringtoneReceiver == null) {
  		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
  		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
  		  registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // If the service is not connected yet, this disables the seek bar. onServiceConnected calls it
    // again once the binder arrives.
    updateSeekBar();
  }
  /**
   * Each value is used three ways: as a context menu group id, as a permission request code and as
   * pendingRingtoneType. The first three must stay 1, 2 and 3 to match the literal cases in
   * requestStoragePermission.
   */
  private static final int GROUP_SET_RINGTONE = 1;
  private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int GROUP_SET_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_CACHE = 11;
  private static final int GROUP_PRECACHE = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY_TRACK = 14;
  private static final int GROUP_PLAY_CACHED_TRACK = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET = 18;
  private static final int GROUP_DELETE_CACHED_TRACK = 19;
  @Override
  protected void onStop() {
    super.onStop();
    // The playlist file is saved unless the manager is already saving or expanding; an expansion
    // saves by itself.
    if (playlistExpandable && !Audio173279_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    if (serviceBound || bindingRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingRequested = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Clearing these forces fresh lookups after a restart. A null seekBar also ends the
    // positionUpdater loop, because it only reposts through seekBar.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing.
   * AudioServiceReceiver compares it with no_track, and it is saved with the instance state.
   */
  private String statusText;
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the control bar's background as it is. The text colour is always
    // applied, and -1 again means the colour comes from the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      // The active colour comes from the argument or from the toolbar theme's text colour. The
      // inactive colour is the theme's secondary text colour based on the active one, or simply
      // the active colour when the theme attribute cannot be resolved.
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        Context context = ThemeUtils.getThemeContext(this, resId);
        int color = ThemeUtils.getTextColor(context);
        activeColor = color;
      }
    } else {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      Context context = ThemeUtils.getThemeContext(this, resId);
      int color = ThemeUtils.getSecondaryTextColor(context, activeColor);
      inactiveColor = color;
    }
    {
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
        textView.setTextColor(activeColor);
      }
    }
    {
      TextView textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
        textView.setTextColor(activeColor);
      }
    }
    {
      ImageView imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      // Shuffle and repeat start in the inactive colour. refreshIndicators turns them to the
      // active colour when a mode is on.
      ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
        textView.setTextColor(activeColor);
      }
    }
  }
  private void refreshIndicators() {
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = getRepeatMode();
    updateRepeatIndicator(repeatMode);
  }
  private AudioService audioService;

  /**
   * Runs once a second through seekBar.postDelayed while the service plays, and stops rescheduling
   * once playback stops or seekBar is cleared. A position of -1 shows 0:00.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public final void run() {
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
            seekBar.postDelayed(Audio173279.this.positionUpdater, 1000);
          }
        }
      }
    }
  };
  private static final String SUPPORTED_PARENTS = "material";
  private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

  private CacheStatusTask cacheStatusTask;
  private PendingLoader pendingLoader;
  private int toolbarColor;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean isPlaylistPlaying() {
    // True when the service holds this same playlist, whether or not audio is actually playing.
    return audioService != null && activePlaylist != null && activePlaylist.isSameAs(audioService.getPlaylist());
  }
  private boolean canWriteSettings() {
    boolean canWrite = true;
    // The system write-settings grant exists only from Android M on. Older versions always report
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  private void requestWriteSettingsPermission(int ringtoneType, int position) {
    pendingRingtoneType = ringtoneType;
    pendingPosition = position;
    // OK opens the system write-settings screen for this app's package. The answer returns through
    // onActivityResult with request code ACTION_MANAGE_WRITE_SETTINGS. Cancel and dismiss drop the
    // pending request.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
              break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingPosition = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingPosition = -1;
          }
        });
  }
  private void syncPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      // If the service holds a playlist that does not match activePlaylist but is the same list as
      // the new one, the new list is pointed at the service's current track. It first looks for
      // the item, then for its uri. For example, a track that was index 3 and is index 5 after
      // reload becomes index 5. An unrelated service playlist returns early and the service keeps
      // it.
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.reset();
        if (!audioServicePlaylist.matches((Object) activePlaylist)) {
          if (!audioServicePlaylist.isSameAs(playlist)) {
            return;
          }
          int currentIndex = audioServicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null) {
              currentIndex = playlist.indexOf(audioServiceItem);
              if (currentIndex == -1) {
                currentIndex = playlist.indexOfUri(audioServiceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied before the list is handed over, so rows redraw
        // with the right state.
        playlist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode value = null;
    // The stored name must be a RepeatMode constant, because valueOf throws otherwise. With no
    // stored value the default is OFF. The playlist, the service and OFF are fallbacks that apply
    // only when no value is read from preferences.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      String mode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      value = Playlist.RepeatMode.valueOf(mode);
    }
    if (value == null) {
      if (activePlaylist != null) {
        value = activePlaylist.repeatMode;
      } else if (audioService != null) {
        value = audioService.getRepeatMode();
      } else {
        value = Playlist.RepeatMode.OFF;
      }
    }
    return value;
  }
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode value = null;
    // Same rule as getRepeatMode: a stored name that is not a ShuffleMode constant throws, and no
    // stored value gives SEQUENTIAL.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      String mode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      value = Playlist.ShuffleMode.valueOf(mode);
    }
    if (value == null) {
      if (activePlaylist != null) {
        value = activePlaylist.shuffleMode;
      } else if (audioService != null) {
        value = audioService.getShuffleMode();
      } else {
        value = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return value;
  }
  private PlayerType playerType = PlayerType.STREAM;
  private void showToast(String text) {
    // Null or empty messages are ignored. setShuffleMode and setRepeatMode call this with null for
    // menu picks, so those picks show no toast.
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
  private boolean hasTelephony() {
    boolean result = false;
    // Without a TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE counts
    // as no telephony.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        result = true;
      }
    } else {
      result = true;
    }
    return result;
  }
  private void expandPlaylist() {
    // The manager is first given a playlist from the builder, without tracks, that carries the
    // name, the current modes and the owner class. The intent then passes the four resource array
    // ids and the file name, and asks for a save afterwards. The reply is PLAYLIST_EXPANDED, or an
    // ERROR with ERROR_EXPANDING.
    Intent expandIntent = new Intent("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173279_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio173279/playlist_634878_640835_173279";
    builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio173279_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173279_track_files);
    expandIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173279_track_titles);
    expandIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173279_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173279_track_types);
    expandIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }
  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.SAVE", null, this, Audio173279_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist travels through the manager's static field, not the intent, so it must be set
    // before the service starts.
    Audio173279_PlaylistManager.setCurrentPlaylist(activePlaylist);
    startService(saveIntent);
  }
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // On connect the seek bar is refreshed and a paused track starts blinking.
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (activePlaylist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given this activity's playlist with
        // autoplay off. If the service already holds the same list, the activity takes the
        // service's own instance, so the current index and state are shared. The adapter is
        // pointed at that instance too.
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(activePlaylist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (activePlaylist.isSameAs(audioServicePlaylist)) {
          activePlaylist = audioServicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(audioServicePlaylist);
          }
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      refreshIndicators();
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private void startPlaylistLoad(long maxAgeInMilliseconds) {
    // The manager answers with PLAYLIST_LOADED when the saved file is usable within
    // maxAgeInMilliseconds, and with PLAYLIST_NOT_LOADED otherwise, which starts an expansion.
    Intent loadIntent = new Intent("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.LOAD", null, this, Audio173279_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(loadIntent);
  }
  private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
    // Empty metadata keeps the item's title and leaves no status text. Otherwise the song title is
    // added after a blank line: "Station", a line break, another line break, then "Artist - Song".
    if (metadata == null || metadata == StreamMetadata.empty()) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    } else {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      StringBuilder sb = new StringBuilder();
      // The status block has five lines: online or offline status (any non-zero online counts as
      // online), current and unique listeners, peak listeners, maximum listeners and bitrate.
      sb.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
      sb.append(newline);
      sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
      sb.append(newline);
      sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
      sb.append(newline);
      sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
      sb.append(newline);
      sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
      trackInfoShoutcast = sb.toString();
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The task and item are cleared at once, so a rotation from now on does not start the fetch
    // again. The dialog swap is posted to the handler because results may arrive off the
    // activity's thread.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          applyTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }
  private boolean differsFromLastBad(String url) {
    // A null url counts as bad, so its fetch is never started.
    boolean result = url != null && !url.equals(lastBadHtml);
    return result;
  }
  private static final String PREFS_NAME = "com.mivorio.dev640835.app634878.AudioActivity";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaylistPlaying = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // SHUFFLE keeps the current drawable and uses the active colour. SEQUENTIAL and any other
      // mode reset the shuffle icon to the inactive colour.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
        case SHUFFLE:
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon, and it
      // and ONE_TRACK end in the active colour. OFF and any other mode use the inactive colour.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
    // The active playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
    // reshuffled only when its order differs from the active one's, so a list already shuffled
    // through activePlaylist is not shuffled again.
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        activePlaylist.shuffle();
      }
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (activePlaylist == null || !audioServicePlaylist.hasSameOrder(activePlaylist))) {
        audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // commit writes synchronously, so getShuffleMode reads the new mode immediately afterwards.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String mode = shuffleMode.name();
        editor.putString(PLAYLIST_MODE_KEY, mode);
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener implicitListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by which. Dismissing the dialog any
    // other way reaches only the cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setMessage(msg)
          .setPositiveButton(android.R.string.ok, implicitListener)
          .setNegativeButton(android.R.string.cancel, implicitListener)
          .setOnCancelListener(onCancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
    // The mode goes to the service, the active playlist, the indicator and preferences. Without a
    // service or playlist, only the preference and the icon change.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (activePlaylist != null) {
      activePlaylist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String mode = repeatMode.name();
        editor.putString(REPEAT_MODE_KEY, mode);
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }
  private void startRefreshAnimation() {
    // Without a menu item, the spinner is deferred through progressWhenReady until
    // onCreateOptionsMenu runs.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }
  private void stopBlink() {
    // stopBlink does nothing until the current-time view has been found. It leaves the view
    // visible, so the next blink starts from a visible state.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  private void startBlink() {
    // Starting is not guarded the way stopBlink is. The Blinker's ticks do nothing until the
    // current-time view has been found.
    if (blinker != null) {
      blinker.start();
    }
  }
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    // progressWhenReady is cleared even without a menu item, so a deferred spinner does not start
    // later.
    progressWhenReady = false;
  }
  private void updateSeekBar() {
    // The bar is looked up again on every call. It is enabled only while the service holds this
    // playlist. Its maximum is the track duration, and the current and total time labels are
    // refreshed. While playing, the positionUpdater loop is scheduled again.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int value = audioService.getDuration();
          seekBar.setMax(value);
          // The title is taken from the service only when the title view reference is empty. That
          // is the case after onStop and after playTrack, which clears it for this reason.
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
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio173279.this.positionUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service holds this playlist. Progress set
            // by code, such as positionUpdater, does not seek again.
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // After the listener is attached, the play and pause buttons are set from whether the
        // service is playing now.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  private void setTrackTitle(String text) {
    // The text is stored before the view lookup, so a title set while the view is missing is still
    // saved and compared.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  private void resetPlaybackPosition() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The adapter is created once with this activity as all three callbacks. Later calls only
      // swap its playlist. The scroll position saved as "listIndex" by savePlaybackState is then
      // restored.
      if (adapter == null) {
        adapter = new PlaylistAdapter(this, this, this, activePlaylist, R.layout.audio_list_row_audio173279);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(activePlaylist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (autoPlayPending && activePlaylist != null && audioService != null) {
        boolean isPlaylistPlaying = activePlaylist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||: autoplay happens when the service is stopped, or when it is
        // paused on some other playlist.
        if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private void savePlaybackState() {
    if (layoutManager != null) {
      // This uses the first row that is fully visible. -1, for an empty list or a row taller than
      // the screen, is stored as 0. getPreferences is private to this activity class.
      int position0 = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position0 == -1) {
        position0 = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position0);
          if (activePlaylist != null) {
            editor.putString(PLAYER_STATE_KEY, activePlaylist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, activePlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  private void setRingtone(int position, int ringtoneType) {
    String storageState = Environment.getExternalStorageState();
    // External storage must be mounted and the index valid. Live streams are refused. A ringtone
    // also needs telephony, while notification and alarm sounds do not. SetRingtoneService gets
    // the item, the playlist folder and the type, and replies through SetRingtoneReceiver.
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (activePlaylist != null) {
        AudioItem ai = null;
        if (activePlaylist.isValidIndex(position)) {
          ai = activePlaylist.getItem(position);
        }
        if (ai != null) {
          if (ai.type.isLive()) {
            String typeString = getRingtoneLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_live_stream, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else {
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent actionIntent = new Intent(Audio173279.this, SetRingtoneService.class);
              actionIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", ai);
              actionIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
              actionIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(actionIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeString = getRingtoneLabel(ringtoneType);
      String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }
  private void playTrack(int index) {
    if (activePlaylist != null) {
      // The cursor moves before the adapter is read, and the item comes from the adapter at that
      // index. Nothing is sent without an item or a bound service.
      activePlaylist.setCurrentIndex(index);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(activePlaylist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      actionIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", index);
      startService(actionIntent);
      // Clearing the title view makes updateSeekBar take the new title from the service. If the
      // binding was lost, the same play intent is used to bind again.
      trackTitleView = null;
      if (!serviceBound) {
        bindingRequested = true;
        bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  private String getRingtoneLabel(int ringtoneType) {
    String result = null;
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
        // Only the three RingtoneManager types used by setRingtone are accepted. Any other value
        // throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }
}
