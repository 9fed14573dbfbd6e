/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by the intent action. Each step is recorded with setStatus, which writes both the status
 * field and a SharedPreferences entry, so the static readStatus helpers can report progress from
 * any context. The static currentPlaylist is shared with callers: LOAD and EXPAND replace it on
 * success, and SAVE writes it to a file. Results are reported by broadcasts. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker-thread code checks
 * between steps.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173283_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private SharedPreferences file that holds the status; the key below stores a
	 * PlaylistStatus constant name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev640835.app634878.Audio173283.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance and is visible to other callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write its state
	 * while onHandleIntent uses it on the worker thread; both loading and saving reuse this field.
	 */
	private volatile Playlist.PlaylistLoader worker;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once CANCEL arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value, which broadcastError and the not-loaded
	 * broadcast send as an extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Audio173283_PlaylistManager() {
		super("Audio173283_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;	
	};

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns null unless the file loads and is fresh. A maxAgeInMillisecs of zero or less turns
	 * the age check off. For example, a timestamp 1,000 ms old with the default 86,400,000 ms is
	 * FRESH, and a timestamp in the future (negative age) is STALE. If the loader is cancelled or
	 * fails without an exception, status becomes CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		Playlist playlist = null;
		worker = new Playlist.PlaylistLoader();
		if (worker != null) {
			try {
				// The time is read before load runs, so the time spent reading the file does not
				// add to the computed age.
				long now = System.currentTimeMillis();
				worker.load(this, fileName);
				if (!worker.isCancelled() && !worker.hasFailed()) {
					long age = now - worker.timestamp;
					if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						playlist = worker.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(worker.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast; only a successful save returns early with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing worker makes CANCEL target this save, but onDestroy leaves the loader
			// alone while the status is SAVING.
			worker = new Playlist.PlaylistLoader(playlist);
			if (worker != null) {
				try {
					worker.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					
				}
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The file name and playlist id extras are added only when they are non-null; the status extra
	 * is always sent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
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
		// An in-progress save is not cancelled here, but a running expander is cancelled whatever
		// the status is.
		if (status != PlaylistStatus.SAVING) {
			if (worker != null && (worker.isPending() || worker.isRunning())) {
				worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (worker != null) {
					worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default maximum age is one day.
				long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInMillisecs);
					// Cancellation can come from the flag, the loader or the expander; any of
					// these turns the result into CANCELLED_LOADING.
					if (!cancelled && (worker == null || !worker.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bc = new Intent();
								bc.setAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bc.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(bc);
							}
						}
						else {
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING.
							bc.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
							bc.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bc);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
                else {
                	// A missing or empty file name fails without trying to load.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
			} 
			else if ("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy so that a later change to currentPlaylist does not affect
				// this expansion.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// A missing resource id extra becomes 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int resIdFiles = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);						
					int resIdDescs = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);						
					int resIdTypes = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);						
					String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
					// A null file name passes this check. savePlaylist then reports ERROR_SAVING
					// after the expansion has succeeded.
					boolean save = intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(fileName); 
					// A CANCEL received before expansion starts ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(resIdFiles);
								String[] titles = resources.getStringArray(resIdTitles);
								String[] descs = resources.getStringArray(resIdDescs);
								String[] types = resources.getStringArray(resIdTypes);
								// The source's metadata is copied onto the expander before expand,
								// so the built playlist keeps it.
								expander.description = source.description;
								expander.category = source.category;
								expander.author = source.author;
								expander.image = source.image;
								playlist = expander.expand(files, titles, descs, types).build();
							} 
						}
					}
					// The cancellation check comes first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bc.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bc);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand, so no playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if ("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.SAVE".equals(action)) {
				// If no playlist is current, savePlaylist moves the status from SAVING to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.mivorio.dev640835.app634878.Audio173283.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
}
