/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. The static currentPlaylist carries data between
 * jobs: LOAD sets it on success, EXPAND reads it and replaces it with the expanded result, and
 * SAVE writes it to a file, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist
 * call. Each step also stores its status in SharedPreferences, which lets any context query
 * progress through the static helpers. CANCEL is intercepted in onStartCommand on the main thread
 * and sets volatile flags that the worker checks once the current load or expansion returns.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173284_PlaylistManager extends IntentService {
	public Audio173284_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio173284_PlaylistManager");
	}
	
	// actions
	private static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.action.CANCEL";

	// extras for starting the service
	private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	/**
	 * When absent, LOAD uses 24 hours; a value of zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND honours this flag only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast intents fired when a task completes
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// broadcast intent fired if there's an error state
	private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager.broadcast.ERROR";

	// shared preferences constants
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev640835.app634878.Audio173284.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
	 */
	private static final String PREFS_STATUS_KEY = "STATUS";

	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// working variables
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
	 * nothing in this class clears it, so one CANCEL affects every later job in this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds either a load or a save, whichever ran last, so cancellation and onDestroy act on that
	 * job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives each short-lived service instance and other classes in the
	 * package can reach it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, otherwise the last value written by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if ((statusPrefs != null) && statusPrefs.contains(PREFS_STATUS_KEY)) {
			String statusName = statusPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		return currentStatus;
	}
	
	/**
	 * Allows any context to determine if playlist data is currently being expanded.
	 * @param context a Context object (Activity or Service).
	 * @return true if the playlist data is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusToTest = readStatus(context);
		return ((statusToTest == PlaylistStatus.LOADING) || (statusToTest == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusToTest = readStatus(context);
		return ((statusToTest == PlaylistStatus.SAVING) || (statusToTest == PlaylistStatus.EXPANDING));
	}

	/**
	 * The field feeds the EXTRA_STATUS of later broadcasts. commit writes synchronously, so a
	 * receiver that calls readStatus after the next broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (statusPrefs != null) {
			SharedPreferences.Editor edit = statusPrefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file. On cancel the
	 * status is left unchanged; on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load
				// rather than its end.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled() || loader.hasFailed())) {
					// cancelled or error
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageOfMillis = nowMillis - loader.timestamp;
					// Example: with the default maxAge of 86,400,000 ms, a file saved 90,000,000
					// ms earlier is STALE and no playlist is returned. A timestamp in the future
					// gives a negative age and is also STALE.
					if ((maxAgeMillisecs > 0) && ((ageOfMillis < 0) || (ageOfMillis > maxAgeMillisecs))) {
						// max age exceeded
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass; it maps a missing file to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		// A null or empty filename, or no playlist, ends in ERROR_SAVING plus an error broadcast
		// without touching any file.
		if ((toSave == null) || (filename == null) || "".equals(filename)) {
			// error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a later CANCEL targets this save, but onDestroy skips it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that check status see the
					// finished state.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Receivers tell failures apart through EXTRA_STATUS, which carries the status set just before
	 * this call; the filename and playlist id extras are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() { 
		// A running load is cancelled on destruction, but a save in progress is left to finish; an
		// expansion is cancelled in both cases.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches a job that is already running instead of waiting behind it. super still queues
		// the CANCEL intent, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist toProcess = null;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Sets the 24-hour default age limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);  // 24 hours
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					toProcess = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation signals reports CANCELLED_LOADING, even one
					// left over from an earlier EXPAND in the same service instance.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (toProcess != null) {
							if (toProcess != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load, so a
								// failed load leaves the previous playlist in place.
								setCurrentPlaylist(toProcess);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example
							// NOT_FOUND, STALE or ERROR_LOADING.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				toProcess = getCurrentPlaylist();
				if (toProcess != null) {
					// The id is captured here because toProcess may become null before the error
					// broadcasts that need it.
					String playlistId = toProcess.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not the empty string, so it can still set this flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancellation that arrives before expansion starts is reported here, and
					// the status check below stops it from being reported a second time.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toProcess.id);
						toProcess = null;
					} else if (toProcess != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(toProcess.id, toProcess.title);
							if (expander != null) {
								String[] filesToExpand = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copies the loaded playlist's metadata into the expander so the
								// rebuilt playlist keeps it.
								expander.description = toProcess.description;
								expander.category = toProcess.category;
								expander.author = toProcess.author;
								expander.image = toProcess.image;
								toProcess = expander.expand(filesToExpand, titles, descriptions, trackTypes).build();
							} else {
								toProcess = null;
							}
						} else {
							toProcess = null;
						}
					} else {
						toProcess = null;
					}
					// These checks run in a fixed order: an early cancel, then a cancel during
					// expansion, then failure, then success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancellation before expanding has already been reported
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (toProcess == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (toProcess != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(toProcess);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, toProcess.id);
							sendBroadcast(loadedIntent);
						}
						// Saving happens in the same worker call, only after a successful
						// expansion, so the status moves from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(toProcess, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist has been loaded, savePlaylist replaces this SAVING status with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				toProcess = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toProcess, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing - handled from onStartCommand
			}
		}
	}
}
