/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast with the default category. Status is held both in a volatile
 * field and in private shared preferences under "STATUS", so other components can poll it through
 * readStatus and its helpers without a service instance. The loaded or expanded playlist lives in
 * the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so expanding or saving
 * needs a prior load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the
 * main thread, so they can reach the loader or expander while onHandleIntent is busy.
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

public class Audio173270_PlaylistManager extends IntentService {

	public Audio173270_PlaylistManager() {
		super("Audio173270_PlaylistManager");
	}

	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private SharedPreferences file in which setStatus stores the status under the
	 * key "STATUS".
	 */
	static final String MANAGER_DATA = "com.mivorio.dev640835.app634878.Audio173270.PlaylistManager";
	
	/**
	 * Set only by ACTION_CANCEL and never cleared, so after one cancel every later load or expand
	 * job handled by this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The broadcasts read this field, not the preferences, so setStatus must run before any
	 * broadcast that should carry the new status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save job; volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance within the process; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio173270_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These helpers work from the persisted status, so any component holding a ContextWrapper can
	 * ask whether a job is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(MANAGER_DATA, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(MANAGER_DATA, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is running its loader is not marked cancelled, so destroying the service
		// does not flag the save; the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; a value
				// of 0 or less turns off the age check in loadPlaylist.
				final long maxLoadTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !filename.equals("")) {
					playlist = loadPlaylist(filename, maxLoadTimeMillis);
					// The expander field survives earlier jobs, so an expander left cancelled by a
					// previous ACTION_EXPAND in this instance also makes this load report
					// CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							/*
							 * Store the loaded playlist and announce it to
							 * any receivers.
							 */
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(BROADCAST_CATEGORY);
							// The playlist is stored before the broadcast is sent, so receivers
							// can fetch it through getCurrentPlaylist; the status stays FRESH as
							// set by loadPlaylist.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentBroadcast);
						}
					} else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(BROADCAST_CATEGORY);
						// This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. A loader that fails without an exception also leaves
						// ERROR_LOADING.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentBroadcast);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once, so every later step uses the same source playlist and
				// its id.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistID = null;
				int filesResID, titlesResID, descriptionsResID, trackTypesResID;
				String filename;
				boolean savePlaylist;
				if (oldPlaylist != null) {
					playlistID = oldPlaylist.id; // Save this in case the playlist gets cancelled.
					playlist = null;
					// A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an ID that names no array.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
					} else {
						if (oldPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// A new expander is made for each job and takes the old playlist's
								// id, title and other metadata; expand then combines the four
								// resource arrays into the new track list.
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descriptions = res.getStringArray(descriptionsResID);
									final String[] trackTypes = res.getStringArray(trackTypesResID);
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.category = oldPlaylist.category;
									playlistExpander.author = oldPlaylist.author;
									playlistExpander.image = oldPlaylist.image;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This status check comes first so that the early-cancel path, which has
					// already broadcast its error, is not reported a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancelled flag was seen
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// An expander cancelled during expand by onStartCommand or onDestroy ends
						// up here, and the id saved before expansion identifies the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								/*
								 * Store the expanded playlist and announce it to
								 * any receivers.
								 */
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(BROADCAST_CATEGORY);

								// The new playlist is stored and announced before any save, so
								// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the
								// save error.
								currentPlaylist = playlist;
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(intentBroadcast);

								if (savePlaylist) {
									savePlaylist(playlist, filename);
								}
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					// No playlist is loaded, so the error is sent without a filename or an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null unless the load completes uncancelled and unfailed and the data is fresh. The
	 * status is set on every path except a cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadTimeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader(); 
		if (playlistFile != null) {
			try {
				final long begin = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// The age of the data is the start time minus the loader's timestamp; for example
				// begin 100,000,000 and timestamp 10,000,000 give 90,000,000 ms, which exceeds the
				// 86,400,000 ms default, so the status is STALE.
				long loadTimeMillis = begin - playlistFile.timestamp;
				// A negative age, where the timestamp is later than the start time, also counts as
				// STALE.
				if ((maxLoadTimeMillis > 0) && (loadTimeMillis < 0 || loadTimeMillis > maxLoadTimeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (!playlistFile.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			}
			catch (FileNotFoundException e) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns; when the input is rejected or save
	 * throws IOException it falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, so onDestroy and cancel act on
			// this save loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				intentBroadcast.addCategory(BROADCAST_CATEGORY);
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intentBroadcast);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	 
	/**
	 * The status sent is the current field value, so each caller sets its error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(BROADCAST_CATEGORY);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intentBroadcast);
	}
}
