package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio173269_PlaylistManager extends IntentService {
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both read and write these fields.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance. Only LOAD and EXPAND replace it; SAVE and
   * EXPAND read it.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

/**
 * Reads the persisted status, so the answer is the last status written, not whether a service is
 * actually running.
 */
static boolean isLoadingOrExpanding(ContextWrapper context) {
	  PlaylistStatus pmStatus = getStatus(context);
	  return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
}
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
	  PlaylistStatus pmStatus = getStatus(context);
	  return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
}

static boolean isExpanding(ContextWrapper context) {
	  PlaylistStatus pmStatus = getStatus(context);
	  return pmStatus == PlaylistStatus.EXPANDING;
}
  
  /**
   * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored string is no longer a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  // This preferences name and the STATUS key must match the ones written in setStatus.
	  SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager", Context.MODE_PRIVATE);
	  if (prefs != null && prefs.contains("STATUS")) {
		  status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	  }
	  return status;
  }

static void setCurrentPlaylist(Playlist currentPlaylist) {
	Audio173269_PlaylistManager.currentPlaylist = currentPlaylist;
}

/**
   * Creates the IntentService and names its worker thread.
   */
  public Audio173269_PlaylistManager() {
    // IntentService handles queued intents one at a time, in order, on this worker thread.
    super("Audio173269_PlaylistManager");
  }
  
  /**
	 * Method that loads a playlist from a cached file.
	 * 
	 * @param filename
	 *            The name of the file.
	 * @param cacheAge
	 *            Maximum allowed age of the cached file in milliseconds. Zero
	 *            or less accepts a file of any age.
	 * @return The Playlist, or null if unable to load the Playlist from the
	 *         specified file
	 */
	private Playlist loadPlaylist(String filename, long cacheAge) {
		Playlist res = null;
		// Create a loader for the cached file
		loader = new Playlist.PlaylistLoader();

		// If we have a loader
		if (loader != null) {
			try {
				// Time we started loading the playlist
				long loadTime = System.currentTimeMillis();
				// Read the cached file
				loader.load(this, filename);
				// If we didn't have to abort
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the cached file
					long age = loadTime - loader.timestamp;
					// Zero or negative cacheAge skips the age check. A negative age means the
					// file's time is after loadTime; it counts as expired. Example: cacheAge
					// 86400000 and age 90000000 gives STALE.
					if (cacheAge > 0 && (age < 0 || age > cacheAge)) {
						// Cache exists but has expired
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load succeeded, load playlist
						res = loader.createPlaylist(this);
						// STALE leaves res null, so the caller broadcasts PLAYLIST_NOT_LOADED with
						// STATUS STALE. If the loader was cancelled, status stays LOADING; if it
						// failed without throwing, status becomes ERROR_LOADING.
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// The loader failed without throwing
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}
	
	
	/**
	 * Method that saves a playlist to the specified file.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename The file to save the playlist items to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING keeps onDestroy from cancelling this loader mid-write.
			setStatus(PlaylistStatus.SAVING);
			// Create a loader holding the playlist to save
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify successful saving of playlist
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// On error, we were not successful
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of the playlist manager and persists it
	 * 
	 * @param playlistManagerStatus
	 *            The status to assign
	 */
	private void setStatus(PlaylistStatus playlistManagerStatus) {
		status = playlistManagerStatus;
		// Update persisted status
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app634878.Audio173269.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", playlistManagerStatus.name());
				// commit writes synchronously, so getStatus called on any thread after this sees
				// the new value.
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Method that prepares and broadcasts an error message 
	 * @param fileName The playlist filename. Can be NULL 
	 * @param playlistId The id of the source playlist. May be NULL.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// On error, we were not successful
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, so callers must call setStatus before broadcastError.
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

@Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
	  // A running save is left to finish. The expander is still cancelled whatever the status.
	  if (status != PlaylistStatus.SAVING) {
		// Signal the loader to terminate 
	    if (loader != null && (loader.isPending() || loader.isRunning())) {
	    	// Just update the state to cancelled
	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	  }
	  // Ask the expander to abort 
	  if (expander != null) {
		  if (expander.isPending() || expander.isRunning()) {
			  expander.cancel();
		  } 
	  }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.LOAD".equals(action)) {
    	// Update status
    	setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
		// A missing extra defaults to 86400000 ms, which is 24 hours.
		long cacheAgeMSec = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    		86400000L);
		// If we were provided a filename
		if (filename != null && !"".equals(filename)) {
			// Load the playlist
			Playlist playlist = loadPlaylist(filename, cacheAgeMSec);
			// Cancellation wins over a successful load; the loaded playlist is discarded and
			// currentPlaylist is left unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// We were cancelled, return flag and stop loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Notify successful loading of playlist
					Intent messageIntent = new Intent();
					messageIntent.setAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_LOADED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before broadcasting so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					messageIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(messageIntent);
				}
			} else {
				// Notify unsuccessful loading of playlist
				Intent messageIntent = new Intent();
				messageIntent.setAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
				messageIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
				messageIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(messageIntent);
			}
		} else {
			// A null or empty filename indicates an error
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
      } else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.EXPAND".equals(action)) {
    	// Update status
      	setStatus(PlaylistStatus.EXPANDING);
      	// EXPAND works on the current playlist. With none, the broadcast at the bottom carries no
      	// playlist id.
      	Playlist srcPlaylist = Audio173269_PlaylistManager.currentPlaylist;
      	if (srcPlaylist != null) {
      	String srcPlaylistId = srcPlaylist.id;
      	// Callers must send all four array ids. The default 0 is not a resource id, and
      	// getStringArray throws Resources.NotFoundException for it.
      	int fileNamesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
      	int trackNamesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
      	int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      	int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      	String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
      	// "".equals(null) is false, so a missing filename can still request a save; savePlaylist
      	// then reports ERROR_SAVING.
      	boolean save = !"".equals(filename) 
      			&& intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      	Playlist expanded = null;
      	// Operation cancelled?
      	if (cancelled) {
    		// We were cancelled, return flag and status
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, srcPlaylist.id);
      	} else if (srcPlaylist != null) {
      	Resources resources = getResources();
      	if (resources != null) {
      	// Create the expander
      	expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
		if (expander != null) {
      		// Track data from the given array resources
      		String fileNames[] = resources.getStringArray(fileNamesResId);
      		String trackNames[] = resources.getStringArray(trackNamesResId);
      		String trackDescriptions[] = resources.getStringArray(trackDescriptionsResId);
      		String trackTypes[] = resources.getStringArray(trackTypesResId);
			// Copies the source metadata so the expanded playlist keeps it.
			expander.description = srcPlaylist.description;
			expander.category = srcPlaylist.category;
			expander.author = srcPlaylist.author;
			expander.image = srcPlaylist.image;
			// Expand the source playlist and get the resulting playlist
			expanded = expander.expand(fileNames, trackNames, trackDescriptions, trackTypes)
					.build();
      	}
      	}
      	}
    	// Return flag and result
    	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    		// Already reported when the cancelled flag was seen
    	} else if (expander != null && expander.isCancelled()) {
    		// We were cancelled, return flag and status
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, srcPlaylistId);
    	} else if (expanded != null) 
    	{
    		// Update status
        	setStatus(PlaylistStatus.EXPANDED);
			if (expanded != null) {
				// Notify expanded of playlist
				Intent messageIntent = new Intent();
				messageIntent.setAction("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting so receivers get the expanded playlist through
				// getCurrentPlaylist.
				currentPlaylist = expanded;
				messageIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				sendBroadcast(messageIntent);
			}
			// Saving happens after the EXPANDED broadcast, so status moves on to SAVING, then
			// SAVED or ERROR_SAVING.
			if (save) {
				// Save the expanded playlist to the specified file
				savePlaylist(expanded, filename);
			}
    	} else {
    		// Update status
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, srcPlaylistId);
    	}
      	} else {
      		// Update status
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
      		broadcastError(null, null);
      	}
      } else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.SAVE".equals(action)) {
    	// Update status
    	setStatus(PlaylistStatus.SAVING);
    	// Save the current playlist
		savePlaylist(Audio173269_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"));
      	
      } else if ("com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.CANCEL".equals(action)) {
    	  // Handled by onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches a LOAD or EXPAND
   * already running on the worker. onHandleIntent later receives the CANCEL intent and ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    	// Check if cancelled
        if (intent != null && "com.mivorio.dev640835.app634878.Audio173269.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	//cancel
      		cancelled = true;
        	//Signal the loader to terminate
        	if (loader != null) {
        		// Just update the state to cancelled
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	// Ask the expander to abort
        	if (expander != null) {
        		expander.cancel();
        	} 
        	// Stops the service, so intents still queued are not handled; onDestroy runs next.
        	stopSelf();
        }
      // The super call is still needed so IntentService queues the intent.
      return super.onStartCommand(intent, flags, startId);
  }
  
}
