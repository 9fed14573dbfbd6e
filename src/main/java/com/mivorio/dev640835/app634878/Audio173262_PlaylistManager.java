/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome with a broadcast. Every step records a
 * PlaylistStatus in both the status field and private SharedPreferences through writeStatus, so
 * readStatus and the is* helpers can query progress from any component with only a context. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND uses as its
 * template and SAVE writes out. CANCEL is caught in onStartCommand on the calling thread, where it
 * flags the running loader or expander and stops the service.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev640835.app634878.Playlist.PlaylistExpander;
import com.mivorio.dev640835.app634878.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173262_PlaylistManager extends IntentService {

	/**
	 * Shared across the process through the package-level accessors; LOAD and EXPAND replace it
	 * only when they succeed without a cancellation.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last value given to writeStatus; broadcastError and the NOT_LOADED broadcast read it, and
	 * onDestroy uses it to let a running save finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * A new loader is made for each load or save, and onStartCommand and onDestroy reach it from
	 * the main thread while the worker uses it, hence volatile.
	 */
	private volatile PlaylistLoader playlistStore;
	/**
	 * Only CANCEL sets this and nothing clears it, so once it is set, any later LOAD or EXPAND
	 * handled by this same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	

	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =  "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extras put on outgoing broadcasts: the status name, and the id of the playlist that an
	 * expansion concerned.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634878.Audio173262.PlaylistManager.broadcast.ERROR";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio173262_PlaylistManager() {
		super("Audio173262_PlaylistManager");		
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onDestroy() {
		// Cancel any ongoing load or expansion.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is working while status is SAVING is doing a save, so it is not
			// marked; only loads are cancelled here.
			if (playlistStore != null 
		        && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null 
		    && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
	 * CANCEL reaches a job that is already running instead of waiting behind it. The CANCEL intent
	 * is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the stored copy is fresh; otherwise it returns null and
	 * leaves the reason in status. A maxAge of zero or less accepts any age, and a negative age (a
	 * timestamp after the call time) counts as stale. With the default maxAge of 86400000 ms, a
	 * file saved 90000000 ms ago gives an age of 90000000, which is over 86400000, so STALE is
	 * written and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistStore = new PlaylistLoader();
		if(playlistStore != null) {
			try {
				long whenCalled = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancellation no status is written and null is returned, and the caller
				// decides what to report.
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = whenCalled - playlistStore.timestamp;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = playlistStore.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Writes pl to filename through a new loader and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast, because only the success path returns early.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(pl);
			try {
				if(playlistStore != null) {
					playlistStore.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;				
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step. commit blocks until the value is written, and
	 * every caller runs on the worker thread.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusStore = getSharedPreferences(
				"com.mivorio.dev640835.app634878.Audio173262.PlaylistManager", MODE_PRIVATE);
		if (statusStore != null) {
			SharedPreferences.Editor statusEditor = statusStore.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", status.name());
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * Puts the name of the current status on the broadcast, so callers must call writeStatus
	 * first; filename and playlistId are added only when they are non-null.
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
	
	// returns UNKNOWN if there is no status information yet stored
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the same preferences file and key that writeStatus uses, and turns the stored name
		// back into the enum with valueOf.
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusStore = context.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173262.PlaylistManager", MODE_PRIVATE);
		if(statusStore != null && statusStore.contains("STATUS")) {
			resultStatus = PlaylistStatus.valueOf(statusStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return resultStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Handles one queued intent at a time on the worker thread. Each branch writes its starting
	 * status first, so readers see the job as in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is 86400000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist pl = null;		
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over the load result: even a playlist that
					// loaded is dropped and does not become current.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// a cancellation was received
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(pl);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist is current; if there is none, the outer
				// else reports ERROR_EXPANDING with no id.
				Playlist templatePlaylist = Audio173262_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					// Each id must name a string-array resource; 0 is the value when an extra is
					// missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding =intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					}
					
					Playlist newPlaylist = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);						
					} else if (templatePlaylist != null) {
						// The expander takes its id and title from the template, copies the
						// remaining metadata from it, then expands the four string arrays.
						Resources resources = getResources();
						if(resources != null) {							
							playlistExpander = new PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = templatePlaylist.description;
								playlistExpander.category = templatePlaylist.category;
								playlistExpander.author = templatePlaylist.author;
								playlistExpander.image = templatePlaylist.image;								
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}				
					// status can be CANCELLED_EXPANDING here only if the branch above wrote it,
					// because this pass began by writing EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already written and broadcast above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {//cancellation test
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the new playlist becomes current and is broadcast,
						// so its SAVING, SAVED or ERROR_SAVING status replaces EXPANDED.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist; a null current playlist or a missing filename ends
				// in ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
