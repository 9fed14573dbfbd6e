/*
 * Runs playlist work on the service's worker thread. A LOAD action reads a stored playlist and
 * checks its age. EXPAND rebuilds the current playlist from four string-array resources and may
 * save it, and SAVE writes the current playlist to a file. Each step records its outcome through
 * setStatus, which keeps it in a volatile field and in shared preferences so that readStatus and
 * the isXxx helpers can see it from other components. Results go out as broadcasts, and the loaded
 * or expanded playlist is handed over through a static field rather than inside the intent.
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

public class Audio173291_PlaylistManager extends IntentService {

    /**
     * Mirrors the value last written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save. onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander of the current EXPAND action; onStartCommand or onDestroy may cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL action and never cleared in this class, so any later LOAD or EXPAND handled
     * by the same service instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances; LOAD and EXPAND store their result here before
     * broadcasting, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio173291_PlaylistManager() {
        super("Audio173291_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}

    /**
     * Returns the stored playlist only when its timestamp is at most maxAgeInMillisecs old, or
     * when maxAgeInMillisecs is zero or negative, which turns the age check off; otherwise returns
     * null and sets STALE, NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist result = null;
        long now = 0;

        // attempt to load the result of a previous run
        storage = new Playlist.PlaylistLoader();
        // The loader is held in the field, not a local, so a CANCEL handled in onStartCommand can
        // mark it while load runs.
        try {
            if (storage != null) {
                // now is read before load, so the age is measured from when the load began.
                now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && ! storage.hasFailed()) {
                    // Example with a max age of 86400000 ms: a file stamped 1000 ms ago is FRESH,
                    // one stamped 90000000 ms ago is STALE, and a timestamp later than now gives a
                    // negative age, which is also STALE.
                    long lastModifiedAgeInMillisecs = now - storage.timestamp;
                    if (maxAgeInMillisecs <= 0 || lastModifiedAgeInMillisecs >= 0 && lastModifiedAgeInMillisecs <= maxAgeInMillisecs) {
                        result = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status last stored by setStatus and returns UNKNOWN when none was ever written;
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String status = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND action is in progress, judged only by the persisted status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save runs, including a save that an EXPAND starts after expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a pending or running loader or expander, but leaves the loader alone while status is
     * SAVING so that a save in progress is not cut short.
     */
    @Override
    public void onDestroy() {

        // cancel pending operations
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action string; each
     * branch sets a starting status first and ends by sending a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
                // When the extra is absent, 86400000 ms is used as the max age; pass zero or less
                // to accept a playlist of any age.
                final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // omits the filename extra only when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked after the load so that a CANCEL arriving during it wins over any
                    // result; the loader's own flag also covers a cancel from onDestroy.
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // playlist loaded from disk, ready to use
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sending, so receivers of PLAYLIST_LOADED can call
                            // getCurrentPlaylist; the status stays FRESH from loadPlaylist.
                            Audio173291_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // playlist could not be loaded
                        final Intent broadcastIntent = new Intent();
                        // Receivers use the STATUS extra to tell a stale file from a missing or
                        // unreadable one.
                        broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first; with
                // no current playlist it ends with ERROR_EXPANDING and an error broadcast that has
                // no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Captured before expansion so that error broadcasts can still name the
                    // playlist after the local playlist becomes null.
                    final String playlistId = playlist.id;
                    final int fileResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // load the metadata
                    if (cancelled) {
                        // A CANCEL received before this point skips expansion and reports the
                        // cancel here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Held in the field so that onStartCommand and onDestroy can cancel it
                            // during expand; the playlist's id, title, description, category,
                            // author and image are copied over, so only the track lists come from
                            // the resources.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] uris = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                // The built playlist replaces the local reference; currentPlaylist
                                // keeps the old one until expansion succeeds.
                                playlist = expander.expand(uris, titles, descriptions, trackTypes).build();
                            } else {
                                // error configuring playlist
                                playlist = null;
                            }
                        } else {
                            // can't get resources
                            playlist = null;
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        // A cancel that arrived during expand shows up only through the expander's
                        // own flag.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // success
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so PLAYLIST_EXPANDED receivers can
                            // fetch it through getCurrentPlaylist.
                            Audio173291_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get a second broadcast:
                        // PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast; only a completed save returns early with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the EXPAND path reaches this method without passing the
            // SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that onDestroy sees this loader; onDestroy skips it while
            // status is SAVING, but a CANCEL in onStartCommand still marks it.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;   // success, normal return
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // either the arguments were invalid or the save call failed
    }

    /**
     * Runs on the main thread when an intent arrives, before super queues it for onHandleIntent,
     * so a CANCEL takes effect while an earlier action is still running; the CANCEL intent itself
     * is still queued and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is read by LOAD and EXPAND after their work, while the loader state and
                // expander.cancel mark the objects that are in use now.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if intents are still queued;
                // onDestroy then cancels whatever is still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call made after any following broadcast already
     * sees this value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name; the filename and id extras are added
     * only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev640835.app634878.Audio173291.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcastIntent);
    }

}
