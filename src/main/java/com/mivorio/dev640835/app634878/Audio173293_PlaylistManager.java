/*
 * Runs as a background IntentService that loads, expands and saves playlists one intent at a time,
 * reporting each outcome as a broadcast and recording progress as a status name in private
 * SharedPreferences. onHandleIntent dispatches on the action. Load reads a file through
 * Playlist.PlaylistLoader and rejects data older than a maximum age. Expand builds a new playlist
 * from the current one plus four string-array resources through Playlist.PlaylistExpander, then
 * optionally saves it. Save writes the current playlist out. All three paths share the static
 * current playlist, so expand and save rely on an earlier successful load or expand, while cancel
 * is acted on in onStartCommand.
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

public class Audio173293_PlaylistManager extends IntentService {

    /**
     * Actions of the broadcasts sent to report each outcome; receivers match them together with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_NOT_LOADED     = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED       = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED         = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED          = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR          = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file whose "STATUS" key holds a PlaylistStatus name, so the static helpers can
     * read progress without a service instance.
     */
    public static final String PREFS_NAME               = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager";

public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.LOAD";
public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.EXPAND";
public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.SAVE";
public static final String ACTION_CANCEL_LOADING_OR_EXPANDING = "com.mivorio.dev640835.app634878.Audio173293.PlaylistManager.action.CANCEL";

public static final String EXTRA_SERVICEBASE        = "com.mivorio.dev640835.app634878.";

public static final String EXTRA_FILENAME = EXTRA_SERVICEBASE + "PlaylistManager.extra.FILENAME";
public static final String EXTRA_FILES_RES_ID = EXTRA_SERVICEBASE + "PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = EXTRA_SERVICEBASE + "PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_SERVICEBASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_SERVICEBASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_PLAYLIST_ID = EXTRA_SERVICEBASE + "PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_SERVICEBASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_STATUS = EXTRA_SERVICEBASE + "PlaylistManager.extra.STATUS";
public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_SERVICEBASE + "PlaylistManager.extra.MAX_AGE_MILLISECS";

/**
 * Static so it outlives each service instance; set after a successful load or expand and read by
 * expand and save.
 */
private static Playlist currentPlaylist = null;

/**
 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
 */
private volatile boolean cancelled = false;
/**
 * Replaced by every load and save, and read from onStartCommand and onDestroy on the main thread
 * to cancel a running load.
 */
private volatile Playlist.PlaylistLoader playlistStore = null;
private volatile Playlist.PlaylistExpander playlistExpander = null;
/**
 * Mirrors the persisted status; broadcastError sends its current name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio173293_PlaylistManager() {
super("Audio173293_PlaylistManager");
}

static Playlist getCurrentPlaylist() {
return currentPlaylist;
}

/**
 * Returns null unless the file loads, is not cancelled and is fresh enough, leaving the reason in
 * the status. A maxAgeMillis of zero or less turns off the age check.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
Playlist result = null;

playlistStore = new Playlist.PlaylistLoader();
if (playlistStore != null) {
try {
// Taken before the load, so the time spent reading does not count toward the data's age.
final long loadedTime = System.currentTimeMillis();
playlistStore.load(this, filename);
if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
// Check that the saved data isn't too old. If it's less than 0 (data
// saved in the future!?) or its age exceeds the specified maximum we'll
// have to reload it.
final long savedDataAge = loadedTime - playlistStore.timestamp;
// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before loadedTime, the age
// exceeds the limit, so the status becomes STALE and null is returned.
if ((maxAgeMillis > 0) && ((savedDataAge < 0) || (savedDataAge > maxAgeMillis))) {
	setStatus(PlaylistStatus.STALE);
} else {
	result = playlistStore.createPlaylist(this);
	setStatus(PlaylistStatus.FRESH);
}
			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioex) {
	ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

return result;
}

/**
 * Returns UNKNOWN when no status has been stored; otherwise converts the stored name back with
 * valueOf, which works because setStatus writes only enum names.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
PlaylistStatus result = PlaylistStatus.UNKNOWN;

SharedPreferences sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
if (sPrefs != null) {
	if (sPrefs.contains("STATUS")) {
		String savedStatus = sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		result = PlaylistStatus.valueOf(savedStatus);
	}
}

return result;
}

static void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
}

/**
 * A null playlist or a null or empty name skips straight to the error path, as does an IOException
 * from save; only a completed save broadcasts SAVED with the file name.
 */
private void savePlaylist(Playlist playlist, String outFileName) {
boolean failed = true;

if ((playlist != null) && (outFileName != null) && (!"".equals(outFileName))) {
	setStatus(PlaylistStatus.SAVING);
	playlistStore = new Playlist.PlaylistLoader(playlist);
	if (playlistStore != null) {
		try {
	playlistStore.save(this, outFileName);
	failed = false;
	setStatus(PlaylistStatus.SAVED);

	final Intent loadIntent = new Intent();
	loadIntent.setAction(BROADCAST_SAVED);
	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	loadIntent.putExtra(EXTRA_FILENAME, outFileName);
	sendBroadcast(loadIntent);
		} catch (IOException ioex) {
	ioex.printStackTrace();
		}
	}
}

if (failed == true) {
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(outFileName, null);
}
}

/**
 * Uses commit rather than apply so the write is finished before any broadcast that follows, and
 * callers of the static helpers see the new status.
 */
private void setStatus(PlaylistStatus newStatus) {
status = newStatus;

SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
if (sPrefs != null) {
	SharedPreferences.Editor editor = sPrefs.edit();
	if (editor != null) {
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
}
}

/**
 * Always carries the current status name; the file name and playlist id are added only when given.
 */
private void broadcastError(String filename, String playlistId) {
final Intent loadIntent = new Intent();

loadIntent.setAction(BROADCAST_ERROR);
loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
loadIntent.putExtra(EXTRA_STATUS, status.name());
if (filename != null) {
	loadIntent.putExtra(EXTRA_FILENAME, filename);
}
if (playlistId != null) {
	loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
}

sendBroadcast(loadIntent);
}

/**
 * These helpers read the persisted status, not the field, so callers outside the service can query
 * it.
 */
static boolean isExpanding(ContextWrapper context) {
return getStatus(context) == PlaylistStatus.EXPANDING;
}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
PlaylistStatus savedStatus = getStatus(context);

return ((savedStatus == PlaylistStatus.LOADING) ||
		(savedStatus == PlaylistStatus.EXPANDING));
}

static boolean isSavingOrExpanding(ContextWrapper context) {
PlaylistStatus savedStatus = getStatus(context);

return ((savedStatus == PlaylistStatus.SAVING) ||
		(savedStatus == PlaylistStatus.EXPANDING));
}

@Override
    public void onCreate() {
        super.onCreate();
}

/**
 * A running save is left alone, while a running or pending load is stopped by setting its state
 * directly and the expander is cancelled.
 */
@Override
    public void onDestroy() {
		    if (status != PlaylistStatus.SAVING) {
    		    if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
        	        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	    }
    	    }

            if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
                playlistExpander.cancel();
            }

        super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
		    setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename != null) && (!"".equals(filename))) {
	            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	             // If loading was cancelled, broadcast the cancellation so the
                 // caller can stay in sync.
	            if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	            } else {
    	            if (playlist != null) {
    	                setCurrentPlaylist(playlist);

						if (playlist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadIntent);
						}
    	            } else {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadIntent);
    	            }
    	        }
			} else {
	            // Reached when the file name is null or empty.
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);

			final Playlist sourcePlaylist = Audio173293_PlaylistManager.getCurrentPlaylist();

			if (sourcePlaylist != null) {
				final String sourceId = sourcePlaylist.id;
				// Each id defaults to 0 when its extra is absent, and getStringArray needs every
				// id to name an existing string-array resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, so savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpand = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;
				Playlist expandedPlaylist = null;

	            if (cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylist.id);
	            } else {
			    if (sourcePlaylist != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
				    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
				    if (playlistExpander != null) {
	            				final String[] filesArray = resources.getStringArray(filesResId);
						final String[] titlesArray = resources.getStringArray(titlesResId);
						final String[] descArray = resources.getStringArray(descResId);
						final String[] typesArray = resources.getStringArray(typesResId);

						// The expanded playlist keeps the source's metadata and gets its tracks
						// from the four arrays.
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.category = sourcePlaylist.category;
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.image = sourcePlaylist.image;

						expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descArray, typesArray).build();
	            			}
	            		}
	            	    }
	             	}

				// A cancelled expansion discards the expanded playlist.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancellation was already reported above.
				} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, sourceId);
				} else {
					// EXPANDED is stored and broadcast before any save, which then moves the
					// status to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

				    if (expandedPlaylist != null) {
				        setCurrentPlaylist(expandedPlaylist);

						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_EXPANDED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(loadIntent);
				    }

				if (saveAfterExpand) {
				    savePlaylist(expandedPlaylist, saveFilename);
				}
			    }
			} else {
			    // Without a current playlist there is nothing to expand, so the error carries
			    // neither a file name nor an id.
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	        // savePlaylist sets SAVING again once its inputs pass the checks.
	        setStatus(PlaylistStatus.SAVING);
			final Playlist sourcePlaylist = getCurrentPlaylist();
			final String outFileName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(sourcePlaylist, outFileName);
		} else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
}

/**
 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand that
 * is already running on the worker thread.
 */
@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// ignores it when it arrives.
				stopSelf();
			}
		}

	    return super.onStartCommand(intent, flags, startId);
	}

}
