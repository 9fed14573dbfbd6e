/*
 * An IntentService that runs three jobs in response to Intent actions and reports each result by
 * broadcast: loading a playlist from a file, adding tracks from string-array resources to the
 * current playlist, and saving a playlist to a file. onHandleIntent does these jobs on the
 * service's worker thread, one intent at a time. onStartCommand runs first for every start request
 * and handles ACTION_CANCEL at once, by flagging and cancelling the active loader or expander.
 * Each status change is kept in the status field and also written to private SharedPreferences, so
 * other components can read it through the static getStatus helpers. The static currentPlaylist
 * holds the last playlist loaded or expanded, and EXPAND and SAVE read it.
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

public class Audio173274_PlaylistManager extends IntentService {
	
    /**
     * Name of the preferences file that holds the single "STATUS" key, written by setStatus and
     * read by getStatus.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager";

	/**
	 * Actions handled in onHandleIntent, except CANCEL, which onStartCommand handles before the
	 * intent is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
     * filename or playlist id when one is known.
     */
    public static final String PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	/**
	 * Optional for LOAD: it defaults to one day, and zero or a negative value turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids read by EXPAND. All four must be supplied, because the default of 0 is not a
	 * valid resource id and Resources.getStringArray would throw NotFoundException.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus constant name, taken from the status field when the broadcast is
     * built.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread. Each load and each save replaces loader with a new
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class and never cleared, so any later LOAD or EXPAND handled
     * by this instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Instance copy of the last status; the static helpers cannot see it and read the persisted
     * value instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static Playlist currentPlaylist;   // static variable holds the playlist last loaded or expanded
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	public Audio173274_PlaylistManager() {
		super("Audio173274_PlaylistManager");
	}

    /**
     * EXPANDING counts as both loading and saving, because an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {

			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so a null or empty name goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before
				// widening to long.
				final long defaultMaxAge = 24 * 60 * 60 * 1000;
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAge);

	                // Cancellation is checked after loadPlaylist returns. An expander left over
	                // from an earlier EXPAND in this instance also counts, and because
	                // loadPlaylist leaves LOADING on cancel, the status is set here.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
				    } else if (newPlaylist != null) {
					    if (newPlaylist != null) {
						    Intent broadcast = new Intent();
						    broadcast.setAction(PLAYLIST_LOADED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    // currentPlaylist is replaced before the broadcast goes out, so
						    // receivers that call getCurrentPlaylist see the new playlist. The
						    // status stays FRESH, as set by loadPlaylist.
						    currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
						    sendBroadcast(broadcast);
					    }
				    } else {
					    Intent broadcast = new Intent();
					    broadcast.setAction(PLAYLIST_NOT_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
					    broadcast.putExtra(EXTRA_FILENAME, filename);
					    sendBroadcast(broadcast);
				    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

			} else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // The static is read once into a local, so the expand and every error report use
                // the same playlist even if the static changes.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {

                    final String oldPlaylistId = oldPlaylist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here. A null filename keeps the
                    // extra's value, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // This path broadcasts straight away and sets CANCELLED_EXPANDING, and the
                    // first branch of the check below uses that status to avoid a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the long expand runs, so
                            // onStartCommand or onDestroy can cancel it part-way through. The new
                            // playlist keeps the old id, title, description, category, author and
                            // image.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.image = oldPlaylist.image;

                                newPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel was already reported above
                    } else if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set and currentPlaylist replaced before the broadcast, which
                        // carries the new playlist's id.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING and a PLAYLIST_SAVED or ERROR broadcast
                        // follows.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or expanded yet, so there is nothing to expand
                    // and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

	        } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null, savePlaylist replaces SAVING with ERROR_SAVING and
                // broadcasts ERROR.
                savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
                // action handled by onStartCommand method
            }
		}
	}

	/**
	 * Runs on the main thread for every start request, so a cancel reaches the loader and expander
	 * even while onHandleIntent is busy. The CANCEL intent is still passed to super, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is cancelled by setting its state directly, while the expander has a
				// cancel method.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so the loader used by savePlaylist is left alone
        // during a save.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled, or when the loader
     * reports an error. setStatus records which outcome occurred, except that cancel leaves
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the read, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(Audio173274_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    
					// Example: with maxPlaylistAge 86,400,000 and a timestamp 3,600,000 ms before
					// now, age is 3,600,000, which gives FRESH. A timestamp later than now gives a
					// negative age and STALE, and maxPlaylistAge 0 accepts any age.
					if (maxPlaylistAge <= 0 || (age >= 0 && age <= maxPlaylistAge)) {
                        newPlaylist = loader.createPlaylist(Audio173274_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
					} else {
                        setStatus(PlaylistStatus.STALE);
					}
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reports a null playlist or a null or empty filename as ERROR_SAVING without touching the
     * loader. Otherwise it replaces the loader field with one built around the playlist, and ends
     * with either a PLAYLIST_SAVED or an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio173274_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, and every caller runs on the worker thread, so the main
     * thread is not blocked. Once this returns, getStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; every call here follows a
     * setStatus.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }
}
