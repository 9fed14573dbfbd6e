/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread, and
 * keeps the last loaded or expanded playlist in a static field that other code reads through the
 * accessors. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static readStatus helpers can check progress from any context. Each
 * outcome is announced by a broadcast carrying the file name, the playlist id or the status. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it can flag the running
 * loader or expander while the worker is still busy.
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

public class Audio173277_PlaylistManager extends IntentService {

	// most recently loaded or expanded playlist
	private static Playlist	currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so from then on every LOAD or EXPAND handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean		cancelled;
	private volatile Playlist.PlaylistLoader	loader = null;
	private volatile Playlist.PlaylistExpander	expander = null;

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio173277_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio173277_PlaylistManager.currentPlaylist = p;
	}
	
	public Audio173277_PlaylistManager() {
		super("Audio173277_PlaylistManager");
	}

	/**
	 * Load a playlist from a file.
	 */
	private Playlist loadPlaylist(String fileName, long byAge) {
		
		// Returns a playlist only when loading succeeds and the file is young enough. byAge is a
		// maximum age in milliseconds, and zero or less turns the age check off.
		Playlist result = null;
		Playlist.PlaylistLoader loadedPlaylist = new Playlist.PlaylistLoader();
		if (loadedPlaylist != null) {
			this.loader = loadedPlaylist;
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward its age.
				final long now = System.currentTimeMillis();
				loadedPlaylist.load(this, fileName);
				// If the loader ends finished, the status is left as it was; if it fails, the status
				// becomes ERROR_LOADING. Either way null is returned.
				if (!(loadedPlaylist.isCancelled()) && !(loadedPlaylist.hasFailed())) {
					final long age = now - loadedPlaylist.timestamp;
					// Example: with byAge 86,400,000 and a file stamped two hours ago, age is
					// 7,200,000, so the playlist is built and marked FRESH. A timestamp in the
					// future gives a negative age and is marked STALE.
					if (byAge <= 0 || (age >= 0 && age <= byAge)) {
						result = loadedPlaylist.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadedPlaylist.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper dir) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = dir.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager", Context.MODE_PRIVATE);
		if (pm != null && pm.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper dir) {
		return readStatus(dir) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks are true while an
	 * expand runs.
	 */
	static boolean isLoading(ContextWrapper dir) {
		PlaylistStatus st = readStatus(dir);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper dir) {
		PlaylistStatus st = readStatus(dir);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The synchronous commit lets a readStatus call made right afterwards see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences pm = this.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager", Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor pme = pm.edit();
			if (pme != null) {
				pme.putString("STATUS", newStatus.name());
				pme.commit();
			}
		}
	}

	/**
	 * The STATUS extra tells receivers which failure occurred. The file name and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent ei = new Intent();
		ei.setAction("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.ERROR");
		ei.addCategory(Intent.CATEGORY_DEFAULT);
		ei.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			ei.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			ei.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(ei);
	}

	/**
	 * Save a playlist to a file.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		
		// A null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING
		// and an error broadcast. Only a successful save returns early.
		if (p != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader lets a CANCEL reach the save. onDestroy does not mark it while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
				this.sendBroadcast(i);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent may still be busy. The
	 * intent still goes to super, so the worker later receives CANCEL and does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent i, int startFlags, int startId) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(i, startFlags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is running or pending is marked CANCELLED, except while the status is
		// SAVING.
		if (this.status != PlaylistStatus.SAVING
			&& this.loader != null
			&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
			&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		
		if (i != null) {
			
			final String action = i.getAction();
			
			if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.LOAD".equals(action)) {
				
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = i.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				// The value is in milliseconds and becomes byAge. The default of 86,400,000 is 24
				// hours.
				final long secsMax = i.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName != null && !("".equals(fileName))) {
					final Playlist p = this.loadPlaylist(fileName, secsMax);
					// A cancel from any source (the flag, the loader or the expander) overrides
					// the load result and is reported as CANCELLED_LOADING.
					if (!(this.cancelled) && ((this.loader == null) || !(this.loader.isCancelled())) && ((this.expander == null) || !(this.expander.isCancelled()))) {
						if (p != null) {
							// ready to report the fact that the playlist has been loaded
							if (p != null) {
								final Intent li = new Intent();
								li.setAction("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_LOADED");
								li.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only after a load that succeeded and
								// was not cancelled.
								Audio173277_PlaylistManager.currentPlaylist = p;
								li.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
								this.sendBroadcast(li);
							}
						} else {
							// report the fact that the playlist was not loaded
							final Intent li = new Intent();
							li.setAction("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							li.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							li.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", this.status.name());
							li.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(li);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				
			} else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.EXPAND".equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the whole playlist into files and their labels (titles, descriptions, track types).
				final Playlist p = Audio173277_PlaylistManager.currentPlaylist;
				// Expansion starts from the current playlist. Without one, it ends with
				// ERROR_EXPANDING and the error broadcast carries no id.
				if (p != null) {
					
					Playlist expandedPlaylist = null;
					final String playlistId = p.id;
					// All four extras must name string-array resources, because each is read with
					// getStringArray below.
					final int filesResId = i.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = i.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = i.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = i.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);						
					final String fileName = i.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !("".equals(fileName)) && i.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.id);
					} else if (p != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field first, so a CANCEL can reach it
							// during expand. It also takes the playlist's description, category,
							// author and image.
							this.expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander ex = this.expander;
								ex.description = p.description;
								ex.category = p.category;
								ex.author = p.author;
								ex.image = p.image;
								expandedPlaylist = ex
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Checking this status first stops the early-cancel case from being reported
					// twice.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancelled flag was seen
					} else if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// ready to broadcast the expanded playlist
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent ei = new Intent();
							ei.setAction("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							ei.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							Audio173277_PlaylistManager.currentPlaylist = expandedPlaylist;
							ei.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(ei);
						}
						// Saving comes after the EXPANDED broadcast, so receivers get
						// PLAYLIST_SAVED or an error as a second event.
						if (saveExpandedPlaylist) {
							this.savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.SAVE".equals(action)) {

				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = i.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio173277_PlaylistManager.currentPlaylist, fileName);
				
			} else if ("com.mivorio.dev640835.app634878.Audio173277.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL was already acted on in onStartCommand.
				;
			}
		}
	}

}
