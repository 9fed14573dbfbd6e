/*
 * Runs a playlist screen for an audio player. It builds a Playlist directly from resource arrays,
 * or asks a PlaylistManager service to load, expand and save it as JSON, then shows it in a
 * RecyclerView and binds to AudioService to play, pause, stop and seek. Playback, playlist and
 * ringtone broadcasts arrive through receivers registered in onStart and unregistered in onStop;
 * they update the seek bar, play/pause buttons, title and a time display that blinks while paused.
 * Shuffle and repeat modes live in a named SharedPreferences file and are copied into both the
 * local playlist and the service's playlist. Long-press entries set a track as ringtone,
 * notification or alarm sound after a write-settings then storage permission chain, share a
 * description, or fetch track info in background tasks whose dialog is rebuilt from saved instance
 * state.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio173275
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Context-menu group IDs. onContextItemSelected switches on the item's group to pick the
	 * action, while the item ID carries the playlist position of the long-pressed row.
	 */
	private static final int CONTEXTMENU_RINGTONE = 1;
	private static final int CONTEXTMENU_NOTIFICATION = 2;
	private static final int CONTEXTMENU_ALARM = 3;
	private static final int CONTEXTMENU_SHARE = 4;
	private static final int CONTEXTMENU_TRACKINFO = 6;
	private static final int CONTEXTMENU_CACHED = 11;
	private static final int CONTEXTMENU_QUEUE = 12;
	private static final int CONTEXTMENU_CANCEL = 13;
	private static final int CONTEXTMENU_PLAY = 14;
	private static final int CONTEXTMENU_RESUME = 15;
	private static final int CONTEXTMENU_PAUSE = 16;
	private static final int CONTEXTMENU_STOP = 17;
	private static final int CONTEXTMENU_RESET = 18;
	private static final int CONTEXTMENU_DELETE_CACHED = 19;
	/**
	 * These request codes double as the pending sound type: checkStoragePermissionAndSet and
	 * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used as the music-controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Passed to ResourceNames.getName to build the fallback share text when neither the service
	 * nor the playlist gives a description.
	 */
	int shareIconId = -1;
	/**
	 * Ringtone request state. Both stay at -1 when nothing is pending; they are set before a
	 * permission dialog or request and read back when the result returns, then reset to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no_track string in the receivers.
	 */
	private String statusText;
	/**
	 * Looked up lazily. playTrack and onStop null it so the next updateSeekBar call, which only
	 * sets the title while this is null, refreshes the title from the service.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused so a new message replaces the text of the one already showing instead of
	 * queueing another.
	 */
	private Toast toast = null;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds if either is true, and both gate a second bind in onStart and
	 * playTrack.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches. They decide which context-menu entries onCreateContextMenu adds and which
	 * actions onContextItemSelected honours; showShareAction decides whether the share menu item
	 * is kept.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by the blinker runnable on each run, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private final Handler handler = new Handler();
	/**
	 * Started when playback is paused, and stopped in the Preparing, Playing and Stopped states
	 * and in onDestroy. Each run flips the visibility of currentTimeView; callers set it visible
	 * again after stopping so it doesn't stay hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() { public void run() {
		if (currentTimeView != null) {
			if (blinkOn)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	} });

	/**
	 * Starting values only: applyToolbarTheme overwrites both from the toolbar theme or swatch,
	 * and the indicator updates read them afterwards.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Display rotation captured once in onCreate; -1 means the display was unavailable.
	 */
	private int initialRotation = -1;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog: the indeterminate "getting
	 * info" progress dialog, and the info dialog it leads to.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The single-permission array handed to requestPermissions for the ringtone, notification and
	 * alarm flows.
	 */
	private static final String [] REQUIRED_EXTERNAL_STORAGE_PERMISSION = { "android.permission.WRITE_EXTERNAL_STORAGE" };

	// Track Info
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are filled just before showDialog(DIALOG_TRACK_INFO), read
	 * in onPrepareDialog, and saved and restored so the dialog can be rebuilt after recreation; an
	 * empty string hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. Non-null means a fetch is in progress; it is saved as a
	 * parcelable so onCreate knows to reopen the dialog.
	 */
	AudioItem pendingTrack;
	/**
	 * Background fetch started by onPrepareDialog; the progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a live stream whose metadata lookup returned nothing. Further requests for that same
	 * URI skip the network fetch and show empty metadata at once.
	 */
	volatile String lastBadHtml;

	/**
	 * Returns false for a null URI as well as for a repeat of the last failed one, so both take
	 * the no-fetch path in onPrepareDialog.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Builds share text as "title (artist, album, year) uri" with only the present parts, then
	 * wraps it in the listening_to string. For title "Song", artist "Ann", album "Blue" and no
	 * year the inner text is "Song (Ann, Blue)". A track with no title falls back to its URI
	 * alone, and a null track yields "".
	 */
	private String describeTrack(AudioItem track)
	{
		String description = "";
		if (track != null)
		{
			description = track.title;
			if (description != null && description.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of artist, album or year is present,
				// and commas go only between the parts that are present.
				if (hasArtist || hasAlbum || hasYear)
				{
					description += " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasAlbum)
					{
						description += album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear)
						description += year;
					description += ")";
				}
				// Shareable tracks get their URI appended after a space, so the recipient receives
				// a link to the track.
				if (track.isShareable())
				{
					if (description.length() > 0)
						description += " ";
					description += track.uri;
				}
			}
			else
				description = track.uri != null && track.uri.length() > 0 ? track.uri : "";
		}

		// A non-empty description is wrapped in the listening_to string; an empty one is returned
		// as it is.
		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
	}

	/**
	 * Records the request, then either asks for storage permission or, if it is already held, sets
	 * the sound at once. When the system wants a rationale, a dialog is shown first. A request
	 * sent to the system resumes in onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int trackIndex)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Rationale path: OK requests the permission with the stored type as request code,
			// while Cancel, back or any other button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because this runs
								// later, inside the listener; the method set the field to the same
								// value first.
								ActivityCompat.requestPermissions(Audio173275.this, REQUIRED_EXTERNAL_STORAGE_PERMISSION, pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, REQUIRED_EXTERNAL_STORAGE_PERMISSION, requestCode);
		}
		else
		{
			// Permission already granted: the request code selects the RingtoneManager type. An
			// unknown code does nothing, and the pending state is cleared either way.
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * PlaylistManagerReceiver expands the playlist from resources on the second.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		String filepath = "Audio173275_playlist.json";
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.LOAD", null, this, Audio173275_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filepath);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Result path for live-stream metadata and failed asset reads. It clears the fetch state at
	 * once, then on the main thread closes the progress dialog, fills the track-info fields and
	 * shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
	{
		Audio173275.this.trackInfoTask = null;
		Audio173275.this.pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable() { public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// Compared by identity with the shared StreamMetadata.empty() instance, which the
				// no-fetch path passes in.
				if (metadata != null && metadata != StreamMetadata.empty())
				{
					// With track title "Radio" and song title "Tune", the dialog title becomes
					// "Radio", two line separators, then "Tune".
					String suffix = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0)
						trackInfoTitle = track.title + suffix + suffix + metadata.getSongTitle();
					else
						trackInfoTitle = track.title;
					// Stream statistics are joined by line separators: online or offline status,
					// current and unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + suffix +
										 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + suffix +
										 getString(R.string.metadata_peak_listeners, metadata.peakListeners ) + suffix +
										 getString(R.string.metadata_max_listeners, metadata.maxListeners ) + suffix +
										 getString(R.string.metadata_bitrate, metadata.bitrate );
				}
				else
				{
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				}
				// Stream metadata carries no artist, album or year, so those sections are blanked
				// and hidden.
				trackInfoArtist  = "";
				trackInfoAlbum  = "";
				trackInfoYear  = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				// A live stream with no metadata is remembered, so the next info request for the
				// same URI makes isDifferentFromLastHtml false and shows the dialog without a new
				// fetch.
				if (track.type.isLive() && (metadata == null || metadata == StreamMetadata.empty()))
					lastBadHtml = track.uri;
			} });
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playback state name
	 * and the current track index in this activity's preferences. updateTrackList reads
	 * "listIndex" back to restore the scroll. It is called from onPause and before a refresh.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before the refresh or
					// pause continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the stored repeat mode name from the shared "AudioActivity" preferences, defaulting to
	 * OFF. A stored name that is not a RepeatMode constant makes valueOf throw. The fallback chain
	 * below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String status = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(status);
		}
		// Fallback order: the local playlist, then the bound service, then OFF.
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat =  Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String status = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(status);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode =  Playlist.ShuffleMode.SEQUENTIAL;
		}
			
		return mode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, refreshes the
	 * indicator, persists the name and optionally toasts. Switching to SHUFFLE reshuffles the
	 * local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
        AudioService service = audioService != null ? audioService : null;
		Playlist current = service != null ? service.getPlaylist() : null;
		if (current != null)
		{
			current.shuffleMode = mode;
			// The service's playlist is reshuffled only when there is no local playlist or
			// hasSameOrder reports that the two orders differ.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !current.hasSameOrder(playlist) : true))
				current.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL, and any unexpected value through the default label, restores the shuffle
	 * drawable and dims it with inactiveColor; SHUFFLE keeps the drawable and tints it with
	 * activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (shuffleMode)
			{
			default:
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK swaps in
	 * the repeat-one icon. Unexpected values fall through to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
			default:
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, refreshes the indicator, persists the
	 * name in the shared preferences file and shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; the
	 * cancel listener covers back and outside taps, which fire no button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only when a service is bound and its playlist isSameAs the local one. It gates seeking,
	 * prev and next, the play/pause look and every AudioServiceReceiver broadcast, so another
	 * screen's playback leaves this one alone.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause when both views exist. The flag is ANDed with
	 * isCurrentPlaylistPlaying, so while another playlist plays this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Records the request and asks the user to open the system write-settings page for this
	 * package. OK starts it for a result, and onActivityResult then continues with the storage
	 * check; Cancel, back or another button clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track that is playing. If the
	 * service holds a different playlist that isn't the same as the new one, the method returns
	 * without touching it. The receiver callers have already stored newPlaylist in the playlist
	 * field.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null)
			{
				Playlist.reset();

				if (!currentServicePlaylist.matches(playlist))
				{
					if (!currentServicePlaylist.isSameAs(newPlaylist))
						return;

					// Since the playlists are the same, update the indices and information
					int currentIndex = currentServicePlaylist.getCurrentIndex();
					// The service's index is reused when it still points at the service's current
					// item. Otherwise the item is looked up in the new playlist, first by identity
					// and then by URI, leaving -1 when nothing is found.
					if (currentIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// The current track has probably moved
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							currentIndex = -1;
					}

					// Only a valid index is applied, so -1 leaves the new playlist's own current
					// index in place.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Copies the service's playback state so the list rows of the new playlist reflect
				// ongoing playback.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist. startPosition is reset so playback
			// from the new list starts at the beginning of a track.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A theme of -1 means the active color comes from the text color of the toolbar_theme
	 * attribute; any other value is used as the color directly. The inactive color is that theme's
	 * secondary text color derived from the active one, or equals it when the attribute is missing
	 * (id 0). Transport buttons and time labels get the active tint and the mode indicators the
	 * inactive one, until updateShuffleIndicator and updateRepeatIndicator retint them.
	 */
	private void applyToolbarTheme(int theme)
	{
		// Button colors
		if (theme == -1)
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, id));
		}
		else
			activeColor = theme;
		inactiveColor = activeColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, id), activeColor);
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, track not
	 * live, and ringtones only on phone-capable devices. Each failure shows a long toast; on
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageMounted)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null)
				{
					if (track.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up once and cached; if the layout lacks it the text is dropped.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Sets the local index, takes the item from the adapter, and does nothing unless that item
	 * exists and a service reference is held. The service gets this playlist with autoplay off,
	 * then a play intent carrying the index. trackTitleView is nulled so updateSeekBar refetches
	 * the title. An unbound service is bound, and the connection callback updates the seek bar.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			AudioService audioService = this.audioService;
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Caches the current-time view on first use; the blinker and updateSeekBar rely on this field
	 * being set.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException, so only the three sound types may be passed.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds an empty playlist with the stored shuffle and repeat modes and makes it the manager's
	 * current playlist, then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file. The spinner shown here is hidden by the PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173275_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173275/playlist_634878_640835_173275";
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio173275_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173275_track_files);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173275_track_titles);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173275_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173275_track_types);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173275_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressIndicator();
	}

	/**
	 * statusText is updated even when the view is missing so the text survives into the saved
	 * instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * scrolls to the row saved by savePlaylistPosition. When refreshPending is set and a service
	 * is bound, track 0 is played if the service is stopped, or paused on another playlist. The
	 * flag is cleared only when a service was there to check.
	 */
	private void updateTrackList()
	{
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173275));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (refreshPending && playlist != null)
			{
				AudioService audioService = this.audioService;
				if (audioService != null)
				{
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
						playTrack(0);
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and playback. It reads the
	 * activity's fields from the worker thread, returns whether any entry changed, and
	 * onPostExecute then refreshes the list. The activity field must be assigned before execute,
	 * since doInBackground dereferences it immediately. Cancellation is checked before every
	 * track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio173275 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCached = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the local playlist isn't the one playing, the current-track checks
					// compare against AudioItem.empty() instead of the service's track.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// A cached flag is cleared when caching is unavailable or the
									// cached file no longer exists. With keepCached false,
									// fileExists is false, so every cached entry in the playlist
									// is cleared.
									boolean fileExists = keepCached && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
									if (!fileExists)
									{
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheItemState state = cacheItem.state;
								// With auto-download on, a QUEUED entry starts downloading if the
								// track is downloadable and not live; the two false arguments
								// match the queue action in the context menu.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
										activity.cacheService.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
								{
									// A PLAYING or STREAMING entry that isn't the current track of
									// the playing playlist is reset to STOPPED.
									if (!isPlaylistPlaying || !isCurrentTrack)
									{
										activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused;
							// other states leave it untouched.
							if (isPlaylistPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound service only the cached-file check runs; playback states are
					// left as stored.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = keepCached && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
									if (!fileExists)
									{
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because this AsyncTask is raw-typed; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object o)
		{
			// The list is redrawn only when the pass finished uncancelled and changed at least one
			// entry.
			boolean changed = (Boolean)o;
			if (!isCancelled() && changed)
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
		}
	}

	/**
	 * On connect it takes the service from the binder's reference, refreshes the seek bar and
	 * starts blinking if playback is paused. The playlists are then reconciled: an empty service
	 * receives ours, while a service already playing the same playlist has its instance adopted so
	 * indices and state stay shared.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();
			if (playlist != null)
			{
				AudioService audioService = Audio173275.this.audioService;
				if (audioService != null)
				{
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist == null || newPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					else
					if (playlist.isSameAs(newPlaylist))
					{
						// Adopting the service's instance instead of keeping the local copy means
						// later index and state changes seen by the adapter are the service's own.
						playlist = newPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}

					// A refresh requested before the service connected starts track 0 now.
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Treats a missing TelephonyManager as phone-capable; only an explicit PHONE_TYPE_NONE returns
	 * false, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * On connect the cache service is pointed at this screen's cache file; on disconnect the
	 * pending loader is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio173275_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * With the refresh item present, its action view becomes the indeterminate spinner. Otherwise
	 * progressPending makes onCreateOptionsMenu start it once the menu exists.
	 */
	private void showProgressIndicator()
	{
		boolean visible = false;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			visible = true;
		}
		progressPending = !visible;
	}

	/**
	 * Clearing progressPending too stops a spinner that was requested before the menu existed from
	 * appearing later.
	 */
	private void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		progressPending = false;
	}

	/**
	 * Polls the service position once a second, reposting itself through the seek bar only while
	 * the service is playing, so it stops on its own at pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() { public void run() {
		if (audioService != null)
		{
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}};

	/**
	 * Looks the seek bar up again on each call, since onStop drops it. It is enabled only when
	 * this playlist is in the service. With a track it sets max to the duration, position and both
	 * time labels, starts the poller while playing, installs the drag listener and syncs the
	 * play/pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			AudioService audioService = this.audioService;
			boolean currentlyPlaying = audioService != null && isCurrentPlaylistPlaying();
			if (audioService != null && currentlyPlaying)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when this playlist is the one playing;
						// the time label follows the thumb either way once a service is bound.
						if (fromUser)
						{
							if (Audio173275.this.audioService != null)
							{
								if (isCurrentPlaylistPlaying())
									Audio173275.this.audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else if (!currentlyPlaying)
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Publishes the playlist as the manager's current one before the SAVE intent, since the
	 * manager saves that shared playlist into the JSON file.
	 */
	private void savePlaylist()
	{
		String filepath = "Audio173275_playlist.json";
		Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.SAVE", null, this, Audio173275_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filepath);
		Audio173275_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Null when the refresh item was removed from the menu; the progress helpers check it before
	 * use.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending; // Start the progress indicator once the refresh menu item exists.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next playlist arrival plays track 0: in updateTrackList or on service
	 * connection.
	 */
	private boolean refreshPending;
	/**
	 * Set when a non-config instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * carried across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays need expanding through the manager; such playlists are saved in
	 * onStop and resynced in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog is open or about to reopen; set when it is shown and cleared by
	 * its OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	private PendingLoader pendingLoader;
	private static boolean initialized = true;
	
    /**
     * The parent screens are listed in a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
        return activityChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Dispatches the transport controls. Play sends the current index (0 without a playlist) with
     * player type 0. Prev and next go to the service only when this playlist is playing; otherwise
     * they move the local index and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    public void onClick(View v)
    {
        if (v != null)
        {
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// Play, pause and stop do nothing until the service connection has delivered a
				// reference.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio173275.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Audio173275.this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio173275.this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// isCurrentPlaylistPlaying already guarantees audioService is non-null here.
				if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, Audio173275.this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, Audio173275.this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The toggle reads the stored mode rather than the playlist field, so it works
				// before a playlist is loaded.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Each press advances one step; OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
				// ALL_TRACKS back to OFF, each with its toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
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
	 * Negative positions, as the adapter may report for a row no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
			playTrack(position);
	}

	/**
	 * Every entry uses the row position as its item ID so onContextItemSelected can find the
	 * track. The header shows the track title, or a generic title when the slot holds no item.
	 * Ringtone also requires a phone-capable device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXTMENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(CONTEXTMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(CONTEXTMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(CONTEXTMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * An item ID of -1 goes to super; otherwise the group picks the action and the item ID is the
     * playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				// Sound actions need write-settings access first and then storage permission.
				// Without the first, the request detours through the system settings page and
				// resumes in onActivityResult.
				case CONTEXTMENU_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							checkStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
						else
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
					break;

				case CONTEXTMENU_NOTIFICATION:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							checkStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
						else
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
					}
					break;

				case CONTEXTMENU_ALARM:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							checkStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
						else
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
					}
					break;

				case CONTEXTMENU_SHARE:
					if (shareEnabled)
					{
						Intent emailIntent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
							{
								// An empty description falls back to the listening_to text built
								// around shareIconId's resource name.
								String text = describeTrack(track);
								if (text.length() == 0)
									text = getString(R.string.listening_to, ResourceNames.getName(this, shareIconId));

								emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (emailIntent != null)
							startActivity(emailIntent);
					}
					break;

				// Only records the track and shows the progress dialog; onPrepareDialog then
				// starts the right fetch for it.
				case CONTEXTMENU_TRACKINFO:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
					
				// Downloads with autoplay on, directly through a bound cache service or else by
				// starting that service with a DOWNLOAD intent. Live or non-downloadable tracks
				// are skipped.
				case CONTEXTMENU_CACHED:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLive())
						{
							if (cacheService != null)
								cacheService.download(track.uri, false, true);
							else {
								Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
					
				// Same as the entry above but with autoplay off, so the track is only queued for
				// download.
				case CONTEXTMENU_QUEUE:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLive())
						{
							if (cacheService != null)
								cacheService.download(track.uri, false, false);
							else {
								Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; without one the entry does nothing.
				case CONTEXTMENU_CANCEL:
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
								cacheService.cancelDownload(track.uri);
						}
					}
					break;

				// Play and resume both go through playTrack, which restarts the service on that
				// index.
				case CONTEXTMENU_PLAY:
					playTrack(itemId);
					break;

				case CONTEXTMENU_RESUME:
					playTrack(itemId);
					break;
					
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case CONTEXTMENU_PAUSE:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio173275.this, audioService.getClass()));
						}
					}
					break;
					
				case CONTEXTMENU_STOP:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, Audio173275.this, audioService.getClass()));
						}
					}
					break;
					
				// For the current track, seeks to 0 and zeroes the cached progress; for any other
				// track only the cached progress is zeroed, if a cache service is bound. The list
				// is redrawn only when something was reset.
				case CONTEXTMENU_RESET:
					if (audioService != null && playlist != null)
					{
						boolean refresh = false;
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(itemId), 0);
							refresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							refresh = true;
						}
						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the cached file through the bound service, or by a DELETE intent when no
				// service is bound.
				case CONTEXTMENU_DELETE_CACHED:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							if (cacheService != null)
								cacheService.deleteCached(track.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
					
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
        }
        else
            handled = super.onContextItemSelected(menuItem);
        return handled;                    
    }

	/**
	 * Inflates the music controls into their stub, wires the buttons and sets up the list, then
	 * restores the track-info state saved by onSaveInstanceState. It chooses between loading the
	 * saved playlist, building it directly from resources, or waiting for a manager operation
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean showTrackInfoDialog = false;

		setToolbarTitle(R.string.Audio173275_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own ID instead of replacing it, so findViewById
			// reaches the controls by their layout IDs.
			stub.setInflatedId(View.NO_ID);
			View newView = stub.inflate();
			if (newView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null)
		{
			// The dialog must be reshown either if it was open or if a fetch was still in
			// progress.
			showTrackInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				showTrackInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast delivers the playlist instead.
		boolean playlistLoadedOrExpanding = Audio173275_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoadedOrExpanding)
		{
			// Expandable playlists are loaded from the saved JSON with a maximum age of
			// 1000*60*60*24 = 86,400,000 ms (one day), or 0 when the info dialog is being
			// restored.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio173275_track_types, R.array.Audio173275_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = showingTrackInfo || showTrackInfoDialog ? 0 : 1000*60*60*24;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173275/playlist_634878_640835_173275";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio173275_track_files, R.array.Audio173275_track_titles, R.array.Audio173275_track_descriptions, R.array.Audio173275_track_types);
				resourceExpander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		}
		else
		{
			// A fresh start during a manager operation works out expandability itself; after
			// recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio173275_track_types, R.array.Audio173275_track_files);
			}
			if (Audio173275_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adLayout);

		android.view.Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 asks applyToolbarTheme for theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Keeps the share item as an always-shown action or removes it. The refresh item is kept only
	 * for expandable playlists, and a spinner deferred by showProgressIndicator is started once it
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showProgressIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * The progress dialog's cancel aborts the running fetch and clears its state. The info dialog
	 * inflates its content view once; OK and cancel both clear showingTrackInfo so it isn't
	 * reshown after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});
				break;

			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					} })
					.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					} })
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * Share text prefers the service's now-playing text, unless it is the no_track placeholder,
     * plus the URI of a shareable current item. Without a service track it describes the
     * playlist's current item, and otherwise uses the shareIconId fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
			case R.id.share:
				{
					String text = "";
					AudioService audioService = this.audioService;
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, title);
	
						AudioItem track = audioService.getCurrentItem();
						if (track != null && track.isShareable())
						{
							if (text.length() > 0)
								text += " ";
							text += track.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = describeTrack(playlist.getCurrentItem());
					}
	
					if (text.length() == 0)
						text = getString(R.string.listening_to, ResourceNames.getName(this, shareIconId));
	
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(emailIntent);
	
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio173275.this, audioService.getClass()));
				handled = true;
				break;

			// The scroll position is saved before expanding so updateTrackList can restore it when
			// the new playlist arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices from the menu apply only once a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

        if (!handled)
            handled = super.onOptionsItemSelected(item);
           
        return handled;
    }

	/**
	 * Marks a configuration change so state held across recreation can be told apart from a real
	 * exit.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving here runs on every pause, so the scroll row and playback index survive both rotation
	 * and leaving the screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels any info fetch, stops the blinker and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		if (blinker != null)
			blinker.stop();
		audioService = null;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
                MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For the progress dialog it picks a fetch by track kind. Live streams use MetadataTask unless
	 * the URI matches the last failure, local assets use AssetInfoTask on an opened file
	 * descriptor, and other tracks use RemoteInfoTask. Results are posted to the handler so the UI
	 * changes happen on the main thread. With no pending track the dialog is simply dismissed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		final ScrollView scrollView;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					if (track.type.isLive())
					{
						if (isDifferentFromLastHtml(track.uri))
						{
							pendingTrack = track;
							MetadataTask metadataTask = new MetadataTask(new MetadataTask.ResultListener() {
								@Override
								public void onResult(StreamMetadata metadata) {
									showTrackInfo(track, metadata);
								}
							});
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { track.uri });
						}
						else
							showTrackInfo(track, StreamMetadata.empty());
					}
					else
					{
						pendingTrack = track;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Runnable() { public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : track.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									} });
								}
							}
						};
						if (track.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String uri = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Folder "music" with URI "a.mp3" opens "music/a.mp3"; a null or
								// empty folder opens the URI as it is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the dialog still appears,
								// showing the title and description only.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Runnable() { public void run() {
										showTrackInfo(track, null);
									} });
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { track.uri });
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable() { public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					} });
				}
				break;

			// Each section (artist, album, year, stream statistics, description) shows its
			// heading, divider and text only when its field is non-empty, and hides all three
			// otherwise.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
	
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, restoring the
								// position saved before recreation.
								scrollView.post(new Runnable() { public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								} } );
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

    /**
     * A grant sets the sound for the stored track index; a denial does nothing. The pending state
     * is cleared in every case, including unknown codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
        switch (requestCode)
		{
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the write-settings page the pending request resumes with the storage check if
	 * access was granted, and is dropped otherwise.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M no runtime check exists, so write-settings access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * Along with the restored fields, the live scroll position of an open info dialog is captured
     * so onPrepareDialog can scroll back to it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Reloads the player type, binds to AudioService with the START action unless a bind is in
	 * place or pending, registers the three receivers once each, and refreshes the seek bar.
	 * Everything set up here is released in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters every receiver, drops cached views so they are looked up
	 * again, and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio173275_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
			
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
        
        hideProgressIndicator();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	/**
	 * Resyncs an expandable playlist from the manager's last status: EXPANDED re-runs the
	 * expansion and SAVED reloads the JSON with a one-day maximum age of 86,400,000 ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio173275_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
    }

	/**
	 * Every broadcast is ignored unless this screen's playlist is the one in the service, so
	 * another screen's playback never changes this screen's controls.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying())
			{
				if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action))
				{
					String stateValue = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
					// A missing or unknown state string is ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateValue);
					if (state == null)
					{
						return;
					}
					// Preparing shows the pause button, resets the time and ends blinking. Playing
					// refreshes the seek bar and starts polling. Paused shows play and blinks the
					// time. Stopped resets the bar and clears the title unless it already shows
					// no_track.
					switch (state)
					{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
						
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// The list is redrawn after every state change so row indicators follow the
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A non-empty text that arrives
					// while stopped and after a real title is blanked, so a stopped track doesn't
					// show as playing.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action))
				{
					// A service error replaces the title, which remains until the next text or
					// state broadcast.
					String message = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist with the stored
	 * modes, hand it to the service, refresh the list and indicators, and hide the spinner after
	 * expanding. NOT_LOADED falls back to expanding from resources. An ERROR carrying
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the previous local one.
				boolean reloadService = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio173275_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio173275.this.playlist = playlist;
					Audio173275.this.playlist.repeatMode = repeatMode;
					Audio173275.this.playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(Audio173275.this.playlist);

					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written straight back with the stored modes
					// applied.
					savePlaylist();
					if (reloadService)
					{
						audioService.setPlaylist(Audio173275.this.playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean reloadService = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio173275_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio173275.this.playlist = playlist;
					Audio173275.this.playlist.repeatMode = repeatMode;
					Audio173275.this.playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(Audio173275.this.playlist);

					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reloadService)
					{
						audioService.setPlaylist(Audio173275.this.playlist);
						audioService.startPosition = 0;
					}
				}
				hideProgressIndicator();
			}
			else if ("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted
					// on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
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
	 * A swatch of -1 keeps the current controls background. The text color is passed to
	 * applyToolbarTheme, which treats -1 as "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
	{
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchTextRgb);
	}
}
