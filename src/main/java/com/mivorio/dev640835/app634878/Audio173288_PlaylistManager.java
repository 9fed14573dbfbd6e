/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist with an age
 * check, expands the current playlist with tracks from string-array resources, and saves a
 * playlist to a file. Each step writes its PlaylistStatus to a private SharedPreferences file, and
 * the static helpers read that file so other components can query progress. Each step also reports
 * its outcome as a broadcast. The static currentPlaylist carries a loaded or expanded playlist
 * into a later expand or save. A cancel intent is intercepted in onStartCommand on the main
 * thread, which sets the volatile fields the worker checks.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173288_PlaylistManager extends IntentService {

    // Intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand as soon as it arrives rather than after queued work; when it
     * later reaches onHandleIntent it does nothing.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has effect only for ACTION_EXPAND, and only when the expansion produces a playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name() of the status field at the moment of the broadcast, for example STALE or
     * NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. Zero or a negative value turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for cancellations as well as failures; EXTRA_STATUS tells them apart.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager.broadcast.ERROR";

    // Preference stuff
    public static final String PREF_FILE = "com.mivorio.dev640835.app634878.Audio173288.PlaylistManager";
    /**
     * Key whose value is a PlaylistStatus name(), written only by setStatus.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and cancelled from the main thread by onStartCommand and
     * onDestroy, hence volatile. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, so
     * the matching setStatus call must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL on the main thread; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance and is shared with callers through the two
     * accessors. The service replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed file. A cancelled read
     * leaves the status unchanged; a failed one without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // now is taken before the read, so the time spent loading does not add to the age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // load can return normally yet leave the loader cancelled (onStartCommand sets its
                // state) or failed, so the flags are checked instead of relying on exceptions.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: a timestamp 1,000 ms old with the default limit of 86,400,000 gives
                    // FRESH. A timestamp in the future gives a negative age and so STALE, unless
                    // the check is off.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored value must be a PlaylistStatus
     * name, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all leave finished false and end in ERROR_SAVING plus
     * BROADCAST_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean finished = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);

                // Replaces playlistFile, so onDestroy sees this saver, and it skips cancelling it
                // while the status is SAVING.
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.save(Audio173288_PlaylistManager.this, filename);

                        // Set before the broadcast so that a receiver reading the preference
                        // already sees SAVED.
                        setStatus(PlaylistStatus.SAVED);

                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(intent);
                        finished = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // nothing could be created to save with, so no error is reported
                    finished = true;
                }
            }
        }

        if (!finished)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then the preference through the synchronous commit, so the static
     * query helpers see the change before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first. Filename
     * and id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, these read the persisted status rather than the instance field, so any
     * component with a ContextWrapper can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus temp = readStatus(context);
        return temp == PlaylistStatus.LOADING || temp == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus temp = readStatus(context);
        return temp == PlaylistStatus.SAVING || temp == PlaylistStatus.EXPANDING;
    }

    public Audio173288_PlaylistManager() {
        super("Audio173288_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader is marked CANCELLED only when no save is in progress, so a running save is left to
     * finish. The expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    // Cancellation is signalled by setting the state field; loadPlaylist then sees
                    // isCancelled().
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. Each branch first
     * sets its in-progress status, so the query helpers report LOADING, EXPANDING or SAVING while
     * the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just as the
                    // cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, which EXTRA_STATUS tells
                        // apart.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // A null or empty filename is reported as ERROR_LOADING without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever an earlier load, expansion or setCurrentPlaylist left. With
                // nothing there it reports ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int birdsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int birdNamesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int birdDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int birdTrackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks saving. Example: a null filename with the flag
                    // true gives save true, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // Only a cancel that arrived before this point is seen here. A cancel during
                    // expand is caught by the expander check below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Title, id, description, category, author and image come from the
                            // source playlist; only the track data comes from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] birds = resources.getStringArray(birdsRes);
                                String[] birdNames = resources.getStringArray(birdNamesRes);
                                String[] birdDescriptions = resources.getStringArray(birdDescriptionsRes);
                                String[] birdTrackTypes = resources.getStringArray(birdTrackTypeRes);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.image = playlist.image;

                                newPlaylist = expander.expand(birds, birdNames, birdDescriptions, birdTrackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled by onStartCommand or onDestroy during
                    // expand. A cancelled result is never published.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported above
                    }
                    else if (expander == null || !expander.isCancelled())
                    {
                        // Without cancellation, a null result counts as ERROR_EXPANDING.
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (newPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so that receivers can fetch it by
                                // the id they are sent.
                                currentPlaylist = newPlaylist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                sendBroadcast(loadedIntent);
                            }

                            // The save runs in the same worker call after EXPANDED and its
                            // broadcast, so the status goes EXPANDED, SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job already in
     * progress. The cancel intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
