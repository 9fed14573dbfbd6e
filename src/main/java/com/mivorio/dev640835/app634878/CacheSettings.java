package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Settings of the audio cache. The cached files live in the folder "audio" of the app's external
 * cache directory.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Whether the cache folder is usable: external storage is mounted and the folder exists (it is
     * made if needed) and is writable. Downloads and deletes are refused without it, and the
     * screens' cache sync then drops the cached flags.
     */
    public static boolean isCacheAvailable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        File dir = getCacheFolder();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Whether the screens' cache sync starts the downloads of QUEUED entries (a download the user
     * asked for that did not run, e.g. one still queued when the app was stopped). Always on.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * The cache folder, or null before the application has started or when there is no external
     * storage.
     */
    static File getCacheFolder() {
        Context context = AppSetup.appContext;
        if (context == null)
            return null;
        File base = context.getExternalCacheDir();
        return base != null ? new File(base, "audio") : null;
    }
}
