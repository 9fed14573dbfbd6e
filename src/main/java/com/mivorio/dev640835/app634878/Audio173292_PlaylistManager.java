package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev640835.app634878.Playlist.PlaylistExpander;
import com.mivorio.dev640835.app634878.Playlist.PlaylistLoader;
import com.mivorio.dev640835.app634878.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles requests to load a playlist, save a playlist, expand a playlist and
 * cancel playlist loading or expanding using an {@link android.app.IntentService}.
 * <p>
 * To start loading a playlist, create an explicit {@code Intent} targeting this class and
 * with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.LOAD"
 * </pre>
 * and an extra containing the name of the file to load:
 * <pre>
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"
 * </pre>
 * An optional long extra
 * <pre>
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS"
 * </pre>
 * gives the maximum age of the saved playlist (one day if missing; zero or less means no limit).
 * <p>
 * If the playlist is loaded successfully, a broadcast with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_LOADED"
 * </pre>
 * and the FILENAME extra is sent to the context. If it could not be loaded, a broadcast with
 * an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 * </pre>
 * and the STATUS and FILENAME extras is sent instead.
 * <p>
 * To expand an already loaded playlist, create an explicit {@code Intent} targeting this class and
 * with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.EXPAND"
 * </pre>
 * and extras containing the resource identifiers of the string arrays which make up the playlist:
 * <pre>
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID"
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID"
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID"
 * </pre>
 * To save the expanded playlist afterwards, also add the boolean extra
 * <pre>
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
 * </pre>
 * together with the FILENAME extra.
 * <p>
 * If the playlist is expanded successfully, a broadcast with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 * </pre>
 * and an extra of
 * <pre>
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID"
 * </pre>
 * is sent to the context, where the value of PLAYLIST_ID matches the new playlist's id.
 * <p>
 * If an error occurs when trying to load, expand or save a playlist, or loading or expanding is
 * cancelled, a broadcast with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.ERROR"
 * </pre>
 * and extras of
 * <pre>
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS"
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"
 * "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID"
 * </pre>
 * is sent to the context, where the value of STATUS is one of the
 * following values describing the error or cancelled state:
 * <pre>
 * ERROR_LOADING
 * CANCELLED_LOADING
 * ERROR_EXPANDING
 * CANCELLED_EXPANDING
 * ERROR_SAVING
 * </pre>
 * <p>
 * To save an already loaded and expanded playlist, create an explicit {@code Intent} targeting this class and
 * with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.SAVE"
 * </pre>
 * and the FILENAME extra containing the name of the file to save to (an existing file
 * of that name will be overwritten).
 * <p>
 * If the playlist is saved successfully, a broadcast with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_SAVED"
 * </pre>
 * and the FILENAME extra containing the name of the file which was saved is sent to the context.
 * <p>
 * To cancel playlist loading or expanding, create an explicit {@code Intent} targeting this class and
 * with an action of
 * <pre>
 * "com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.CANCEL"
 * </pre>
 * <p>
 * @see Playlist
 */
public class Audio173292_PlaylistManager extends IntentService {
	/**
	 * Indicates that the current playlist has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The playlist expander.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * The playlist loader.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * The cached playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The playlist status.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Cached by the last successful LOAD or EXPAND. It is static, so it outlives each service
	 * instance for as long as the process lives. It is null until one of them succeeds.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Loads and returns the specified playlist.
	 *
	 * @param filename the name of the playlist to load
	 * @param maxAge if greater than zero, the maximum age of the saved playlist in milliseconds
	 * @return the loaded playlist, or null if it couldn't be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		// Kept in the volatile field so that onStartCommand and onDestroy, which run on the main
		// thread, can cancel it while this worker thread is still loading.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before prepare, so the time spent reading the file does not
				// count towards its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If load leaves the loader done, no status is set here and null is returned; if it
				// failed, status becomes ERROR_LOADING. The caller treats isCancelled as a cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age (modification time after now) counts as stale unless maxAge
					// is zero or less. Example: with maxAge 86400000 and a file modified 90000000
					// ms ago, the playlist is STALE and null is returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(FRESH);
					} else {
						setStatus(STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This must come before the IOException catch because FileNotFoundException is its
				// subclass. Otherwise NOT_FOUND would never be set.
				setStatus(NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the stored {@code PlaylistStatus},
	 * or {@code UNKNOWN} if no status has been stored.
	 * @param context the context whose preferences hold the status
	 * @return the stored {@code PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN. valueOf accepts only PlaylistStatus names, as written by
		// setStatus, and throws IllegalArgumentException for any other string.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistInfo =
				context.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistInfo != null && playlistInfo.contains("STATUS")) {
			status = PlaylistStatus.valueOf(playlistInfo.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 *
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save to (existing files will be overwritten)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// The loader is reused for saving. onDestroy checks for status SAVING so that it does
			// not mark this save cancelled.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				Intent saved = new Intent();
				saved.setAction("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				// Only success returns here. An IOException falls through to the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the playlist status and writes it to the playlist information {@code SharedPreferences}
	 * @param status the {@code PlaylistStatus} of the current playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance. commit writes synchronously, so the static isXxx checks
		// in other components see the new status at once.
		this.status = status;
		SharedPreferences playlistInfo = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistInfo != null) {
			SharedPreferences.Editor editor = playlistInfo.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the appropriate error message.
	 * @param filename the filename associated with the error
	 * @param playlist the playlist id associated with the error
	 */
	private void broadcastError(String filename, String playlist) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the current field, so setStatus must run before every broadcastError
		// call.
		error.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist != null) {
			error.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlist);
		}
		sendBroadcast(error);
	}

	/**
	 * Check if a playlist is currently being expanded.
	 * @return true if a playlist is being expanded, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	/**
	 * Check if a playlist is currently being loaded or expanded.
	 * @return true if a playlist is being loaded or expanded, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}
	
	/**
	 * Check if a playlist is currently being saved or expanded.
	 * @return true if a playlist is being saved or expanded, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio173292_PlaylistManager() {
		super("Audio173292_PlaylistManager");
	}

	/**
	 * Initialise the manager service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancel any running loading or expanding and then destroy the service.
	 */
	@Override
	public void onDestroy() {
		// Loader cancellation is skipped while saving because the same loader field then holds the
		// save in progress.
		if (status != SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @param intent the {@code Intent} which contains the request
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				// The default is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
				final long maxAge = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns. A cancel flag, a loader
					// reporting done or a cancelled expander all discard the loaded playlist and
					// report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {					
						if (playlist != null) {
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is set before broadcasting, so receivers calling
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								loaded.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE or ERROR_LOADING.
							notLoaded.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(EXPANDING);
				// Copied into a local so that a concurrent setLoadedPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist builtPlaylist = loadedPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (builtPlaylist != null) {
					playlistId = builtPlaylist.id;
					// Missing resource ids default to 0, which names no resource.
					final int files_res_id = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int types_res_id = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Handles a cancel that arrives before expansion starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, builtPlaylist.id);
					} else {
						if (builtPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(builtPlaylist.id, builtPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] types = resources.getStringArray(types_res_id);
									final PlaylistExpander playlistExpander = expander;
									// The expanded playlist keeps the loaded playlist's timestamp
									// and flags.
									playlistExpander.description = builtPlaylist.description;
									playlistExpander.category = builtPlaylist.category;
									playlistExpander.author = builtPlaylist.author;
									playlistExpander.image = builtPlaylist.image;
									expanded = playlistExpander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// This is checked before the result, so a cancel during expansion wins even if
					// build returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancelled flag was seen
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(EXPANDED);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							expandedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, and its status replaces
						// EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well as in savePlaylist, so a null playlist or filename still moves
				// through SAVING to ERROR_SAVING.
				setStatus(SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}
	
	/**
	 * Handles the "cancel load and expand" requests.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * @param intent the {@code Intent} which contains the request
	 * @param flags additional data about the request
	 * @param startId a unique integer representing this specific request to start
	 * @return the start mode
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker thread, so CANCEL
		// takes effect without waiting in the queue. The super call still queues the intent, and
		// onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173292.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
