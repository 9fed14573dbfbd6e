/*
 * Runs a screen that lists the tracks of one audio playlist and controls playback of them through
 * a bound AudioService, with a seek bar, play/pause/previous/next buttons and shuffle and repeat
 * indicators. onStart binds the service and registers receivers for playback, ringtone and
 * playlist-manager broadcasts, and onStop undoes all of it. The playlist is either built directly
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio173291_PlaylistManager. That service hands its result back through a static slot and a
 * broadcast, and PlaylistManagerReceiver passes it on to both the activity and the audio service.
 * Shuffle and repeat modes live in shared preferences and are read back on every query. A
 * per-track context menu shows track info, shares a track or sets it as a system sound, which may
 * first need the write-settings and storage permissions.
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

import java.io.File;
import java.io.IOException;

public class Audio173291
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
	// -----------------------------------------------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------------------------------------------

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
	 * Preparing the progress dialog is what starts the track info lookup, and its result then
	 * shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group id and takes the track
	 * position from the item id, so every entry added in onCreateContextMenu carries its row index
	 * as its item id.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * Cache name requested from the cache service as soon as cacheConnection reports the service
	 * as bound.
	 */
	private static final String CACHE_FILENAME = "Audio173291_cache.dat";
	/**
	 * Name given to every playlist built here, whether it is built from resources in onCreate or
	 * as the placeholder published by expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Audio173291/playlist_634878_640835_173291";
	/**
	 * File name the playlist manager uses for the LOAD, SAVE and EXPAND requests of this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio173291_playlist.json";
	/**
	 * Maximum playlist age in milliseconds, 24 × 60 × 60 × 1000 = 86400000, that is one day, sent
	 * to the playlist manager by loadPlaylistIfStale.
	 */
	private static final long PLAYLIST_REFRESH_INTERVAL = 86400000L;
	/**
	 * These values serve both as runtime-permission request codes and as the pending action type,
	 * so onRequestPermissionsResult can tell from the code alone which system sound to set; for
	 * example, code 2 leads to TYPE_NOTIFICATION.
	 */
	private static final int PERMISSION_SET_RINGTONE_AT_POSITION = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND_AT_POSITION = 2;
	private static final int PERMISSION_SET_ALARM_SOUND_AT_POSITION = 3;
	/**
	 * Request code of the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int RESULT_RINGTONE_WRITE_SETTINGS = 50;

	/**
	 * Preferences file that stores the shuffle and repeat modes as enum names. Both setters write
	 * it, and both getters read it.
	 */
	private static final String PREFERENCES = "com.mivorio.dev640835.app634878.AudioActivity";
	private static final String PREFERENCES_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys of the saved instance state Bundle. onSaveInstanceState writes them, and onCreate reads
	 * them back when the screen is recreated.
	 */
	private static final String STATE_TRACK_FINDING_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String EMPTY_STRING = "";

	/**
	 * Shared static helper; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	// -----------------------------------------------------------------------------------------------------------------
	// Member variables
	// -----------------------------------------------------------------------------------------------------------------

	private static boolean sFirstLaunch = true;

	/**
	 * Tint of the main controls and text. applyToolbarTheme replaces it with the toolbar theme's
	 * text colour or with the navigation colour it is given.
	 */
	private int normalColor = -536870913;
	/**
	 * Dimmer tint for indicators in their off state (shuffle sequential, repeat off).
	 * applyToolbarTheme derives it from normalColor.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;

	/**
	 * Set when the audio connection succeeds and cleared in onDestroy. Nearly every caller checks
	 * it for null, because the binding completes after onStart returns.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;
	/**
	 * True between onServiceConnected and onServiceDisconnected of cacheConnection.
	 */
	private boolean cacheServiceBound;
	private PendingLoader cacheListener;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Holds the URL of the last stream whose metadata lookup failed. hasNewHtml compares against
	 * it to skip another lookup for the same stream. It is written from a task callback, which is
	 * why it is volatile, and it is kept across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * When true, the next service connection or playlist view refresh starts track 0 and then
	 * clears the flag. onCreate always starts it as false.
	 */
	private boolean refreshPending;
	/**
	 * Records a progress indicator request that came in before the refresh menu item existed.
	 * onCreateOptionsMenu honours it, and it survives recreation through the saved state.
	 */
	private boolean progressPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item. It is set true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True while the track info dialog should be shown. It is cleared by the dialog's OK button
	 * and by cancelling the dialog, and it is saved so the dialog comes back after recreation.
	 */
	boolean showingTrackInfo;

	// Track Info stuff
	String trackInfoTitle;
	/**
	 * Texts shown in the track info dialog. showTrackInfo fills them and they go into the saved
	 * state, so onPrepareDialog can rebuild the dialog without fetching again.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
	 * restores it.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. Preparing the progress dialog reads it, and it is cleared
	 * on a result, on a cancel, on an asset error or in onDestroy.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Pending sound-setting request. A value of -1 means none. Both fields are set before any
	 * permission prompt and reset on every path that ends the request.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * One Toast reused by showToast, so quick repeated messages replace the text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Last title passed to setTrackTitle. It is stored even when the title view is missing, so the
	 * saved state still restores it.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Status code passed to ResourceNames.getName to build the fallback share text when no track
	 * text is available.
	 */
	int defaultStatusCode = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// For context menu
	private boolean ringtoneEnabled = false;
	/**
	 * Context menu switches. With these values the ringtone, notification and alarm entries are
	 * not added, and sharing is offered.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on its thread. Task callbacks post their
	 * dialog and toast work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On connect, the activity and the service agree on one playlist. If the service already holds
	 * a non-empty playlist that isSameAs ours, the activity adopts the service's instance, so both
	 * see the same current index. If the service holds none or an empty one, the service gets
	 * ours. A non-empty but different service playlist is left in place.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the audio service, get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused service makes the elapsed time flash, matching what the Paused broadcast
			// does.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;

						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if(playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service starts from position 0 and autoplay is turned off, so handing
					// over the playlist does not by itself change what is heard.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A first-track play that was deferred until the service existed.
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are drawn from the stored preferences and not from the service
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * The cache service is asked for this screen's cache as soon as it is bound. Dropping the
	 * listener on disconnect keeps a stale callback from outliving the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the cache service, get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible. With blinkOn starting
	 * false, the first run hides the label and the second one shows it again. The Blinker decides
	 * the timing.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and the elapsed label once a second. It reposts itself only while the
	 * service reports playing, so after a pause or stop the loop ends and updateSeekBar must start
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// With no service the loop ends here and does not reschedule.
			if(audioService == null)
			{
				return;
			}
			else if(seekBar != null)
			{
				int position = audioService.getPosition();

				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(formatPosition(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// The next tick is queued on the seek bar itself, so it needs that view to still
				// be attached.
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share text. Title "Song", artist "Ann", year "1999" and a remote URL U give
	 * listening_to with "Song (Ann, 1999) U". Without a title the URL alone is used, and no
	 * details are added. With neither, the result is an empty string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying;

		if(audioItem != null)
		{
			String title = audioItem.title;

			if((title == null) || (title.length() <= 0))
			{
				if((audioItem.uri != null) && (audioItem.uri.length() > 0))
				{
					title = audioItem.uri;
				}
				else
				{
					title = "";
				}
			}
			else
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if(hasArtist)
					{
						title += artist;

						if(hasAlbum)
						{
							title += ", " + album;
						}

						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						title += album;

						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if(audioItem.isShareable())
				{
					if(title.length() > 0)
					{
						title += " ";
					}

					title += audioItem.uri;
				}
			}

			nowPlaying = title;
		}
		else
		{
			nowPlaying = "";
		}

		// Callers test the empty result and substitute the default status name themselves.
		return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Runtime write-settings permission exists only from API 23 (M). Earlier versions count as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog, which click neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onButton, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onButton)
			.setNegativeButton(android.R.string.cancel, onButton)
			.setOnCancelListener(onCancel)
			.create().show();
	}

	/**
	 * Asks the user to open the system write-settings screen. The pending type and index are
	 * stored first, because the answer arrives later in onActivityResult under
	 * RESULT_RINGTONE_WRITE_SETTINGS, which then continues with the storage check. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneMode, final int position)
	{
		pendingPermissionType = ringtoneMode;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the write-settings page for this app's package. The result code is
					// matched in onActivityResult.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
					startActivityForResult(intent, RESULT_RINGTONE_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second stage of setting a system sound. If storage write permission is missing, it requests
	 * it, showing an explanation dialog first when the platform suggests one, and the request code
	 * equals the permission type. If the permission is already granted, it sets the sound at once
	 * and clears the pending request.
	 */
	private void checkStoragePermissionAndSet(final int permissionType, final int position)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;

		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We need to request the permission
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType equals permissionType here, so
							// onRequestPermissionsResult maps the code back to the same sound
							// type.
							ActivityCompat.requestPermissions(Audio173291.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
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
			// We already have the permission
			switch(permissionType)
			{
			case PERMISSION_SET_RINGTONE_AT_POSITION:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND_AT_POSITION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM_SOUND_AT_POSITION:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			// The pending request is cleared only on the immediate path. The request paths clear
			// it in onRequestPermissionsResult or in the dialog listeners.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the request code back to a ringtone type and sets it only when the first result is a
	 * grant. An empty result array, which happens when the request is interrupted, sets nothing.
	 * The pending fields are reset afterwards in every case, including unknown codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case PERMISSION_SET_RINGTONE_AT_POSITION:
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case PERMISSION_SET_NOTIFICATION_SOUND_AT_POSITION:
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case PERMISSION_SET_ALARM_SOUND_AT_POSITION:
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Tints the control bar. When navColor is -1, normalColor comes from the toolbar theme's text
	 * colour; if that theme attribute is missing, the previous normalColor stays. accentColor is
	 * the theme's secondary text colour, with normalColor as the fallback. Play, pause, skip,
	 * title and times get normalColor, and both indicators start with accentColor.
	 */
	private void applyToolbarTheme(int navColor)
	{
		if(navColor == -1)
		{
			int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if(resID != 0)
			{
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resID));
			}
		}
		else
		{
			normalColor = navColor;
		}

		// The accent colour starts from the normal colour, so a missing toolbar theme leaves the
		// indicators the same colour as the buttons.
		accentColor = normalColor;
		int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if(resID != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, resID), normalColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if(play != null)
		{
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if(pause != null)
		{
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if(trackTitle != null)
		{
			trackTitle.setTextColor(normalColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if(currentTimeText != null)
		{
			currentTimeText.setTextColor(normalColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if(prev != null)
		{
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if(next != null)
		{
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if(shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if(repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);

		if(totalTimeText != null)
		{
			totalTimeText.setTextColor(normalColor);
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background alone. The tints are reapplied in either
	 * case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int navColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);

			if(v != null)
			{
				v.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(navColor);
	}

	/**
	 * Builds the screen in order: inflate the control bar, wire the buttons, set up the list,
	 * restore any saved state, build or request the playlist, route the volume keys, show the
	 * banner, record the rotation, and apply the default tints.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio173291_activity_title);

		// INFLATE CONTROL VIEW
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if(controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			controlStub.setInflatedId(-1);

			if(controlStub.inflate() == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if(prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if(next != null)
		{
			next.setOnClickListener(this);
		}

		// SET UP SHUFFLE/REPEAT MODE INDICATORS
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// SET UP RECYCLER VIEW
		boolean trackInfoPending = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the activity state if there is one
		if(savedState != null)
		{
			showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = savedState.getParcelable(STATE_TRACK_FINDING_INFO);
			// An info lookup that was in progress, or a dialog that was showing, both count as
			// track info work to resume.
			trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedState.getString(STATE_STATUS_TEXT);

			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedState.getBoolean(STATE_START_PROGRESS_ACTION_READY);
			needRefreshAction = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Set up the playlist
		refreshPending = false;

		// When the playlist manager is idle, a playlist that is not expandable is built
		// synchronously from the resource arrays and shown at once. An expandable one is loaded in
		// the background and arrives through PlaylistManagerReceiver.
		if(!Audio173291_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio173291_track_types, R.array.Audio173291_track_files);

			if(!playlistExpandable)
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = PLAYLIST_NAME;

				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio173291_track_files, R.array.Audio173291_track_titles, R.array.Audio173291_track_descriptions, R.array.Audio173291_track_types);
				resourceBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
			else
			{
				needRefreshAction = true;

				long elapsed = 0;

				// The maximum age sent is 0 while track info is involved, and one day otherwise.
				if(!showingTrackInfo && !trackInfoPending)
				{
					elapsed = PLAYLIST_REFRESH_INTERVAL;
				}

				loadPlaylistIfStale(elapsed);
			}
		}
		else
		{
			// While the manager is busy, a fresh launch works out expandability itself, and a
			// recreated screen keeps its saved flags. The menu does not exist yet, so
			// startProgressIndicator only sets progressPending.
			if(savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio173291_track_types, R.array.Audio173291_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio173291_PlaylistManager.isExpanding(this))
			{
				startProgressIndicator();
			}
		}

		// Let the hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fill in the banner ad layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, adLayout);

		// getDefaultDisplay may return null, which leaves displayRotation at -1.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text colour in applyToolbarTheme.
		applyToolbarTheme(-1);
	}

	/**
	 * Cancels any running info lookup so its callbacks stop reaching this screen, and stops the
	 * blinker's repeating work.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if(blinker != null)
		{
			blinker.stop();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing. Otherwise no value
	 * is written, and onCreate restores 0 through getInt's default.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save the activity state
		super.onSaveInstanceState(outState);

		if(pendingTrackItem != null)
		{
			outState.putParcelable(STATE_TRACK_FINDING_INFO, pendingTrackItem);
		}

		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if(showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);

			if(v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_ACTION_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it
	 * is shown. Cancelling the progress dialog stops the lookup and removes the dialog, so the
	 * next request builds a fresh one and triggers a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			break;
		case DIALOG_GETTING_TRACK_INFO_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			// removeDialog drops the cached instance, so the next showDialog goes through
			// onCreateDialog and onPrepareDialog again.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						Audio173291.this.removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
	 * it starts the lookup, so every showing of the progress dialog begins a fetch for
	 * pendingTrackItem. Results come back through showTrackInfo, which closes the progress dialog
	 * and opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			// The dialog can also be re-shown after recreation, and nothing is filled unless
			// showingTrackInfo is still true.
			if(showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if(titleView != null)
				{
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section follows the same rule: a non-empty value shows its heading,
				// separator line and text, and an empty or null value hides all three.
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if(artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if(albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if(yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
							// Posted so the scroll happens after the dialog has laid out the new
							// description text.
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
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO_PROGRESS)
		{
			// Live streams get server metadata. Other tracks get a file or remote info lookup, and
			// assets are opened from the APK with the playlist folder as a prefix.
			final AudioItem item = pendingTrackItem;

			if(item != null)
			{
				boolean isLive = item.type.isLive();

				if(isLive)
				{
					// A stream whose last lookup failed is not fetched again. Its dialog shows
					// empty metadata straight away.
					if(hasNewHtml(item.uri))
					{
						pendingTrackItem = item;

						MetadataTask metadataTask = new MetadataTask(new MetadataTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String html, int code)
							{
								// lastBadHtml takes the first argument of onError. hasNewHtml
								// compares it with item.uri on the next request for that item.
								lastBadHtml = html;
								showTrackInfo(item, StreamMetadata.empty());
							}
						});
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

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The TrackInfo result is not read here. The dialog is built from the
							// playlist item's own fields plus empty metadata.
							showTrackInfo(item, StreamMetadata.empty());
						}

						@Override
						public void onError(String uri, int code)
						{
							// Errors are posted to the handler, so the dialog removal and the
							// toast run on the activity's thread.
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
										Toast toast = Toast.makeText(Audio173291.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
						}
					};

					// Asset names are relative to the playlist folder. For example, folder
					// "tracks" and uri "a.mp3" open "tracks/a.mp3", while an empty or null folder
					// opens "a.mp3".
					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String filename = item.uri;
							String localFolder = (playlist != null) ? playlist.folder : null;

							if((localFolder != null) && !"".equals(localFolder))
							{
								filename = localFolder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and the
							// same error toast is shown as for a failed task.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
										Toast toast = Toast.makeText(Audio173291.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
										toast.show();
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
				// With no item to look up, the progress dialog is closed with an error.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
							Toast toast = Toast.makeText(Audio173291.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar with its icon when enabled, and removed otherwise. Refresh
	 * stays only for expandable playlists, and its item is remembered so the progress spinner can
	 * replace its view. A spinner requested earlier is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is null whenever Refresh is absent, which makes the progress calls store
		// a request without drawing anything.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressPending)
			{
				startProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
	 * opens. Any repeat mode other than the three known ones checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleModeItem != null)
		{
			SubMenu submenu = shuffleModeItem.getSubMenu();

			if(submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int targetId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				MenuItem mi = submenu.findItem(targetId);

				if(mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if(repeatModeItem != null)
		{
			SubMenu submenu = repeatModeItem.getSubMenu();

			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int targetId;

				switch(repeatMode)
				{
				case OFF:
					targetId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					targetId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					targetId = R.id.repeat_mode_all;
					break;
				default:
					targetId = R.id.repeat_mode_off;
					break;
				}

				MenuItem mi = submenu.findItem(targetId);

				if(mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar actions. Shuffle items leave handled false, so super also sees them.
	 * Repeat items count as handled only when a playlist exists. Any action not handled here falls
	 * through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
		case R.id.share:
			{
				String nowPlaying = "";

				// Share text prefers the service's live now-playing text, but not its no-track
				// placeholder. The URL is added after one space when the current item is
				// shareable.
				if(audioService != null && audioService.hasTrack())
				{
					String statusText = audioService.getNowPlayingText();

					if((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, statusText);
					}

					// Append the URL of a remote item
					AudioItem item1 = audioService.getCurrentItem();

					if(item1 != null && item1.isShareable())
					{
						if(nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}

						nowPlaying += item1.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				// Last resort is the default status name, so the share text is never empty.
				if(nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ResourceNames.getName(this, defaultStatusCode));
				}

				// Share the now playing text
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				handled = true;
			}

			break;
		case R.id.stop:
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio173291.this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;
		// Only a toast is shown. The list is not scrolled.
		case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
			}

			break;
		// The scroll position is saved first, so refreshPlaylistView can restore it once the
		// expanded playlist arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the spinner on the Refresh item if the menu exists. Otherwise it records the request
	 * for onCreateOptionsMenu.
	 */
	private void startProgressIndicator()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Clears any queued request as well as the visible spinner.
	 */
	private void stopProgressIndicator()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * Writes the first fully visible row, plus the playlist's playback state and current index, to
	 * this activity's private preferences. refreshPlaylistView reads listIndex back. commit writes
	 * synchronously.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example on an empty list or a very short
			// screen, so the top row is stored instead.
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

			if(sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes a placeholder playlist named like this screen's playlist through the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save it. The
	 * spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, stops it.
	 */
	private void expandPlaylist()
	{
		// Expand the placeholder files or flesh out an empty playlist
		final Intent intent;
		intent = new Intent("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.EXPAND", null,
			Audio173291.this.getApplicationContext(),
			Audio173291_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = PLAYLIST_NAME;
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// This playlist is built without the resource arrays. The arrays travel as resource ids in
		// the intent extras below.
		Audio173291_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173291_track_files);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173291_track_titles);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173291_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173291_track_types);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgressIndicator();
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age. A success
	 * arrives as PLAYLIST_LOADED. PLAYLIST_NOT_LOADED makes the receiver expand the playlist
	 * instead.
	 */
	private void loadPlaylistIfStale(long elapsed)
	{
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.LOAD", null,
			this, Audio173291_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", elapsed);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static slot and not through the intent, so it
	 * must be set before the service handles SAVE.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.SAVE", null,
			this, Audio173291_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio173291_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shuffle on keeps the current drawable with the normal tint. Sequential and any other value
	 * reset the drawable and use the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if(indicator != null)
		{
			switch(shuffleMode)
			{
			case SHUFFLE:
				indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist and to the service playlist, updates the
	 * indicator, persists the mode and optionally shows a toast. When onServiceConnected made both
	 * fields one instance, it is shuffled once: after playlist.shuffle(), hasSameOrder is true, so
	 * the service copy is not shuffled again.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save preference
		String actualPrefsName = PREFERENCES;
		// The mode is stored even with no playlist, so getShuffleMode returns it later.
		SharedPreferences audioPrefs = getSharedPreferences(actualPrefsName, Context.MODE_PRIVATE);

		if(audioPrefs != null)
		{
			SharedPreferences.Editor prefs = audioPrefs.edit();

			if(prefs != null)
			{
				prefs.putString(PREFERENCES_SHUFFLE_MODE, shuffleMode.name());
				prefs.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Off uses the plain repeat icon in the accent tint. One-track uses the repeat-one icon in the
	 * normal tint. All-tracks uses the plain icon in the normal tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if(indicator != null)
		{
			switch(repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Repeat mode is set on the service and on the activity playlist separately, since they may be
	 * different objects, and is then persisted like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save preference
		String actualPrefsName = PREFERENCES;
		SharedPreferences audioPrefs = getSharedPreferences(actualPrefsName, Context.MODE_PRIVATE);

		if(audioPrefs != null)
		{
			SharedPreferences.Editor prefs = audioPrefs.edit();

			if(prefs != null)
			{
				prefs.putString(PREFERENCES_REPEAT_MODE, repeatMode.name());
				prefs.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the playlist into the existing one,
	 * then scrolls to the saved row. A deferred first-track play happens only when the service is
	 * stopped, or paused on a different playlist, so a paused session on this playlist keeps its
	 * place.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				// Specify an adapter
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio173291);
				recyclerView.setAdapter(playlistAdapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

				if(playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore the playlist state
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

			if(sharedPref != null)
			{
				// The stored row defaults to 0 when nothing was saved.
				int listIndex = sharedPref.getInt("listIndex", 0);

				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(refreshPending && (playlist != null) && (audioService != null))
			{
				// Is the service playing this playlist
				boolean serviceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// refreshPending is cleared only when a playlist and a service exist. Otherwise it
				// waits for onServiceConnected.
				if(audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist))
				{
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loaded)
	{
		if((audioService != null) && (loaded != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.reset();

				if(!servicePlaylist.matches(playlist))
				{
					// A service playing a different playlist keeps it, and loaded is not handed
					// over.
					if(!servicePlaylist.isSameAs(loaded))
					{
						return;
					}

					int serviceIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it points at the item the service is
					// actually on. Otherwise the item is searched in loaded, first by identity and
					// then by URI. For example, a service on the item with URI X at index 3 finds
					// X at index 5 of the reordered loaded list.
					if((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if(serviceItem != null)
						{
							serviceIndex = loaded.indexOf(serviceItem);

							if(serviceIndex == -1)
							{
								serviceIndex = loaded.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}

					// An index that is not found (-1) leaves loaded's own current index unchanged.
					if(loaded.isValidIndex(serviceIndex))
					{
						loaded.setCurrentIndex(serviceIndex);
					}
				}

				// The loaded copy takes on the service's playback state, so the list shows the
				// same playing or paused status.
				loaded.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Views are looked up lazily, because onStop clears some of these fields and the controls are
	 * inflated from a stub.
	 */
	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the saved state keeps the title even when
	 * the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Only for expandable playlists: an EXPANDED status makes the manager expand again, and a
	 * SAVED status reloads the file when it is older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio173291_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(PLAYLIST_REFRESH_INTERVAL);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The list position is saved on every pause, so returning to the screen restores the scroll.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Binds the audio service at most once per start, registers the three receivers once each, and
	 * refreshes the seek bar. The bind result arrives later, so this first updateSeekBar usually
	 * disables the bar until onServiceConnected calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service if it isn't bound already
		if(!serviceBound && !serviceStarting)
		{
			// Set before bindService, so a second onStart, or playTrack, during the bind does not
			// bind again.
			serviceStarting = true;

			Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, which keeps registrations paired.
		if(audioReceiver == null)
		{
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				registerReceiver(audioReceiver, playbackFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter;
			ringtoneFilter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistManagerFilter;
			// Filter for intents relating to the current playlist
			playlistManagerFilter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels cache syncing, unbinds, unregisters, drops cached views so the next start looks them
	 * up again, and clears the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is busy, so a save does not overlap its own save or expansion.
		if(playlistExpandable && !Audio173291_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if(serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		stopProgressIndicator();
	}

	/**
	 * True only when the service's playlist isSameAs the activity's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
	 * while the service is on this playlist. It then takes the service's duration as maximum, the
	 * current position as progress, and a title if none is shown, and it starts the once-a-second
	 * updater while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null after onStop or playTrack, so the title is refreshed
					// only then.
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Seeking is sent only while the service still plays this playlist. The
						// elapsed label follows the drag either way.
						if(fromUser && (audioService != null))
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(formatPosition(progress));
						}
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

	private static String formatPosition(int progress)
	{
		return TimeFormatter.format(progress);
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when playback is running and
	 * the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission continues to the storage
	 * check with the stored request. A refusal drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case RESULT_RINGTONE_WRITE_SETTINGS:
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands the playlist and its current index to the service. Previous and next go through
	 * the service when it plays this playlist; otherwise they only move the list's own selection.
	 * The shuffle indicator toggles the mode, and the repeat indicator cycles Off → One → All →
	 * Off, each time with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			if(id == R.id.play)
			{
				// The service receives the playlist object before the PLAY intent, so the index in
				// the intent refers to it.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio173291.this, audioService.getClass());
					int position = (playlist != null) ? playlist.getCurrentIndex()
						: 0;
					playIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio173291.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio173291.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is on another playlist, only the local selection moves and the
				// list is redrawn. Nothing starts playing.
				if(isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio173291.this, audioService.getClass());
					startService(prevIntent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio173291.this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode)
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

	/**
	 * Reads the stored repeat mode, with OFF as the default. Enum valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * OFF fallbacks apply only when getSharedPreferences returns null, because getString with a
	 * default never yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences audioPrefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		if(audioPrefs != null)
		{
			String repeatName = audioPrefs.getString(PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}

		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		String actualPrefsName = PREFERENCES;
		SharedPreferences audioPrefs = getSharedPreferences(actualPrefsName, Context.MODE_PRIVATE);

		if(audioPrefs != null)
		{
			String modeName = audioPrefs.getString(PREFERENCES_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Builds the long-press menu for one row. An invalid position gives an empty menu. A missing
	 * item gets the generic title and no Track info entry. Ringtone also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, final int position)
	{
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// The row position becomes the item id, so onContextItemSelected can read it back.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasCellularPhone())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Treats the device as a phone when no TelephonyManager is available. Only PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasCellularPhone()
	{
		boolean phone = true;
		TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

		if(tm != null)
		{
			phone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return phone;
	}

	/**
	 * Reads the row position from the item id and acts by group. An id of -1, or an unknown group,
	 * goes to super. Every known group counts as handled, even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		boolean handled;

		if(position != -1)
		{
			int groupId = item.getGroupId();

			switch(groupId)
			{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if(ringtoneEnabled)
				{
					// Write-settings access comes first, on API 23 and later, and storage
					// permission second. Each stage keeps the pending request until it finishes.
					if(canWriteSettings())
					{
						checkStoragePermissionAndSet(PERMISSION_SET_RINGTONE_AT_POSITION, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_AT_POSITION, position);
					}
				}

				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						checkStoragePermissionAndSet(PERMISSION_SET_NOTIFICATION_SOUND_AT_POSITION, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND_AT_POSITION, position);
					}
				}

				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						checkStoragePermissionAndSet(PERMISSION_SET_ALARM_SOUND_AT_POSITION, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND_AT_POSITION, position);
					}
				}

				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if(shareEnabled)
				{
					Intent sendIntent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);

							// An item that yields no text is shared with the default status name.
							if(nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, ResourceNames.getName(this, defaultStatusCode));
							}

							// Share the now playing text
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							sendIntent.setType("text/plain");
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if(sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}

				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if(audioItem != null)
					{
						// Showing the progress dialog starts the lookup in onPrepareDialog, so the
						// item must be set first.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					}
				}

				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(position);
				break;
			case CONTEXT_MENU_GROUP_RESUME:
				playTrack(position);
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only on the row the service is playing from this playlist.
				// Any other row does nothing.
				if(audioService != null && playlist != null)
				{
					boolean doPause = playlist.isSameAs(audioService.getPlaylist());

					if(doPause)
					{
						if(playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio173291.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}

				break;
			case CONTEXT_MENU_GROUP_STOP:
				if(audioService != null && playlist != null)
				{
					boolean doStop = playlist.isSameAs(audioService.getPlaylist());

					if(doStop)
					{
						if(playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio173291.this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}

				break;
			case CONTEXT_MENU_GROUP_REWIND:
				if(audioService != null && playlist != null)
				{
					boolean doRewind;

					// When this row is the one playing, the service seeks to 0 and its cached
					// progress is reset. Otherwise only the cached progress is reset, which needs
					// the bound cache service.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						doRewind = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						doRewind = true;
					}
					else
					{
						doRewind = false;
					}

					if(doRewind)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Live streams and items that cannot be downloaded are skipped. Without a
					// bound cache service, the request goes as an intent, with AUTOPLAY set to
					// true for download-and-play.
					if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						if(cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent startDownloadIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, Audio173291.this.getApplicationContext(), AudioCacheService.class);
							startDownloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
							startDownloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
							startService(startDownloadIntent);
						}
					}
				}

				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						if(cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent startDownloadIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, Audio173291.this.getApplicationContext(), AudioCacheService.class);
							startDownloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
							startDownloadIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
							startService(startDownloadIntent);
						}
					}
				}

				break;
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			case CONTEXT_MENU_GROUP_DELETE_CACHED:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if(audioItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent deleteCachedIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, Audio173291.this.getApplicationContext(), AudioCacheService.class);
							deleteCachedIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
							startService(deleteCachedIntent);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			// Items without a position id are left to the superclass.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * Selects the row, and only when the adapter has an item there and the service exists, hands
	 * the playlist to the service and sends PLAY with the index. When not yet bound, it binds with
	 * that same intent. Otherwise it refreshes the seek bar, which also refreshes the title
	 * because trackTitleView was cleared.
	 */
	private void playTrack(final int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter by position, so a row the adapter cannot supply plays
		// nothing.
		AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;

		if((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio173291.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if(!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns the label for the three supported sound types and throws IllegalArgumentException
	 * for any other.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String setString = null;

		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			setString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			setString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			setString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return setString;
	}

	/**
	 * Validates step by step: mounted external storage, a playlist, a valid index, not a live
	 * stream, and a phone radio when the type is ringtone. It then gives the item, folder and type
	 * to SetRingtoneService. Each failed step shows its own toast.
	 */
	private void setRingtone(final int position, final int ringtoneType)
	{
		String ringtoneTypeName = null;

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioItem;

				if(playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				else
				{
					audioItem = null;
				}

				if(audioItem != null)
				{
					if(audioItem.type.isLive())
					{
						ringtoneTypeName = getRingtoneTypeName(ringtoneType);

						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG);
						toast.show();
					}
					else if(!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * A null URL, or the URL recorded in lastBadHtml, counts as not new, which skips the metadata
	 * fetch.
	 */
	private boolean hasNewHtml(String url)
	{
		boolean newHtml = ((url != null) && !url.equals(lastBadHtml));
		return newHtml;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler. When metadata is
	 * present, the song title is added below the item title after two line separators, and the
	 * server status lines are built, for example Online, listeners, peak, max and bitrate. Artist,
	 * album and year are always emptied, so their sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem audioItem,
		final StreamMetadata trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

					// The empty case is detected by identity with StreamMetadata.empty(), the same
					// value passed by the fallback paths.
					if((trackInfo != null) && (trackInfo != StreamMetadata.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");

						if(trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = EMPTY_STRING;
					}

					trackInfoArtist = EMPTY_STRING;
					trackInfoAlbum = EMPTY_STRING;
					trackInfoYear = EMPTY_STRING;
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Registered nowhere in the code shown here.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the two SetRingtoneService outcomes registered in onStart. Neither branch acts on
	 * them.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. It clears cached
	 * flags whose files are not confirmed, starts queued downloads, resets stale playing states,
	 * and marks the current item's state from the service. onPostExecute redraws the list when
	 * anything changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Has to be set before execute, because doInBackground reads it without a null check.
		 */
		Audio173291 activity;

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean dataChanged = (Boolean) result;

			// A cancelled task, or an unchanged state, does not redraw the list.
			if(!isCancelled() && dataChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean dataChanged;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if((activity.playlist == null) || (activity.cacheService == null))
			{
				dataChanged = false;
			}
			else
			{
				boolean deleteUnused = CacheSettings.isCacheAvailable();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				dataChanged = false;

				if(activity.audioService != null)
				{
					boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// A placeholder when the service is on another playlist. itemIsCurrent is
					// always combined with serviceHasPlaylist, so the placeholder never marks an
					// item current.
					AudioItem currentAudioItem = (serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					// The loop bound is taken once. The loop also stops early when the task is
					// cancelled.
					int servicePlaylistIndex = activity.playlist.size();

					for(int i = 0; !isCancelled() && (i < servicePlaylistIndex); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;
							boolean itemIsCurrent = (item.isSameAs(currentAudioItem));

							if(activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean cached = cacheItem.cached;

								if(cached)
								{
									// The cached flag stays only when deleteUnused holds and a
									// file exists at the item's cache path. In every other case
									// the flag is cleared and a change is recorded.
									boolean deleted = deleteUnused ? ((activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getPath(uri)).exists())) : false;

									if(!deleted)
									{
										activity.cacheService.setCached(uri, false);
										dataChanged = true;
									}
								}

								CacheItem.CacheItemState state = cacheItem.state;

								// Queued items are downloaded when auto-download is on, with the
								// same live and downloadable checks as the context menu.
								if(downloadQueued && (state == CacheItem.CacheItemState.QUEUED))
								{
									if(item.isDownloadable() && !item.type.isLive())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if(((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && (!serviceHasPlaylist || !itemIsCurrent))
								{
									// An item marked playing or streaming that is not the
									// service's current item is reset to stopped.
									activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
									dataChanged = true;
								}
							}

							// The current item's state follows the service: streaming or playing
							// while it plays, paused while paused. A stopped service leaves the
							// state unchanged.
							if(serviceHasPlaylist && itemIsCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
										dataChanged = true;
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
										dataChanged = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service, only the cached flags are reconciled.
					int servicePlaylistIndex;

					servicePlaylistIndex = activity.playlist.size();

					for(int i = 0; !isCancelled() && (i < servicePlaylistIndex); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;

							if(activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean cached = cacheItem.cached;

								if(cached)
								{
									boolean deleted = deleteUnused ? ((activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getPath(uri)).exists())) : false;

									if(!deleted)
									{
										activity.cacheService.setCached(uri, false);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
			}

			// The Boolean is cast back in onPostExecute.
			return new Boolean(dataChanged);
		}
	}

	/**
	 * Updates the controls from the service broadcasts, and ignores them all unless the service is
	 * on this playlist. STATE_CHANGED also redraws the list afterwards, but a null or unknown
	 * state returns before that.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(isPlayingThisPlaylist())
			{
				if("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");

					// A missing or unknown state name is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateText);
					if(playbackState == null)
					{
						return;
					}
					switch(playbackState)
					{
					// updateSeekBar restarts the once-a-second updater, which stops when playback
					// stops.
					case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);

							if((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					// A track being prepared resets the bar and label to zero and already shows
					// the pause button.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked unless it already shows the no-track text.
						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					// A pause makes the elapsed time flash until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);

						if(blinker != null)
						{
							blinker.start();
						}

						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// A missing extra moves the bar to 0.
						int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatPosition(seekPosition));
					}
				}
				else if("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");

					// Empty text shows the no-track placeholder. While the service is stopped,
					// real text is blanked unless the title already shows the placeholder.
					if((nowPlaying == null) || (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null)
						{
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							{
								if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								{
									nowPlaying = "";
								}
							}
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action))
				{
					// A service error message takes the title's place. A missing message leaves
					// the title unchanged.
					String errorDescription = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");

					if(errorDescription != null)
					{
						setTrackTitle(errorDescription);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the activity's one,
	 * takes the stored modes, is synced to the service, and redraws the list and indicators. A
	 * failed load falls back to expansion. Of the errors, only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old playlist, before it is replaced. A service with a
				// null playlist leaves this true, so that service is given the new one below.
				boolean serviceHasSamePlaylist = true;

				if(audioService == null)
				{
					serviceHasSamePlaylist = false;
				}
				else if(audioService.getPlaylist() != null)
				{
					serviceHasSamePlaylist = audioService.getPlaylist().isSameAs(playlist);
				}

				// The stored modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio173291_PlaylistManager.getCurrentPlaylist();

				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// The service's playlist is replaced outright when it was on the old playlist,
					// after syncServicePlaylist has copied over its index and state.
					if(serviceHasSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// After a reload, a paused session on this playlist resumes its flashing time
					// display.
					if((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a loaded playlist, but without savePlaylist, because the expand
				// request asked the manager to save after expanding.
				boolean serviceHasSamePlaylist = true;

				if(audioService == null)
				{
					serviceHasSamePlaylist = false;
				}
				else if(audioService.getPlaylist() != null)
				{
					serviceHasSamePlaylist = audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio173291_PlaylistManager.getCurrentPlaylist();

				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(serviceHasSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no playlist came back.
				stopProgressIndicator();
			}
			else if("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String name = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");

				if(name != null)
				{
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(name);

					switch(status)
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

}
