/*
 * An Android activity that lists the tracks of one playlist and offers play, pause, previous,
 * next, seek, shuffle and repeat controls over a bound AudioService. The playlist is either built
 * at once from resource arrays or, when it can be expanded, loaded or expanded by the
 * Audio173266_PlaylistManager service, which hands the result back through a static field and a
 * broadcast. Three receivers registered in onStart and removed in onStop carry playback, ringtone
 * and playlist-manager events into the UI. Shuffle and repeat choices live in shared preferences
 * and are copied into both the activity's playlist and the service's. Context menu actions set a
 * track as a ringtone, notification or alarm sound through permission flows, share it, show a
 * track info dialog or drive AudioCacheService.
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
 * The activity is its own click listener for every control button, and the PlaylistAdapter calls
 * back into it for both track clicks and context menus.
 */
public class Audio173266 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

	private static boolean initialized = true;
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The "getting info"
	 * dialog starts the lookup, and the lookup's result then opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected void onUserLeaveHint() {
		//does nothing
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, which can be swapped for a spinner. It is null before the menu is
	 * created and whenever the menu has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was still null, so that onCreateOptionsMenu
	 * can show it once the item exists. It is also kept in the saved instance state.
	 */
	private boolean progressPending;
	private boolean playlistExpandable;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private boolean needRefreshAction;
	/**
	 * When true, refreshList and onServiceConnected start track 0 and then clear the flag.
	 * onCreate sets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	private int toolbarColor;

	/**
	 * This activity's playlist. onServiceConnected can replace it with the service's own instance
	 * when both describe the same playlist, so that index and state are shared.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects. The code shown here never reads it.
	 */
	private PendingLoader pendingLoader;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Created during construction, so its posts run on the thread that built the activity.
	 * showTrackInfo and the lookup failure paths use it to reach that thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns broadcasts from the playback service into seek bar, time, title and button updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every event is dropped unless the service is playing this activity's playlist. This
			// stops another screen's playback from driving these controls.
			if (isPlayingPlaylist()) {
				final String stateChanged =
					"com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED";
				final String positionChanged =
					"com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED";
				final String trackChanged =
					"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED";
				final String nowPlayingTextChanged =
					"com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED";
				final String prepareError =
					"com.mivorio.dev640835.app634878.broadcast.ERROR";
				if (stateChanged.equals(action)) {
					String state =
						intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
					// A missing or unknown state name is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
					// Preparing a new track resets the progress and shows the pause button ahead
					// of time. It also stops any pause blinking and makes the time view visible
					// again, because the blinker may have left it hidden.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused, the blinker keeps flipping the current time view so that the
					// paused position flashes.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so the view is looked up again here before it is
						// reset to 0.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the "no track"
						// text, which is left in place.
						if (statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// The list is redrawn after every state change so that rows can show the new
					// playback state. recyclerView is assumed to have been set in onCreate.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (positionChanged.equals(action)) {
					if (seekBar != null) {
						// The position extra is in the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration(). A missing extra counts as 0.
						int position =
							intent.getIntExtra(
								"com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if (nowPlayingTextChanged.equals(action)) {
					String text =
						intent.getStringExtra(
							"com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the "no track" string. Otherwise, while the
					// service is stopped and the title does not show "no track", the text is
					// replaced by "". For example, "Song A" arriving after a stop clears the title
					// instead of showing "Song A".
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if (trackChanged.equals(action)) {
				} else if (prepareError.equals(action)) {
					// A playback error message takes the title's place. A null message leaves the
					// title as it was.
					String text =
						intent.getStringExtra(
							"com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String ringtoneSet =
				"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET";
			if (ringtoneSet.equals(action)) {
			} else {
				final String prepareError =
					"com.mivorio.dev640835.app634878.SetRingtoneService.ERROR";
				if (prepareError.equals(action)) {
				}
			}
		}
	}

	/**
	 * Handles the results of the LOAD and EXPAND requests sent to the playlist manager by
	 * loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String playlistLoaded =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String playlistNotLoaded =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			final String playlistExpanded =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			final String playlistSaved =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_SAVED";
			final String prepareError =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.ERROR";
			if (playlistLoaded.equals(action)) {
				// This is computed against the old playlist before the field is replaced. It is
				// true when the service has no playlist, or has one the same as the current one.
				// It is false when there is no service, and that also keeps the audioService
				// dereference below from running on null.
				final boolean isPlaylistPlaying =
					audioService == null ? false :
					audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist);
				// The modes saved in preferences override whatever the loaded file held, so the
				// user's last choice wins.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager passes the playlist through a static field rather than through the
				// broadcast itself. A null there leaves the activity unchanged.
				final Playlist loadedPlaylist
					= Audio173266_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded playlist, now carrying the preference modes, is sent back to the
					// manager to be saved.
					savePlaylist();

					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					// If the service was paused on this playlist, the time display starts blinking
					// again.
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if (playlistNotLoaded.equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays. That request also asks the manager to save the result.
				expandPlaylist();
			} else if (playlistExpanded.equals(action)) {
				// This follows the same steps as the loaded case, but without savePlaylist,
				// because expandPlaylist already asked for SAVE_AFTER_EXPANDING. It also hides the
				// spinner that expandPlaylist showed.
				final boolean isPlaylistPlaying =
					audioService == null ? false :
					audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist
					= Audio173266_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideProgressIndicator();
			} else if (playlistSaved.equals(action)) {
			} else if (prepareError.equals(action)) {
				// The status extra holds a PlaylistStatus constant name, which Enum.valueOf turns
				// back into the constant. Only ERROR_EXPANDING is acted on: it removes the spinner
				// so the refresh action is usable again.
				String status = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideProgressIndicator();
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
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the "no track" string.
	 */
	private String statusText;
	/**
	 * Passed to ResourceNames.getName to build the fallback share text when no track text is
	 * available.
	 */
	int sourceId = -1;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Context menu group id (1 ringtone, 2 notification, 3 alarm) waiting for a permission result,
	 * or -1 when none is pending. It is also used as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position of the track waiting to be set as a sound, or -1 when none is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of one still on screen instead
	 * of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colours. applyToolbarTheme, called from onCreate and onToolbarSwatchReady,
	 * overwrites both.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * True only between onServiceConnected and a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called. This keeps onStart and playTrack from binding a second
	 * time before the connection arrives, and makes onStop unbind even if the connection never
	 * completed.
	 */
	private boolean serviceStarted = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service object. Casting it gives direct method
			// calls instead of intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist =
					audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes the activity's playlist
				// without autoplay. This means a later play click has something to play.
				if (servicePlaylist == null
					|| servicePlaylist.size() == 0) { // doesn't have playlist yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// the service has the same playlist, use its copy
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter
						= (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A play request that waited for the connection is carried out now that the
				// service exists.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators are redrawn from preferences after connecting, because the service
			// may have changed the playlist objects.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Feature switches for the context menu and options menu. Only sharing is enabled, so
	 * onCreateContextMenu adds no ringtone, notification or alarm entries.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be visible. Its OK and cancel handlers clear it, and
	 * it is restored after recreation so the dialog can be reshown.
	 */
	boolean showingTrackInfo;

	/**
	 * Only non-empty parts are joined, with ", ". For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)". The uri follows after a space when the item says it should be
	 * shared. With no title, the uri alone is used, and an empty track text gives an empty result.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;

						if (haveAlbum) {
							title += ", " + album;
						}

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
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
				final String uri = item.uri;
				if (uri == null || uri.length() == 0) {
					title = "";
				} else {
					title = item.uri;
				}
			}
			trackInfo = title;
		}
		// Non-empty text is wrapped in the listening_to format string. An empty description stays
		// "", so callers can fall back to the source name.
		return trackInfo.length() == 0 ? "" : this.getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Contents of the track info dialog, set by showTrackInfo and restored in onCreate so a
	 * recreated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, so a lookup that was in
	 * progress is restarted after recreation.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup came back empty. isNewHtml compares
	 * against it so the same stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * Sent as the PLAYER_TYPE extra in both the play and the start intents.
	 */
	private static final int PLAYER_TYPE_AUDIO = 0;

	/**
	 * Asks the manager service to read the playlist JSON file, accepting it only if it is no older
	 * than maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent =
			new Intent(
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.LOAD",
				null, Audio173266.this,
				Audio173266_PlaylistManager.class);
		serviceIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
			"Audio173266_playlist.json");
		serviceIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Called with the outcome of a metadata lookup. The work is posted to the handler so the
	 * dialogs change on the handler's thread. The task fields are cleared at once so a cancel no
	 * longer targets the finished task.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// Identity comparison with StreamMetadata.empty() marks a lookup that
						// found nothing. In that case only the playlist title is shown and the
						// stream statistics section stays empty, which hides it.
						if (result == null || result == StreamMetadata.empty()) {
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						} else {
							String newline = System.getProperty("line.separator");
							// A song title from the stream is added below the playlist title after
							// a blank line. For example, "Radio" and "News" give "Radio", an empty
							// line, then "News".
							boolean hasTitle = result.getSongTitle().length() > 0;
							if (hasTitle) {
								trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
							} else {
								trackInfoTitle = audioItem.title;
							}
							// Five lines are built from the stream figures: online status, current
							// and unique listeners, peak listeners, maximum listeners and bitrate,
							// joined by the platform line separator.
							StringBuilder shoutcastInfo = new StringBuilder();
							shoutcastInfo.append(result.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
							shoutcastInfo.append(newline);
							shoutcastInfo.append(getString(R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners));
							shoutcastInfo.append(newline);
							shoutcastInfo.append(getString(R.string.metadata_peak_listeners,
									result.peakListeners));
							shoutcastInfo.append(newline);
							shoutcastInfo.append(getString(R.string.metadata_max_listeners,
									result.maxListeners));
							shoutcastInfo.append(newline);
							shoutcastInfo.append(getString(R.string.metadata_bitrate,
									result.bitrate));
							trackInfoShoutcast = shoutcastInfo.toString();
						}
						// Artist, album and year are always blank on this path, so onPrepareDialog
						// hides those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						// A live stream that gave no metadata is remembered, so the next info
						// request for the same URI skips the network and shows the dialog straight
						// away.
						if (audioItem.type.isLive() && (result == null || result == StreamMetadata.empty())) {
							lastBadHtml = audioItem.uri;
						}
					}
				});
		}
	}

	private boolean isNewHtml(String uri) {
		// A null URI counts as not new, so onPrepareDialog goes straight to showTrackInfo with
		// empty metadata.
		boolean isNew = (uri != null && ! uri.equals(lastBadHtml));
		return isNew;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only applies the active tint over whatever drawable is in place. The other
			// modes also reset the icon and use the inactive tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null ) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the activity's playlist right away. SEQUENTIAL only
			// changes the mode field.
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
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled only if its order differs from the activity's.
				// When both fields point to one object, the shuffle at 537 already produced the
				// same order, so that object is not shuffled twice.
				if (playlist == null
					|| !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings =
			getSharedPreferences(
				"com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Persisted under PLAYLIST_MODE in the same preferences file that loadShuffleMode
				// reads, so the choice survives restarts and is applied to newly loaded playlists.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon
			// and differ only in tint.
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode is pushed to the service first, then to the activity's playlist. Either one may
		// be missing.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings =
			getSharedPreferences(
				"com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE. loadRepeatMode reads it back when the indicator is
				// clicked and when playlists are loaded.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showPermissionDialog
		(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument. Back or
		// an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running on this activity's playlist.
		// Playback of another playlist leaves the play button visible here.
		boolean isPlaylistPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void requestSettingsPermission(int ringtoneType, int preferencesKey) {
		// The track and type are kept until the user returns from the settings screen. If the
		// dialog is declined or cancelled, both go back to -1.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = preferencesKey;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package. The result
						// arrives in onActivityResult under SETTINGS_PERMISSION_REQUEST. This path
						// runs only when canWriteSettings was false, which can happen only on API
						// 23 or later.
						Intent intent =
							new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:"
								+ "com.mivorio.dev640835.app634878"));
						startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// makes the given playlist follow the track and state of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// If the service's playlist matches the activity's current one, no index mapping
				// is needed. Otherwise the service playlist must be the same as the new one, or
				// the method returns and the service keeps its own playlist untouched.
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service index is trusted only when it is set and points at the item
					// actually playing. Otherwise the playing item is searched for in the new
					// playlist, first as an item and then by URI. For example, an item with a
					// changed title but the same URI is still found at its position.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
						|| ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							// still unknown, try by source path
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// On every path that does not return early, including when the service had no
			// playlist, the service ends up holding the new playlist with its start position
			// reset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the current
	 * playback. activity must be assigned before execute, because doInBackground reads its fields
	 * from the worker thread.
	 */
	final class CacheSyncWorker extends AsyncTask<Object, Object, Object> {
		Audio173266 activity;

		@Override
		protected Object doInBackground(Object[] p) {
			// updates all cached items from service
			boolean changed = false;
			if (activity.playlist != null
				&& activity.cacheService != null) {
				// Both settings are read once, before the loop, so one pass uses a consistent
				// view.
				final boolean cacheAvailable = CacheSettings.isCacheAvailable();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean playlistIsLoaded =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The playing item is used only when the service is on this playlist.
					// Otherwise AudioItem.empty() stands in so that no row matches.
					final AudioItem trackNowPlaying = playlistIsLoaded
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					final int size = activity.playlist.size();
					// The loop checks for cancellation on every item, so onStop's cancel(true)
					// ends a long pass early.
					for (int i = 0; i < size && ! isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.uri;
							final boolean matchesNowPlaying =
								audioItem.isSameAs(trackNowPlaying);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// An entry marked cached loses the mark when caching is
								// unavailable or its file is gone.
								if (cacheItem.cached
									&& ! (cacheAvailable && activity.cacheFileExists(url))) {
									activity.cacheService.setCached(url, false);
									changed = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// With auto download on, queued entries start downloading, except
								// for items that cannot be downloaded and live streams.
								if (downloadQueued
									&& state == CacheItem.CacheItemState.QUEUED) {
									if (audioItem.isDownloadable()
										&& ! audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING)) {
									// PLAYING or STREAMING marks on rows other than the current
									// track are reset to STOPPED.
									if (! (playlistIsLoaded && matchesNowPlaying)) {
										activity.cacheService.setState(url, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves it
							// unchanged.
							if (playlistIsLoaded && matchesNowPlaying) {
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
					// Without a bound audio service, only the stale cached marks are corrected.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && ! isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.uri;
							if (activity.cacheService.contains(url)
								&& activity.cacheService.getCacheItem(url).cached
								&& ! (cacheAvailable && activity.cacheFileExists(url))) {
								activity.cacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncWorker cacheTask;

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// As soon as the cache service binds, it is asked to load the cache file for this
			// activity.
			cacheService.requestCache("Audio173266_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Always looks the seek bar up again, because onStop clears the field. The bar is enabled only
	 * while the service plays this playlist. A position or duration of -1 is shown as "0:00".
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
				&& isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after onStop or playTrack, and that is used here as a
					// cue to refresh the title from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTimeMillis = audioService.getPosition();
					if (currentTimeMillis != -1) {
						seekBar.setProgress(currentTimeMillis);
						setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTimeMillis = audioService.getDuration();
					if (totalTimeMillis != -1) {
						setTotalTimeText(TimeFormatter.format(totalTimeMillis));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop only when playback is running.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onProgressChanged(SeekBar seekBar, int relativePosition,
							boolean fromUser) {
							// Only drags by the user seek. Progress set by code passes fromUser
							// false and is ignored. The service is asked to seek only when it
							// plays this playlist, but the time text follows the drag in any case.
							if (fromUser && audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(relativePosition);
								}
								setCurrentTimeText(TimeFormatter.format(relativePosition));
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
	 * Updates the seek bar and time once, then posts itself again after 1000 ms while the service
	 * keeps playing. The loop ends on its own once playback stops or pauses.
	 */
	private Runnable progressUpdater =
		new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTimeMillis = audioService.getPosition();
					if (currentTimeMillis != -1) {
						seekBar.setProgress(currentTimeMillis);
						setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
					} else {
						// An unknown position (-1) is passed to the bar as it is, while the text
						// shows "0:00".
						seekBar.setProgress(currentTimeMillis);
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
	 * Each run flips the current time view between visible and invisible. blinkVisible holds the
	 * state to apply on the next run.
	 */
	private Blinker blinkHelper =
		new Blinker(new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = ! blinkVisible;
					}
				}
			});

	/**
	 * Sends the activity's playlist to the manager to be written to the JSON file. Completion
	 * comes back as PLAYLIST_SAVED, on which the receiver takes no action.
	 */
	private void savePlaylist() {
		Intent serviceIntent =
			new Intent(
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.SAVE",
				null, Audio173266.this,
				Audio173266_PlaylistManager.class);
		serviceIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
			"Audio173266_playlist.json");
		// must set before starting service
		Audio173266_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}
	private boolean blinkVisible;

	private void expandPlaylist() {
		Intent intent =
			new Intent(
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio173266_PlaylistManager.class);
		// Only a shell playlist is built here: name, modes and owner class. The manager fills in
		// the tracks from the resource array ids passed below.
		final Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(Audio173266.this);
		builder.name = "Audio173266/playlist_634878_640835_173266";
		builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio173266_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio173266_track_files);
		intent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio173266_track_titles);
		intent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio173266_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio173266_track_types);
		intent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
			"Audio173266_playlist.json");
		intent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The manager broadcasts PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. Either one
		// hides the spinner shown next.
		startService(intent);
		showProgressIndicator();
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The activity's index moves even when nothing is sent later because the adapter or
			// the service is missing.
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter, not the playlist, provides the item. With no adapter yet, the click has no
		// effect on playback.
		AudioItem audioInfo = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
		if (audioInfo != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent =
				new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			intent.putExtra
				("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar pull the new now-playing
			// text from the service.
			trackTitleView = null;
			// If not yet bound, binding with the same play intent lets onServiceConnected refresh
			// the seek bar once it connects. Otherwise the seek bar is refreshed now.
			if (! serviceBound) {
				serviceStarted = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	@Override
	protected boolean isParentReachable() {
		boolean canGoToParent = parentChecker.isReachable(this, "material");
		return canGoToParent;
	}

	/**
	 * Maps a RingtoneManager type to its user-facing name for error messages. Any other value
	 * throws IllegalArgumentException, so callers pass only the three type constants.
	 */
	private String getTypeLabel(int ringtoneType) {
		final String label;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings =
			getSharedPreferences(
				"com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// With no stored value, OFF is used. A stored name that is not a RepeatMode constant
			// makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(
				settings.getString
				("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// This fallback chain (playlist, then service, then OFF) applies only when no preferences
		// object was obtained.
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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings =
			getSharedPreferences(
				"com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// This mirrors loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(
				settings.getString
				("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Writes the top fully visible row, which becomes 0 when none is fully visible, plus the
	 * playlist's state and current index, to this activity's private preferences. Nothing is
	 * written before layoutManager exists. refreshList scrolls back to listIndex.
	 */
	private void savePreferences() {
		int firstItem = 0;
		if (layoutManager != null) {
			firstItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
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
	 * The central guard used across the class. It requires a service, a playlist and the service's
	 * playlist being the same as this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Write-settings permission exists only from API 23. Earlier versions are treated as
		// always allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasCellularRadio() {
		boolean hasCellularRadio = true;
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports false.
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasCellularRadio = false;
			}
		}
		return hasCellularRadio;
	}

	private void showProgressIndicator() {
		// With the menu item present, the spinner replaces its icon. Otherwise the request is
		// remembered and onCreateOptionsMenu repeats it.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * ringtoneType here is the context menu group id (1, 2 or 3), not a RingtoneManager constant.
	 * Without storage permission it doubles as the request code, so onRequestPermissionsResult can
	 * tell which sound type was asked for.
	 */
	private void setTrackAsSound(final int ringtoneType, final int preferencesKey) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = preferencesKey;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio173266.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio173266.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else {
			// With permission already held, the group id is mapped to the RingtoneManager type and
			// the pending values are cleared straight away.
			switch (ringtoneType) {
			case 1:
				setAsRingtone(preferencesKey, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(preferencesKey, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(preferencesKey, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean cacheFileExists(String url) {
		// Without a bound cache service, or for an empty URL, the file counts as missing.
		// CacheSyncWorker would then clear the cached mark.
		return cacheService != null
			&& url != null
			&& url.length() > 0
			&& new File(cacheService.getPath(url)).exists();
	}

	private void hideProgressIndicator() {
		if (refreshItem != null) {
			// Removing the action view brings the refresh icon back. progressPending is cleared so
			// the menu does not restore the spinner later.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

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

	private void applyToolbarTheme(int theme) {
		// A theme of -1 means the active colour comes from the text colour of the toolbar_theme
		// attribute. Any other value is used directly as the colour.
		if (theme == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
			}
		} else {
			activeColor = theme;
		}
		// The inactive colour starts equal to the active one and becomes the toolbar theme's
		// secondary text colour when that theme resolves.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here. updateShuffleIndicator and
		// updateRepeatIndicator apply the active tint once a mode needs it.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Setting a sound needs external storage to be mounted. Otherwise a toast names the sound
		// type that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					// Live streams are rejected, and so are ringtones on devices with no phone
					// radio. The remaining cases go to SetRingtoneService with the item, the
					// playlist folder and the RingtoneManager type.
					if (audioItem.type.isLive()) {
						Toast
							.makeText(
								this,
								getString
								(R.string.unable_to_set_live_stream,
									getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
							.show();
					} else if (! hasCellularRadio()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast
							.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
					} else {
						Intent intent =
							new Intent(this,
								SetRingtoneService.class);
						intent.putExtra
							("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra
							("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra
							("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast
						.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast
					.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast
				.makeText(
					this,
					getString
					(R.string.unable_to_set_no_external_storage,
						getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
				.show();
		}
	}

	private void setTrackTitle(String label) {
		// statusText is stored before the view lookup, so the text survives in the saved instance
		// state even when the view is absent.
		statusText = label;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(label);
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The adapter is created on the first call only. Later calls swap in the current
				// playlist, which keeps the existing adapter and its callbacks.
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this,
						playlist,
						R.layout.audio_list_row_audio173266));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings =
				getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// Scrolls back to the row that savePreferences recorded, or to the top if none was
				// recorded.
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistLoaded =
					playlist.isSameAs(audioService.getPlaylist());
				// A pending play starts track 0 only when the service is stopped, or paused on a
				// different playlist. Otherwise the current playback is left alone.
				if (audioService.isStopped() ||
					(audioService.isPaused() && ! playlistLoaded)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SETTINGS_PERMISSION_REQUEST:
			// On return from the settings screen, the pending request is retried through
			// setTrackAsSound, which may still ask for storage permission. If access was not
			// granted, it is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent =
						new Intent
						(audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					// Without a playlist, the play request asks for index 0.
					intent.putExtra
						("com.mivorio.dev640835.app634878.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra
						("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE",
							PLAYER_TYPE_AUDIO);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go through the service.
				// Otherwise only the local index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent =
						new Intent(audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast
						.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent =
						new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast
						.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// starting from the saved mode rather than the indicator's look.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the track position.
		// onContextItemSelected decodes both. The header falls back to a generic title when the
		// item is null.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackInfo = playlist.getItem(position);
			if (trackInfo != null) {
				menu.setHeaderTitle(trackInfo.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track position, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// If settings cannot be written yet, the system settings screen is shown first.
				// onActivityResult then continues into setTrackAsSound.
				if (canWriteSettings()) {
					setTrackAsSound(1, itemId);
				} else {
					requestSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(2, itemId);
				} else {
					requestSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(3, itemId);
				} else {
					requestSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String message = describeTrack(audioItem);
						// When the track gives no text, the share message names the source
						// instead.
						if (message.length() == 0) {
							message = getString(R.string.listening_to, ResourceNames.getName(this, sourceId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast
							.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast
						.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Only the target item is stored here. onPrepareDialog for the progress dialog
					// starts the actual lookup.
					gettingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				// Downloads are not offered for live streams or items that cannot be downloaded.
				// Group 11 downloads with autoplay and group 12 without. Both fall back to a
				// DOWNLOAD intent when the cache service is not bound.
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
			playTrack(itemId);
			break;
		case 15:
			playTrack(itemId);
			break;
		case 16:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed;
				// On the playing track, "restart" seeks to 0 and clears the saved progress. On any
				// other track it only clears the saved progress, and only with a cache service.
				// The list is redrawn when something changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deleting goes through the bound cache service, or through a DELETE intent
					// when it is not bound.
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above reports the item as consumed, even when nothing happened.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio173266_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is inflated into the stub with NO_ID, so the inflated view keeps
			// its own id. That is why onToolbarSwatchReady can find R.id.music_controls
			// afterwards.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean getInfo = false;
		boolean haveSavedInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing, or a lookup that was in progress, makes onCreate load the
			// playlist file with a max age of 0 instead of the longer limit.
			getInfo = showingTrackInfo;
			if (gettingTrackItem != null) {
				getInfo = true;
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
			haveSavedInfo = true;
		}

		refreshPending = false;
		// If the manager is not already busy, an expandable playlist is loaded from its file,
		// accepting files up to 86,400,000 ms (24 hours) old. Any other playlist is built directly
		// from the resource arrays and shown at once.
		if (! Audio173266_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio173266_track_types,
					R.array.Audio173266_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				if (! showingTrackInfo && ! getInfo) {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.name = "Audio173266/playlist_634878_640835_173266";
				builder = builder.withResources(this, R.array.Audio173266_track_files,
						R.array.Audio173266_track_titles,
						R.array.Audio173266_track_descriptions,
						R.array.Audio173266_track_types);
				builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, only the flags are rebuilt, unless restored state already
			// holds them. The result arrives later through the receiver that onStart registers.
			if (! haveSavedInfo) {
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio173266_track_types,
						R.array.Audio173266_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio173266_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, adLayout);
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes the first colours come from the toolbar theme until a swatch is reported.
		applyToolbarTheme(-1);
	}
	private int lastRotation = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
			// time the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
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
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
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
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflator, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running lookup is cancelled so that it cannot post dialogs into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			handled = true;
			String message = "";
			// The share text comes from the service's now-playing text, not counting the "no
			// track" text, plus the URI for shareable items. Without a loaded service track, it
			// comes from the playlist's current item.
			if (audioService != null
				&& audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
					&& ! trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ResourceNames.getName(this, sourceId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent =
					new Intent(audioService.getStopAction(),
						null, Audio173266.this,
						audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so that refreshList can restore it after the
			// rebuilt playlist arrives.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
		// The menu's shuffle entries change modes without a toast and leave handled false, so the
		// base class also receives the item.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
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
		case R.id.goto_current_track:
			Toast
				.makeText
				(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			handled = true;
			break;
		}
		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream statistics, description) is shown with its
			// heading and divider only when its text is non-empty. Otherwise all three views are
			// hidden.
			if (showingTrackInfo
				&& trackInfoView != null) {
				TextView trackInfo =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfo != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfo.setText(trackInfoTitle);
					} else {
						trackInfo.setText(getString
							(R.string.track_has_no_title));
					}
				}

				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistInfo =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistInfo != null) {
						artistInfo.setText(trackInfoArtist);
						artistInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistInfo != null) {
						artistInfo.setVisibility(View.GONE);
					}
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumInfo =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumInfo != null) {
						albumInfo.setText(trackInfoAlbum);
						albumInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumInfo != null) {
						albumInfo.setVisibility(View.GONE);
					}
				}

				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearInfo =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
					&& trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearInfo != null) {
						yearInfo.setText(trackInfoYear);
						yearInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearInfo != null) {
						yearInfo.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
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

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionInfo =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionInfo != null) {
						descriptionInfo.setText(trackInfoDescription);
						descriptionInfo.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is restored in a posted runnable so it runs after the new
							// text has been laid out.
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
					if (descriptionInfo != null) {
						descriptionInfo.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			if (gettingTrackItem != null) {
				final AudioItem audioItem = gettingTrackItem;
				// Live items are queried with MetadataTask unless this URI last returned no
				// metadata. Stored items use AssetInfoTask for bundled assets and RemoteInfoTask
				// otherwise, and all of them report back to showTrackInfo through callbacks.
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						gettingTrackItem = audioItem;
						TrackInfoCallback callback =
							new TrackInfoCallback(this, audioItem);
						MetadataTask task =
							new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = audioItem;
					RemoteTrackInfoCallback callback =
						new RemoteTrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String source = audioItem.uri;
							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "music" and URI "a.mp3" open "music/a.mp3".
							String inputPath = playlist != null ? playlist.folder : null;
							if (inputPath != null && ! "".equals(inputPath)) {
								source = inputPath + "/" + source;
							}
							task.execute(getAssets().openFd(source));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							final Handler handler = this.handler;
							if (handler != null) {
								handler.post(new TrackInfoFailedRunnable
									(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// A progress dialog reshown without a target item posts NoTrackInfoRunnable.
				final Handler handler = this.handler;
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// The submenu entry matching the saved mode is checked each time the menu opens.
				Playlist.ShuffleMode mode = loadShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId;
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
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatModeMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request codes 1 to 3 are the group ids passed through from setTrackAsSound. A grant sets
		// the pending track as the matching sound type. Pending values are cleared afterwards in
		// every case.
		case 1:
			if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex,
					RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the activity catches up with the manager. After an expansion
		// it expands again, and after a save it reloads the file with the 24-hour limit.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio173266_PlaylistManager.getStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing. Otherwise it
		// is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// These keys must match those read back in onCreate.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action only when neither a binding nor a bind request exists.
		// Without this, each onStart would add a connection.
		if (! serviceBound && ! serviceStarted) {
			serviceStarted = true;
			Intent intent =
				new Intent("com.mivorio.dev640835.app634878.audio.action.START",
					null, Audio173266.this,
					AudioService.class);
			intent.putExtra
				("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(intent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// resets the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			final String stateChanged =
				"com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED";
			final String positionChanged =
				"com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED";
			final String trackChanged =
				"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED";
			final String nowPlayingTextChanged =
				"com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String prepareError =
				"com.mivorio.dev640835.app634878.broadcast.ERROR";
			IntentFilter audioFilter = new IntentFilter(stateChanged);
			audioFilter.addAction(nowPlayingTextChanged);
			audioFilter.addAction(positionChanged);
			audioFilter.addAction(trackChanged);
			audioFilter.addAction(prepareError);
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
					audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final String ringtoneSet =
				"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET";
			final String prepareError =
				"com.mivorio.dev640835.app634878.SetRingtoneService.ERROR";
			IntentFilter ringtoneFilter = new IntentFilter(ringtoneSet);
			ringtoneFilter.addAction(prepareError);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final String playlistLoaded =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String playlistNotLoaded =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			final String playlistSaved =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_SAVED";
			final String playlistExpanded =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			final String prepareError =
				"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.ERROR";
			IntentFilter loaderFilter = new IntentFilter(playlistLoaded);
			loaderFilter.addAction(playlistNotLoaded);
			loaderFilter.addAction(playlistSaved);
			loaderFilter.addAction(playlistExpanded);
			loaderFilter.addAction(prepareError);
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, loaderFilter);
			}
		}
		// The seek bar reflects the service at once if it was already bound. Otherwise
		// onServiceConnected repeats this step.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when the manager is not already saving or expanding,
		// so a write is not started over one in progress.
		if (playlistExpandable
			&& ! Audio173266_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also happens when only a bind request was made. Both flags are reset so the
		// next onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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
		// Cached views are dropped, so the next updates look them up again.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int theme) {
		// A swatch of -1 leaves the controls background as it is. The theme value is still passed
		// on, where -1 means the colours come from the toolbar theme.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(theme);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Both fields are null whenever the receiver is not registered. onStart and onStop rely on
	 * that.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
}
