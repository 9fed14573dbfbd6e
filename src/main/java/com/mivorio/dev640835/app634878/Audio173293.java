/*
 * Shows one playlist of audio tracks with transport controls and keeps it in step with
 * AudioService, which does the playback. The playlist is either built at once from four
 * string-array resources or, when those resources call for expansion, requested from
 * Audio173293_PlaylistManager. The manager's LOAD, EXPAND and SAVE results come back as broadcasts
 * to PlaylistManagerReceiver, which installs the new list, hands it to the service and rebinds the
 * RecyclerView adapter. onStart binds the service and registers three receivers, and onStop
 * unbinds and unregisters them. Shuffle and repeat modes are stored in shared preferences and
 * mirrored onto both the local and the service playlist, while context-menu actions send per-track
 * work to the ringtone, cache and track-info paths.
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

public class Audio173293 extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuCreator {

	/**
	 * Holds the PlaylistAdapter. It is set in onCreate, and playTrackAt, the service broadcasts
	 * and the service connection call recyclerView.getAdapter() directly, so they rely on onCreate
	 * having run first.
	 */
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager;

	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Passed to ResourceNames.getName to build the share text used when no track text can be
	 * produced.
	 */
	int listeningCategory = -1;

	/**
	 * Request code (1 to 3) of a ringtone, notification or alarm request waiting on a permission
	 * step; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position chosen in the context menu, not a
	 * RingtoneManager type; setSoundWithPermission stores the position here. -1 means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Kept so that showToast reuses one Toast and only changes its text, rather than creating a
	 * new one for every shuffle or repeat change.
	 */
	private Toast toast = null;
	/**
	 * Colour for active controls and for indicators that are switched on. applyThemeColors
	 * recomputes it from the accent colour or the toolbar theme.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Secondary colour for indicators that are switched off (shuffle sequential, repeat off). It
	 * is derived from themeColor in applyThemeColors.
	 */
	private int tintColor = 0xDFFFFFFF;
	private Playlist playlist;
	private String statusText;
	/**
	 * True when the playlist is obtained through the playlist manager service (load, expand, save)
	 * rather than built directly from resources. It gates the save in onStop and the reload in
	 * onRestart, and it is kept across configuration changes.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next refreshList or service connection starts track 0. onCreate always clears
	 * it.
	 */
	private boolean pendingRefresh;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across configuration
	 * changes.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the progress spinner was asked for before refreshMenuItem existed.
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean progressActive;
	/**
	 * Refresh action item, used by showProgressIndicator and hideProgressIndicator. It is null
	 * while the menu is not built or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	private PendingLoader pendingPlaylistLoader;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set just before
	 * bindService, so a second onStart does not bind again while the first bind is still
	 * connecting; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Toggled by the blinker on each tick, so the elapsed-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Dialog ids for showDialog. INFO_DIALOG shows the collected track details, and
	 * TRACK_INFO_DIALOG is the progress dialog shown while those details are fetched.
	 */
	private static final int INFO_DIALOG = 2;
	private static final int TRACK_INFO_DIALOG = 3;

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the choice between
	 * ringtone, notification and alarm. Code 50 identifies the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int RINGTONE_REQUEST_PERMISSIONS_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST_PERMISSIONS_REQUEST = 2;
	private static final int ALARM_REQUEST_PERMISSIONS_REQUEST = 3;
	private static final int RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Context-menu group ids. The group picks the action, and each menu item's id carries the
	 * playlist position it applies to.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int CACHE_START_GROUP_ID = 11;
	private static final int CACHE_ONLY_GROUP_ID = 12;
	private static final int CACHE_STOP_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int START_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int START_OVER_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	/**
	 * True while the details dialog is open. OK and cancel clear it, and it is saved so the dialog
	 * can be reopened after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the details dialog. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; a new fetch resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is non-null from the context-menu choice until a
	 * result or a cancel, and it is saved so the fetch can restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running details fetch (metadata, asset or remote). It is cancelled by the progress dialog's
	 * cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty. hasNewBadHtml uses it to skip
	 * fetching again for that same uri.
	 */
	volatile String lastBadHtml;

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primary colour of -1 means no swatch, so the control bar keeps its background. The
		// accent is passed on as-is, and -1 there makes applyThemeColors fall back to the toolbar
		// theme's text colour.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here must match the key read in onCreate. The "LastBad7Html" spelling
		// is the same in both places.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view at save time, because
		// trackInfoScrollY is otherwise only updated when the dialog is filled.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved values are read back in onCreate, not here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub must be inflated before the buttons are looked up,
		// and the saved state must be read before the playlist load picks its max age.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio173293_activity_title);

        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
            // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root
            // with the id given in its own layout instead of the stub's id.
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
			if (inflated == null) {
				musicControlStub.setVisibility(View.GONE);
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the next line dereferences it without a
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch counts as pending if one was in flight or the details dialog was open.
			// Either case shortens the playlist max age below.
			trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the last title text before the service has reconnected.
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// A recreated activity never auto-starts track 0 from a stale flag.
		pendingRefresh = false;

		// When the manager is not already loading or expanding, the choice is made here. Otherwise
		// a result for an earlier request is still coming and will arrive through
		// PlaylistManagerReceiver.
		if (!Audio173293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio173293_track_types, R.array.Audio173293_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 when the details dialog was involved, otherwise one day
				// (24*60*60*1000 = 86,400,000 ms). The loaded list comes back as a PLAYLIST_LOADED
				// or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylistIfStale(showingTrackInfo || trackInfoPending ? 0 : 24*60*60*1000);
			} else {
				// The non-expandable path builds the playlist synchronously from the files,
				// titles, descriptions and types arrays, with the saved shuffle and repeat modes,
				// and binds it to the list at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173293/playlist_634878_640835_173293";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio173293_track_files,
						R.array.Audio173293_track_titles, R.array.Audio173293_track_descriptions,
						R.array.Audio173293_track_types);
				loaded.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, the flags are recomputed; after
			// recreation they were already restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173293_track_types, R.array.Audio173293_track_files);
			}
			if (Audio173293_PlaylistManager.isExpanding(this)) {
				// If the menu is not built yet, this only sets progressActive, and the spinner
				// appears when onCreateOptionsMenu runs.
				showProgressIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 uses the toolbar theme's text colour until onToolbarSwatchReady supplies an accent
		// colour.
		applyThemeColors(-1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission. On a grant the stored playlist position
		// is applied with the matching RingtoneManager type, and a denial or an empty result does
		// nothing.
		switch (requestCode) {
			case RINGTONE_REQUEST_PERMISSIONS_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST_PERMISSIONS_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST_PERMISSIONS_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes passed to super, so a
		// later result cannot reuse an old position.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case INFO_DIALOG:
				LayoutInflater li32 = LayoutInflater.from(this);
				int resId32 = R.layout.audio_track_info;
				// The view is kept in trackInfoView so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = li32.inflate(resId32, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog either way clears the flag, so the dialog is
								// not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case TRACK_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so a later showDialog builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_DIALOG);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the details dialog, each of the five sections (artist, album, year, stream status,
		// description) has a heading, a rule line and a text view. All three are shown when the
		// value is non-empty and set to GONE otherwise, and any view missing from the layout is
		// skipped.
		if (id == INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleView.setText(getString(R.string.track_has_no_title));
					} else {
						titleView.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after this pass, once the
							// description text set above has been laid out.
							scrollView.post(new Runnable() {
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_DIALOG) {
			// Preparing the progress dialog is what starts the fetch. Live streams go through
			// MetadataTask, and other tracks go through an asset or remote TrackInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// The metadata fetch is skipped when this stream's uri is the one that last
					// gave empty metadata. For example, once stream X came back empty, asking
					// again for X shows the dialog with no stream data straight away.
					if (hasNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.ResultListener callback = new MetadataTask.ResultListener() {

							public void onResult(StreamMetadata metadata) {
								// A result that is the shared StreamMetadata.empty() instance
								// counts as no data, just like null.
								if (metadata != null && metadata != StreamMetadata.empty()) {
									showTrackInfo(item, metadata);
								} else {
									// Remembers this uri so the next request for the same stream
									// skips the fetch.
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamMetadata.empty());
								}
							}

						};
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						public void onTrackInfo(TrackInfo info) {
							// Clears the fetch state and removes the progress dialog before the
							// details dialog is opened.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_DIALOG);
							// An empty tag title or description falls back to the playlist item's
							// own text. info.title and info.description are dereferenced, so they
							// must be non-null.
							if (info.title.length() > 0) {
								trackInfoTitle = info.title;
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							// Stored tracks have no stream statistics, so that section stays
							// hidden.
							trackInfoShoutcast = "";
							if (info.description.length() > 0) {
								trackInfoDescription = info.description;
							} else {
								trackInfoDescription = item.description;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(INFO_DIALOG);
						}

					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = null;
							String assetName = item.uri;
							// The asset path is the playlist folder joined to the item uri. Folder
							// "music" with uri "a.mp3" gives "music/a.mp3", and a null or empty
							// folder gives "a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder)) {
								assetPath = assetName;
							} else {
								assetPath = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared. Removing
							// the dialog and showing the item's own text are deferred through the
							// handler rather than done while the dialog is still being prepared.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(TRACK_INFO_DIALOG);
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after the fetch was cancelled, the progress
				// dialog is removed on the next message loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task state is cleared at once, while the dialog switch is posted to the main handler
		// so that this method can be called from task callbacks.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(TRACK_INFO_DIALOG);
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// The song title goes below the stream name with a blank line between
							// them. For example, "Radio One" and "Tune" give "Radio One", two line
							// separators, then "Tune".
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// An online value of 0 reads as offline and any other value as online. The
						// listener counts and bitrate follow, one per line.
						String status = metadata.online == 0 ? getString(R.string.metadata_status_offline) :
								getString(R.string.metadata_status_online);
						trackInfoShoutcast = status + separator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is pinned to the action bar with its own icon; otherwise it
		// is removed.
		if (shareMenuShown) {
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

		if (needRefreshAction) {
			// The refresh item is remembered so the spinner can be placed on it, and a spinner
			// requested earlier through progressActive is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleModeItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItem = R.id.shuffle_mode_off;
				} else {
					shuffleModeItem = R.id.shuffle_mode_on;
				}
				MenuItem mode = shuffleMenu.findItem(shuffleModeItem);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				int repeatModeItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Maps the saved repeat mode to its radio item; an unexpected mode checks the off
				// item.
				switch (repeatMode) {
					case OFF:
						repeatModeItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItem = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItem = R.id.repeat_mode_off;
						break;
				}
				MenuItem mode = repeatMenu.findItem(repeatModeItem);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
		boolean complete = false;

		if (itemId == R.id.share) {
			String text = "";
			// With a loaded track, the share text is taken from the service: its now-playing text
			// (skipped when it equals the no_track string) plus the item's uri when the item is
			// shareable. Without one, it is built from the playlist's current item.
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
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					text = buildNowPlayingText(item2);
				}
			}

			// With no track text at all, the category name is shared instead.
			if (text.length() == 0) {
				String categoryName = ResourceNames.getName(this, listeningCategory);
				text = getString(R.string.listening_to, categoryName);
			}
			Intent intent1 = new Intent(Intent.ACTION_SEND);
			intent1.setType("text/plain");
			intent1.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent1);
			complete = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				// Stop is sent as a service command intent rather than a direct method call, so
				// the service handles it like its other actions.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			complete = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.refresh) {
			// Saves the scroll position and playback state before the playlist is rebuilt and
			// reloaded.
			savePlaylistState();
			expandPlaylist();
			complete = true;
		} else if (itemId == R.id.repeat_mode_off) {
			// Without a playlist the repeat items do nothing here and fall through to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				complete = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				complete = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				complete = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			complete = true;
		}

		return complete || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service always gets this activity's playlist before the play command.
					// The index sent is the current one, or 0 when there is no playlist.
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
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local cursor moves and the list is redrawn.
				if (isPlayingPlaylist()) {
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
				if (isPlayingPlaylist()) {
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for each
				// change.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved every time the activity leaves the
		// foreground, so refreshList can restore them.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the stopped state, an expandable playlist is brought up to date: EXPANDED
		// status expands again, and SAVED reloads the file if it is older than one day.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio173293_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long ageMillis = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(ageMillis);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is the return from the system write-settings screen. If the grant was given, the
		// saved code and position go on to the storage-permission step; otherwise the pending
		// request is dropped.
		if (requestCode == RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    private void loadPlaylistIfStale(long ageMillis) {
		// The LOAD action carries the file name and the max age. The manager answers with
		// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
		Intent pullIntent = new Intent("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.LOAD", null, this, Audio173293_PlaylistManager.class);
		pullIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173293_playlist.json");
		pullIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(pullIntent);
	}

	private void savePlaylist() {
		Intent pushIntent = new Intent("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.SAVE", null, this, Audio173293_PlaylistManager.class);
		pushIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173293_playlist.json");
		// The manager reads the playlist from this static slot, so it has to be set before the
		// SAVE intent is sent.
		Audio173293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pushIntent);
	}

	private void showProgressIndicator() {
		// If the refresh item is not in the menu yet, progressActive is set instead so that
		// onCreateOptionsMenu can show the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}

	private void expandPlaylist() {
		// The application context is used for the EXPAND intent. The manager fills the playlist
		// set here from the four resource arrays, saves it because of SAVE_AFTER_EXPANDING, and
		// broadcasts PLAYLIST_EXPANDED.
		Intent localIntent = new Intent("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173293_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173293/playlist_634878_640835_173293";
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Only name, modes and owner class are set here, and the tracks are added by the manager.
		// This local variable shadows the playlist field, which stays unchanged.
		Playlist playlist = expander.build();
		Audio173293_PlaylistManager.setCurrentPlaylist(playlist);
		localIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173293_track_files);
		localIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173293_track_titles);
		localIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173293_track_descriptions);
		localIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173293_track_types);
		localIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173293_playlist.json");
		localIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		showProgressIndicator();
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
        // The same preferences file and keys are written by setPlaylistMode and setRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", defaultName);
			// The stored name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException on a
			// name that matches no constant, and the playlist or service fallback below is used
			// only when prefs is null.
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * saves the mode and shows the optional toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the local list. When
			// both refer to the same playlist (as after onServiceConnected adopts the service's
			// instance), the shuffle above already applied and a second one would reorder it
			// again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// after.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SHUFFLE keeps the current icon and tints it with the active colour; every other mode
			// resets the icon and uses the secondary tint.
			switch (mode) {
				case SHUFFLE:
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
			String repeatModeName = prefs.getString("REPEAT_MODE", defaultName);
			// Same lookup as getShuffleMode, defaulting to OFF; an unknown stored name makes
			// valueOf throw.
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat
			// icon, in the active colour and the secondary tint respectively.
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service, the local playlist, the indicator and the preferences all receive the same
		// mode, so each later getRepeatMode returns it.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. -1 (no row fully visible, or an empty list) is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			// getPreferences is private to this activity, separate from the mode preferences file.
			// refreshList reads "listIndex" back from it.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
            RecyclerView.Adapter adapter = null;
			// The first call creates the adapter with this activity as its context, click listener
			// and context-menu creator. Later calls only swap the playlist into the existing
			// adapter.
			if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter
                        (this, this, this, playlist, R.layout.audio_list_row_audio173293);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = ((PlaylistAdapter) recyclerView.getAdapter());
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
            int listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					// Scrolls back to the row saved by savePlaylistState, or row 0 when nothing
					// was saved.
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending start plays track 0 only when the service is stopped, or is paused on a
			// different list. A paused session of this same list is left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves through the manager unless the manager is already saving or expanding, since that
		// work writes the file itself.
		if (playlistExpandable && !Audio173293_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Unbinding and unregistering mirror onStart. The references are nulled so the null checks
        // in onStart register them again on the next start.
        if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// Cleared so that later updates look the views up again instead of writing to stale
		// references.
		titleView = null;
		seekBar = null;

		hideProgressIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running details fetch. The blinker is stopped so it no longer toggles the
		// time view after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed. onServiceConnected then
            // sets audioService and serviceBound.
            Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, Audio173293.this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// Each receiver is registered only when its field is null, so repeated onStart calls
		// without onStop do not register a receiver twice.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this activity's playlist; otherwise
			// it is disabled and left as it was.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled to poll the position every
						// 1000 ms.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					// Only drags by the user seek, and only when the service is playing this
					// playlist. The time text follows the drag in either case.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playerActive) {
        // The pause button shows only when the player is active and the service is playing this
        // playlist; otherwise the play button shows.
        playerActive = playerActive && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
            if (playerActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            if (playerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	private boolean isPlayingPlaylist() {
		// This decides whether the controls and every service broadcast apply to this activity.
		// The local playlist must exist and be the same list as the service's.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText so it survives recreation through the saved state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

	private void setTotalTimeText(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	private void applyThemeColors(int accentColor) {
		// -1 takes the text colour of the toolbar theme. If that theme attribute does not resolve
		// (id 0), themeColor keeps its previous value.
		if (accentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
			themeColor = accentColor;
		}
		tintColor = themeColor;

        // tintColor starts equal to themeColor and becomes the theme's secondary text colour
        // derived from themeColor whenever the toolbar theme resolves.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), themeColor);
        }

		// Play, pause, previous, next and the time and title texts use the active colour, and the
		// shuffle and repeat indicators use the secondary tint.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView name = (TextView) findViewById(R.id.track_title);
		if (name != null) {
			name.setTextColor(themeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(themeColor);
		}
		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView duration = (TextView) findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(themeColor);
		}
	}

	private boolean canWriteSettings() {
		// From API 23, changing system sounds needs the separate write-settings grant. Earlier
		// versions always report true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		// The code and position are kept for onActivityResult, because the system settings screen
		// returns to this activity with request code 50.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		// OK opens the system write-settings screen for this package. Cancel, the negative button
		// or dismissing the dialog drops the pending request.
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
						Audio173293.this.startActivityForResult(intent, RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		// This is the second permission step, write access to external storage. When it is
		// missing, either a rationale dialog or a direct request follows, and the answer arrives
		// in onRequestPermissionsResult with the same code 1 to 3.
		if (ContextCompat.checkSelfPermission(Audio173293.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio173293.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode was set to requestCode at the top of this
								// method, so the request goes out with the same code.
								ActivityCompat.requestPermissions(Audio173293.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// With the permission already held, the sound is applied at once and the pending
			// request is cleared.
			switch (requestCode) {
				case RINGTONE_REQUEST_PERMISSIONS_REQUEST:
					setRingtoneSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_PERMISSIONS_REQUEST:
					setRingtoneSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_PERMISSIONS_REQUEST:
					setRingtoneSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void setRingtoneSound(int position, int type) {
		// Setting a sound needs mounted external storage. Live streams are refused, and the
		// ringtone type is refused on devices without a phone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// An out-of-range position gives a null item and the could-not-get-item message.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type, and reports back with the RINGTONE_SET or ERROR
						// broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String name;
		// Only the three RingtoneManager types used here are accepted; any other value throws.
		switch (type) {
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
	 * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)", then a space and the url if the item shows it. With no title, only the url is used.
	 * A null item, or one with neither, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				message = title;
				String info = "";
				// Album, artist and year are joined with ", " in that order, skipping empty ones.
				// For example, artist "B" and year "2001" with no album give "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					if (hasAlbum) {
						info = album;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasArtist) {
						info = artist;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info = year;
					}
					message += " (" + info + ")";
				}
				if (item.isShareable()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}
		// The message is wrapped in the listening_to string. An empty message stays empty so
		// callers can detect it and choose their own text.
		String text = message.length() == 0 ? "" : getString(R.string.listening_to, message);
		return text;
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
					// A missing or unknown state name is ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
					if (state == null) {
						return;
					}
					switch (state) {
						// Stopped resets the bar and time to 0:00, shows the play button and makes
						// the time text visible. Any real title is cleared, while the no_track
						// string is left in place.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Preparing shows the service's now-playing text and the pause button and
						// resets the bar.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							// Playing refreshes the bar, which also restarts progressUpdater.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            break;

                        case Paused:
                            // Paused makes the elapsed time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn after every state change, so rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar reference is held, which is
                    // between updateSeekBar and onStop.
                    if (seekBar != null) {
                        int rawPosition = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(rawPosition);
                        setCurrentTimeText(TimeFormatter.format(rawPosition));
                    }
                } else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. While stopped, a new text replaces
                    // a real title with blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
                    // A service error is shown in the title area, and only when it carries a
                    // message.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The local cursor moves first, and the item is then read through the adapter at the
			// same index.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
		if (listAdapter != null) {
			item = (AudioItem) ((PlaylistAdapter) listAdapter).getItem(index);
		}
		if (item != null && audioService != null) {
			// The service gets this playlist with autoplay off and a PLAY command for the index.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that the next title update looks the view up again.
			titleView = null;
			// If the service is not bound yet, it is bound with the same intent and
			// onServiceConnected brings the controls up to date. Otherwise the seek bar is
			// refreshed now.
			if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,  Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected when it is still in the list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service's list matches the old local list, the index work is skipped.
				// Otherwise the new list continues only if it is the same list as the service's.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the service's
					// current item. Otherwise that item is searched for in the new list, first as
					// an item and then by uri.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Only a valid index is applied. For example, an item that moved to position 5
					// makes 5 current, while an item that was not found leaves the new list's
					// index alone.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, so rows draw as playing or
				// paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
                // Computed before the playlist field is replaced. It is false with no service,
                // true when the service has no playlist, and otherwise true only when the service
                // holds the same list as the old local one.
                boolean needsSync = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode savedMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist, not in
                // the intent.
                final Playlist newPlaylist = Audio173293_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes saved in preferences override whatever the loaded list carried.
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the elapsed time starts blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
                // A load that found nothing usable falls back to expanding from resources, which
                // also saves the result.
                expandPlaylist();
			} else if ("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
				// Same handling as the loaded case, without the extra save, because the expand
				// request asked the manager to save.
				boolean needsSync = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode savedMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio173293_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needsSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideProgressIndicator();
			} else if ("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
			} else if ("com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String statusText = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status name must match a PlaylistStatus constant, otherwise valueOf
					// throws. Only ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;

						default:
							break;
					}
				}
			}
		}

	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
			updateSeekBar();
			// Reconnecting to a paused service starts the time blink.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's list with
				// autoplay off.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
				} else {
					// When both hold the same list, the activity adopts the service's instance, so
					// the index and order are shared with the adapter.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}
				// A pending start plays track 0 now that the service is available.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
		}
	};

	private Runnable progressUpdater = new Runnable() {

		public void run() {
			// Polls the position once per second while the service is playing. It stops
			// rescheduling itself once playback stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once bound, the cache service is asked for this activity's cache file. Disconnecting
        // also drops pendingPlaylistLoader.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio173293_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

	private Blinker blinker = new Blinker(new Runnable() {

		public void run() {
			// Each tick flips the time view between visible and invisible; it has no effect while
			// currentTimeView has not been looked up.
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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; cancelling
		// goes to the separate cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each item is added with the row position as its id and the action as its group id. The
		// ringtone, notification, alarm and share entries each depend on their enabled flag, and
		// the ringtone entry also requires a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as
        // none.
        boolean hasPhoneService = manager == null || manager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean complete = true;
		// The item id is the playlist position. -1 means an item not built by onCreateContextMenu
		// and goes to super.
		int position = menuItem.getItemId();
        if (position == -1) {
            complete = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Sound choices need the write-settings grant first. Without it, that
                        // grant is requested and the storage permission step follows from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_REQUEST_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_REQUEST_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;

                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_REQUEST_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;

                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                // buildNowPlayingText gives an empty string when the item has
                                // neither title nor url, and the category name is shared instead.
                                if (text.length() == 0) {
                                    String categoryName = ResourceNames.getName(this, listeningCategory);
                                    text = getString(R.string.listening_to, categoryName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The pending item is read by onPrepareDialog, which starts the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case CACHE_START_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-live items are cached. A bound cache service is
                        // called directly, and otherwise a DOWNLOAD intent is sent; this group
                        // asks for autoplay after download and CACHE_ONLY does not.
                        if (item != null && (item.isDownloadable() && !item.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CACHE_ONLY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && (item.isDownloadable() && !item.type.isLive())) {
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
                    break;

                case CACHE_STOP_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case PLAY_GROUP_ID:
                    playTrackAt(position);
                    break;

                case START_GROUP_ID:
                    playTrackAt(position);
                    break;

                case PAUSE_GROUP_ID:
				// Pause and stop apply only to the current track of the list the service is
				// playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist != null && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
                    break;

                case STOP_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist != null && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case START_OVER_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
						// For the current track, start-over seeks the player to 0 and resets the
						// cache progress. For any other track it only resets the stored progress,
						// and that needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							needsUpdate = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								needsUpdate = true;
							}
						}
                        if (needsUpdate) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deletes the cached file, directly through a bound cache service or
                            // by a DELETE intent otherwise.
                            if (cacheService != null) {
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
                    complete = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        return complete;
    }

	private boolean hasNewBadHtml(String badHtml) {
		// A null uri gives false, so the fetch is skipped and the dialog shows no stream data.
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	/**
	 * Reconciles the cache records with the files on disk and with the current playback in the
	 * background. The activity field must be set before execute, since doInBackground reads it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio173293 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The cached flag survives only when isCacheAvailable() is true and the file at
				// getPath(uri) exists; otherwise it is cleared.
				boolean deleteUnused = CacheSettings.isCacheAvailable();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty().
					// sameItem only counts together with sameList.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached && !(deleteUnused && activity.cacheService != null && uri != null
										&& uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
								CacheItem.CacheItemState cacheItemState = cacheItem.state;
								// Queued items start downloading when auto-download is on,
								// skipping live or non-downloadable ones.
								if (downloadQueued && cacheItemState == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else {
									// A PLAYING or STREAMING record that is not the service's
									// current item of this list is reset to STOPPED.
									if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) {
										if (!sameList || !sameItem) {
											activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live player state.
							if (sameList && sameItem) {
								AudioService tempService = activity.audioService;
								if (tempService.isPlaying()) {
									if (tempService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
										updated = true;
									}
								} else if (tempService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file check on the cached flag runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getCacheItem(uri).cached
									&& !(deleteUnused && activity.cacheService != null && uri != null && uri.length() > 0
									&& new File(activity.cacheService.getPath(uri)).exists())) {
								activity.cacheService.setCached(uri, false);
								updated = true;
							}
						}
					}
				}
			}
			// The flag reports whether any record changed, so onPostExecute can skip redrawing
			// when nothing did.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

	}

}
