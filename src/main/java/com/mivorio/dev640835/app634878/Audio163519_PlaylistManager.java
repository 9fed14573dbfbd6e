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
 * An {@link IntentService} for loading, expanding and saving {@link Playlist}s. Must be started with an {@link Intent}
 * describing the action to be performed. The following actions are supported:
 * <ul>
 * <li><b>ACTION_LOAD</b> - load a {@link Playlist} from a file which has been previously saved. The filename must be provided
 * in an Intent extra with the key <b>EXTRA_FILENAME</b>. Optionally, a maximum age (in milliseconds) of the file can be provided via
 * <b>EXTRA_MAX_AGE_MILLISECS</b> (default 24 hours). If the file is older than that, it is treated as stale and not loaded.
 * A PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is sent out with the outcome.</li>
 * <li><b>ACTION_EXPAND</b> - expand the current {@link Playlist} with the sources given by the string array resource ids in
 * <b>EXTRA_FILES_RES_ID</b>, <b>EXTRA_TITLES_RES_ID</b>, <b>EXTRA_DESCRIPTIONS_RES_ID</b> and <b>EXTRA_TRACK_TYPES_RES_ID</b>.
 * If <b>EXTRA_SAVE_AFTER_EXPANDING</b> is <b>true</b> and the filename is not empty, the expanded playlist is saved straight
 * afterwards. When the {@link Playlist} has been expanded, a PLAYLIST_EXPANDED broadcast is sent out.</li>
 * <li><b>ACTION_SAVE</b> - save the current {@link Playlist} to the file given in <b>EXTRA_FILENAME</b>. A PLAYLIST_SAVED
 * broadcast is sent out when done.</li>
 * <li><b>ACTION_CANCEL</b> - cancel loading or expanding and stop the service.</li>
 * </ul>
 * Errors are sent as an ERROR broadcast, and the status of the service is stored in shared prefs so that the calling activity
 * can see what state the service is in if re-created.
 */
public class Audio163519_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
    /**
     * The status is persisted in this prefs file under PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev640835.app634878.Audio163519.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance and callers reach it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy; setStatus also persists it for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio163519_PlaylistManager() {
        // Name of the worker thread.
        super("Audio163519_PlaylistManager");
    }

    /**
     * Get the current {@link Playlist}, i.e. the one which was last loaded or expanded by the Service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the status of the Service.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN; the stored string is the enum name written
        // by setStatus.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Returns true if the playlist manager is expanding.
     */
    static boolean isExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is either loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load a previously saved playlist file. Returns null if the file could not be loaded or is older than
     * maxAgeMillisecs (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retval = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled open returns null and leaves the status as the caller set it; a
                // failed open returns null with ERROR_LOADING.
                if (!playlistFile.isCancelled() && playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistFile.isCancelled()) {
                    final long fileAge = now - playlistFile.timestamp;
                    // Zero or negative maxAge turns the check off; a negative age, meaning a
                    // future modification time, counts as stale. Example: with the default of
                    // 86,400,000 ms, a file 25 hours old is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than an error; the caller then broadcasts
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Save a playlist with a given filename. Broadcasts the PLAYLIST_SAVED message if successful and
     * the ERROR message otherwise.
     *
     * @param toSave   the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING.
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(toSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error handling below.
                return;
            } catch (IOException e) {
                // Falls through to ERROR_SAVING and an ERROR broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save the current playlist status.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously on this worker thread, so a re-created activity reading
        // getStatus sees the status before any following broadcast arrives.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error, usually either expanding or loading. Just optionally send back the filename and/or playlist ID if applicable.
     *
     * @param fileName   the filename, or null
     * @param playlistId the playlist ID, or null
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the last setStatus call, so set it before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so a save in progress can
        // finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist read before the cancel is
                    // discarded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist, and it does so
                            // before the broadcast goes out.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and an open that failed;
                        // EXTRA_STATUS tells them apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever currentPlaylist holds; without one the action ends in
                // ERROR_EXPANDING with no IDs.
                final Playlist toExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (toExpand != null) {
                    final String playlistId = toExpand.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int sourcesPlaylistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int sourceTitlesPlaylistResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int sourceDescriptionsPlaylistResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesPlaylistResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (toExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (playlistExpander != null) {
                                final String[] playlistEntryFiles = resources.getStringArray(sourcesPlaylistResId);
                                final String[] playlistEntryTitles = resources.getStringArray(sourceTitlesPlaylistResId);
                                final String[] playlistEntryDescriptions = resources.getStringArray(sourceDescriptionsPlaylistResId);
                                final String[] playlistTrackTypes = resources.getStringArray(trackTypesPlaylistResId);
                                // Metadata and entries are carried over so the new sources are
                                // added on top of the existing playlist.
                                playlistExpander.description = toExpand.description;
                                playlistExpander.category = toExpand.category;
                                playlistExpander.author = toExpand.author;
                                playlistExpander.image = toExpand.image;

                                expandedPlaylist = playlistExpander.expand(playlistEntryFiles, playlistEntryTitles,
                                        playlistEntryDescriptions,
                                        playlistTrackTypes)
                                        .build();

                            }
                        }
                    }
                    // A cancelled expander takes priority over any result, so a cancelled
                    // expansion never replaces currentPlaylist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancelled flag was seen.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio163519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point; null leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so a cancel reaches work already
            // running on the worker thread instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here resets the flag, so once set every later EXPAND on this instance is
                // reported as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
