/*
 * Runs a playlist screen for an audio player. It lists tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors the service's
 * state in a control bar with play/pause, previous/next, shuffle/repeat and a seek bar. The
 * playlist is either built straight from string-array resources or, when those resources mark it
 * expandable, loaded or expanded by Audio173283_PlaylistManager, which answers through broadcasts
 * that PlaylistManagerReceiver handles. onStart binds the audio service and registers three
 * receivers, and onStop reverses these steps, so most methods null-check the service and view
 * fields before use. Shuffle and repeat modes are kept in one shared-preferences file and pushed
 * into both the local playlist and the service's playlist.
 */
package com.mivorio.dev640835.app634878;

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

/**
 * Acts as the click listener for the control-bar buttons. It also acts as PlaylistAdapter's
 * row-click and context-menu callback, so the adapter calls onItemClick and onCreateContextMenu
 * below with a row position.
 */
public class Audio173283 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Group ids for the track context menu. onCreateContextMenu adds each entry with one of these
	 * groups and the row position as its item id, and onContextItemSelected switches on the group
	 * to choose the action. The ringtone, notification and alarm groups also serve as permission
	 * request codes, which are later mapped to RingtoneManager types.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1,
			CONTEXT_MENU_SET_NOTIFICATION = 2,
			CONTEXT_MENU_SET_ALARM = 3,
			CONTEXT_MENU_SHARE = 4,
			CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Sent as the PLAYER_TYPE extra when the play button starts playback.
	 */
	private static final int PLAYER_TYPE_STREAM = 0;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingLoader pendingCacheCallback;

	/**
	 * -1 means no request is pending. pendingPermissionRequest holds the type code 1, 2 or 3 and
	 * pendingPermissionTrack holds the row position. Both survive the trip to the write-settings
	 * screen or the storage permission prompt, and are read back in onActivityResult or
	 * onRequestPermissionsResult.
	 */
	private int pendingPermissionRequest = -1,
			pendingPermissionTrack = -1,
			toolbarColor,
			themeColor,
			themeTint;

	int trackInfoScrollY;
	int accentColor = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceStarted is set as soon as a bind is issued, so a second onStart does not bind again
	 * before the connection callback arrives. showProgressOnReady records a refresh-progress
	 * request made before the options menu exists. refreshPending makes the first track play once
	 * both the playlist and the service are present.
	 */
	private boolean serviceBound,
			serviceStarted,
			shareMenuEnabled,
			playlistExpandable,
			needRefreshAction,
			showProgressOnReady,
			refreshPending,
			blinkOn,
			cacheBound;

	/**
	 * Created in the constructor, so it posts to the thread that builds the activity. Task
	 * callbacks use it to run dialog changes there.
	 */
	private final Handler handler;
	/**
	 * Each run reposts itself one second later while the service reports playing, so the loop ends
	 * by itself on pause or stop.
	 */
	private Runnable progressUpdater;
	private Blinker blinkTimer;

	/**
	 * Text for the track info dialog (id 2). It is filled by the info-task callbacks or
	 * showTrackInfo, and saved and restored across recreation. A null or empty field hides that
	 * section of the dialog.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * URI of the last live stream whose metadata came back empty or null. isNewHtml skips a second
	 * fetch for that same URI, and the value is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private static boolean sInitialized = true;
	/**
	 * Shared by all instances and queried by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Display rotation captured in onCreate. It stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	private boolean retainingConfig;
	/**
	 * trackInfoTask is the running fetch for the info dialog, which the progress dialog's cancel
	 * and onDestroy can abort. pendingTrackItem is the item whose info is being fetched and is
	 * saved as a Parcelable so recreation can restart the fetch. showingTrackInfo tells
	 * onPrepareDialog and onSaveInstanceState that dialog 2 is open.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;

	private String statusText;
	/**
	 * These flags gate both which context-menu entries are added and whether a selected entry is
	 * acted on. With these defaults, only share is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * A single Toast is reused so that a new message replaces the text of one already showing
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, refreshes the seek bar and starts the
		// blink if the service is paused on this playlist. If the service already holds a
		// non-empty playlist matching ours, the activity adopts the service's instance so both
		// share one current index. If the service holds no playlist or an empty one, it is given
		// ours. In both cases autoplay is switched off and the start position reset, so connecting
		// never starts playback by itself.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if(isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if(playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if(svcPlaylist != null && svcPlaylist.size() != 0)
				{
					// A different non-empty playlist in the service is left untouched, so the
					// service keeps playing its own list while this screen shows another.
					if(playlist.isSameAs(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Plays the first track when a refresh asked for it before the service was
				// connected, then clears the request so it fires once.
				if(refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleAndRepeat();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. The audioService reference stays until onDestroy, so null
			// checks on it alone do not show whether the service is bound.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Asks the cache service to open this screen's own cache file as soon as the binding
			// is made.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio173283_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheCallback = null;
		}
	};

	public Audio173283()
	{
		// applyThemeColors in onCreate replaces both theme colors.
		themeColor = -536870913;
		themeTint = -536870913;
		serviceBound = false;
		serviceStarted = false;
		shareMenuEnabled = true;
		progressUpdater = new Runnable()
		{
			public final void run()
			{
				if(audioService != null && seekBar != null)
				{
					// getPosition returns milliseconds, or -1 when there is no position. That
					// value is passed to the bar unchanged, while the label shows 0:00.
					int nPosMsecs = audioService.getPosition();
					if(nPosMsecs != -1)
					{
						seekBar.setProgress(nPosMsecs);
						setCurrentTimeText(TimeFormatter.format(nPosMsecs));
					}
					else
					{
						seekBar.setProgress(nPosMsecs);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		};

		handler = new Handler();
		// toggles the current time display while playback is paused
		blinkTimer = new Blinker(new Runnable()
		{
			public void run()
			{
				if(currentTimeView != null)
				{
					if(blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});

		shareAllowed = true;
	}

	/**
	 * Routes control-bar clicks by view id. Play hands the playlist to the service and starts it
	 * at the playlist's current index, or at 0 when there is no playlist. Pause and stop only send
	 * their actions when the service reference exists. Previous and next go to the service only
	 * while it is playing this playlist; otherwise they move the local current index and redraw
	 * the list so the highlighted row follows.
	 */
	public void onClick(View v)
	{
		if(v != null) {
			int id = v.getId();

			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNo = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackNo);
					intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if(id == R.id.stop) {
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					// Duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and confirms the new mode with a toast.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming each new mode.
				Playlist.RepeatMode nMode = getRepeatMode();
				switch(nMode) {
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

	/**
	 * The item id carries the row position and the group id carries the action. An id of -1 and
	 * unknown groups go to the superclass. For ringtone, notification and alarm, write-settings
	 * access is checked first. When granted, the request goes on to the storage permission check
	 * in handlePermissionRequest; otherwise handleWriteSettingsPermission sends the user to the
	 * system settings screen. Each path keeps the group number as the request code.
	 */
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean result = false;
		int trackNo = item.getItemId();

		if(trackNo != -1)
		{
			result = true;
			int groupId = item.getGroupId();
			switch(groupId)
			{
				case CONTEXT_MENU_SET_RINGTONE:
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
							handlePermissionRequest(1, trackNo);
						else
							handleWriteSettingsPermission(1, trackNo);
					}
					break;

				case CONTEXT_MENU_SET_NOTIFICATION:
					if(notificationAllowed)
					{
						if(canWriteSettings())
							handlePermissionRequest(2, trackNo);
						else
							handleWriteSettingsPermission(2, trackNo);
					}
					break;

				case CONTEXT_MENU_SET_ALARM:
					if(alarmAllowed)
					{
						if(canWriteSettings())
							handlePermissionRequest(3, trackNo);
						else
							handleWriteSettingsPermission(3, trackNo);
					}
					break;

				case CONTEXT_MENU_SHARE:
					if(shareAllowed)
					{
						Intent shareIntent = null;
						// The share text comes from buildNowPlayingText. When that returns empty,
						// it falls back to listening_to filled with ResourceNames.getName for
						// accentColor.
						if(playlist != null)
						{
							AudioItem item2 = playlist.getItem(trackNo);
							if(item2 != null)
							{
								String trackDescription = buildNowPlayingText(item2);
								if(trackDescription.length() == 0)
									trackDescription = getString(R.string.listening_to, ResourceNames.getName(this, accentColor));
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, 1).show();
						}
						if(shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case CONTEXT_MENU_TRACK_INFO:
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackNo);
						if(item2 != null)
						{
							// Only the item is stored here. Showing progress dialog 3 makes
							// onPrepareDialog start the actual fetch, and the result later
							// replaces it with dialog 2.
							pendingTrackItem = item2;
							showDialog(3);
						}
					}
					break;

				// Queues a download with the last flag true, the same as the AUTOPLAY extra in the
				// fallback intent. Live or non-downloadable items are skipped. Without a bound
				// cache service, the same request is sent as a DOWNLOAD intent that starts the
				// service.
				case 11:
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackNo);
						if(item2 != null && item2.isDownloadable() && !item2.type.isLive())
						{
							String uri = item2.uri;
							if(cacheService != null)
							{
								cacheService.download(uri, false, true);
							}
							else
							{
								Intent startIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", uri);
								startIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
								startService(startIntent);
							}
						}
					}
					break;

				// Same as group 11 but with autoplay false.
				case 12:
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackNo);
						if(item2 != null && item2.isDownloadable() && !item2.type.isLive())
						{
							String uri = item2.uri;
							if(cacheService != null)
							{
								cacheService.download(uri, false, false);
							}
							else
							{
								Intent startIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", uri);
								startIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13:
					if(playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(trackNo);
						if(item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;

				case 14: {
					playTrackAt(trackNo);
					break;
				}
				case 15: {
					playTrackAt(trackNo);
					break;
				}
				// Pauses only when the service is on this playlist and the row is its current
				// track, so choosing pause on another row does nothing.
				case 16: {
					boolean makeChanges = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo));
					if(makeChanges)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: {
					boolean makeChanges = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo));
					if(makeChanges)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Rewinds the row's saved progress to 0. If the row is the track now loaded in the
				// service, playback also seeks to 0. Without a cache service and with another row,
				// nothing changes and the list is not redrawn.
				case 18: {
					if(audioService != null && playlist != null)
					{
						boolean listChanged = false;
						boolean makeChanges = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo));
						if(makeChanges)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								String uri = playlist.getUri(trackNo);
								cacheService.setProgress(uri, 0);
							}
							listChanged = true;
						}
						else if(cacheService != null)
						{
							listChanged = true;
							String uri = playlist.getUri(trackNo);
							cacheService.setProgress(uri, 0);
						}
						if(listChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Removes the row's cached copy, either directly or through a DELETE intent when
				// the cache service is not bound.
				case 19: {
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackNo);
						if(item2 != null)
						{
							String uri = item2.uri;
							if(cacheService != null)
							{
								cacheService.deleteCached(uri);
							}
							else
							{
								Intent startIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", uri);
								startService(startIntent);
							}
						}
					}
					break;
				}

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons, sets up the list and restores
	 * dialog and status state. It then picks a playlist source. When the manager is not already
	 * loading, an expandable playlist is requested from its saved file, and a fixed one is built
	 * from resource arrays and shown at once. While the manager is busy, the playlist arrives
	 * later through PlaylistManagerReceiver.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio173283_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id its root already has.
			musicControlsStub.setInflatedId(-1);
			if(musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingTrackInfoPreviously;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress or the info dialog was open at save time. It
			// selects the zero max age below.
			showingTrackInfoPreviously = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfoPreviously = false;
		}
		refreshPending = false;
		if(!Audio173283_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio173283_track_types, R.array.Audio173283_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Passes a max age of 0 when a track info dialog was open or pending, and 86400000
				// ms (24 hours) otherwise.
				startPlaylistLoad(showingTrackInfo || showingTrackInfoPreviously ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173283/playlist_634878_640835_173283";
				Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Audio173283_track_files, R.array.Audio173283_track_titles, R.array.Audio173283_track_descriptions, R.array.Audio173283_track_types);
				expander2.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = getRepeatMode();
				expander2.ownerClassName = getClass().getName();
				// The built playlist carries the stored shuffle and repeat modes and this class's
				// name as owner.
				playlist = expander2.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the expandable and refresh flags come from the bundle, so they are
			// recomputed only on a fresh start.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio173283_track_types, R.array.Audio173283_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio173283_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, adContainer);
		// "window" is Context.WINDOW_SERVICE.
		WindowManager windowManager = (WindowManager)getSystemService("window");
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if(defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
		// -1 means no accent color yet, so colors are taken from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info; its OK button or a cancel clears showingTrackInfo so the dialog
	 * is not reopened after recreation. Dialog 3 is the indeterminate progress shown while info is
	 * fetched; cancelling it aborts the running task and removes the dialog, so onPrepareDialog
	 * runs again on the next request.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if(itemShare != null)
			{
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always stays on the toolbar.
				itemShare.setShowAsAction(2);
				if(itemShare != null)
				{
					itemShare.setShowAsAction(2);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. If progress was requested before
		// the menu existed, it is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(showProgressOnReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the fetch keeps its callback from touching dialogs of a destroyed activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if(blinkTimer != null)
			blinkTimer.stop();
		audioService = null;
	}

	/**
	 * Share text prefers what the service is playing: listening_to around its now-playing text,
	 * unless that text is empty or equals no_track, plus the item's URI when it is shareable.
	 * Without a service track, the playlist's current item is described instead. An empty result
	 * falls back to the app-name form.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch(item.getItemId()) {
			case R.id.share: {
				String trackDescription = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						trackDescription = getString(R.string.listening_to, title);
					AudioItem currentAudio = audioService.getCurrentItem();
					if(currentAudio != null && currentAudio.isShareable()) {
						if(trackDescription.length() > 0)
							trackDescription += " ";
						trackDescription += currentAudio.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentAudio2 = playlist.getCurrentItem();
					trackDescription = buildNowPlayingText(currentAudio2);
				}
				if(trackDescription.length() == 0)
					trackDescription = getString(R.string.listening_to, ResourceNames.getName(this, accentColor));

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;
			}
			// The scroll position is saved first, because expanding replaces the adapter's
			// playlist and refreshList scrolls back to the saved index.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				result = true;
				break;
			}
			// result stays false for both shuffle ids, so the superclass also receives them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, 1).show();
				result = true;
				break;
			}
		}
		if(!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Stores the list position and playback state on every pause so refreshList can scroll back
	 * after recreation.
	 */
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Runs each time showDialog is called. For dialog 2, each section (artist, album, year,
	 * shoutcast, description) shows its heading, line and text only when its value is non-empty,
	 * and hides all three otherwise. For dialog 3, the fetch starts: live items use MetadataTask,
	 * assets use AssetInfoTask and other items use RemoteInfoTask.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				// divider1 is reused for each section's heading view; only the line views get
				// their own variables.
				View divider1 = null,
						divider2 = null,
						divider3 = null,
						divider4 = null,
						divider5 = null,
						divider6 = null;
				TextView tv;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				divider1 = trackInfoView.findViewById(R.id.artist_heading);
				divider2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(divider1 != null)
						divider1.setVisibility(View.VISIBLE);
					if(divider2 != null)
						divider2.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(divider1 != null)
						divider1.setVisibility(View.GONE);
					if(divider2 != null)
						divider2.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				divider1 = trackInfoView.findViewById(R.id.album_heading);
				divider3 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(divider1 != null)
						divider1.setVisibility(View.VISIBLE);
					if(divider3 != null)
						divider3.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(divider1 != null)
						divider1.setVisibility(View.GONE);
					if(divider3 != null)
						divider3.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				divider1 = trackInfoView.findViewById(R.id.year_heading);
				divider4 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(divider1 != null)
						divider1.setVisibility(View.VISIBLE);
					if(divider4 != null)
						divider4.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(divider1 != null)
						divider1.setVisibility(View.GONE);
					if(divider4 != null)
						divider4.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider5 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(divider1 != null)
						divider1.setVisibility(View.VISIBLE);
					if(divider5 != null)
						divider5.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(divider1 != null)
						divider1.setVisibility(View.GONE);
					if(divider5 != null)
						divider5.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				divider1 = trackInfoView.findViewById(R.id.description_heading);
				divider6 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(divider1 != null)
						divider1.setVisibility(View.VISIBLE);
					if(divider6 != null)
						divider6.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Posted so that scrollTo runs after the new text has been laid out and
						// the view has height to scroll into; this restores the saved scroll
						// offset after rotation.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null)
							scroll.post(new Runnable() {
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(divider1 != null)
						divider1.setVisibility(View.GONE);
					if(divider6 != null)
						divider6.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			if(id == 3)
			{
				final AudioItem item = pendingTrackItem;
				if(item != null)
				{
					if(item.type.isLive())
					{
						// A URI whose metadata last came back empty is not fetched again, and the
						// dialog opens at once with empty metadata.
						if(isNewHtml(item.uri))
						{
							pendingTrackItem = item;
							MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
								public void onResult(StreamMetadata result)
								{
									showTrackInfo(item, result);
								}
							};
							MetadataTask metadataTask = new MetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						// The callback only copies fields. The dialog swap is posted to handler so
						// it runs on the activity's thread, and the scroll is reset for the new
						// content.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(TrackInfo result)
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								trackInfoTitle = result.title;
								trackInfoArtist = result.artist;
								trackInfoAlbum = result.album;
								trackInfoYear = result.year;
								trackInfoDescription = result.description;
								if(handler != null)
								{
									handler.post(new Runnable() {
										public void run()
										{
											removeDialog(3);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if(item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String file = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = file;
								// Assets sit under the playlist folder: folder "audio" and URI
								// "a.mp3" open "audio/a.mp3". A null or empty folder uses the URI
								// as the whole path.
								if(folder != null && !"".equals(folder))
									path = folder + "/" + file;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch(IOException e)
							{
								// openFd throws for a missing asset, among other cases. The
								// pending fields are cleared and the URI is shown in a toast.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null)
								{
									final AudioItem trackItem = item;
									handler.post(new Runnable() {
										public void run()
										{
											Toast.makeText(Audio173283.this, trackItem.uri, 1).show();
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// No pending item, as after recreation without a saved one, so only a toast is
					// shown.
					if(handler != null)
					{
						handler.post(new Runnable() {
							public void run()
							{
								Toast.makeText(Audio173283.this, getString(R.string.track_has_no_title), 1).show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Ticks the submenu entry that matches the stored shuffle mode and the entry that matches the
	 * stored repeat mode, so the menu reflects the preferences every time it opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				int nId = R.id.shuffle_mode_on;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					nId = R.id.shuffle_mode_off;
				MenuItem item2 = subMenu.findItem(nId);
				if(item2 != null)
					item2.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				int nId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
					case OFF:
						nId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						nId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						nId = R.id.repeat_mode_all;
						break;

					default:
						nId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(nId);
				if(item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the storage permission requests from handlePermissionRequest; only
	 * the first result is read because each request names one permission. The pending fields are
	 * reset afterwards in every case, whether granted, denied or an unrelated code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists re-read the manager's stored status. EXPANDED triggers a fresh
	 * expansion, and SAVED reloads the file with a max age of 3600000 × 24 = 86400000 ms, which is
	 * one day.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio173283_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED)
				startPlaylistLoad(3600000L * 24L);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The info dialog's scroll offset is read from the
	 * live view only while that dialog is open; otherwise the last stored offset is written.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart()
	{
		super.onStart();
		// The play mode is re-read from preferences on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if(!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent audioIntent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
			// Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if needed.
			// serviceStarted is set before the bind so that another onStart before the callback
			// does not bind twice.
			bindService(audioIntent, audioServiceConnection, 1);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * Hands the playlist to the manager for saving unless a save is already running. It cancels
	 * the cache sync, unbinds the service and unregisters every receiver. Clearing trackTitleView
	 * makes the next updateSeekBar write the now-playing title again, and clearing seekBar forces
	 * code that checks the field to look the view up again.
	 */
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio173283_PlaylistManager.isSaving(this))
			savePlaylistToFile();
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceStarted)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A primary color of -1 leaves the control bar as it is. The accent goes to applyThemeColors,
	 * where -1 means the toolbar theme's text color.
	 */
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
	{
		if(colorPrimary != -1)
		{
			toolbarColor = colorPrimary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(colorAccent);
	}

	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position >= 0)
			playTrackAt(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id, which onContextItemSelected reads back.
		// The ringtone entry also needs a phone radio, because setAsRingtone refuses ringtones
		// without one.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen. Its outcome is read from
	 * canWriteSettings rather than resultCode. When access was granted, the stored request
	 * continues to the storage permission step; otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					handlePermissionRequest(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private String buildNowPlayingText(AudioItem currentAudio)
	{
		String status = "";
		if(currentAudio != null) {
			// The result is wrapped in listening_to, or empty for an empty text. Title "Song",
			// artist "Ann" and album "Live" give "Song (Ann, Live)". A missing title falls back to
			// the URI.
			status = currentAudio.title;
			if(status != null && status.length() > 0) {
				String artist = currentAudio.artist;
				String album = currentAudio.album;
				String year = currentAudio.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Artist "Ann" with year "1999" gives "Song (Ann, 1999)". Album "Live" alone gives
				// "Song (Live)", and year alone gives "Song (1999)". With none of the three set,
				// no brackets are added.
				if(hasArtist || hasAlbum || hasYear) {
					status += " (";
					if(hasArtist) {
						status += artist;
						if(hasAlbum)
							status += ", " + album;
						if(hasYear)
							status += ", " + year;
					} else if(hasAlbum) {
						status += album;
						if(hasYear)
							status += ", " + year;
					} else if(hasYear) {
						status += year;
					}
					status += ")";
				}
				// Shareable items get their URI after a space, so the text becomes "Song (Ann) "
				// followed by the URI.
				if(currentAudio.isShareable()) {
					if(status.length() > 0)
						status += " ";
					status += currentAudio.uri;
				}
			} else {
				// With an empty title, the URI alone is the text, and the shareable check is not
				// applied.
				String fileName = currentAudio.uri;
				if(fileName != null && fileName.length() > 0)
					status = currentAudio.uri;
				else
					status = "";
			}
		} else {
			status = "";
		}
		if(status.length() == 0)
			return "";
		String formatString = getString(R.string.listening_to, status);
		return formatString;
	}

	/**
	 * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, which
	 * Settings.System.canWrite reports. Earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Records the pending pair, then checks storage access. Without access, it either explains
	 * first through a confirm dialog whose OK requests the permission, or requests it directly;
	 * either way the request code is reused as the permission request code. With access, the sound
	 * is set at once and the pending pair is cleared, since no callback will arrive.
	 */
	private void handlePermissionRequest(int requestCode, int pendingIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = pendingIndex;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							// Any button other than OK, including a neutral one, lands on the
							// negative branch and drops the pending request.
							default:
								// fall through

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio173283.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1: {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The manager receives an empty-shaped playlist carrying the name, modes and owner through its
	 * static setter before the EXPAND intent starts, plus the resource ids to fill it from. It
	 * saves to the same file that startPlaylistLoad reads. The result arrives as
	 * PLAYLIST_EXPANDED, which hides the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173283_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173283/playlist_634878_640835_173283";
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio173283_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173283_track_files);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173283_track_titles);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173283_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173283_track_types);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173283_" + "playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Opens MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult
	 * matches. Cancel or back clears the pending pair so that a later result does not act on it.
	 */
	private void handleWriteSettingsPermission(int requestCode, int pendingIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = pendingIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					default:
						// fall through

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						String packageName = "com.mivorio.dev640835.app634878";
						Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						writeSettingsIntent.setData(Uri.parse("package:" + packageName));
						startActivityForResult(writeSettingsIntent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		// Clears any deferred request too, so onCreateOptionsMenu does not show progress again.
		showProgressOnReady = false;
	}

	private boolean isNewHtml(String url)
	{
		// A null URL never counts as new, so live items without a URI go straight to empty
		// metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the local current index, then plays only if the adapter has an item at that index and
	 * the service reference exists; otherwise only the highlight changes. Clearing trackTitleView
	 * makes updateSeekBar write the new title. When the service is not bound, the play intent is
	 * also used to bind it.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem pendingAudioItem = null;
		if(adapter != null)
			pendingAudioItem = (AudioItem)adapter.getItem(index);
		if(pendingAudioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio173283.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
	 * saved row. A pending refresh plays track 0 only when the service is stopped, or paused on
	 * another playlist, so a paused session on this same list is not restarted.
	 */
	private void refreshList()
	{
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173283);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				int position = settings.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(position);
			}
			if(refreshPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}

	private void savePlaylistState()
	{
		if(layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list; 0 is stored instead.
			int firstVisibleViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleViewIndex == -1)
				firstVisibleViewIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor settingsEdit = settings.edit();
				if(settingsEdit != null) {
					settingsEdit.putInt("listIndex", firstVisibleViewIndex);
					if(playlist != null) {
						settingsEdit.putString("playerState", playlist.playbackState.name());
						settingsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before the activity
					// can be killed after pausing.
					settingsEdit.commit();
				}
			}
		}
	}

	/**
	 * Same hand-off as expandPlaylist: the playlist goes through the manager's static setter
	 * before the SAVE intent, and it is written to "Audio173283_playlist.json", the name that the
	 * load and expand requests also use.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.SAVE", null, this, Audio173283_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173283_" + "playlist.json");
		Audio173283_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs external storage in the "mounted" state (Environment.MEDIA_MOUNTED). It rejects live
	 * streams, and rejects ringtones on devices without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder for asset paths and the
	 * RingtoneManager type. Each failure is reported by a toast, and the type name in those
	 * messages comes from getRingtoneTypeName.
	 */
	private void setAsRingtone(int trackNo, int type)
	{
		String state = Environment.getExternalStorageState();
		if("mounted".equals(state))
		{
			AudioItem selectedItem = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(trackNo))
					selectedItem = playlist.getItem(trackNo);
				if(selectedItem != null)
				{
					if(selectedItem.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
					else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTimeText(String timeString)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * statusText is kept so that the title can be restored from the saved state after recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * shows the progress once the item is created.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			showProgressOnReady = false;
		}
		else
		{
			showProgressOnReady = true;
		}
	}

	private void showToast(String msg)
	{
		if(msg != null && msg.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The view is forced visible because a blink tick may have left it hidden. Nothing happens
	 * until the view has been looked up.
	 */
	private void stopBlinking()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while the service plays this playlist, and play shows
		// otherwise, so exactly one of the two is visible.
		boolean newIsPlayingButton = (isPlaying && isPlayingCurrentPlaylist());
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(newIsPlayingButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(newIsPlayingButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 takes the text color of the toolbar theme attribute; any other value is used as given.
	 * themeTint is the theme's secondary text color derived from it. Main controls and time labels
	 * get themeColor, while the shuffle and repeat indicators start in the dimmer themeTint until
	 * their update methods recolor active modes.
	 */
	private void applyThemeColors(int nColor)
	{
		if(nColor == -1)
		{
			int nStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(nStyleId != 0)
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, nStyleId));
		}
		else
		{
			themeColor = nColor;
		}
		themeTint = themeColor;
		int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarStyleResId != 0)
			themeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarStyleResId), themeColor);
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(themeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(themeColor);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if(settings != null)
		{
			String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws on an unknown name instead of returning null, so the fallback
			// chain below runs only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if(settings != null)
		{
			String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Names the sound type for the failure toasts in setAsRingtone. Any value other than the three
	 * RingtoneManager types throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		String result = null;
		switch(type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * The service, the local playlist, the indicator and the preference all receive the mode. The
	 * toast is skipped for a null or empty message, as with the menu path.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Shuffling the local playlist comes first. The service's playlist is reshuffled only if its
	 * order differs from the local one; when onServiceConnected made them the same instance, it
	 * was just shuffled and is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist svcPlaylist = null;
		if(audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if(svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean samePlaylist = false;
				if(playlist != null)
					samePlaylist = svcPlaylist.hasSameOrder(playlist);
				if(!samePlaylist)
					svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Clears the task and pending item at once. The dialog work is posted to handler. A result
	 * counts as valid only when it is non-null and not the StreamMetadata.empty() instance. An
	 * invalid result records the URI in lastBadHtml so the next request for it skips the fetch.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(3);
					boolean validResult = (result != null && result != StreamMetadata.empty());
					String lineSeparator = System.getProperty("line.separator");
					if(validResult)
					{
						String formatString;
						String nowPlaying = result.getSongTitle();
						// A non-empty song title is shown two line breaks below the item title, so
						// "Radio" with "Song" reads "Radio", an empty line, then "Song".
						if(nowPlaying.length() > 0)
						{
							StringBuilder buffer = new StringBuilder();
							buffer.append(item.title);
							buffer.append(lineSeparator);
							buffer.append(lineSeparator);
							buffer.append(result.getSongTitle());
							trackInfoTitle = buffer.toString();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Builds one line each for online status, current and unique listeners,
						// peak, maximum and bitrate.
						StringBuilder builder = new StringBuilder();
						if(result.online != 0)
							formatString = getString(R.string.metadata_status_online);
						else
							formatString = getString(R.string.metadata_status_offline);
						builder.append(formatString);
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = builder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if(!validResult)
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * The manager receives the file name "Audio173283_playlist.json" and the maximum age in
	 * milliseconds of a saved file that the load may use.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		String playlistFileName = "playlist.json";
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.LOAD", null, this, Audio173283_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173283" + "_" + playlistFileName);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Moves the service's current position onto a freshly loaded playlist. When the service's list
	 * does not match the local one, the index is carried over only if that list is the same as the
	 * new one; otherwise the method returns without handing the new list to the service. A stale
	 * index, meaning -1 or pointing at an item other than the one playing, is replaced by a lookup
	 * of the playing item, by identity and then by URI.
	 */
	private void syncPlaylistPosition(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null)
			{
				Playlist.reset();
				if(!oldPlaylist.matches((Object)playlist))
				{
					if(!oldPlaylist.isSameAs(newPlaylist))
						return;
					int newIndex = oldPlaylist.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem newItem = audioService.getCurrentItem();
						if(newItem != null)
						{
							newIndex = newPlaylist.indexOf(newItem);
							if(newIndex == -1)
								newIndex = newPlaylist.indexOfUri(newItem.uri);
						}
						else
						{
							newIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// The new list takes the service's playback state, so the adapter shows the right
				// row state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * OFF shows the plain icon in the dim tint, ONE_TRACK shows the repeat-one icon in the theme
	 * color, and ALL_TRACKS shows the plain icon in the theme color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			switch(mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Looks the bar up again on every call. It is enabled only while the service is on this
	 * playlist, with its maximum set to the track duration in milliseconds. The updater is started
	 * only when the service is playing. A user drag always updates the time label, but seeks only
	 * if the playlist is still current. The listener is replaced on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				int duration;
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 is shown as 0:00.
					duration = audioService.getDuration();
					if(duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateShuffleAndRepeat()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dim tint. SHUFFLE only recolors with themeColor,
	 * keeping whatever drawable is present.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			switch(mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is not on this playlist, so another screen's
	 * playback never updates these controls. STATE_CHANGED drives the buttons, blink and seek bar,
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
	 * message as the title. TRACK_CHANGED is received but takes no action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist())
				return;

			if("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
				// The STATE extra must name a PlaybackState constant; a missing or unknown name is
				// ignored.
				AudioService.PlaybackState nPlaybackState = AudioService.PlaybackState.fromName(stateString);
				if(nPlaybackState == null) {
					return;
				}
				switch(nPlaybackState)
				{
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already reads no_track.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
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
				// Every state change redraws the list so that row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// A missing extra counts as position 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackStatus = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, any other text is
				// blanked unless the title already shows no_track.
				if(trackStatus == null || trackStatus.length() == 0)
				{
					trackStatus = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackStatus = "";
				}
				setTrackTitle(trackStatus);
			} else if(!"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, move the service's
	 * position onto it, redraw and re-sync the service. LOADED also saves the list and refreshes
	 * the seek bar and blink. NOT_LOADED falls back to expanding from resources. ERROR hides
	 * progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap. It is true only when the service exists and holds no
				// playlist or one matching the old local list, which also makes the later
				// audioService call non-null.
				boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode nRepeatMode = getRepeatMode();
				Playlist.ShuffleMode nShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio173283_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = nRepeatMode;
					playlist.shuffleMode = nShuffleMode;
					syncPlaylistPosition(playlist);
					refreshList();
					updateShuffleAndRepeat();
					savePlaylistToFile();
					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if(audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode nRepeatMode = getRepeatMode();
				Playlist.ShuffleMode nShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio173283_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = nRepeatMode;
					playlist.shuffleMode = nShuffleMode;
					syncPlaylistPosition(playlist);
					refreshList();
					updateShuffleAndRepeat();
					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if(!"com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.ERROR".equals(action)) {
				String messageString = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
				if(messageString != null) {
					// PlaylistStatus.valueOf throws when the STATUS extra is not a constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(messageString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of each playlist entry with the files on disk and with what the
	 * service is playing. onPostExecute redraws the list when a record changed. isCancelled is
	 * checked before each track, so cancelling in onStop stops the loop between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio173283 activity;

		CacheSyncTask(Audio173283 audio173283)
		{
			activity = audio173283;
		}

		protected final void onCancelled()
		{
		}

		protected final void onPostExecute(Object obj)
		{
			java.lang.Boolean boolean1 = (java.lang.Boolean)obj;
			// Nothing is redrawn if the task was cancelled, as it is in onStop, or if no record
			// changed.
			if(!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		protected final Object doInBackground(Object aobj[])
		{
			// Without a playlist or a bound cache service, there is nothing to compare, and the
			// result is false.
			if(activity.playlist == null || activity.cacheService == null)
				return new Boolean(false);

			boolean cleanupEnabled = CacheSettings.isCacheAvailable();
			boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
			boolean changesMade = false;

			if(activity.audioService != null)
			{
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// AudioItem.empty() gives isSameAs a non-null item to compare against when this
				// playlist is not the one in the service.
				AudioItem audioItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

				int trackCount = activity.playlist.size();
				int i = 0;
				while(i < trackCount)
				{
					if(isCancelled())
						return new Boolean(changesMade);
					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem != null)
					{
						String playlistItemUri = playlistItem.uri;
						boolean isCurrentItem = playlistItem.isSameAs(audioItem);
						if(activity.cacheService.contains(playlistItemUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(playlistItemUri);
							// drop the cached flag when cleanup is on and the file is gone
							if(cacheItem.cached && (!cleanupEnabled || activity.cacheService == null || playlistItemUri == null || playlistItemUri.length() == 0 || !new File(activity.cacheService.getPath(playlistItemUri)).exists()))
							{
								// Reached for a record marked cached when the cache is
								// unavailable, the URI is null or empty, or no file exists at its
								// cache path. For example, a cached track whose file was deleted
								// is marked uncached.
								activity.cacheService.setCached(playlistItemUri, false);
								changesMade = true;
							}
							CacheItem.CacheItemState cacheState = cacheItem.state;

							// Queued items resume only when auto download is on, and only for
							// downloadable non-live items, with the same flags as the
							// download-only menu action.
							if(queueEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
								if(playlistItem.isDownloadable() && !playlistItem.type.isLive())
									activity.cacheService.download(playlistItem.uri, false, false);
							}
							else if((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								activity.cacheService.setState(playlistItemUri, CacheItem.CacheItemState.STOPPED);
								changesMade = true;
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED to match
						// the service. A stopped service leaves its record unchanged.
						if(isCurrentPlaylist && isCurrentItem)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.cacheService.setState(playlistItemUri, CacheItem.CacheItemState.STREAMING);
									changesMade = true;
								}
								else
								{
									activity.cacheService.setState(playlistItemUri, CacheItem.CacheItemState.PLAYING);
									changesMade = true;
								}
							}
							else if(activity.audioService.isPaused())
							{
								activity.cacheService.setState(playlistItemUri, CacheItem.CacheItemState.PAUSED);
								changesMade = true;
							}
						}
					}
					i++;
				}
			}
			else
			{
				// Without the audio service, only the cached-flag check runs. Playback states stay
				// as they are.
				int trackCount = activity.playlist.size();
				int i = 0;
				while(i < trackCount)
				{
					if(isCancelled())
						return new Boolean(changesMade);
					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem != null)
					{
						String playlistItemUri = playlistItem.uri;
						if(activity.cacheService.contains(playlistItemUri)
								&& activity.cacheService.getCacheItem(playlistItemUri).cached
								&& (!cleanupEnabled || activity.cacheService == null || playlistItemUri == null || playlistItemUri.length() == 0 || !new File(activity.cacheService.getPath(playlistItemUri)).exists()))
						{
							activity.cacheService.setCached(playlistItemUri, false);
							changesMade = true;
						}
					}
					i++;
				}
			}

			return new Boolean(changesMade);
		}
	}
}
