/*
 * Runs playlist work off the main thread as an IntentService, one queued intent at a time: LOAD
 * reads a saved playlist and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources, and SAVE writes one to a file. The static loadedPlaylist is the state
 * shared between these steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it. Each
 * step records its progress through setStatus, which persists a status that other components read
 * back with readStatus and the is* helpers, and it announces results with broadcasts. CANCEL is
 * caught in onStartCommand on the main thread, where it flips volatile fields that the worker
 * thread checks after each step.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173290_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance while the process lives and can be read through
   * getLoadedPlaylist by code outside the service.
   */
  private static Playlist loadedPlaylist;

  /**
   * Set only by a CANCEL intent in onStartCommand and not cleared anywhere in this class; volatile
   * because the worker thread reads it.
   */
  private volatile boolean cancelled;
  /**
   * Holds the running expander so that onStartCommand and onDestroy, which run on the main thread,
   * can cancel it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader fileHandler;
  /**
   * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio173290_PlaylistManager()
  {
    super("Audio173290_PlaylistManager");
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, or when the loader fails or is
   * cancelled. A failed load sets ERROR_LOADING; a cancelled one leaves the status as it was.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.fileHandler = new Playlist.PlaylistLoader();
    if (this.fileHandler != null)
    {
      try
      {
        // Example: with the default limit of 86400000 ms and a saved timestamp 25 hours before
        // now, age is 90000000, which is above the limit, so the result is STALE and null; a limit
        // of 0 or less skips the age check.
        long now = System.currentTimeMillis();
        this.fileHandler.load(this, fileName);
        if ((!this.fileHandler.isCancelled()) && (!this.fileHandler.hasFailed()))
        {
          long age = now - this.fileHandler.timestamp;
          // a saved playlist from the future or older than the limit counts as stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.fileHandler.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (!this.fileHandler.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences name and mode 0 (MODE_PRIVATE) must match those used in setStatus, or the
    // stored status is not found and UNKNOWN is returned.
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips the write and falls through to
    // ERROR_SAVING plus an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileHandler = new Playlist.PlaylistLoader(playlist);
      if (this.fileHandler == null)
        return;
      try
      {
        // keeps the IOException handler below reachable
        if (false)
          throw (IOException) null;
        // On success the status becomes SAVED, PLAYLIST_SAVED is broadcast with the file name, and
        // the return skips the error tail.
        this.fileHandler.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached for rejected input and for a save that threw IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated first, so a broadcastError that follows reports the new status; commit
    // writes synchronously, so readStatus sees the value once this returns.
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    // The file name and playlist id extras are added only when non-null, so receivers must allow
    // either to be absent.
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    // Counts EXPANDING as loading as well as LOADING.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    // Counts EXPANDING as saving as well as SAVING.
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only while it is pending or running, and never while the
    // status is SAVING, so a save in progress is not cut off.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileHandler != null) && ((this.fileHandler.isPending()) || (this.fileHandler.isRunning())))
      this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
        // The default limit of 86400000 ms is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any of the three cancellation signals turns the result into CANCELLED_LOADING with an
          // error broadcast, even if a playlist was read.
          if ((!this.cancelled) && ((this.fileHandler == null) || (!this.fileHandler.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static field is set before the broadcast goes out, so receivers can fetch
                // the playlist through getLoadedPlaylist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPANDING is recorded before the check for a loaded playlist, so a failed expansion
        // still passes through that status first.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          // All four ids must name string-array resources; getStringArray throws
          // Resources.NotFoundException for an id with no resource, including the default 0.
          int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing file name with the save flag set still requests
          // a save, which savePlaylist then rejects with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrived before expansion starts is reported at once with the playlist
          // id, and the resource arrays are never read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            expandedPlaylist = null;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The metadata of the current playlist is copied onto the expander so the built
                // playlist keeps it alongside the new tracks.
                playlistExpander.description = currentPlaylist.description;
                playlistExpander.category = currentPlaylist.category;
                playlistExpander.author = currentPlaylist.author;
                playlistExpander.image = currentPlaylist.image;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
          {
            // already reported when the cancelled flag was seen
          }
          else if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before the broadcast, so a SAVE that
              // follows writes the expanded version.
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no loaded playlist, the error broadcast carries neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds; if it is null, the result is ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        String str4 = "com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.CANCEL";
        boolean bool = str4.equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier intent.
    if ((intent != null) && ("com.mivorio.dev640835.app634878.Audio173290.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileHandler != null)
        this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping leads to onDestroy, which runs its own cancel checks; the CANCEL intent is still
      // passed on to super.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
