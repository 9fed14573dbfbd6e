/*
 * Android service that keeps a per-URI cache of audio files and persists the whole cache map to a
 * named file. Downloads go to a FileDownloader service, deletions to a FileDeleteTask, and saving
 * and loading the map to AudioCacheSaver and AudioCacheLoader services. Requests arrive as
 * onStartCommand actions or as direct calls through the binder. Results come back as broadcasts
 * caught by three inner receivers registered in onCreate; these update the cache and re-broadcast
 * AudioCache events limited to this package. Only one cache file is held at a time: switching
 * files saves the current one first, and the next load starts only when the save reports back.
 */
package com.mivorio.dev640835.app634878;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PendingLoader by passing each accessor and setter to the current cache map. Once
 * onDestroy sets that map to null, the accessors return empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements PendingLoader {
    /**
     * Starts as a fresh map and is replaced wholesale when a load completes. Every delegating
     * method checks it for null first.
     */
    private PendingLoader cache = new AudioCacheMap();
    /**
     * Optional outside listener; the cache listener calls it after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private PendingLoader.AudioCacheStoreListener listener;
    /**
     * Name of the cache file whose contents are in cache. It stays empty until the first LOADED
     * reply. requestCache compares against it to decide whether a save must come first.
     */
    private String loadedFile = "";
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the file being saved. It is used to match the saver's reply, and it makes saveCache
     * ignore a second request for the same file while that save is running.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file being loaded, used to match the loader's reply. loadCache ignores a request
     * for the file that is already loading.
     */
    private String loadingFile;
    // Cache file to load once the current save has finished.
    private String pendingFile = "";

    @Override
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(PendingLoader.AudioCacheStoreListener aListener) {
        this.listener = aListener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState itemState) {
        if (cache != null) {
            cache.setProgressAndState(fromUri, progress, itemState);
        }
    }

    @Override
    public final void setState(String fromUri, CacheItem.CacheItemState itemState) {
        if (cache != null) {
            cache.setState(fromUri, itemState);
        }
    }

    @Override
    public final void setPath(String fromUri, String aPath) {
        if (cache != null)
            cache.setPath(fromUri, aPath);
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null)
            cache.setCached(fromUri, cached);
    }

    /**
     * Returns true if the item is already on disk, in which case ALREADY_IN_CACHE is broadcast and
     * nothing is fetched, or if a download was started. Returns false if there is no cache, the
     * URI is null or empty, or cache storage is unavailable. A true overwrite skips the on-disk
     * shortcut.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null)
            return false;
        if (fromUri == null || fromUri.length() <= 0)
            return false;
        if (!overwrite) {
            // The cached flag alone is not enough. For example, if the flag is true but the file
            // was removed from disk, the code falls through and downloads the file again.
            if (cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                // If the file is already there, report it instead of downloading again.
                File tempFile = new File(toPath);
                if (tempFile.exists()) {
                    // Setting the state fires the cache listener, so clients also get a
                    // STATUS_CHANGE broadcast with READY.
                    cache.setState(fromUri, CacheItem.CacheItemState.READY); // Make sure we reset the state.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", autoPlay);
                    broadcastIntent.setPackage(getPackageName());
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
        }
        // This check runs only on the download path, so an item already on disk is still reported
        // when cache storage is unavailable.
        if (!CacheSettings.isCacheAvailable())
            return false;
        // QUEUED is recorded before the download service starts; cancelDownload reads this state.
        cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
        File tempDir = new File(cache.getCacheDirectory());
        // If the directory already exists, mkdirs returns false; the result is ignored and the
        // downloader writes its file into this directory.
        tempDir.mkdirs();
        // First create a data path for the cached file.
        String toPath = cache.generatePath(fromUri);
        // The path is stored in the cache before the service starts, so getPath returns it at
        // once. The extra below reads the path back from the cache.
        cache.setPath(fromUri, toPath);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.TO_PATH", cache.getPath(fromUri));
        serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false, whatever the overwrite argument was. That
        // argument only decides whether the on-disk shortcut above is tried.
        serviceIntent.putExtra("com.mivorio.dev640835.app634878.extra.OVERWRITE", false);
        // Mime types for which the downloader aborts, so an HTML page is not stored as audio.
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.mivorio.dev640835.app634878.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // The outcome arrives later as FileDownloader broadcasts, which FileDownloaderReceiver
        // turns into state changes.
        startService(serviceIntent);
        return true;
    }

    /**
     * Sends a generic error with an empty FILE and no message. It is used when a save or load
     * fails, and when a download error carries no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILE", "");
        broadcastIntent.setPackage(getPackageName());
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the state as its enum name() string, so receivers can turn it back with
     * CacheItemState.valueOf.
     */
    final void broadcastState(String fromUri, CacheItem.CacheItemState itemState) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.STATUS", itemState.name());
        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILE", fromUri);
        broadcastIntent.setPackage(getPackageName());
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean contains(final String url) {
        return cache != null ? cache.contains(url) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheItemState getState(String fromUri) {
        return cache != null ? cache.getState(fromUri) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Starts an asynchronous load. The cache is replaced only when AudioCacheLoaderReceiver sees a
     * matching LOADED reply. If this file is pending, it is cleared so a finishing save does not
     * load it a second time.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null) return;
        if (fileName.equals(loadingFile)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILENAME", fileName);
        loading = true;
        loadingFile = fileName;
        startService(loadIntent);
        if (fileName.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Decides how to switch to the requested file. If nothing is loaded, it loads directly.
     * Example: with loadedFile "a.dat", a request for "b.dat" sets pendingFile to "b.dat" and
     * saves "a.dat". Any SAVED, CANCELLED or ERROR reply for "a.dat" then loads "b.dat". A repeat
     * request for "a.dat" just clears the pending file. fileName must be non-null, since length()
     * is called on it directly.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() <= 0) return;
        // If no cache file is loaded yet, load the requested one.
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(fileName);
        }
        // If another file is loaded, save it first and load the requested one afterwards.
        else if (!fileName.equals(loadedFile)) {
            pendingFile = fileName;
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    /**
     * Sends a cancel only when the item is DOWNLOADING; for any other state nothing is sent. The
     * downloader's CANCELLED broadcast then sets the state to CANCELLED through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheItemState itemState = cache.getState(fromUri);
        if (itemState == CacheItem.CacheItemState.QUEUED) {

        } else
        if (itemState == CacheItem.CacheItemState.DOWNLOADING) {
            // The explicit component sends the CANCEL action to FileDownloader's onStartCommand,
            // and the URI in the extra tells it which transfer to stop.
            Intent stopIntent = new Intent("com.mivorio.dev640835.app634878.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            stopIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", fromUri);
            startService(stopIntent);
        }
    }

    /**
     * Returns true whenever the item is marked cached, even though the actual delete runs later
     * and may fail; that failure is reported only by broadcast. Returns false if there is no
     * cache, the URI is empty, storage is unavailable or the item is not cached. An empty stored
     * path returns true and changes nothing.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!CacheSettings.isCacheAvailable()) return false;
        if (!cache.isCached(fromUri)) return false;
        final String path = cache.getPath(fromUri);
        if (path == null || path.length() <= 0) return true;
        File tempFile = new File(path);
        // If the file is already gone, the item is marked uncached and READY right away. No
        // DELETED broadcast is sent; clients see only the STATUS_CHANGE from the listener.
        if (!tempFile.exists()) {
            cache.setCached(fromUri, false);
            cache.setState(fromUri, CacheItem.CacheItemState.READY);
        } else {
            // The callback receives the delete result for the given path. Only on success is the
            // item marked uncached and READY, followed by a DELETED broadcast carrying the URI and
            // path.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(final boolean success) {
                    if (success) {
                        cache.setCached(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheItemState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.DELETED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.TO_PATH", path);
                        broadcastIntent.setPackage(getPackageName());
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    } else {
                        // Builds the error text from a string resource, with the path filled in.
                        String strMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE", strMessage);
                        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILE", fromUri);
                        broadcastIntent.setPackage(getPackageName());
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }
            }).execute(path);
        }
        return true;
    }

    /**
     * The saver and loader receivers call this with a cache file name, which is sent under the
     * FILENAME extra.
     */
    final void onCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILENAME", fromUri);
        broadcastIntent.setPackage(getPackageName());
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Bound clients get this service through ServiceBinder, so they can call download,
        // requestCache and the other methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // If the field holds null or the EMPTY sentinel, a fresh map is used instead. Each
        // receiver is registered only if its field is null, so a repeated onCreate does not
        // register it twice.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // This listener ties cache state changes to STATUS_CHANGE broadcasts. It must be attached
        // again whenever cache is replaced, as the loader receiver does.
        cache.setListener(new PendingLoader.AudioCacheStoreListener() {
            @Override
            public void onStateChanged(String fromUri, CacheItem.CacheItemState itemState) {
                broadcastState(fromUri, itemState);
                if (listener != null)
                    listener.onStateChanged(fromUri, itemState);
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev640835.app634878.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634878.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640835.app634878.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies from the saver and loader can no longer arrive.
     * The final save must run before cache is set to null, because saveCache returns early when
     * cache is null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was just reset to "", so the same-file check in saveCache cannot block this
        // final save. If no file was ever loaded, loadedFile is empty and nothing is saved.
        saveCache(loadedFile);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not restart the service after killing it, so no redelivered or null intent
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev640835.app634878.AudioCache.action.START")) {

        } else
        if (action.equals("com.mivorio.dev640835.app634878.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE without a file name both fall back to the same default
            // cache file.
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev640835.app634878_cache.dat";
            saveCache(fileName);
        } else
        if (action.equals("com.mivorio.dev640835.app634878.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev640835.app634878_cache.dat";
            loadCache(fileName);
        } else
        if (action.equals("com.mivorio.dev640835.app634878.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, and download returns false without doing anything.
            download(intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev640835.app634878.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev640835.app634878.AudioCache.action.DELETE")) {
            // The result of deleteCached is not used here; any outcome reaches clients only
            // through broadcasts.
            deleteCached(intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it does not
     * accept broadcasts from other apps. Older versions use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra, so the saver works on a copy
     * taken at this moment. Changes made after this call are not in that save.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cache == null) return;
        if (fileName.equals(savingFile)) return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The cast relies on cache being an AudioCacheMap, which holds for both assignments shown:
        // the constructor and the loader's result.
        saveIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saveIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILENAME", fileName);
        saving = true;
        savingFile = fileName;
        startService(saveIntent);
    }

    /**
     * Replies are matched by file name against savingFile, and replies for any other file are
     * ignored. All three outcomes clear the saving state and then load the pending file, so a
     * failed or cancelled save still goes on to switch files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILENAME", fileName);
                    broadcastIntent.setPackage(getPackageName());
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";
                    // Load pending document.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    onCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    // Load pending document.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev640835.app634878.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    // Load pending document.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only replies whose file matches loadingFile are handled. A cancel or an error leaves
     * loadedFile and cache unchanged, and only the loading state is reset.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String intentFile = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
                if (intentFile != null && intentFile.equals(loadingFile)) {
                    loadedFile = intentFile;
                    // The whole map is replaced by the parceled one, and the old map's items are
                    // not merged in. They survive only in the file that requestCache saved before
                    // this load.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev640835.app634878.extra.AUDIO_CACHE");
                    if (intentFile.equals(pendingFile))
                        pendingFile = "";
                    // The new map is a different object from the one the onCreate listener was
                    // attached to, so the listener must be attached again. Without it, state
                    // changes would no longer be broadcast.
                    cache.setListener(new PendingLoader.AudioCacheStoreListener() {
                        @Override
                        public void onStateChanged(String fromUri, CacheItem.CacheItemState itemState) {
                            broadcastState(fromUri, itemState);
                            if (listener != null)
                                listener.onStateChanged(fromUri, itemState);
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILENAME", intentFile);
                    broadcastIntent.setPackage(getPackageName());
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev640835.app634878.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String intentFile = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
                if (intentFile != null && intentFile.equals(loadingFile)) {
                    onCancelled(intentFile);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev640835.app634878.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String intentFile = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FILENAME");
                if (intentFile != null && intentFile.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each downloader event is ignored unless its URI is non-empty and present in the current map.
     * Replies for a map that was replaced by a load in the meantime are therefore dropped.
     * DOWNLOADING and DOWNLOADED are re-broadcast as AudioCache events; CANCELLED and ERROR are
     * seen by clients through STATUS_CHANGE.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!cache.contains(fromUri)) return;
                final String toPath = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.TO_PATH");
                cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.TO_PATH", toPath);
                broadcastIntent.setPackage(getPackageName());
                AudioCacheService.this.sendBroadcast(broadcastIntent);
            }
            if ("com.mivorio.dev640835.app634878.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!cache.contains(fromUri)) return;
                final String toPath = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.TO_PATH");
                // The cached flag is set before the state change, so a listener reacting to
                // DOWNLOADED already sees isCached return true.
                cache.setCached(fromUri, true);
                cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                // The autoplay flag comes from the downloader's reply, which echoes the value
                // download() put into the request.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.TO_PATH", toPath);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", autoPlay);
                broadcastIntent.setPackage(getPackageName());
                AudioCacheService.this.sendBroadcast(broadcastIntent);

            } else
            if ("com.mivorio.dev640835.app634878.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!cache.contains(fromUri)) return;
                // No AudioCache CANCELLED broadcast is sent here. Clients learn of it only from
                // the STATUS_CHANGE caused by this state change.
                cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
            } else
            if ("com.mivorio.dev640835.app634878.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!cache.contains(fromUri)) return;
                cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                String strMessage = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                // Without a message, the generic error has an empty FILE. The STATUS_CHANGE with
                // ERROR sent just before is then the only event that names the URI.
                if (strMessage == null || strMessage.length() <= 0) {
                    AudioCacheService.this.broadcastError();
                    return;
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev640835.app634878.AudioCache.broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE", strMessage);
                broadcastIntent.putExtra("com.mivorio.dev640835.app634878.extra.FILE", fromUri);
                broadcastIntent.setPackage(getPackageName());
                AudioCacheService.this.sendBroadcast(broadcastIntent);
            }
        }
    }

}
