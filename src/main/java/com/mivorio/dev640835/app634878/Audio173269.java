/*
 * Shows a list of audio tracks with transport controls, leaving playback to a bound AudioService
 * and per-track download state to AudioCacheService. The playlist is built directly from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist handed on to the audio service.
 * AudioServiceReceiver broadcasts and the one-second seekUpdater loop keep the seek bar, times,
 * title and play/pause buttons current while the service plays this list. Shuffle and repeat modes
 * persist in shared preferences and are copied to both playlists. onStart binds and registers what
 * onStop unbinds and unregisters.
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

import com.mivorio.dev640835.app634878.AudioService.PlaybackState;
import com.mivorio.dev640835.app634878.CacheItem.CacheItemState;
import com.mivorio.dev640835.app634878.Playlist.RepeatMode;
import com.mivorio.dev640835.app634878.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and, through the PlaylistAdapter
 * interfaces, as the handler for row clicks and the builder of each row's context menu;
 * refreshTrackList passes this instance to the adapter for both roles.
 */
public class Audio173269 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about this activity with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set true when the activity hands out a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Flipped on every tick of progressBlinker; its value decides whether the current-time label
	 * is shown or hidden on the next tick, which makes the label blink while paused.
	 */
	private boolean blinkVisible = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag is kept across
	 * recreation under "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item, so startProgressIndicator then has
	 * no item to put the spinner on.
	 */
	private boolean needRefresh;
	/**
	 * When true, a connected service or a refreshed track list starts track 0; both places reset
	 * it to false after acting, and onCreate clears it on each creation.
	 */
	private boolean refreshPending;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Starts at -1 and is passed to ResourceNames.getName to build the fallback share text when no
	 * track title can be formed.
	 */
	int streamId = -1;
	private PendingLoader cacheCallback;
	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and playlist row carried between the
	 * permission dialogs, onActivityResult and onRequestPermissionsResult; -1 in either means no
	 * request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Overwritten in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast kept for showToast, so a new message sets the text of the same toast instead
	 * of making another one.
	 */
	private Toast toast = null;
	/**
	 * The view fields below are looked up lazily and cached; trackTitleView is set back to null in
	 * playTrack and onStop so that the next updateSeekBar call rewrites the title from the
	 * service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * iconColor paints the buttons, title and times and marks an active shuffle or repeat mode;
	 * tintColor is the secondary color used for inactive indicators. applyTheme recomputes both.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText, kept even if the title view is missing so it survives
	 * in the saved instance state and can be compared with the no_track string.
	 */
	private String statusText;
	/**
	 * serviceBinding is raised before bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false and onStop unbinds when either is true, so a
	 * bind still in flight is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Feature switches read by onCreateContextMenu to add entries and by onContextItemSelected to
	 * act on them; a selection in a switched-off group does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Inflated once in onCreateDialog for the track info dialog and read afterwards by
	 * onPrepareDialog to fill it and by onSaveInstanceState to capture the description scroll
	 * offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo and saved and restored under
	 * "TrackInfo..." keys so a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched: set before DIALOG_GET_METADATA is shown, read by
	 * onPrepareDialog to start the fetch, and cleared when results arrive or the fetch is
	 * cancelled. It is saved as a parcelable so a fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream that gave no metadata; isNewHtml compares against it so the same
	 * stream is not queried again. volatile makes each write visible to any thread that reads it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo and the dialog-removal paths use it to do UI work there.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStatusTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private int rotation = -1;
	/**
	 * On connect, the service playlist decides the outcome: a service with no playlist or an empty
	 * one is given this list without starting playback; a service already holding the same list is
	 * kept and its instance replaces the local one, so both share one current index and state; a
	 * service playing another list is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Cast the reference returned from the service binder
			// to the service class to use its public methods.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			// Update UI state from service state.
			serviceBound = true;
			updateSeekBar();
			// A paused service means the current time should blink, so the blinker is started as
			// soon as the connection is known.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set service to the current playlist.
					// Prepare without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance instead of keeping a copy means later index
					// changes made by the service show in this list, and the adapter is pointed at
					// the same object.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = 
						(PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that asked for playback before the service was connected is carried
				// out here, now that playTrack has a service to send to.
				if (Audio173269.this.refreshPending) {
					Audio173269.this.playTrack(0);
					Audio173269.this.refreshPending = false;
				}
			}
			updateModeIcons();
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
		// to null.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is asked to load its state from a named data file; on
	 * disconnect cacheCallback is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Cast the reference returned from the service binder
			// to the service class to use its public methods.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio173269_cache.dat");
		}
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheCallback = null;
		}
	};
	/**
	 * The blinker runs this runnable repeatedly; each run shows the current-time label if it was
	 * hidden and hides it if shown, and does nothing before that view has been looked up.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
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
	
	/**
	 * For example, title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)".
	 * A shareable item then gets " " and its URL appended. With no title, only the URL is used,
	 * with no extras. A non-empty text is wrapped in the listening_to text; an empty one, as for
	 * a null item, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		if (item != null)
		{
			trackTitle = item.title;
			if (trackTitle == null || trackTitle.length() <= 0)
			{
				trackTitle = "";
			    if (item.uri != null && item.uri.length() > 0) { 
					trackTitle = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only the fields present are joined with ", " inside the parentheses; for example
				// an empty artist, album "B" and year "2001" give "Song (B, 2001)", and no fields
				// at all add no parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.isShareable()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
		}
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Stores the request before anything else so the dialog callbacks and
	 * onRequestPermissionsResult can find the type and row later. requestType doubles as the
	 * permission request code, so codes 1, 2 and 3 come back to onRequestPermissionsResult as
	 * ringtone, notification and alarm.
	 */
	private void checkStoragePermission(int requestType, int itemIndex)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal the reason is shown first; the positive button then
			// requests the permission with the stored pendingPermissionRequest, while cancel or
			// dismissal clears the pending request so no later result acts on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String pendingProvider = getString(R.string.file_save_permission_request);
				showPermissionDialog(pendingProvider,
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialogInterface, int i) {
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio173269.this, 
										new String[]{ 
											Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialogInterface) {
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
						}
					});
			} else {
				// No explanation needed, so the system prompt is shown at once; the answer arrives
				// in onRequestPermissionsResult, which sets the sound and clears the pending
				// fields.
				ActivityCompat.requestPermissions(
					this, 
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					requestType);
			}
		}
		else
		{
			// Permission already held, so the sound is set at once; a type outside 1 to 3 does
			// nothing, and the pending fields are cleared in every case.
			switch (requestType)
			{
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}
	
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * along as an extra; the receiver registered in onStart reacts to the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, the latter starting an expand.
     */
    private void startLoadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent(
			"com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.LOAD",
			null,
			this,
			Audio173269_PlaylistManager.class
			);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
			"Audio173269_playlist.json"
			);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliSecs
			);
		startService(loadIntent);
	}
	
    /**
     * Clears the fetch fields first so the cancel listener and onSaveInstanceState no longer see a
     * fetch in progress, then posts the UI work to the main-thread handler, since the task
     * listener that calls this may not be on it.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					// Drops the progress dialog.
					removeDialog(DIALOG_GET_METADATA);
					// With metadata the title becomes the item title plus the song title after a
					// blank line, for example "Radio", two line separators, "Tune"; the same local
					// variable is then reused to build the shoutcast block of status, listeners,
					// peak, maximum and bitrate lines.
					if (metadata != null && metadata != StreamMetadata.empty()) { 
						String trackInfoTitle = item.title;
						String delimiter = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += delimiter + delimiter 
								+ metadata.getSongTitle();
						}
						Audio173269.this.trackInfoTitle = trackInfoTitle;
						trackInfoTitle = "";
						if (metadata.online != 0) {
							trackInfoTitle += getString(
								R.string.metadata_status_online);
						} else {
							trackInfoTitle += getString(
								R.string.metadata_status_offline);
						}
						trackInfoTitle += delimiter + getString(
							R.string.metadata_current_listeners, 
							metadata.currentListeners, metadata.uniqueListeners) + delimiter;
						trackInfoTitle += getString(
							R.string.metadata_peak_listeners, 
							metadata.peakListeners) + delimiter;
						trackInfoTitle += getString(
							R.string.metadata_max_listeners, 
							metadata.maxListeners) + delimiter;
						trackInfoTitle += getString(
							R.string.metadata_bitrate, 
							metadata.bitrate);
						Audio173269.this.trackInfoShoutcast = trackInfoTitle;
					} else {
						Audio173269.this.trackInfoTitle = item.title;
						Audio173269.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied on every path, so onPrepareDialog hides
					// those three sections for any item shown through here.
					Audio173269.this.trackInfoArtist = "";
					Audio173269.this.trackInfoAlbum = "";
					Audio173269.this.trackInfoYear = "";
					Audio173269.this.trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave nothing is remembered, so the next request for the
					// same URI skips the fetch and shows the dialog with empty metadata straight
					// away.
					if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		} 
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the button argument; the
	 * cancel listener covers back or outside taps, which call neither button.
	 */
	private void showPermissionDialog(
		String permissionRequest, 
		DialogInterface.OnClickListener onOkClickListener, 
		DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(permissionRequest)
			.setPositiveButton(android.R.string.ok, onOkClickListener)
			.setNegativeButton(android.R.string.cancel, onOkClickListener)
			.setOnCancelListener(onCancelListener)
			.create();
		dialog.show();
	}
	
	/**
	 * The pause button shows only when playback is on and the service is playing this very
	 * playlist; if the service plays another list, this screen shows the play button even though
	 * audio is running.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		boolean playThis = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) { 
			if (playThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * A null URI counts as not new, so onPrepareDialog shows empty metadata for it instead of
     * starting a fetch.
     */
    private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Unlike the storage permission, write-settings access is granted on a system settings screen,
	 * so the positive button opens that screen for this package and the flow resumes in
	 * onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestType, final int itemIndex)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionIndex = itemIndex;
		String pendingProvider = getString(
			R.string.write_settings_permission_request);
		showPermissionDialog(pendingProvider, new DialogInterface.OnClickListener() 
		{
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionRequest = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
						permissionRequest.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
						startActivityForResult(permissionRequest, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}
	
	// Hands the loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist(); 
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// When the service list does not match the current local playlist, the new list
				// must be the same list as the service's or the service is left untouched. If the
				// service's index no longer points at its current item, the item is looked up in
				// the new list, first as an item and then by URI; for example a track at service
				// index 4 that sits at 7 in the reloaded list gives index 7.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 
						|| !AudioItem.areSame(
							servicePlaylist.getItem(index), 
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = 
							(currentItem != null) 
								? newPlaylist.indexOf(currentItem) 
								: -1;
						if (index == -1 
							&& currentItem != null) 
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					// An index of -1 or beyond the new list is not applied, so the new list keeps
					// whatever current index it already had.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, so rows and saved
				// state agree with what the service is doing; the service then receives the new
				// list even if it had none.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Null or empty messages are dropped without showing anything.
	 */
	private void showToast(String msgString) {
		if (msgString != null && msgString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
			}
			if (toast != null) {
				toast.setText(msgString);
				toast.show();
			}
		}
	}
	
	/**
	 * A swatchColor of -1 means no toolbar swatch: iconColor then comes from the text color of the
	 * toolbar theme, and stays as it was if that theme attribute does not resolve. tintColor is
	 * derived from iconColor by the theme's secondary text color. Shuffle and repeat indicators
	 * get tintColor here; updateShuffleIcon and updateRepeatIcon switch an active mode to
	 * iconColor.
	 */
	private void applyTheme(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int pendingThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (pendingThemeRes != 0) {
				iconColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemeContext(this, pendingThemeRes));
			}
		}
		else
		{			
			iconColor = swatchColor;
		}
		tintColor = iconColor;
		int pendingThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (pendingThemeRes != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemeContext(this, pendingThemeRes), 
				iconColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(iconColor);
		}
	}
	
	/**
	 * Checks run in order: mounted external storage, a playlist, a valid row, a non-live item, and
	 * for the ringtone type a phone-capable device; each failure shows its own message. On a
	 * device without telephony a notification or alarm sound is still set, but a ringtone shows
	 * the Wi-Fi message.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						String msg = getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The work is done by SetRingtoneService, which gets the item, the
						// playlist folder and the sound type; its RINGTONE_SET and ERROR
						// broadcasts arrive at SetRingtoneReceiver.
						Intent ringtone = new Intent(this, SetRingtoneService.class);
						ringtone.putExtra(
							"com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", 
							item);
						ringtone.putExtra(
							"com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", 
							playlist.folder);
						ringtone.putExtra(
							"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", 
							type);
						startService(ringtone);	
					}
					else
					{
						Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * The local current index is set even when nothing else can happen. With a connected service
	 * the playlist is handed over without auto-play, then a play intent with the row index is sent
	 * through startService so the service keeps running after the activity unbinds. If
	 * audioService is set but the connection was lost, the service is bound again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = 
			(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playItem = null;
		if (playlistAdapter != null) {
			playItem = (AudioItem)playlistAdapter.getItem(index);
		}
		if (playItem != null && audioService != null) {
			if (audioService != null) {
				// Set service to the current playlist.
				// Prepare without starting playback.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
				playIntent.putExtra(
					"com.mivorio.dev640835.app634878.extra.TRACK_INDEX", 
					index);
				startService(playIntent);
				// Dropping the cached title view makes the next updateSeekBar set the title from
				// the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, serviceConnection, 
						Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
	 * throws IllegalArgumentException, so a new sound type needs a case here as well.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Publishes an empty playlist shell, with the stored shuffle and repeat modes and this class
	 * as owner, through the manager's static setter before the EXPAND intent is sent, since the
	 * intent carries only resource ids and the file name. The manager is told to save after
	 * expanding; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started here.
	 */
	private void startPlaylistExpand()
	{
		final String playlistFileName = "Audio173269_playlist.json";
		Intent loadIntent = new Intent(
			"com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio173269_PlaylistManager.class
			);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173269/playlist_634878_640835_173269";
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expanderPlaylist = expander.build();
		Audio173269_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio173269_track_files);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio173269_track_titles);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio173269_track_descriptions);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio173269_track_types);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", 
			playlistFileName);
		loadIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		startService(loadIntent);
		startProgressIndicator();
	}
	
	private void setTrackTitleText(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * The first call creates the adapter with this activity as row click listener and context menu
	 * builder; later calls just give it the current playlist. The list then scrolls to the row
	 * saved by savePosition, or row 0 if none was saved.
	 */
	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				final int playlistRowRes = R.layout.audio_list_row_audio173269;
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, playlistRowRes));
			}
			else
			{
				PlaylistAdapter playlistAdapter = 
					(PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					 layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different list; for example a service paused on this same list stays paused. The
			// flag is cleared whether or not playback starts.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isSameList = (audioService != null) 
					? playlist.isSameAs(audioService.getPlaylist()) 
					: false;
				boolean needPlay = (audioService != null) 
					? (audioService.isStopped() 
						|| (audioService.isPaused() && !isSameList))
					: false;
				if (needPlay) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * The mode is stored by name in a preferences file shared across audio screens, defaulting to
	 * OFF; the fallback to the playlist, then the service, then OFF is reached only when
	 * getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences settings = this.getSharedPreferences(
			"com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		RepeatMode repeatMode = null;
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences settings = this.getSharedPreferences(
			"com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		ShuffleMode shuffleMode = null;
		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString(
				"PLAYLIST_MODE", 
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, so refreshTrackList can scroll back
	 * to it; these preferences are private to this activity. The playback state and current track
	 * are stored alongside it. commit writes synchronously, so the values are on disk before the
	 * method returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int adapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (adapterIndex == RecyclerView.NO_POSITION) {
				adapterIndex = 0;
			}
			SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", adapterIndex);
					if (playlist != null) {
						editor.putString("playerState", 
							playlist.playbackState.name());
						editor.putInt("currentTrack", 
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null 
			&& playlist != null 
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Before Android 6.0 (API 23) the write-settings permission needs no runtime grant, so true is
	 * returned there.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this)
			: true;
	}
	
	/**
	 * A missing TelephonyManager is treated as phone-capable; only a phone type of NONE, as on a
	 * device without a cellular radio, reports false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		return (telephony == null) 
			? true 
			: (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The spinner can only replace the refresh item once the options menu exists; until then the
	 * request is parked in progressPending for onCreateOptionsMenu.
	 */
	private void startProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, 
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	private void stopProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}
	
	/**
	 * Looks the seek bar up on every call, since onStop sets it to null. The bar is enabled only
	 * while the service plays this list; a position or duration of -1 is shown as "0:00". While
	 * playing, seekUpdater is scheduled to run after 1000 ms and reschedules itself. The listener
	 * seeks only for user drags and only while this list is playing, but updates the time label
	 * for any drag.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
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
					// Update progress bar every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public final void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) 
						{
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(
									TimeFormatter.format(progress));
							}
						}
						public final void onStartTrackingTouch(SeekBar seekBar) { 
						}
						public final void onStopTrackingTouch(SeekBar seekBar) { 
						}
					});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager reads the playlist from its static field rather than from the intent, so
	 * setCurrentPlaylist must run before the SAVE intent is sent.
	 */
	private void savePlaylistFile() {
		final String playlistFileName = "Audio173269_playlist.json";
		Intent saveIntent = new Intent(
			"com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.SAVE",
			null,
			this,
			Audio173269_PlaylistManager.class
			);
		saveIntent.putExtra(
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
			playlistFileName
			);
		Audio173269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
    /**
     * Only SHUFFLE gets the highlight color and keeps whatever drawable the button already shows;
     * every other mode resets the shuffle drawable and uses the dimmer tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) { 
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local list, shuffling it when turned on, then on the service's list;
	 * that one is shuffled only when hasSameOrder says its order differs from the local list's, or
	 * when there is no local list. The icon, the "PLAYLIST_MODE" preference and an optional toast
	 * follow.
	 */
	private void applyShuffleMode(ShuffleMode shuffleMode, String toastMessage) 
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? 
			audioService.getPlaylist() 
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shuffleService = (playlist != null) ? 
					!servicePlaylist.hasSameOrder(playlist) 
					: true;
				if (shuffleService) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = this.getSharedPreferences(
			"com.mivorio.dev640835.app634878.AudioActivity", 
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
    /**
     * OFF and unknown modes show the plain repeat drawable in tintColor; ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS keeps the plain one, both in iconColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The service gets the mode first so playback follows it at once, then the local list, the
	 * icon and the "REPEAT_MODE" preference; an empty or null message shows no toast.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) 
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = this.getSharedPreferences(
			"com.mivorio.dev640835.app634878.AudioActivity", 
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) { 
			showToast(toastMessage);
		}
	}
	
	/**
	 * Both modes are read from preferences rather than from a playlist, so the icons show the
	 * stored choice even before a playlist or service exists.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Reads the service position, updates bar and label, and reposts itself after 1000 ms while
	 * the service reports playing; when playback stops the loop ends until updateSeekBar schedules
	 * it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						// No song playing.
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update every second.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Asks the shared static checker whether this activity's parent screen can be reached, using
	 * the "material" key.
	 */
	@Override
	protected boolean isParentReachable() { 
		return parentChecker.isReachable(
			Audio173269.this, "material"); 
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * REQUEST_WRITE_SETTINGS returns from the system settings screen; the result is decided by
	 * checking canWriteSettings again rather than by resultCode, and a granted access moves on to
	 * the storage permission step for the stored request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
				{
					checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	/**
	 * Play hands the playlist to the service and starts at the local current index, or 0 without a
	 * playlist. Previous and next go to the service only while it plays this list; otherwise they
	 * just move the local cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and
	 * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Set service to the current playlist.
					// Prepare and start playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(
						audioService.getPlayAction(), 
						null, 
						this, 
						audioService.getClass());
					playIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", 
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 
						0);
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(
						audioService.getPreviousAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
						audioService.getNextAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
    public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Each entry carries its action as the group id and the row index as the item id, which is how
	 * onContextItemSelected gets both back. Track info needs a non-null item, and the ringtone
	 * entry is offered only on devices with a phone.
	 */
	@Override
    public final void onCreateContextMenu(ContextMenu menu, int selectedIndex) {
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_TRACK_INFO, 
					selectedIndex, 
					0, 
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) { 
				if (hasPhoneService()) {
					menu.add(AUDIO_CONTEXT_RINGTONE, 
						selectedIndex, 
						0, 
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND, 
					selectedIndex, 
					0, 
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_CONTEXT_ALARM_SOUND, 
					selectedIndex, 
					0, 
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_CONTEXT_SHARE, 
					selectedIndex, 
					0, 
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 has no row and goes to the superclass. Known groups return true and unknown
	 * groups go to the superclass. The three sound entries use request types 1, 2 and 3 and ask
	 * for write-settings access first, then storage access.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int optionId = item.getGroupId();
			switch (optionId) {
				// The fetch is not started here: pendingItem is stored and the progress dialog
				// shown, and onPrepareDialog starts the matching task when it prepares that
				// dialog.
				case AUDIO_CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							// Show track info when dialog is prepared.
							pendingItem = selectedItem;
							showDialog(DIALOG_GET_METADATA);
						}
					}
					break;
				case AUDIO_CONTEXT_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings())
						{
							checkStoragePermission(1, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				case AUDIO_CONTEXT_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings())
						{
							checkStoragePermission(2, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case AUDIO_CONTEXT_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings())
						{
							checkStoragePermission(3, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				case AUDIO_CONTEXT_SHARE:
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemIndex);
							if (selectedItem != null) {
								String trackTitle = buildNowPlayingText(selectedItem);
								if (trackTitle.length() == 0) {
									trackTitle = getString(R.string.listening_to, 
										ResourceNames.getName(this, streamId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, trackTitle);
							} else {
								Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				case AUDIO_CONTEXT_PLAY_TRACK:
				{
					playTrack(itemIndex);
					break;
				}
				// Live or non-downloadable items are skipped. A connected cache service is called
				// directly; otherwise an intent with the URI and auto-play flag starts
				// AudioCacheService, and isReplace goes only through the direct call.
				case AUDIO_CONTEXT_DOWNLOAD_ONLY:
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null 
							&& selectedItem.isDownloadable() 
							&& !selectedItem.type.isLive())
						{
							// Request to download but stay stopped.
							boolean autoPlay = false;
							boolean isReplace = false;
							if (cacheService != null) {
								// Make request to cache service.
								cacheService.download(selectedItem.uri, 
									isReplace, 
									autoPlay);
							}
							else
							{
								// Send to cache service.
								Intent cacheIntent = new Intent(
									"com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								cacheIntent.putExtra(
									"com.mivorio.dev640835.app634878.extra.FROM_URI", 
									selectedItem.uri);
								cacheIntent.putExtra(
									"com.mivorio.dev640835.app634878.extra.AUTOPLAY",
									autoPlay);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null 
							&& selectedItem.isDownloadable() 
							&& !selectedItem.type.isLive())
						{
							// Request to download and play.
							boolean autoPlay = true;
							boolean isReplace = false;
							if (cacheService != null) {
								// Make request to cache service.
								cacheService.download(selectedItem.uri, 
									isReplace, 
									autoPlay);
							}
							else
							{
								// Send to cache service.
								Intent cacheIntent = new Intent(
									"com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								cacheIntent.putExtra(
									"com.mivorio.dev640835.app634878.extra.FROM_URI", 
									selectedItem.uri);
								cacheIntent.putExtra(
									"com.mivorio.dev640835.app634878.extra.AUTOPLAY",
									autoPlay);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case AUDIO_CONTEXT_STOP_DOWNLOAD:
				{
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case AUDIO_CONTEXT_DELETE_DOWNLOAD:
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(selectedItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent(
									"com.mivorio.dev640835.app634878.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								cacheIntent.putExtra(
									"com.mivorio.dev640835.app634878.extra.FROM_URI", 
									selectedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case AUDIO_CONTEXT_PLAY_ONLY:
				{
					playTrack(itemIndex);
					break;
				}
				// Pause and stop act only when this row is the current one of the list the service
				// is playing; a request on any other row does nothing.
				case AUDIO_CONTEXT_PAUSE:
				{
					if (audioService != null) {
						boolean isTrackPlaying = false;
						if (playlist != null) {
							isTrackPlaying = playlist.isSameAs(
								audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(itemIndex);
						}
						if (isTrackPlaying) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIt = new Intent(
								audioService.getPauseAction(), 
								null, 
								this, 
								audioService.getClass());
							startService(pauseIt);
						}
					}
					break;
				}
				case AUDIO_CONTEXT_STOP:
				{
					if (audioService != null) {
						boolean isTrackPlayable = false;
						if (playlist != null) {
							isTrackPlayable = playlist.isSameAs(
								audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(itemIndex);
						}
						if (isTrackPlayable) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIt = new Intent(
								audioService.getStopAction(), 
								null, 
								this, 
								audioService.getClass());
							startService(stopIt);
						}
					}
					break;
				}
				// For the current row the service seeks to 0; for any row the cached playback
				// progress is reset to 0 when the cache service is connected, and the rows are
				// redrawn only when something changed.
				case AUDIO_CONTEXT_STOP_AND_REWIND:
				{
					if (audioService != null && playlist != null) {
						boolean isTrackStoppable = playlist.isSameAs(
								audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(itemIndex);
						boolean listChanged = false;
						if (isTrackStoppable) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(
									playlist.getUri(itemIndex), 
									0);
							}
							listChanged = true;
						}
						else
						{
							if (cacheService != null) {
								cacheService.setProgress(
									playlist.getUri(itemIndex), 
									0);
								listChanged = true;
							}
						}
						if (listChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Inflates the controls into the stub, wires the buttons and list, restores saved fields, then
	 * picks the playlist source. setInflatedId(View.NO_ID) lets the inflated view keep the id from
	 * its own layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio173269_activity_title);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean wasShowingTrackInfo;
		boolean wasGettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress when the activity was destroyed counts as showing track
			// info, so it also affects the age limit chosen below.
			wasGettingTrackInfo = (pendingItem != null);
			if (wasGettingTrackInfo) {
				wasShowingTrackInfo = true;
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
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
			wasGettingTrackInfo = false;
		}
		refreshPending = false;
		// If the manager is idle, an expandable playlist is loaded from its saved file with a
		// one-day age limit (24 * 60 * 60 * 1000 = 86,400,000 ms), or a limit of 0 when track info
		// was showing or loading; other playlists are built from the resource arrays and shown at
		// once.
		if (!Audio173269_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio173269_track_types, 
				R.array.Audio173269_track_files); 
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = (!wasShowingTrackInfo && !wasGettingTrackInfo)
					? (24 * 60 * 60 * 1000)
					: 0;
				startLoadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = 
					new Playlist.PlaylistExpander(this);
				expander.name = "Audio173269/playlist_634878_640835_173269";
				expander = expander.withResources(this, 
					R.array.Audio173269_track_files, 
					R.array.Audio173269_track_titles, 
					R.array.Audio173269_track_descriptions, 
					R.array.Audio173269_track_types);
				expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// The manager is already busy, so its broadcast will supply the playlist; a fresh
			// start only works out whether the list is expandable, and an expand in progress shows
			// the spinner.
			if (savedInstanceState == null) {
				// Check if playlist is expandable.
				needRefresh = playlistExpandable = 
					Playlist.isExpandable(this, 
						R.array.Audio173269_track_types, 
						R.array.Audio173269_track_files);
			}
			boolean isLoading = Audio173269_PlaylistManager.isExpanding(this);
			if (isLoading) {
				startProgressIndicator();
			}
		}
		// Hardware volume keys on this screen change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAd = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, contentAd);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 means no swatch yet, so theme colors are used until onToolbarSwatchReady provides
		// one.
		applyTheme(-1);
	}
	
	/**
	 * Managed dialogs are created once per id and prepared again on each showDialog;
	 * DIALOG_GET_METADATA is removed after every use so it is built anew, while the track info
	 * dialog is kept and refilled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case Audio173269.DIALOG_GET_METADATA: 
				ProgressDialog metadataDialog = new ProgressDialog(this);
				dialog = metadataDialog;
				metadataDialog.setMessage(getString(R.string.getting_track_info));
				metadataDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch only when one is running, and
				// then drops the dialog so it is created again next time.
				metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) { 
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_METADATA);
						}
					}
				});
				break;
			case Audio173269.DIALOG_TRACK_INFO: 
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialogInterface, int i) {
							// Both closing paths clear showingTrackInfo, so onSaveInstanceState no
							// longer records the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
    /**
     * The share item is forced into the action bar with its icon, or removed when shareMenuVisible
     * is false. The refresh item is kept only when needRefresh is set, and a spinner requested
     * before this point is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
			MenuItem rateItem = menu.findItem(R.id.share);
			if (rateItem != null) {
				rateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (rateItem != null) {
					rateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					rateItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}  
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) { 
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId())
		{
			// The share text comes from the service's now-playing text unless it equals the
			// no_track string, plus the current item's URI when shareable; without a service track
			// the local current item is used, and the stream name from streamId is the last
			// fallback.
			case R.id.share:
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(
							getString(R.string.no_track)))
						{
							trackTitle = getString(R.string.listening_to, 
								trackName);
						}
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isShareable()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = buildNowPlayingText(
						playlist.getCurrentItem());
				}
				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, ResourceNames.getName(this, streamId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(share);
				handled = true;
				break;
			
			// The scroll position is saved first so refreshTrackList can return to the same row
			// once the expanded list arrives.
			case R.id.refresh:
				savePosition();
				startPlaylistExpand();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			
			// The shuffle choices return false after applying the mode, so the item is also passed
			// on to the superclass.
			case R.id.shuffle_mode_on:
				applyShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat choices count as handled only when a playlist exists; without one the mode is
			// not changed and the item goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
			    Toast.makeText(this, R.string.no_current_track, 
			    	Toast.LENGTH_LONG).show();
				handled = true;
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
		savePosition();
		retainingConfig = false;
	}
	
	/**
	 * For track info each section's heading, divider line and text are shown only when its field
	 * has text; an empty title falls back to the track_has_no_title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) 
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The restore is posted so it runs after the description has been laid
						// out; scrolling before layout has no content height to scroll through.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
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
		else if (id == DIALOG_GET_METADATA)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
							public final void onResult(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						MetadataTask task = new MetadataTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					} else { 
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public final void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, new StreamMetadata(info));
						}
					};
					if (item.isAsset())
					{
						// Assets live under the playlist folder when one is set; for example
						// folder "music" and URI "a.mp3" open "music/a.mp3".
						String url = item.uri;
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try {
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor fd = getAssets().openFd(url);
							task.execute(fd);
						} catch (IOException ex) {
							// An asset that cannot be opened ends the fetch; the dialog removal is
							// posted so it runs after the dialog currently being prepared has been
							// shown.
							ex.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_GET_METADATA);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} 
			else
			{
				// No pending item, as after a recreation without a fetch in progress, so the
				// progress dialog is dismissed instead of waiting forever.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(DIALOG_GET_METADATA);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entry that matches each stored mode every time the menu is about to show,
	 * so it reflects changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu menuList = menuItem.getSubMenu();
			if (menuList != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem itemToCheck = menuList.findItem(
					(shuffleMode == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu menuList = menuItem.getSubMenu();
			if (menuList != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
				 		menuId = R.id.repeat_mode_off;
				 		break;
				}
				MenuItem itemToCheck = menuList.findItem(menuId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty grantResults array, as for an interrupted request, is treated as a refusal. The
	 * pending fields are cleared for every request code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, 
		String[] permissions, 
		int[] grantResults) {
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionIndex, 
						RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionIndex, 
						RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Coming back to an expandable list resumes ads and rereads the playlist: an EXPANDED status
	 * expands again and a SAVED status loads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = 
				Audio173269_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startLoadPlaylist(/* MaxAge */ 24 * 60 * 60 * 1000);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the ones read in onCreate. The description scroll offset is captured only
	 * while the track info dialog is showing and its view exists; otherwise the last stored value
	 * is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * serviceBinding blocks a second bind while the first is still in flight. Each receiver is
	 * registered only while its field is null, and onStop unregisters it and sets it back to null,
	 * so each start/stop pair registers it once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
				"com.mivorio.dev640835.app634878.audio.action.START", 
				null, 
				this, 
				AudioService.class);
			startIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 
				0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receivers
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = 
				new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = 
				new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = 
				new IntentFilter("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding it. Unbinding and
	 * unregistering here pair with the binding and registering in onStart; the cached title view
	 * and seek bar are dropped so the next start looks them up and refills them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist
		if (playlistExpandable) {
			if (!Audio173269_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		// Unbind services and detach receivers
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopProgressIndicator();
	}

	/**
	 * A real swatch also paints the controls bar background; themeColor may still be -1, in which
	 * case applyTheme falls back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout music_controls = 
				(LinearLayout)this.findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(themeColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() { 
		setContentView(R.layout.audio_main); 
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * broadcasts about another list leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			boolean isPlaying = isPlayingThisPlaylist();
			if (isPlaying) {
				// Preparing and Playing show the pause button and a steady time label; Stopped
				// resets the bar, shows play and blanks the title unless it already reads
				// no_track; Paused shows play and starts the blinking time label. Rows are redrawn
				// afterwards so row state changes show.
				if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) 
				{
					// A missing or unknown state name is ignored.
					String stateString = intent.getStringExtra(
						"com.mivorio.dev640835.app634878.extra.STATE");
					PlaybackState playbackState = PlaybackState.fromName(stateString);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) 
					{
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							// force progress to visible
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && 
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null) {
						int seekPos = intent.getIntExtra(
							"com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra(
						"com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; when the service is stopped and
					// the title is not already no_track, the text is blanked instead, matching
					// what the Stopped state does.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Stopped 
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitleText(text);	
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra(
						"com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			}
			else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * The need to hand the list to the service is worked out before the local playlist is
	 * replaced: true when the service has no list or holds the same list as the old local one.
	 * Because it starts false, it is true only with a service, so audioService is not null when it
	 * is used.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				boolean needRebindService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					needRebindService = (servicePlaylist == null) 
						? true 
						: servicePlaylist.isSameAs(playlist);
				}
				// The stored modes override those saved with the loaded list, so the last choice
				// made on this screen wins.
				RepeatMode repeatModeToSet = getRepeatMode();
				ShuffleMode shuffleModeToSet = getShuffleMode();
				Playlist managerPlaylist = Audio173269_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatModeToSet;
					playlist.shuffleMode = shuffleModeToSet;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					savePlaylistFile();
					if (needRebindService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED, except the manager already saved the list
				// after expanding, and the spinner started by startPlaylistExpand is stopped
				// whether or not a playlist came back.
				boolean needRebindService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					needRebindService = (servicePlaylist == null) 
						? true 
						: servicePlaylist.isSameAs(playlist);
				}
				RepeatMode repeatModeToSet = getRepeatMode();
				ShuffleMode shuffleModeToSet = getShuffleMode();
				Playlist managerPlaylist = Audio173269_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatModeToSet;
					playlist.shuffleMode = shuffleModeToSet;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					if (needRebindService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopProgressIndicator();
			}
			else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives by enum name; only ERROR_EXPANDING has an effect here, ending
				// the spinner.
				String stateString = intent.getStringExtra(
					"com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
				if (stateString != null)
				{
					PlaylistStatus status = 
						PlaylistStatus.valueOf(stateString);
					switch (status) 
					{
						case ERROR_EXPANDING:
							stopProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

/**
 * Reconciles the cache service's entries for each playlist track with the files on disk and with
 * what the audio service is playing, off the main thread. activity must be assigned before
 * execute, since doInBackground reads it without a null check.
 */
final class CacheStatusTask extends AsyncTask {
	Audio173269 activity;

	@Override
	protected final Object doInBackground(Object[] value) {
		boolean hasChanges = false;
		if (activity.playlist != null && activity.cacheService != null) {
			// When isCacheAvailable is false no file check is made, fileExists stays false, and
			// every cached entry is marked uncached.
			boolean deleteUnused = CacheSettings.isCacheAvailable();
			boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean matches = activity.playlist.isSameAs(
					activity.audioService.getPlaylist());
				// When the service plays another list, an empty item stands in for the current
				// track; matches is false in that case, so no row is marked playing below.
				AudioItem trackItem = matches 
					? activity.audioService.getCurrentItem() 
					: AudioItem.empty();
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uriString = item.uri;
						boolean matchesCurrent = item.isSameAs(
							trackItem);
						if (activity.cacheService.contains(uriString)) {
							CacheItem cacheItem = activity.cacheService
								.getCacheItem(uriString);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (deleteUnused) {
									if (activity.cacheService != null 
										&& uriString != null 
										&& uriString.length() > 0) 
									{
										File cachedFile = new File(
											activity.cacheService
												.getPath(uriString));
										if (cachedFile.exists()) {
											fileExists = true;
										}
									}
								}
								if (!fileExists) {
									activity.cacheService.setCached(
										uriString, false);
									hasChanges = true;
								}
							}
							CacheItemState cacheState = cacheItem.state;
							// Queued entries are downloaded without auto-play when automatic
							// downloads are on; entries marked playing or streaming that are not
							// the service's current track are set back to STOPPED.
							if (allowDownloads 
								&& cacheState == CacheItemState.QUEUED) 
							{
								if (item.isDownloadable() && !item.type.isLive()) {
									// Request to cache but stay stopped.
									boolean autoPlay = false;
									boolean isReplace = false;
									activity.cacheService.download(item.uri, 
										isReplace, 
										autoPlay);
								}
							}
							else if (cacheState == CacheItemState.PLAYING 
								|| cacheState == CacheItemState.STREAMING)
							{
								if (!matches 
									|| !matchesCurrent)
								{
									activity.cacheService.setState(
										uriString, 
										CacheItemState.STOPPED);
									hasChanges = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves its entry as it was.
						if (matches 
							&& matchesCurrent)
						{
							if (activity.audioService.isPlaying()) 
							{
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(
										uriString, 
										CacheItemState.STREAMING);
								} else {
									activity.cacheService.setState(
										uriString, 
										CacheItemState.PLAYING);
								}
								hasChanges = true;
							}
							else if (activity.audioService.isPaused()) 
							{
								activity.cacheService.setState(
									uriString, 
									CacheItemState.PAUSED);
								hasChanges = true;
							}
						}
					}
				}
			} else {
				// Without an audio service only the cached-file check runs; download and playback
				// states are left alone.
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uriString = item.uri;
						if (activity.cacheService.contains(uriString)) {
							CacheItem cacheItem = activity.cacheService
								.getCacheItem(uriString);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (deleteUnused) {
									if (activity.cacheService != null 
										&& uriString != null 
										&& uriString.length() > 0) 
									{
										File cachedFile = new File(
											activity.cacheService
												.getPath(uriString));
										if (cachedFile.exists()) {
											fileExists = true;
										}
									}
								}
								if (!fileExists) {
									activity.cacheService.setCached(
										uriString, false);
									hasChanges = true;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
		}
		return new Boolean(hasChanges);
	}

	@Override
	protected final void onCancelled() { 
	}

	/**
	 * Rows are redrawn only when the task was not cancelled and at least one cache entry changed.
	 */
	@Override
	protected final void onPostExecute(Object result) {
		boolean hasChanges = ((Boolean)result).booleanValue();
		if (!isCancelled() && hasChanges) {
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; REQUEST_WRITE_SETTINGS (50) is kept apart from
	 * the permission request codes 1 to 3 that onRequestPermissionsResult uses.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_METADATA = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu group ids.
	private static final int AUDIO_CONTEXT_RINGTONE = 1;
	/**
	 * Each value must be distinct because onContextItemSelected switches on the group id; the row
	 * index travels separately as the item id.
	 */
	private static final int AUDIO_CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_SHARE = 4;
	private static final int AUDIO_CONTEXT_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_DOWNLOAD_ONLY = 12;
	private static final int AUDIO_CONTEXT_STOP_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_PLAY_TRACK = 14;
	private static final int AUDIO_CONTEXT_PLAY_ONLY = 15;
	private static final int AUDIO_CONTEXT_PAUSE = 16;
	private static final int AUDIO_CONTEXT_STOP = 17;
	private static final int AUDIO_CONTEXT_STOP_AND_REWIND = 18;
	private static final int AUDIO_CONTEXT_DELETE_DOWNLOAD = 19;
}
