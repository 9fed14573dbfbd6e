package com.mivorio.dev640835.app634878;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets a track as ringtone, notification or alarm sound. Started with the extras AUDIO_ITEM (the
 * {@link AudioItem}), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE
 * ({@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or
 * {@link RingtoneManager#TYPE_ALARM}). On a worker thread it copies the track (an asset, or a
 * remote file by its URL) into the shared folder of its kind of sound, enters the copy in the
 * media store as that kind of sound and makes it the default of the type. It then broadcasts
 * RINGTONE_SET, or ERROR when any step fails (category DEFAULT), and stops itself.
 */
public class SetRingtoneService extends Service {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev640835.app634878.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Extra of RINGTONE_SET: the media-store entry now the default sound. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";

    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    private ExecutorService worker;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        final String folder = intent != null ? intent.getStringExtra(EXTRA_AUDIO_FOLDER) : null;
        final int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1) : -1;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Uri entry = setRingtone(item, folder, type);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        broadcastResult(entry, type);
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void broadcastResult(Uri entry, int type) {
        Intent result = new Intent(entry != null ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        if (entry != null) {
            result.putExtra(EXTRA_RINGTONE_URI, entry.toString());
        }
        sendBroadcast(result);
    }

    /** Does the job on the worker thread; the new default sound's entry, or null on failure. */
    Uri setRingtone(AudioItem item, String folder, int type) {
        String directory = directoryFor(type);
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null
                || (item.type != null && item.type.isLive())) {
            Log.w(TAG, "Nothing to set: " + item + ", type " + type);
            return null;
        }
        File target = null;
        boolean existed = false;
        Uri entry = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            target = new File(dir, fileName(item.uri));
            existed = target.exists();
            String mimeType;
            if (item.isAsset()) {
                copy(getAssets().open(assetPath(folder, item.uri)), target);
                mimeType = mimeTypeOf(target.getName(), null);
            } else {
                mimeType = download(item.uri, target);
            }

            entry = insert(target, item, type, mimeType);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            // The system refuses some entries without throwing; only a default that took counts.
            if (!entry.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Default sound not taken: " + entry);
            }
            return entry;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + item + " as sound type " + type, e);
            if (entry != null) {
                try {
                    getContentResolver().delete(entry, null, null);
                } catch (RuntimeException ignored) {
                    // the entry stays; the file is removed below
                }
            }
            // a sound that was there before this job is not removed when the job fails
            if (target != null && !existed && !target.delete()) {
                target.deleteOnExit();
            }
            return null;
        }
    }

    /** Shared folder of a kind of sound, or null for an unknown type. */
    static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** Asset path of a track: "folder/uri", or uri when the playlist has no folder. */
    static String assetPath(String folder, String uri) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** Last path segment of an asset path or URL (query dropped), safe as a file name. */
    static String fileName(String uri) {
        String path = uri;
        int cut = indexOfAny(path, "?#");
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.contains("://") && path.indexOf('/', path.indexOf("://") + 3) < 0) {
            name = "";   // a bare host has no file name
        }
        name = Uri.decode(name).replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        return name.length() > 0 && !name.startsWith(".") ? name : "sound" + name;
    }

    private static int indexOfAny(String s, String chars) {
        int found = -1;
        for (char c : chars.toCharArray()) {
            int i = s.indexOf(c);
            if (i >= 0 && (found < 0 || i < found)) {
                found = i;
            }
        }
        return found;
    }

    /** Downloads url into target; the audio MIME type of the file. */
    private String download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            copy(connection.getInputStream(), target);
            return mimeTypeOf(target.getName(), connection.getContentType());
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Interrupted");
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot replace " + target);
            }
        } finally {
            part.delete();   // only left behind when the copy did not complete
            in.close();
        }
    }

    /** Audio MIME type of a file: the server's audio type, else by extension, else audio/mpeg. */
    static String mimeTypeOf(String name, String contentType) {
        if (contentType != null) {
            String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (type.startsWith("audio/") || type.equals("application/ogg")) {
                return type;
            }
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "application/ogg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "flac":
                return "audio/flac";
            default:
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                return type != null && type.startsWith("audio/") ? type : "audio/mpeg";
        }
    }

    /** Enters file in the media store as a sound of type (replacing an entry for the same file). */
    private Uri insert(File file, AudioItem item, int type, String mimeType) throws IOException {
        ContentResolver resolver = getContentResolver();
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        String title = item.title != null && item.title.length() > 0 ? item.title : file.getName();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri entry = resolver.insert(table, values);
        if (entry == null) {
            throw new IOException("Media store refused " + path);
        }
        return entry;
    }
}
