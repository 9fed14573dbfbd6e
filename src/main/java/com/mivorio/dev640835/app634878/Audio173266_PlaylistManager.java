/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a broadcast. The single current playlist lives in a static
 * field that load and expand replace and that save writes out. Every state change goes through
 * setStatus, which updates the volatile field and also stores the name under "STATUS" in a private
 * preferences file, so the static getStatus and is… queries can read it from any ContextWrapper.
 * CANCEL is caught in onStartCommand on the main thread: it sets a flag, cancels any live loader
 * or expander, and stops the service. Expand and save work on whatever an earlier load or
 * setPlaylist left in the static field.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173266_PlaylistManager extends IntentService
{
	// Intent Actions
	private static final String ACTION_LOAD =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.action.CANCEL";

	// Intent Extras
	
	// All
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	
	// LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// EXPAND
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
             "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Only ever written into outgoing broadcasts (expanded and error); no incoming request reads
     * it.
     */
    public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a null filename still passes that
     * test and then fails inside savePlaylist with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// ERROR
	public static final String EXTRA_STATUS =
			"com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
	
	// Broadcast Actions
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a valid filename could not be loaded; it carries EXTRA_STATUS and EXTRA_FILENAME.
	 * An invalid filename or a cancel sends BROADCAST_ERROR instead.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when the
	 * caller passes them as non-null.
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev640835.app634878.Audio173266.PlaylistManager.broadcast.ERROR";

	// Flags
	private volatile boolean cancelled;
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist Loader
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Playlist Expander
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Shared Playlist
	private static Playlist sharedPlaylist;
	
	// Starts Loading
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null when the load is cancelled, the loader reports a failure, the file is stale or
		// missing, or reading fails; callers treat null as "not loaded".
		Playlist newPlaylist = null;
		
		// A fresh loader replaces the field on every call, so a CANCEL in onStartCommand or a
		// cancel in onDestroy reaches the loader that is reading right now.
		playlistLoader = new Playlist.PlaylistLoader();
		
		// Loads Playlist From File
		if (playlistLoader != null) {
			try {
				// The time is sampled before reading, so the time spent loading is not counted in
				// the file's age.
				long currentDateTicks = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean cancelled = playlistLoader.isCancelled(); 
				boolean failed = playlistLoader.hasFailed();
				// A cancelled load sets no status, so the status remains LOADING; a failed one
				// (hasFailed) sets ERROR_LOADING. Null is returned either way.
				if (cancelled) {
					// Do Nothing
				} else if (failed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else { // Not Cancelled or Failed
					// Example with the default 86,400,000 ms limit: a file stamped 90,000,000 ms
					// before now gives STALE, and so does a stamp in the future (negative
					// difference). A maxAge of 0 or less turns the age check off, so any
					// successful load is FRESH.
					long differenceTicks = (currentDateTicks - playlistLoader.timestamp);
					if (maxAgeMillisecs > 0 && (differenceTicks < 0 || differenceTicks > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Gets Loaded Playlist
						newPlaylist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch has to come before the IOException one because FileNotFoundException
				// is its subclass; a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}
	
	// Gets Shared Playlist
	static Playlist getPlaylist() {
		// The static field is shared by every instance of the service and by the rest of the
		// process, so a playlist stays available after the service is destroyed.
		return sharedPlaylist;
	}
	
	// Gets Playlist Status
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This file name and the "STATUS" key must match the ones in setStatus. With no stored key
		// the result is UNKNOWN.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173266.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string only ever comes from status.name() in setStatus, so valueOf finds
			// a matching constant as long as the enum names stay unchanged.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;		
	}
	
	// Sets Shared Playlist
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	// Saves Playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename goes straight to ERROR_SAVING and an error broadcast, and
		// the loader is left untouched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else { // Filename was valid
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written. While the status is SAVING, onDestroy
			// leaves this loader alone, so a save is not cut short by destruction.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					// SAVED is set only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					
					// Sends Local Event Broadcast
					Intent messageIntent = new Intent();
					messageIntent.setAction(Audio173266_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(Audio173266_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(messageIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Sets Status Preference
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads this.status and not the stored
		// preference.
		this.status = status; // Sets Local Status
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173266.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	// Is Expanding?
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These queries read the persisted status, not an instance field, so they report the last
		// value written by any service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Is Loading or Expanding?
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Is Saving or Expanding?
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Broadcasts Error Message
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		
		sendBroadcast(messageIntent);	// Broadcasts Local Event
	}
	
	
	// Constructor
	public Audio173266_PlaylistManager() {
		super("Audio173266_PlaylistManager");
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A loader that is loading (status other than SAVING) is cancelled by setting its state
		// directly. An expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; each status and broadcast below follows from the action
		// string, and unknown actions are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms fits in an int; it is used only when the intent
				// has no max-age extra.
				long defaultTtlMillisecs = (1000 * 60 * 60 * 24); // 24 Hours
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultTtlMillisecs);
				
				if (filename != null && !"".equals(filename)) {					
					Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillisecs);					
					
					// Cancellation is checked after loadPlaylist returns and wins over whatever
					// status it set. The cancelled flag is never cleared, so once set it affects
					// every later request this instance handles.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else { // Not Cancelled
						
						if (tempPlaylist != null) {
							if (tempPlaylist != null) {
								// Sends Local Event Broadcast
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced only on a successful,
								// uncancelled load, and before the broadcast, so receivers can
								// call getPlaylist at once.
								sharedPlaylist = tempPlaylist;
								
								messageIntent.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(messageIntent);
							}
						} else { // Unable To Load Playlist
							// Sends Local Event Broadcast
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							messageIntent.putExtra(EXTRA_STATUS, status.name());
							messageIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(messageIntent);
						}
					}
				} else { // Filename was invalid
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				

				// Takes a snapshot of the static field so that a concurrent setPlaylist cannot
				// swap it midway through expanding.
				Playlist currentPlaylist = sharedPlaylist;
				
				if (currentPlaylist != null) {
					String id = currentPlaylist.id;
					// All four array ids are passed to Resources.getStringArray below, so the
					// caller must supply each one.
					int arrayResourceId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int arrayResourceId_filenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int arrayResourceId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int arrayResourceId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // Defaults to false
					Playlist newPlaylist = null;
					if (cancelled) { // Checks Flag
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						
						broadcastError(null, currentPlaylist.id);
					} else { // Not Cancelled
						if (currentPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander gets the id and title up front; description,
								// category, author and image are copied field by field before
								// expand(...).build() produces the new playlist.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									String[] filenames = resources.getStringArray(arrayResourceId_filenames);
									String[] titles = resources.getStringArray(arrayResourceId_titles);
									String[] descriptions = resources.getStringArray(arrayResourceId_descriptions);
									String[] trackTypeNames = resources.getStringArray(arrayResourceId_trackTypes);
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.image = currentPlaylist.image;
									newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypeNames).build();
								}
							}							
						}
					}

					
					// CANCELLED_EXPANDING at this point means the flag check above has already
					// broadcast the error, so no second one is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancelled flag was seen.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						
						broadcastError(null, id);
					} else { // Not Cancelled
						if (newPlaylist != null) {												
							setStatus(PlaylistStatus.EXPANDED);
							
							if (newPlaylist != null) {
								// Sends Local Event Broadcast
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the shared one before the
								// broadcast goes out.
								sharedPlaylist = newPlaylist;

								messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								sendBroadcast(messageIntent);
							}
							
							// The optional save runs after the EXPANDED broadcast, so a
							// PLAYLIST_SAVED or error broadcast follows it, and the status moves
							// on to SAVING.
							if (save) {
								savePlaylist(newPlaylist, filename);
							}
						} else { // Unable to expand playlist!
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, id);
						}
					}
				} else { // Unable to expand playlist!
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Nothing was loaded, so neither a filename nor a playlist id can be attached.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =  // filename to save
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing Happens Here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action =  // Intent action
					intent.getAction();
			
			// This runs on the main thread while onHandleIntent may be busy on the worker. The
			// volatile fields let the flag and the cancel reach the loader or expander that is
			// running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // Sets Flag
				
				if (playlistLoader != null) { // Loader state is not null - can cancel
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) { // Expander state is not null - can cancel
					playlistExpander.cancel();
				}
				
				stopSelf(); // Queues Destruction
			}
		}		
		// CANCEL is still passed to the superclass and queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
