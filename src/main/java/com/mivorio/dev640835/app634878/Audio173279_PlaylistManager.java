/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Every step is also written as a PlaylistStatus to private
 * SharedPreferences under key STATUS, so readStatus and the isExpanding-style helpers can poll
 * progress from another component. Load reads a file through PlaylistLoader, refuses it when it is
 * older than a maximum age, and publishes the result in the static currentPlaylist. Expand builds
 * a new playlist from currentPlaylist plus four string-array resources, and can save it
 * afterwards; save writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the
 * main thread, which sets volatile flags and cancels the loader or expander while a queued request
 * may still be running.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio173279_PlaylistManager extends IntentService {

	public Audio173279_PlaylistManager() {
		super("Audio173279_PlaylistManager");
	}

	/**
	 * The playlist which has been most recently loaded or expanded. It can be
	 * retrieved by services or activities that need to access it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reused for both loading and saving, and read from the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Only ever set to true in this class and never cleared, so once a CANCEL arrives every later
	 * LOAD or EXPAND handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so setStatus must run before either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the loaded playlist, or null when loading was cancelled, failed, found no file or
	 * found a file that was too old; in every case but cancellation it also sets a final status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try {					
				// The time is taken before load so the time spent reading does not count towards
				// the file's age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// Nothing is loaded
				}
				else if (playlistLoader.hasFailed()) {
					// Nothing is loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long ageMillis = nowMillis - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less disables the age check. For example, with the
					// one-day default of 86400000 and a timestamp two hours old, ageMillis is
					// 7200000 and the playlist is FRESH. A negative age, meaning a timestamp later
					// than now, counts as STALE.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						// Load the playlist...
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// The playlist has expired - return nothing.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it; in the other order this clause could never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	/**
	 * Defaults to UNKNOWN when nothing has been stored yet. The preferences name must match the
	 * one used in setStatus. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
			.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusValue = settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early after sending
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				boolean saved = false;
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
			}
			else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as an extra, plus the filename and playlist id only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the playlistLoader field, so skipping while SAVING keeps this from
		// marking the loader of a save in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel counts whether it came through the service-wide flag or through the
					// loader or expander being cancelled directly.
					if (!cancelled && 
						((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is reported as a loading error, without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always starts from the playlist held in currentPlaylist; when that is
				// null the request fails at once with ERROR_EXPANDING and no playlist id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// These ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id of 0, so callers must supply all four.
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
					// A missing filename makes getStringExtra return null, which is not equal to
					// the empty string, so saving can still be requested; savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.category = basePlaylist.category;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.image = basePlaylist.image;
								playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// The status field was set to CANCELLED_EXPANDING above in this same request,
					// so this branch stops the cancellation from being reported a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancelled flag was seen.
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens only after PLAYLIST_EXPANDED has been sent and
						// currentPlaylist replaced, so receivers see the expansion even if the
						// save then fails.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent runs requests one after another on the worker thread, so a CANCEL queued
		// there would wait behind the request it is meant to stop. Handling it here, on the main
		// thread, lets it reach the running loader or expander at once.
		if ((intent != null) && "com.mivorio.dev640835.app634878.Audio173279.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still handed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
