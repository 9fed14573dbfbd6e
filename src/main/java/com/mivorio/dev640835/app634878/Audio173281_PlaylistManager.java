/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A load intent reads a
 * playlist file and keeps it only if it is recent enough, an expand intent rebuilds the current
 * playlist from four string-array resources, and a save intent writes the current playlist to a
 * file. Progress is kept in a volatile field and in private SharedPreferences, so the static
 * helpers can read it from any context, and each outcome goes out as a broadcast carrying the file
 * name, the playlist id or the status. The result lives in a static field shared with callers, and
 * a cancel intent is caught in onStartCommand on the main thread, where it flags the worker and
 * the active loader or expander.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev640835.app634878.Playlist.PlaylistExpander;
import com.mivorio.dev640835.app634878.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173281_PlaylistManager extends IntentService {

    // Action constants
    private static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.action.CANCEL";

    // Extra constants
    private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 60 * 60 * 24); // 1 day

    // Broadcast constants
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634878.Audio173281.PlaylistManager.broadcast.ERROR";

    // Internal constants
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
    /**
     * setStatus writes under this key and readStatus reads it back, and both must also name the
     * same preference file for the static checks to see what the service wrote.
     */
    private static final String PREF_STATUS = "STATUS";

    // Static variables
    private static Playlist currentPlaylist = null;

    // Instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent in onStartCommand and never reset, so every later load or expand
     * handled by this same instance reports a cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio173281_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio173281_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Puts the current status name in the broadcast, so one error action lets receivers tell
     * ERROR_SAVING from CANCELLED_EXPANDING and the like; a null file name or id is simply left
     * out.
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

    /**
     * These three checks read the persisted status, not the field, so any component with a context
     * can call them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Load the specified playlist file and return the Playlist object.
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        // Returns a playlist only for a fresh file; every other outcome returns null and leaves
        // the reason in the status, except a cancelled load, which leaves LOADING in place.
        Playlist pl = null;
        // Kept in the shared field rather than a local, so onStartCommand and onDestroy can mark
        // it cancelled while load runs on the worker.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the moment loading began.
                long startTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is done yields no playlist and leaves the status unchanged; a
                // failed one gives ERROR_LOADING. The caller treats isCancelled() here as a
                // cancellation.
                if (loader.isCancelled()) {
                    ; // Nothing further to do
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileAge = startTimestamp - loader.timestamp;
                    // With the default of 86,400,000, a file stamped 3,600,000 ms before the start
                    // has an age of 3,600,000 and is FRESH, while one stamped two days earlier
                    // (172,800,000) is STALE; a timestamp after the start gives a negative age,
                    // also STALE, and a max age of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        // Load playlist object
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This clause must stay above the IOException one because FileNotFoundException is
                // its subclass; a missing file thus reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173281.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN; a stored string must exactly match the name
        // of a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
        if (sp != null && sp.contains(PREF_STATUS)) {
            st = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }

    static void setCurrentPlaylist(
            Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A save intent that arrives before any load or expand finds getCurrentPlaylist null and
        // ends here with ERROR_SAVING, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel arriving now reaches this save loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the saved event
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together; commit() writes synchronously, so any
     * broadcast sent afterwards finds the new status visible to readStatus in other components.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173281.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, st.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched; otherwise a loader that is
        // still running or pending is marked CANCELLED through its state field, which the load
        // path then sees through isCancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            ;
        } else {
            // Intents reach this point in arrival order, one at a time, so a queued load, expand
            // and save can rely on the currentPlaylist left by the one before.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; a value of 0 or less turns the
                // age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist pl = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation wins over the result: a cancel flag, or a loader or expander
                    // left cancelled, turns even a loaded playlist into CANCELLED_LOADING, and
                    // that playlist is dropped.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                setCurrentPlaylist(pl);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expansion works on the playlist that an earlier load or expand left in
                // currentPlaylist; without one it fails at once with no file name or id.
                Playlist workingPlaylist = getCurrentPlaylist();
                String filename = null;
                String playlistId = null;
                if (workingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                } else {
                    playlistId = workingPlaylist.id;
                    // Each ID defaults to 0 when absent; all four must name string-array
                    // resources, because getStringArray throws Resources.NotFoundException for an
                    // ID it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, not "", so it passes this test, and the later
                    // savePlaylist call then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When an earlier cancel is seen, expansion is skipped, and the
                    // CANCELLED_EXPANDING status set here makes the check below skip a second
                    // report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        Resources resources = getResources();
                        if (workingPlaylist != null && resources != null) {
                            // Kept in a field so a cancel can reach it; it starts from the working
                            // playlist's id and title, and the remaining metadata is copied in
                            // before expand runs.
                            expander = new PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
                            if (expander != null) {
                                String[] resFiles = resources.getStringArray(filesResId);
                                String[] resTitles = resources.getStringArray(titlesResId);
                                String[] resDescriptions = resources.getStringArray(descResId);
                                String[] resTrackTypes = resources.getStringArray(typeResId);
                                expander.description = workingPlaylist.description;
                                expander.category = workingPlaylist.category;
                                expander.author = workingPlaylist.author;
                                expander.image = workingPlaylist.image;
                                pl = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancelled flag was seen.
                    } else if ((expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (pl == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // EXPANDED is stored and broadcast before the optional save, so
                            // receivers learn of the expansion even if the save fails;
                            // savePlaylist then moves the status to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(pl);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(pl, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // What gets saved is whatever currentPlaylist holds when this intent comes off the
                // queue.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ; // NOP
            }
        }
    }

    // Cancel current processing (if any)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request before the intent is queued, so a cancel
        // takes effect while the worker is still busy: it sets the flag, marks the loader
        // cancelled, cancels the expander and asks the service to stop. The cancel intent itself
        // still passes to super and is queued, where onHandleIntent does nothing with it.
        if (intent == null) {
            ;
        } else {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
