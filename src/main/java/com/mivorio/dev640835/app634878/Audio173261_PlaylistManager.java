/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action and reporting each outcome as a broadcast in the DEFAULT
 * category. Every step records a PlaylistStatus in a volatile field and in a private
 * SharedPreferences file, so the static helpers can report progress to any context without binding
 * to the service. A loaded or expanded playlist goes into a static cache, which later EXPAND and
 * SAVE requests read. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * marks the cancelled flag, the current loader and the current expander.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173261_PlaylistManager extends IntentService {

    /**
     * Prefix for broadcast actions; broadcastError appends ERROR to it, and the other broadcasts
     * spell the full action out with the same prefix.
     */
    private static final String BROADCAST = "com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.";
    /**
     * Prefix for extras; broadcastError appends STATUS, FILENAME or PLAYLIST_ID, which gives the
     * same keys that are spelled out in full elsewhere.
     */
    private static final String EXTRA = "com.mivorio.dev640835.app634878.PlaylistManager.extra.";
    /**
     * Preference key for the persisted status; getStatus reads the same key as a literal, so the
     * two must stay equal.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with other code in the process
     * through the static accessors; LOAD and EXPAND write it on success, as does
     * setCachedPlaylist.
     */
    private static Playlist cachedPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    public Audio173261_PlaylistManager() {
        super("Audio173261_PlaylistManager");

        // Only the field starts as UNKNOWN; the persisted status keeps whatever an earlier
        // instance wrote until the next setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance rather than
     * checking the worker thread directly.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        } else {
            expanding = false;
        }
        return expanding;
    }

    /**
     * True only for LOADING or EXPANDING; any other status, including UNKNOWN when nothing was
     * ever stored, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        boolean busy;
        if(currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            busy = true;
        } else {
            busy = false;
        }

        return busy;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        boolean busy;
        if(currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            busy = true;
        } else {
            busy = false;
        }

        return busy;
    }

    /**
     * Loads fileName through a new loader, stored in the field so CANCEL and onDestroy can reach
     * it, and returns a playlist only when loading succeeded and the age check passed; otherwise
     * it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
     * for a cancelled load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load starts, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled or failed load returns null. A failed one gives ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // a stored playlist older than the allowed age is not used
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf maps the stored text back,
     * which works because setStatus stores newStatus.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // Same file name and private mode as setStatus, so both methods share one stored value.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager", 0);
        if(preferences != null && preferences.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. A null playlist, or a null or empty file
     * name, skips the write and reports ERROR_SAVING; success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || (fileName == null) || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            // SAVING is set before the loader exists, and onDestroy leaves the loader alone while
            // the status is SAVING, so this write is not cancelled there.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field, so a CANCEL that arrives during the save sets
            // this loader's state.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    {
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        savedIntent.addCategory("android.intent.category.DEFAULT");
                        savedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(savedIntent);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field that broadcastError and onDestroy read, then stores the name with commit,
     * which writes synchronously, so a static getter called right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager", 0);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the ERROR broadcast, so every caller calls setStatus
     * first; a null file name or playlist id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST.concat("ERROR"));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA.concat("STATUS"), this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA.concat("FILENAME"), fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA.concat("PLAYLIST_ID"), playlistId);
        }

        this.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
     * onHandleIntent is busy with an earlier request; the CANCEL intent is still passed to super,
     * and onHandleIntent has an empty branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if(this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and branches on the action; a null intent
     * or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a load that finished but was
                    // then cancelled is reported as CANCELLED_LOADING and the playlist is not
                    // cached.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if(loaded != null) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is cached before the broadcast is sent, so a receiver
                            // that calls getCachedPlaylist gets this playlist.
                            cachedPlaylist = loaded;
                            loadedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null result without cancellation carries whichever status loadPlaylist
                        // left, in the STATUS extra.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist source = cachedPlaylist;
                // With nothing cached there is no id to report, so the error broadcast carries
                // neither file name nor playlist id.
                if(source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    String playlistId = source.id;
                    // Each id names a string-array resource, defaults to 0 when absent, and is
                    // read below and passed to expand in this order: files, titles, descriptions,
                    // track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Saving needs the flag and a file name that is not empty; a null file name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    } else {
                        saveAfterExpanding = false;
                    }

                    Playlist expanded = null;
                    // A CANCEL seen before expansion starts skips the expansion and reports
                    // CANCELLED_EXPANDING with the source id.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                    } else if(source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a CANCEL or onDestroy
                            // arriving during expand can call its cancel.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.description = source.description;
                                currentExpander.category = source.category;
                                currentExpander.author = source.author;
                                currentExpander.image = source.image;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancelled flag was seen.
                    } else if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if(expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the cache before the broadcast,
                                // and the extra carries its id, not the id of the source.
                                cachedPlaylist = expanded;
                                expandedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                this.savePlaylist(expanded, fileName);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
            } else if("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, and it reports ERROR_SAVING when nothing is
                // cached or the file name is null or empty.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(cachedPlaylist, intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"));
            } else if("com.mivorio.dev640835.app634878.Audio173261.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL was already handled in onStartCommand, so there is nothing left to do
                // here.
                return;
            }
        }
    }
}
