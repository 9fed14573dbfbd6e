/*
 * Holds one cache entry per URI (state, cached flag, path and progress) in insertion order, behind
 * the object's own lock, and derives each track's cache file name. Getters return defaults for
 * unknown URIs without adding them, while every setter first creates the missing entry through
 * item(). A state change notifies the single listener after the lock is released. The entries
 * serialize two ways: writeTo/readFrom for the versioned file, and writeToParcel/CREATOR for
 * intents.
 */
package com.mivorio.dev640835.app634878;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache store: a CacheItem per track URI. Travels in the AUDIO_CACHE extra between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader, and is kept on disk by writeTo/readFrom.
 * The setters make the entry when it is missing. Methods are synchronized because the screens'
 * cache sync runs on a background thread.
 */
public class AudioCacheMap implements PendingLoader, Parcelable {

    /** The map that holds nothing; AudioCacheService replaces it by a fresh one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Version of the file format of writeTo/readFrom. */
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order is what writeTo and writeToParcel emit and what readFrom and CREATOR
     * rebuild, so entries keep the order in which their URIs were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheStoreListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() without being added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // With no cache folder the directory is "" rather than null.
        File folder = CacheSettings.getCacheFolder();
        return folder != null ? folder.getAbsolutePath() : "";
    }

    @Override
    public synchronized void setListener(AudioCacheStoreListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressAndState(String uri, int progress, CacheItem.CacheItemState state) {
        // Progress is written under the lock, and setState then takes the lock again on its own.
        // Between the two steps another thread can see the new progress with the old state.
        synchronized (this) {
            item(uri).progress = progress;
        }
        setState(uri, state);
    }

    @Override
    public void setState(String uri, CacheItem.CacheItemState state) {
        AudioCacheStoreListener toNotify;
        synchronized (this) {
            CacheItem item = item(uri);
            // An unchanged state returns early, so the listener hears only real transitions and
            // never a repeat.
            if (item.state == state)
                return;
            item.state = state;
            // The listener is copied inside the lock, so a concurrent setListener cannot swap it
            // between the check and the call.
            toNotify = listener;
        }
        // Told outside the lock: the service's listener sends a broadcast.
        if (toNotify != null)
            toNotify.onStateChanged(uri, state);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // Null is stored as "", so writeTo's writeUTF never receives a null path.
        item(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public synchronized boolean contains(String uri) {
        // This is true for any URI that a setter has touched, even one still in state NONE and not
        // cached.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheItemState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * A name unique to uri: a hash of the whole URI, then its last path segment (letters, digits,
     * '.', '-' and '_' kept), e.g. "3f1c0a9d2b7e4c11_track01.mp3".
     */
    @Override
    public String getFileName(String uri) {
        // A null segment, for instance from a URI with no path, leaves the name empty, and the
        // result is then the hash alone.
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Only the last 64 characters are kept, so the end that holds the extension survives; a
        // 70-character name loses its first 6.
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        // A null uri is hashed as "", so a name is still produced.
        String hash = hash(uri != null ? uri : "");
        return name.length() > 0 ? hash + "_" + name : hash;
    }

    @Override
    public String generatePath(String uri) {
        return new File(getCacheDirectory(), getFileName(uri)).getAbsolutePath();
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // The first 8 of the 16 MD5 bytes give 16 hex characters. %02x keeps leading zeros and
            // prints a negative byte as its unsigned value, so 10 becomes "0a" and -1 becomes
            // "ff".
            for (int i = 0; i < 8; i++)
                hex.append(String.format("%02x", digest[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // If MD5 or UTF-8 is unavailable, the String hash in hex is used instead, which has at
            // most 8 characters.
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * Writes the entries (not the listener) for readFrom.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The layout is the version, the entry count, then for each entry its URI, state name,
        // cached flag, path and progress. readFrom must read the same fields in the same order.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF refuses any string over 65535 encoded bytes with a UTFDataFormatException,
            // so one overlong URI or path fails the whole write.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by writeTo.
     *
     * @throws IOException for a truncated file or one of another format
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        // A file of any other version is refused whole rather than read field by field.
        if (version != FILE_VERSION)
            throw new IOException("Unknown cache file version " + version);
        AudioCacheMap map = new AudioCacheMap();
        // The count is taken as written; in a truncated file the next read throws EOFException,
        // which is an IOException.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            CacheItem item = CacheItem.empty();
            String uri = in.readUTF();
            try {
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name is wrapped in an IOException, so callers need to handle
                // only IOException.
                throw new IOException("Bad cache entry state", e);
            }
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
            // If a URI appears twice in the file, the later entry's values win, at the position
            // where the URI first appeared.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The parcel carries no version and no listener, so CREATOR must read exactly these fields
        // in this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                CacheItem item = CacheItem.empty();
                String uri = source.readString();
                // Unlike readFrom, an unknown state name here throws IllegalArgumentException
                // straight out of createFromParcel.
                item.state = CacheItem.CacheItemState.valueOf(source.readString());
                item.cached = source.readInt() != 0;
                item.path = source.readString();
                item.progress = source.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
