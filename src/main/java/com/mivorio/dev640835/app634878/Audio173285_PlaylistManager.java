/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Callers start the service with an action intent.
 * onHandleIntent sends it to loadPlaylist, savePlaylist or the inline expand path, and each step
 * records progress through setStatus. setStatus writes both a volatile field and shared
 * preferences, so readStatus and the isLoading, isSaving and isExpanding helpers can query
 * progress from another component. The last loaded or expanded playlist is kept in a static field
 * for the whole process. A cancel intent is acted on in onStartCommand, on the main thread, ahead
 * of the queue, by flagging the running loader or expander.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Playlist manager.
 */
public class Audio173285_PlaylistManager extends IntentService {

	/**
	 * Load, save and expand are handled by onHandleIntent; cancel is acted on in onStartCommand.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extra keys shared by request intents and outgoing broadcasts, so receivers must read the
	 * same keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev640835.app634878.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String SERVICE_NAME = "Audio173285_PlaylistManager"; 
	private static final String BCAST_PREFIX = "com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev640835.app634878.Audio173285.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Set only after a successful load or expand; save and expand read it, so expand needs an
	 * earlier load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns UNKNOWN until setStatus has stored something; setStatus always stores name(), so
	 * valueOf turns it back into the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * EXPANDING makes both this and isSaving return true; only isExpanding singles it out.
	 */
	static boolean isLoading(ContextWrapper activity) {
		boolean loading = false;
		PlaylistStatus status = readStatus(activity);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loading = true;
		return loading;
	}
	
	static boolean isSaving(ContextWrapper activity) {
		boolean saving = false;
		PlaylistStatus status = readStatus(activity);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			saving = true;
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(activity);
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Written on the worker thread and read or changed on the main thread, so volatile makes each
	 * write visible to the other thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	

	public Audio173285_PlaylistManager() {
		super(SERVICE_NAME);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The intent still goes to super, which queues it, but onHandleIntent has no branch
			// for cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// The loader is cancelled by writing its state directly, while the expander
					// has its own cancel method.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, a file counts as fresh for 86400000 ms, which is 24
				// hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The flag and both workers' states are checked, so a cancel that lands during
					// the load suppresses both the success and the not-loaded broadcast.
					if (!cancelled
							&& (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// A non-null playlist means loadPlaylist read a file no older than maxAge
						// and left the status FRESH.
						if (playlist != null) {
							// success!
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcast);
						} else {
							// not loaded
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcast);
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; savePlaylist sets SAVING again and sends its
				// own saved or error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist currPlaylist = getCurrentPlaylist();
				if (currPlaylist != null) {
					// Kept outside the branches below so every later error broadcast can name the
					// playlist.
					playlistId = currPlaylist.id;
					// Each array id falls back to 0 when its extra is missing; the four arrays go
					// to expand together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, so save can be true with no name;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
					} else {
						if (currPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it; it copies the current playlist's id, title, description,
								// category, author and image.
								playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
								if (playlistExpander != null) {
									String[] allFiles = res.getStringArray(filesResId);
									String[] allTitles = res.getStringArray(titlesResId);
									String[] allDescriptions = res.getStringArray(descriptionsResId);
									String[] allTrackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = currPlaylist.description;
									playlistExpander.category = currPlaylist.category;
									playlistExpander.author = currPlaylist.author;
									playlistExpander.image = currPlaylist.image;
									playlist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
								}
							}
						}
					}
					// Matches only the early cancel above, which has already broadcast, so no
					// second error is sent.
					if (cancelled && status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancelled before expanding, already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) { 
						// success!
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is cancelled; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null)
				if (playlistStore.isRunning() || playlistStore.isPending())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}


	/**
	 * Returns a playlist only when the file loaded and is fresh. Every other outcome returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING, or on cancellation the status set before the
	 * call.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				// load 
				playlistStore.load(this, filename);
				// A cancelled load sets no status here; the caller handles cancellation.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// cancelled or not loaded
					if (!playlistStore.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long fileAge = now - playlistStore.timestamp;
					// A maxAge of 0 or less turns off the age check. With the default, now 1000000
					// and timestamp 900000 give an age of 100000, which is fresh; a timestamp
					// later than now gives a negative age, which counts as stale.
					if (maxAge <= 0 || ((fileAge >= 0) && (fileAge <= maxAge))) {
						// get playlist from loader						
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any failure, including a null playlist or a null or empty filename, falls through to
	 * ERROR_SAVING and an error broadcast; success returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				// save
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction(BCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is saved before any broadcast that follows
	 * and a receiver's readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the current field, so callers set the status first, as every
	 * call here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(bcast);
	}
}
