/*
 * Runs a playlist-driven audio player screen: it builds or loads a list of tracks, shows it in a
 * RecyclerView, and drives a bound AudioService by sending it play, pause, stop, next and previous
 * intents. Playlist loading, expanding and saving go through Audio173284_PlaylistManager via
 * startService, and the results come back as broadcasts to PlaylistManagerReceiver, which adopts
 * the new playlist and reconciles it with the one the service holds. Shuffle and repeat modes are
 * stored in shared preferences and copied to both the local and the service playlists. Each track
 * has a context menu offering track info (fetched by background tasks into dialog 2 behind
 * progress dialog 3), sharing, cache actions, and setting the track as a ringtone, notification or
 * alarm sound after permission checks. The service binding and all receivers are set up in onStart
 * and released in onStop, and service broadcasts keep the seek bar, time labels and play/pause
 * buttons in step.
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

import com.mivorio.dev640835.app634878.Playlist.AdvanceReason;
import com.mivorio.dev640835.app634878.Playlist.AutoLoadMode;
import com.mivorio.dev640835.app634878.Playlist.RepeatMode;
import com.mivorio.dev640835.app634878.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio173284 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean enabledStatic = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item and records it in refreshMenuItem. It
	 * is set whenever the playlist is expandable and kept across recreation under
	 * "NeedRefreshAction".
	 */
	private boolean needRefresh;
	/**
	 * When true, the next updatePlaylistView or service connection starts track 0 and then clears
	 * the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private String statusText;
	/**
	 * Records a progress request made before the refresh menu item existed. showProgressIndicator
	 * sets it, onCreateOptionsMenu replays it, and it is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressShowing;
	/**
	 * True when the track resources need expanding by the playlist manager rather than being built
	 * directly. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The track-info fields below are filled by showTrackInfo or by the TrackInfoTask listener,
	 * read by onPrepareDialog for dialog 2, and saved in onSaveInstanceState so the dialog can be
	 * redrawn after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is set by the track-info context entry, consumed by
	 * onPrepareDialog for dialog 3, cleared when the fetch ends, and saved as "GettingTrackInfo"
	 * so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata request came back empty. isNewHtml compares
	 * against it so the same stream is not queried again. It is volatile and is written from a
	 * main-handler runnable.
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * cacheBound and cacheWaiter are changed only by cacheServiceConnection. audioCacheService is
	 * null until that connection delivers the service, and every cache action checks it first.
	 */
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private PendingLoader cacheWaiter;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinkController tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ResourceNames.getName to build the fallback share text when no track description
	 * is available.
	 */
	int tintAttr = -1;
	/**
	 * Both colours are replaced in applyToolbarColor, which onCreate calls with -1. The shuffle
	 * and repeat indicators use dimColor when off and accentColor when on.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * Holds a ringtone request across the permission dialogs and the system settings screen. The
	 * code is 1 for ringtone, 2 for notification or 3 for alarm, and the type field holds the
	 * track position. A value of -1 means nothing is pending, and every outcome resets both
	 * fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * bindPending is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStop unbinds when either is set, so a binding still in progress is
	 * also released.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * A single Toast is reused so that quick successive messages replace each other's text instead
	 * of queuing up.
	 */
	private Toast toast = null;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. Background task
	 * callbacks use it to touch views and dialogs.
	 */
	private final Handler mainHandler = new Handler();
	private int swatchColor;
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
			if (ringtoneAllowed && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

	}

	/**
	 * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". A streamed item
	 * adds a space and its URL, and an empty title falls back to the URL. An empty name gives an
	 * empty result.
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			name = item.title;
			if (name != null && name.length() > 0) {
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (haveAlbum || haveArtist || haveYear) {
					name += " (";
					if (haveAlbum) {
						name += album;
						if (haveArtist) {
							name += ", " + artist;
						}
						if (haveYear) {
							name += ", " + year;
						}
					} else {
						if (haveArtist) {
							name += artist;
							if (haveYear) {
								name += ", " + year;
							}
						} else if (haveYear) {
							name += year;
						}
					}
					name += ")";
				}
				// The uri is added only for shareable items, so local tracks are described by
				// title and tags alone.
				if (item.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			} else {
				String url = item.uri;
				if (url == null || url.length() <= 0) {
					name = "";
				} else {
					name = item.uri;
				}
			}
		}

		if (name.length() == 0) {
			return "";
		}
		// A non-empty description is wrapped in the listening_to format string.
		return getString(R.string.listening_to, name);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}
	/**
	 * Stores the code and position first, because the dialog callbacks and the later permission
	 * result read them from the fields. If the permission is already granted, the ringtone is
	 * applied at once and the pending fields are cleared. A code outside 1 to 3 then does nothing
	 * beyond clearing them.
	 */
	private void requestStoragePermission(int requestCode, final int type) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = type;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog explains it. Its positive
			// button (-1) makes the real request using the stored code, and the negative button
			// (-2), any other button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case -1: {
									ActivityCompat.requestPermissions(Audio173284.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								}
								case -2: {
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio173284.this.pendingRequestCode = -1;
							Audio173284.this.pendingRequestType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			int ringtoneType;
			switch (requestCode) {
				case 1: {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(type, ringtoneType);
					break;
				}
				case 2: {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(type, ringtoneType);
					break;
				}
				case 3: {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(type, ringtoneType);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its age
	 * limit in milliseconds. onCreate passes 0 when track info is showing or pending and 86400000
	 * (one day) otherwise, and onRestart passes one day. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent playlistIntent = new Intent("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.LOAD", null, this, Audio173284_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173284_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the task and pending item first so onSaveInstanceState stops saving them and a
	 * recreated activity does not fetch again. The rest is posted to the main handler because this
	 * runs from task callbacks. Metadata is compared by identity with StreamMetadata.empty(). For
	 * example, item title "Radio" with song "Tune" gives "Radio", two line breaks, then "Tune". A
	 * live item that yields no metadata has its uri stored in lastBadHtml so later requests skip
	 * the network fetch.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.mainHandler == null) {
			return;
		}
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Audio173284.this.removeDialog(3);
				if (metadata != null && metadata != StreamMetadata.empty()) {
					String newline = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						Audio173284.this.trackTitle = item.title + newline + newline + metadata.getSongTitle();
					} else {
						Audio173284.this.trackTitle = item.title;
					}
					Audio173284.this.trackShoutcast = (metadata.online != 0 ? Audio173284.this.getString(R.string.metadata_status_online) : Audio173284.this.getString(R.string.metadata_status_offline)) + newline + Audio173284.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + newline + Audio173284.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + newline + Audio173284.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + newline + Audio173284.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
				} else {
					Audio173284.this.trackTitle = item.title;
					Audio173284.this.trackShoutcast = "";
				}
				Audio173284.this.trackArtist = "";
				Audio173284.this.trackAlbum = "";
				Audio173284.this.trackYear = "";
				Audio173284.this.trackDescription = item.description;
				Audio173284.this.trackInfoScrollY = 0;
				Audio173284.this.showingTrackInfo = true;
				Audio173284.this.showDialog(2);
				if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty())) {
					Audio173284.this.lastBadHtml = item.uri;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Applies the mode to the local playlist and then to the service's. The service copy is
	 * reshuffled only when hasSameOrder says its order differs from the freshly shuffled local
	 * one, so an already matching order is left alone. The choice is committed synchronously under
	 * PLAYLIST_MODE. A toast appears only for a non-empty message, and the options-menu callers
	 * pass null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the button with the accent colour. SEQUENTIAL and any other mode restore the
	 * shuffle icon and tint it with the dim colour.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sends the mode to the service through its own setter, sets it on the local playlist, updates
	 * the indicator, and commits it under REPEAT_MODE, which getRepeatMode reads back later.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
	 * and differ only by tint: ALL_TRACKS ends with the accent colour and OFF uses the dim colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, so it must tell them apart by the which value (-1 for
	 * positive, -2 for negative). Back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and this playlist is the service's, and play shows in
	 * every other case, so exactly one of the two buttons is visible. The buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * A null url returns false, so a live item with no uri goes straight to showTrackInfo with
	 * empty metadata and never starts a MetadataTask.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Stores the request, then on confirmation opens the system write-settings screen for this
	 * package with request code 50. onActivityResult picks up from there, and declining or
	 * cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingDetailIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = pendingDetailIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case -1: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
							Audio173284.this.startActivityForResult(intent, 50);
							break;
						}
						case -2: {
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio173284.this.pendingRequestCode = -1;
					Audio173284.this.pendingRequestType = -1;
				}
			});
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText((Context) this, (CharSequence) "", (int) 0);
		}
		if (this.toast != null) {
			this.toast.setText((CharSequence) message);
			this.toast.show();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A colour of -1 means none was supplied, so the accent is taken from the toolbar theme's text
	 * colour; if that theme attribute does not resolve, the previous accent stays. dimColor starts
	 * equal to the accent and becomes the theme's secondary text colour when available. Transport
	 * controls and time labels get the accent, and the shuffle and repeat indicators get the dim
	 * colour until their update methods retint them by mode.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarThemeRes));
			}
		} else {
			this.accentColor = toolbarColor;
		}
		this.dimColor = this.accentColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarThemeRes), this.accentColor);
		}
		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView songTitleText = (TextView)this.findViewById(R.id.track_title);
		if (songTitleText != null) {
			songTitleText.setTextColor(this.accentColor);
		}
		TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position gives an item, that the item is not live, and that a ringtone is only set on a
	 * device with a cellular radio. Each failure shows a long toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type. getRingtoneTypeName throws for anything
	 * but the three RingtoneManager types, so ringtoneType must be one of them.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeValue) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeValue);
		}
	}

	/**
	 * Moves the local cursor first, then reads the item from the adapter, so recyclerView must
	 * already be set up by onCreate. Nothing is sent unless the adapter has the item and the
	 * service is connected. The service receives this playlist, a start offset of 0, autoplay off,
	 * and a play intent carrying TRACK_INDEX.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem)adapter.getItem(position) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar look it up again and
			// take the title from the service.
			this.trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, and the connection
			// callback refreshes the seek bar; when already bound, the refresh happens now.
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeValue) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeValue);
		}
	}
	/**
	 * Play sends the current index, or 0 with no playlist, plus PLAYER_TYPE 0, and does nothing
	 * while the service is unbound. Prev and next go to the service only when it holds this
	 * playlist; isPlayingCurrentPlaylist also guarantees audioService is non-null there. Otherwise
	 * only the local cursor moves and the list is redrawn. Repeat cycles from OFF to ONE_TRACK to
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		int id;
		if (v == null) {
			return;
		}

		switch ((id = v.getId())) {
			case R.id.play: {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
				break;
			}
			case R.id.pause: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
				}
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
				}
				break;
			case R.id.prev: {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, (Context)this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case OFF: {
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					}
				}
				break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * The item id is the track position set by onCreateContextMenu, and -1 goes to super. Every
	 * group listed here returns true even when its checks stop it from doing anything, and unknown
	 * groups fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		switch (item.getGroupId()) {
			// For ringtone, notification and alarm, write-settings access is needed first (always
			// granted below API 23), then storage permission; each step continues the same
			// request.
			case 1: {
				if (!this.ringtoneAllowed) break;
				if (this.canWriteSettings()) {
					this.requestStoragePermission(1, position);
					break;
				} else {
					this.requestWriteSettingsPermission(1, position);
					break;
				}
			}
			case 2: {
				if (!this.notificationAllowed) break;
				if (this.canWriteSettings()) {
					this.requestStoragePermission(2, position);
					break;
				} else {
					this.requestWriteSettingsPermission(2, position);
					break;
				}
			}
			case 3: {
				if (!this.alarmAllowed) break;
				if (this.canWriteSettings()) {
					this.requestStoragePermission(3, position);
					break;
				} else {
					this.requestWriteSettingsPermission(3, position);
					break;
				}
			}
			case 4: {
				if (this.shareAllowed) {
					Intent intent;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String message = this.describeItem(audioItem);
							if (message.length() == 0) {
								message = this.getString(R.string.listening_to, ResourceNames.getName(this, this.tintAttr));
							}
							Intent sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", (CharSequence)message);
							intent = sendIntent;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			// Resets the saved playback progress to 0. When the item is the service's current
			// track, the player is also sought back to 0. The list is redrawn only when something
			// changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean needNotify;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						needNotify = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						needNotify = true;
					} else {
						needNotify = false;
					}
					if (needNotify) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Groups 11 and 12 download with and without autoplay. A live or non-downloadable item
			// is skipped. Without a bound cache service, a DOWNLOAD intent starts it with the same
			// uri and autoplay flag.
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true);
							break;
						}
						Intent cacheIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, (Context)this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
						this.startService(cacheIntent);
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent cacheIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, (Context)this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
						this.startService(cacheIntent);
					}
				}
				break;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Pause (16) and stop (17) act only when the item is the service's current track in
			// this same playlist, so they never interrupt another playlist.
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, (Context) this, this.audioService.getClass()));
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(audioItem.uri);
							break;
						}
						Intent cacheIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, (Context)this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
						this.startService(cacheIntent);
					}
				}
				break;
			}
			case 15: {
				this.playTrackAt(position);
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, (Context) this, this.audioService.getClass()));
				}
				break;
			}
			case 14: {
				this.playTrackAt(position);
				break;
			}
			// Only stores the item and shows progress dialog 3. onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6: {
				if (this.playlist == null) break;
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem == null) break;
				this.pendingTrackItem = audioItem;
				this.showDialog(3);
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return handled;
	}
	/**
	 * The share item is forced into the action bar with its icon when shareMenuVisible is set and
	 * removed otherwise. The refresh item is kept only when needRefresh is set, and it is
	 * remembered so showProgressIndicator can swap its action view. A progress request made before
	 * the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (this.shareMenuVisible) {
			item = menu.findItem(R.id.share);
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
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressShowing) {
				this.showProgressIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 inflates the track-info layout once and keeps it in trackInfoView for
	 * onPrepareDialog to fill; both OK and cancel clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog. Cancelling it stops a running task and removes the dialog, so
	 * the next showDialog(3) builds a fresh one and onPrepareDialog fetches again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Object dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(((Context)this)).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder((Context)this)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio173284.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio173284.this.showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog)dialog;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio173284.this.trackInfoTask != null) {
							Audio173284.this.trackInfoTask.cancel(true);
							Audio173284.this.trackInfoTask = null;
							Audio173284.this.pendingTrackItem = null;
							Audio173284.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return (Dialog)dialog;
	}

	/**
	 * Stops any track-info fetch and the blinker and drops the service reference. The binding
	 * itself is released earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		if (this.blinkController != null) {
			this.blinkController.stop();
		}
		this.audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text, skipping the no_track placeholder, and appends
	 * the current item's uri when it is shareable. With no service track it describes the local
	 * current item instead. With nothing at all it falls back to the listening_to text built from
	 * tintAttr.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				String message = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					AudioItem item1 = null;
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, title);
					}
					item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message += item1.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = this.describeItem(currentItem);
				}
				if (message.length() == 0) {
					message = this.getString(R.string.listening_to, ResourceNames.getName(this, this.tintAttr));
				}
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", (CharSequence)message);
				this.startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, (Context) this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaylistState();
				this.startPlaylistExpand();
				handled = true;
				break;
			// The shuffle entries report false, so super.onOptionsItemSelected also sees them
			// after the mode is set. The repeat entries need a playlist to be handled here.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the scroll position and the playback state on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream info, description) shows its
	 * heading, divider and text only when the value is non-empty and hides them otherwise, because
	 * the same view is reused for every track. For dialog 3, the fetch starts each time the dialog
	 * is prepared, including after recreation with a restored pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead.
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
						titleText.setText(this.trackTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackArtist);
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
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackAlbum);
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
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackYear);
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
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackShoutcast);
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
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling earlier would be clamped to the old content height.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, Audio173284.this.trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				// A live item is fetched with a MetadataTask unless its uri already yielded empty
				// metadata, in which case it goes straight to showTrackInfo with empty metadata.
				if (audioItem.type.isLive()) {
					if (this.isNewHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						MetadataTask.ResultListener metadataCallback = new MetadataTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								Audio173284.this.showTrackInfo(audioItem, metadata);
							}
						};
						this.trackInfoTask = new MetadataTask(metadataCallback);
						this.trackInfoTask.execute(new String[]{audioItem.uri});
					} else {
						this.showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					this.pendingTrackItem = audioItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						// Runs off the main thread, so view changes are posted. A null result only
						// clears the task and item after removing the progress dialog, and no info
						// dialog appears.
						@Override
						public void onTrackInfo(final TrackInfo info) {
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (info != null) {
											trackTitle = info.title;
											if (info.SOURCE_STRING_EXTRA.length() > 0) {
												trackShoutcast = info.SOURCE_STRING_EXTRA;
											} else {
												trackShoutcast = info.SOURCE_URL_EXTRA;
											}
											trackArtist = info.artist;
											trackAlbum = info.album;
											trackYear = info.year;
											trackDescription = info.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										} else {
											trackInfoTask = null;
											pendingTrackItem = null;
										}
									}
								});
							}
						}
					};
					AssetFileDescriptor afd = null;
					// An asset track is read from a file descriptor opened under the playlist
					// folder; for example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
					// Any other track is fetched from its uri by RemoteInfoTask.
					if (audioItem.isAsset()) {
						this.trackInfoTask = new AssetInfoTask(callback);
						try {
							String url = audioItem.uri;
							if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
								url = this.playlist.folder + "/" + url;
							}
							afd = this.getAssets().openFd(url);
							this.trackInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (this.mainHandler == null) {
								return;
							}
							this.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio173284.this.removeDialog(3);
									Audio173284.this.showTrackInfo(audioItem, StreamMetadata.empty());
								}
							});
						}
					} else {
						this.trackInfoTask = new RemoteInfoTask(callback);
						this.trackInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item, such as after recreation when the fetch had already
				// finished, the progress dialog is removed and the info flag cleared.
				if (this.mainHandler == null) {
					return;
				}
				this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio173284.this.removeDialog(3);
						Audio173284.this.showingTrackInfo = false;
					}
				});
			}
		}
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = this.getShuffleMode();
				int shuffleId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(shuffleId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(repeatId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * When returning to a stopped activity with an expandable playlist, the action depends on the
	 * manager's stored status: EXPANDED triggers a new expand, SAVED reloads with a one-day age
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			PlaylistStatus status;
			AdHelper.resume();
			if ((status = Audio173284_PlaylistManager.readStatus(this)) == PlaylistStatus.EXPANDED) {
				this.startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Preferences decide first, with OFF as the default. The playlist and service fallbacks run
	 * only when no preferences object is returned. Enum.valueOf throws IllegalArgumentException
	 * for a stored name that is not a RepeatMode constant. Because the stored value wins, the mode
	 * survives playlist reloads, which reapply it.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		String stringValue;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if (prefs != null) {
			stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
	 * default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		String stringValue;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", 0);
		if (prefs != null) {
			stringValue = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(stringValue);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	/**
	 * Saves everything onCreate reads back under the same keys. The pending item is saved only
	 * while a fetch is in flight. The dialog's scroll offset is read from the live view only while
	 * the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressShowing);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	/**
	 * Reads the default player type, then binds to AudioService with the START action unless
	 * already bound or binding; BIND_AUTO_CREATE creates the service if needed. Each receiver is
	 * registered only when its field is null, matching onStop, which unregisters and nulls it. The
	 * final updateSeekBar disables the bar while the service is not yet connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, (Context)this, AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
		this.updateSeekBar();
	}
	/**
	 * Saves the playlist only when it is expandable and the manager is not already saving or
	 * expanding. The cache task is cancelled so it stops at its next item check. Cached seek bar
	 * and title views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio173284_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.bindPending) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideProgressIndicator();
	}
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The adapter is created once with this activity as click listener and context menu creator,
	 * and later calls only swap its playlist. The list scrolls to listIndex from the activity's
	 * own preferences, written by savePlaylistState.
	 */
	private void updatePlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio173284);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				int curIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(curIndex);
				}
			}
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Because && binds tighter than ||, this starts track 0 when the service is
				// stopped, or when it is paused on a different playlist.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrackAt(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * Uses the first fully visible row; -1, when no row is fully visible, becomes 0. The player
	 * state and current index are saved alongside when a playlist exists, and commit writes
	 * synchronously.
	 */
	private void savePlaylistState() {
		if (this.layoutManager == null) {
			return;
		}
		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		SharedPreferences prefs = Audio173284.this.getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A lightVibrant value of -1 means no swatch, so the controls keep their background.
	 * themeColor is passed on, and -1 there makes applyToolbarColor use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightVibrant, int themeColor) {
		if (lightVibrant != -1) {
			this.swatchColor = lightVibrant;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarColor(themeColor);
	}

	/**
	 * True whenever the service is connected and holds a playlist that isSameAs this one, whatever
	 * its playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 write-settings access is granted at install, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite((Context)this) : true;
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
		return manager == null || manager.getPhoneType() != 0;
	}
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Before the menu exists, the request is only recorded in progressShowing, which
	 * onCreateOptionsMenu replays once the refresh item is known.
	 */
	private void showProgressIndicator() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.progressShowing = false;
		} else {
			this.progressShowing = true;
		}
	}

	private void hideProgressIndicator() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		progressShowing = false;
	}

	/**
	 * statusText keeps the last title so it survives recreation and so the Stopped and now-playing
	 * handlers can compare it with the no_track text.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * The seek bar is looked up on every call and enabled only while the service holds this
	 * playlist. Max is the track duration, and a position or duration of -1 shows "0:00". While
	 * playing, the once-a-second seekUpdater chain is started. The title is taken from the service
	 * only when the cached title view was cleared.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.seekUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek the player, and only for this playlist; programmatic
					// setProgress calls arrive with fromUser false and are ignored.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String label;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = this.getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				label = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				label = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return label;
	}

	/**
	 * The live playlist is handed to the manager through its static holder before the service
	 * starts, and the manager writes it to the shared JSON file name.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.SAVE", null, this, Audio173284_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173284_playlist.json");
		Audio173284_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(playlistIntent);
	}

	/**
	 * Stores a template playlist carrying name, modes and owner class in the manager's static
	 * holder, then passes the track resource arrays by id for the manager to expand. Saving
	 * afterwards is requested through the intent. The progress indicator stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void startPlaylistExpand() {
		Intent playlistIntent = new Intent("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio173284_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173284/playlist_634878_640835_173284";
		expander.autoLoadMode = AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio173284_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173284_track_files);
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173284_track_titles);
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173284_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173284_track_types);
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173284_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(playlistIntent);
		this.showProgressIndicator();
	}
	/**
	 * Inflates the controls stub, wires the buttons to onClick, sets up the list, restores saved
	 * state, then obtains a playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio173284_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				hasTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded asynchronously, with age 0
		// whenever track info is showing or pending; otherwise the playlist is built directly from
		// the resource arrays and shown at once. When the manager is busy, its result arrives
		// later through the receiver registered in onStart.
		if (!Audio173284_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio173284_track_types, R.array.Audio173284_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAge = this.showingTrackInfo || hasTrackInfo ? 0 : 86400000;
				this.startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173284/playlist_634878_640835_173284";
				Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Audio173284_track_files, R.array.Audio173284_track_titles, R.array.Audio173284_track_descriptions, R.array.Audio173284_track_types);
				expander2.autoLoadMode = AutoLoadMode.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = getRepeatMode();
				expander2.ownerClassName = this.getClass().getName();
				this.playlist = expander2.build();
				this.updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio173284_track_types, R.array.Audio173284_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio173284_PlaylistManager.isExpanding(this)) {
				this.showProgressIndicator();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyToolbarColor(-1);
	}
	/**
	 * Reschedules itself every 1000 ms only while the service is playing. A null seek bar, as
	 * after onStop, or a service that is no longer playing ends the chain.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. Preparing resets the time
	 * and shows pause, Playing restarts the seek updates, Paused starts the blinking time label,
	 * and Stopped resets the display. After any state change the list is redrawn so rows reflect
	 * the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
					// A missing state extra or an unknown name is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateName);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						default: {
							break;
						}
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String s = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, non-empty text is
					// replaced by an empty title unless the current title is the no_track text.
					if (s == null || s.length() == 0) {
						s = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
					setTrackTitle(s);
				} else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's
	 * playlist, reapply the stored modes and sync the service. Only a load saves again here, since
	 * the expand intent already asks for saving. NOT_LOADED falls back to expanding, and an ERROR
	 * with status ERROR_EXPANDING hides the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Stays true only when the service is connected and its playlist is null or the
				// same as the old local one; the playlist is then handed to the service again
				// after the view update.
				boolean needListViewReset = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					needListViewReset = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio173284_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncService:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.reset();
							if (!servicePlaylist.matches((Object) playlist)) {
								// a playlist with other tracks leaves the service untouched
								if (!servicePlaylist.isSameAs(playlist)) {
									break syncService;
								}
								// Keeps the service's index unless it is -1 or points at an item
								// other than the one playing; then the playing item is searched
								// for in the new playlist by identity and then by uri. For
								// example, a track at index 3 in the old order and at 5 in the new
								// one makes 5 current. An index that is not valid leaves the new
								// playlist's own index.
								int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
								if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null) {
										int newPlaylistIndex = playlist.indexOf(currentItem);
										if (newPlaylistIndex == -1) {
											newPlaylistIndex = playlist.indexOfUri(currentItem.uri);
										}
										servicePlaylistIndex = newPlaylistIndex;
									} else {
										servicePlaylistIndex = -1;
									}
								}
								if (playlist.isValidIndex(servicePlaylistIndex)) {
									playlist.setCurrentIndex(servicePlaylistIndex);
								}
							}
							playlist.playbackState = audioService.getPlaybackState();
						}
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (needListViewReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
						blinkController.start();
					}
				}
			} else if ("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption and service sync as for a loaded playlist.
				boolean needListViewReset = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					needListViewReset = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio173284_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncService:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.reset();
							if (!servicePlaylist.matches((Object) playlist)) {
								// a playlist with other tracks leaves the service untouched
								if (!servicePlaylist.isSameAs(playlist)) {
									break syncService;
								}
								int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
								if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null) {
										int newPlaylistIndex = playlist.indexOf(currentItem);
										if (newPlaylistIndex == -1) {
											newPlaylistIndex = playlist.indexOfUri(currentItem.uri);
										}
										servicePlaylistIndex = newPlaylistIndex;
									} else {
										servicePlaylistIndex = -1;
									}
								}
								if (playlist.isValidIndex(servicePlaylistIndex)) {
									playlist.setCurrentIndex(servicePlaylistIndex);
								}
							}
							playlist.playbackState = audioService.getPlaybackState();
						}
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needListViewReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The indicator is hidden even when the manager returns no playlist.
				hideProgressIndicator();
			} else if ("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // Nothing to do when saved
			} else if ("com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.ERROR".equals(action)) {
				String st = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
				if (st != null) {
					// The status name is parsed with PlaylistStatus.valueOf, and only
					// ERROR_EXPANDING leads to any action.
					PlaylistStatus status = PlaylistStatus.valueOf(st);
					switch (status) {
						case ERROR_EXPANDING: {
							hideProgressIndicator();
							break;
						}
					}
				}
			}
		}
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

	/**
	 * The binder's serviceReference supplies the service. If the service has no playlist or an
	 * empty one, it receives this one; if it holds the same playlist, this activity adopts the
	 * service's object so both share one cursor and order. A different playlist is left running
	 * untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh requested before the service connected starts track 0 now.
				if (refreshPending) {
					Audio173284.this.playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * After connecting, the cache service is asked to use this screen's cache file; cacheWaiter is
	 * dropped on disconnect.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio173284_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheWaiter = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. It is started while
	 * paused, and other states stop it and force the label visible.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	/**
	 * Reconciles cache entries with the playlist in the background. An entry stops being marked
	 * cached when caching is unavailable or its file is missing. PLAYING or STREAMING entries that
	 * are not the service's current track become STOPPED, and QUEUED entries are downloaded when
	 * auto-download is on. The current track is marked PLAYING, STREAMING or PAUSED. The result
	 * says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio173284 owner;

		CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean keepCached;
			boolean changed = false;
			if (this.owner.playlist != null && this.owner.audioCacheService != null) {
				keepCached = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean servicePlaylistActive = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// When the service holds another playlist, comparing against AudioItem.empty()
					// makes sameTrack false for every item.
					AudioItem currentItem = servicePlaylistActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.owner.playlist.size();
					int i = 0;
					// The loop checks isCancelled before each item, so cancelling from onStop
					// stops it between items.
					while (i < size && !this.isCancelled()) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							if (this.owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean exists = keepCached && this.owner.audioCacheService != null &&
											  url != null && url.length() > 0 &&
											  new File(this.owner.audioCacheService.getPath(url)).exists();
									if (!exists) {
										this.owner.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								CacheItem.CacheItemState cacheState = cacheItem.state;
								if (!autoDownload || cacheState != CacheItem.CacheItemState.QUEUED) {
									if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
										if (!servicePlaylistActive || !sameTrack) {
											this.owner.audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
											changed = true;
										}
									}
								} else if (item.isDownloadable() && !item.type.isLive()) {
									this.owner.audioCacheService.download(item.uri, false, false);
								}
							}
							if (servicePlaylistActive && sameTrack) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setState(url, CacheItem.CacheItemState.STREAMING);
										changed = true;
									} else {
										this.owner.audioCacheService.setState(url, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								} else if (this.owner.audioService.isPaused()) {
									this.owner.audioCacheService.setState(url, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
						++i;
					}
				} else {
					// Without a service, only the cached flags are checked against the files on
					// disk.
					int size = this.owner.playlist.size();
					int i = 0;
					while (i < size && !this.isCancelled()) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean exists = keepCached && this.owner.audioCacheService != null &&
											  url != null && url.length() > 0 &&
											  new File(this.owner.audioCacheService.getPath(url)).exists();
									if (!exists) {
										this.owner.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
							}
						}
						++i;
					}
				}
			} else {
				if (this.owner.playlist != null) {
					AudioCacheService unused = this.owner.audioCacheService;
				}

			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task leaves the list as it is; otherwise the list is redrawn only when an
		 * entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (this.isCancelled()) {
				return;
			}
			if (changed && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
