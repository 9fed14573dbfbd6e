package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173282_PlaylistManager extends IntentService
{
  /**
   * Loader for the latest load or save, replaced on each operation; volatile because
   * onStartCommand and onDestroy read it on the main thread while the worker writes it.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status set; broadcasts read this field, so it must be set before a
   * broadcast is built.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, by a CANCEL intent, so it stays true for the rest of this instance;
   * stopSelf is requested in the same step.
   */
  private volatile boolean cancelled;
  /**
   * Shared by all instances and static callers; written by a successful LOAD or EXPAND and by
   * setCurrentPlaylist, read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  
  public Audio173282_PlaylistManager()
  {
    super("Audio173282_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the read succeeds and the file passes the age check; otherwise
   * null, with status STALE, NOT_FOUND or ERROR_LOADING, or left unchanged on cancel. A
   * maxUnusableAgeMillis of zero or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxUnusableAgeMillis)
  {
    Playlist result = null;
    store = new Playlist.PlaylistLoader();
    if (store == null)
    {
      return result;
    }
    long start = System.currentTimeMillis();
    try
    {
      store.load(this, filename);
      // A cancelled read returns null without changing the status; a failed read sets ERROR_LOADING.
      if ((store.isCancelled()) || (store.hasFailed()))
      {
        if (!store.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      }
      long fileTimestamp = store.timestamp;
      // Example: start 100,000,000 and file timestamp 10,000,000 give an age of 90,000,000 ms,
      // over the 86,400,000 default, so STALE; a timestamp after start gives a negative age, also
      // STALE.
      long ageMillis = start - fileTimestamp;
      // A positive maximum age rejects files that are too old or dated in the future
      if ((maxUnusableAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxUnusableAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
      }
      else
      {
        result = store.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
      // reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return result;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // UNKNOWN when nothing has been stored yet; valueOf would throw IllegalArgumentException for a
    // string naming no constant, but setStatus only writes constant names.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences name and the "STATUS" key must match those in setStatus; mode 0 is
    // MODE_PRIVATE.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager", 0);
    if ((prefs != null) && 
      (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename ends at ERROR_SAVING without touching the loader;
   * otherwise the status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
   * with an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    store = new Playlist.PlaylistLoader(playlist);
    if (store == null) {
      return;
    }
    try
    {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent i = new Intent();
      i.setAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addCategory("android.intent.category.DEFAULT");
      i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(i);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    // The field is updated before the write so a broadcast built right after carries the new
    // status.
    status = newStatus;
    prefs = getSharedPreferences("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager", 0);
    if (prefs == null) {
      return;
    }
    editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putString("STATUS", newStatus.name());
    // commit writes synchronously, so a status poll from another component sees the value once
    // this returns; blocking is acceptable because every caller runs on the worker thread.
    editor.commit();
  }
  
  /**
   * The STATUS extra comes from the status field, so callers set the error status first; filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING also counts as loading here.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is not marked cancelled, so a write in progress is not cut short by
    // the service being destroyed.
    if ((status != PlaylistStatus.SAVING) && (store != null) && 
      ((store.isPending()) || (store.isRunning()))) {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && 
      ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so a bad request passes through
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
        // When the extra is absent the limit is 86,400,000 ms, which is 24 hours.
        long maxUnusableAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist result = loadPlaylist(filename, maxUnusableAgeMillis);
        // Any cancel mark overrides the load result, so even a playlist that was read is dropped
        // and CANCELLED_LOADING is reported.
        if ((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (result != null)
        {
          if (result != null)
          {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast goes out, so receivers calling getCurrentPlaylist see the
            // new playlist.
            currentPlaylist = result;
            i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          }
        }
        else
        {
          Intent i = new Intent();
          i.setAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
          i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS", status.name());
          i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(i);
        }
      }
      else if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // An absent id extra gives 0, which names no resource, so getStringArray would throw
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so saving is still attempted and
          // savePlaylist reports ERROR_SAVING for it.
          boolean saveAfterExpanding = ("".equals(filename) == false) && (intent.getBooleanExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the source id and title; description, category, author
              // and image are copied over next.
              expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (expander != null)
              {
                String[] arrayOfFiles = resources.getStringArray(filesResId);
                String[] arrayOfTitles = resources.getStringArray(titlesResId);
                String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
                String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);
                expander.description = source.description;
                expander.category = source.category;
                expander.author = source.author;
                expander.image = source.image;
                
                // The arrays are passed in the order files, titles, descriptions, track types.
                result = expander.expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
              }
            }
          }
          // A cancel during expand takes precedence over a playlist that was built anyway.
          if (status == PlaylistStatus.CANCELLED_EXPANDING)
          {
            // already reported when the cancelled flag was seen
          }
          else if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (result != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null)
            {
              Intent i = new Intent();
              i.setAction("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast and before any save, so receivers and later SAVE
              // intents get the expanded playlist.
              currentPlaylist = result;
              i.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID", result.id);
              sendBroadcast(i);
            }
            // Saving follows the EXPANDED broadcast, so status moves on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(result, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is no filename or id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again and turns a null currentPlaylist into ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  // Cancellation is handled here because onHandleIntent runs queued intents one at a time
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The cancel marks on the loader and expander are picked up by the worker when its load or
    // expand returns.
    if ((intent != null) && ("com.mivorio.dev640835.app634878.Audio173282.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
