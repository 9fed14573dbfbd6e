/*
 * Runs playlist work as an IntentService with three jobs: LOAD reads a saved playlist file and
 * rejects it if it is older than a maximum age, EXPAND builds a new playlist from the current one
 * plus four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Intents are handled one at a time on the worker thread in onHandleIntent, while a CANCEL
 * intent is caught earlier in onStartCommand so it can stop the loader or expander that is
 * running. Each step records a PlaylistStatus both in a field and in shared preferences, which the
 * static is* helpers read, and reports its outcome by broadcast. The resulting playlist is kept in
 * a static field exposed through getCurrentPlaylist and setCurrentPlaylist.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173289_PlaylistManager extends IntentService {

	/**
	 * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD   = "com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.action.SAVE";

	/**
	 * Extra keys read from incoming intents and also put on the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS   = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID"; 

	/**
	 * Ids of the string-array resources that EXPAND reads and hands to the expander.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum playlist age for LOAD; when absent it is one day (86400000 ms), and zero or less
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with the status name and file name when LOAD finishes without a playlist, whereas
	 * cancels and a missing file name go out as BROADCAST_ERROR.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = 
			"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance, which
	 * IntentService stops once its queue of intents is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader and expander of the running job; volatile because onStartCommand and onDestroy cancel
	 * them from the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError, the LOAD handler and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio173289_PlaylistManager() {
		super("Audio173289_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Get the status of the last operation performed by the PlaylistManager
	 * 
	 * @param context	Application context
	 * @return			The last operation status or UNKNOWN if not known
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(result);
	}

	/**
	 * Test if a playlist is being expanded
	 * 
	 * @param context	Application context
	 * @return			true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Test if a playlist is being loaded
	 * 
	 * @param context	Application context
	 * @return			true if a playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here as well, so during an expansion both isLoading and isSaving return
		// true.
		return(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Test if a playlist is being saved
	 * 
	 * @param context	Application context
	 * @return			true if a playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the load starts, so the age is measured from the start
				// of loading.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel or a loader error nothing is parsed and null is returned. A cancel
				// leaves the status as the caller set it; a loader error sets ERROR_LOADING.
				if(!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with the default limit of 86400000 and a file stamped 90000000 ms
					// before now, the age exceeds the limit, the status becomes STALE and null is
					// returned; a stamp in the future gives a negative age and is also STALE.
					if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the LOAD
				// handler forwards this status in PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(result);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// With no playlist or a null or empty file name nothing is written; the status becomes
		// ERROR_SAVING and an error is broadcast.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a result
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(result);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is also stored with commit, which writes synchronously, so getStatus called
		// from elsewhere sees the new value as soon as this returns.
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev640835.app634878.Audio173289.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if(e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so each caller sets the status before calling this.
		result.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) result.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null) result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; a busy load is
		// cancelled by setting its state directly.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel the loader if it's busy
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			// Runs on the IntentService worker thread, one intent at a time, in the order they
			// were sent.
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if(fileName != null && !"".equals(fileName)) {
					newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel may have arrived from onStartCommand during the load; any of these
					// three checks turns the outcome into CANCELLED_LOADING even if a playlist was
					// built, and currentPlaylist stays unchanged.
					if(!cancelled &&
							!(loader != null && loader.isCancelled()) &&
							!(expander != null && expander.isCancelled())) {
						if(newPlaylist != null) {

							if(newPlaylist != null) {
								// Broadcast a result
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published only after a successful, uncancelled
								// load.
								currentPlaylist = newPlaylist;
								result.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(result);
							}

						} else {
							// Broadcast the error
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(result);

						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A missing or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist published by an earlier LOAD or EXPAND or by
				// setCurrentPlaylist; with none it ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				boolean saveNewPlaylist = false;
				if(playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0, and getStringArray is called on all four, so the
					// intent has to carry an existing string-array id for each.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An absent file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING after PLAYLIST_EXPANDED has been sent.
					saveNewPlaylist = !"".equals(fileName) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// Kept in the field so that a CANCEL arriving on the main thread can
							// reach it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								newPlaylist = expander.expand(files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancelled flag was seen
					} else if(expander != null && expander.isCancelled()) {
						// Expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							// Broadcast a result
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(result);
						}
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, and
						// sends its own broadcast after PLAYLIST_EXPANDED.
						if(saveNewPlaylist) savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist currentPlaylist_ = currentPlaylist;
				savePlaylist(currentPlaylist_, fileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so this can
			// reach a job that onHandleIntent is still running; the intent is still passed to
			// super and later ignored by onHandleIntent.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel the current loading or expansion
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a busy expander.
				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}
		
}
