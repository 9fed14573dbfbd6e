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
 * Runs load, expand, save and cancel requests for the shared current playlist. Work runs one
 * intent at a time on the IntentService worker thread. Each status change is mirrored into
 * SharedPreferences so other components can read it through getStatus() without binding to the
 * service.
 */
public class Audio173287_PlaylistManager extends IntentService {
	private static final String	SHARED_PREFS_FILE = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager";
	
	private static final String SHARED_PREF_STATUS_KEY = "STATUS";
	
	// Broadcast - sent when a playlist loads successfully
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BUNDLE_LOADED_FILENAME_KEY = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	// Broadcast - sent if no playlist was loaded
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast - sent when a playlist is saved
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast - sent when a playlist is expanded
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcast - sent when an error occurs during load, save or expansion
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.broadcast.ERROR";
	public static final String BUNDLE_STATUS_KEY = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
	public static final String BUNDLE_PLAYLIST_ID_KEY = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
	
	// Service actions
	public static final String SERVICE_ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.LOAD";
	public static final String SERVICE_ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.SAVE";
	public static final String SERVICE_ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.EXPAND";
	public static final String SERVICE_ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173287.PlaylistManager.action.CANCEL";
	
	public static final String SERVICE_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SERVICE_EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	public static final String SERVICE_EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
	public static final String SERVICE_EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
	public static final String SERVICE_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String SERVICE_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SERVICE_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours
	
	/**
	 * These are volatile because onStartCommand() writes them on the main thread while
	 * onHandleIntent() reads them on the worker thread during a load or expansion.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean   cancelled;
	// Should only be modified by setStatus() to keep it in sync
	// with the status stored in the SHARED_PREFS_FILE SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static so the playlist outlives this service instance, which stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio173287_PlaylistManager() {
		super("Audio173287_PlaylistManager");
	}
	
	// This does not take into account
	// if the current playlist was loaded/expanded by another class
	// You should only use this if the caller called getStatus() or
	// otherwise knows the current status
	// Only this class and classes calling this class should use this method
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus() has stored a value. A stored string that is not a
	 * PlaylistStatus name makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pmSharedPrefs = cw.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (pmSharedPrefs != null) {
			if (pmSharedPrefs.contains(SHARED_PREF_STATUS_KEY)) {
				String savedStatus = pmSharedPrefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	// The caller is responsible to ensure
	// that the current playlist is not being
	// accessed during this call
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// clean up
		// Don't cancel saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (SERVICE_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
				// If the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms. A value
				// of 0 or less turns off the staleness check in loadPlaylist().
				final long maxAgeMillis = intent.getLongExtra(SERVICE_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				final Playlist newPlaylist;
									
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// The result is discarded if a CANCEL arrived or either worker reports
					// cancellation. Otherwise the status already set by loadPlaylist() (FRESH,
					// STALE, NOT_FOUND or ERROR_LOADING) is kept and carried in the broadcast.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (newPlaylist != null) {
							// Broadcast that playlist was loaded
							currentPlaylist = newPlaylist;
							// currentPlaylist is replaced only by a load that succeeded and was
							// not cancelled.
							broadcastPlaylistLoaded(newPlaylist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						// playlist loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (SERVICE_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newExpandedPlaylist = null;
				boolean shouldSavePlaylistToFilename = false;
				// Work from a local snapshot so a setCurrentPlaylist() call during expansion does
				// not swap the source playlist midway.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// Save the current playlist id
					// for the error broadcasts in case the
					// playlist cannot be expanded
					String oldPlaylistId = oldPlaylist.id;
					// Each id defaults to 0 when absent. Callers must pass all four array ids,
					// since getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(SERVICE_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(SERVICE_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(SERVICE_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(SERVICE_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
					shouldSavePlaylistToFilename = ((!"".equals(saveToFilename)) && (intent.getBooleanExtra(SERVICE_EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					if (cancelled) {
						// expansion cancelled before it was even started
						newExpandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Create the PlaylistExpander
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								// Get references to the arrays
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
	
								// Copy over playlist fields
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.image = oldPlaylist.image;
	
								// Expand the playlist and get the expanded playlist
								newExpandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// This check catches a cancel that arrives while expand() is running. A cancel
					// that came before it started has already been reported above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					} else if ((expander != null) && (expander.isCancelled())) {
						// expansion cancelled
						newExpandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newExpandedPlaylist != null) {
						// Expansion successful
						setStatus(PlaylistStatus.EXPANDED);
						
						currentPlaylist = newExpandedPlaylist;
						// Broadcast that playlist was expanded
						broadcastPlaylistExpanded(newExpandedPlaylist);
						// If playlist was expanded in order to save it
						if (shouldSavePlaylistToFilename) {
							savePlaylist(newExpandedPlaylist, saveToFilename);
						}
					} else {
						// Expansion failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SERVICE_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever currentPlaylist holds at this moment. A null playlist ends
				// in ERROR_SAVING inside savePlaylist().
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(SERVICE_EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (SERVICE_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent() would only see
			// it after the running work finishes. The intent is still queued by super, where it
			// does nothing.
			if (SERVICE_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is opened, so the age is measured from the
				// start of the load.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long playlistAge = currentTime - loader.timestamp;
					// For example, with a max of 86,400,000 ms and a timestamp 25 hours old, the
					// age is 90,000,000 ms, so the result is STALE and no playlist is returned. A
					// timestamp in the future gives a negative age and is also treated as STALE.
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						// Existing is stale or timestamp had invalid value
						setStatus(PlaylistStatus.STALE);
					} else {
						// existing playlist is not stale yet
						// so just pass it along
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				newPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Create the PlaylistLoader object using the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the playlist was saved
					broadcastPlaylistSaved(filename);
					
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Move to error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast that an error occurred during playlist
		// saving
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the stored value together. commit() is synchronous, so getStatus()
	 * returns the new value as soon as this call returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pmSharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (pmSharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = pmSharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREF_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		// Broadcast that the playlist was not loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers distinguish STALE, NOT_FOUND and ERROR_LOADING.
		broadcastIntent.putExtra(BUNDLE_STATUS_KEY, status.name());
		broadcastIntent.putExtra(BUNDLE_LOADED_FILENAME_KEY, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// Broadcast that playlist was loaded
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(BUNDLE_LOADED_FILENAME_KEY, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast that an error occurred during playlist
		// loading, saving or expansion
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BUNDLE_STATUS_KEY, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(BUNDLE_LOADED_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(BUNDLE_PLAYLIST_ID_KEY, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that the playlist was saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BUNDLE_LOADED_FILENAME_KEY, filename);
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Broadcast that playlist was expanded
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(BUNDLE_PLAYLIST_ID_KEY, playlist.id);
			sendBroadcast(broadcastIntent);
		}
	}
}
