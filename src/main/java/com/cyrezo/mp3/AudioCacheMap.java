package com.cyrezo.mp3;

import android.net.Uri;
import android.os.Environment;

import com.cyrezo.mp3.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries keyed by source URI, at most maxEntries of them: adding one more drops
 * the oldest entry and its cached file. Shared between the main thread and worker threads, so
 * every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int maxEntries,
                         final DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry under key, added (and the oldest dropped when full) if there is none.
     */
    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            while (items.size() >= maxEntries && oldest.hasNext()) {
                final CacheItem dropped = oldest.next().getValue();
                oldest.remove();
                if (dropped.cached && dropped.path.length() > 0) {
                    final boolean deleted = new File(dropped.path).delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(dropped.fileName, dropped.path, deleted);
                    }
                }
            }
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the entries of other, which win over an entry here under the same key unless they
     * hold nothing (NONE and no file).
     */
    void merge(final AudioCacheMap other) {
        final CacheItem[] taken;
        synchronized (other) {
            taken = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            for (CacheItem item : taken) {
                if (!items.containsKey(item.fileName) ||
                    item.cached ||
                    item.state != CacheState.NONE) {
                    entry(item.fileName);
                    items.put(item.fileName, new CacheItem(item));
                }
            }
        }
    }

    synchronized void setSize(final String key, final int size) {
        entry(key).size = size;
    }

    void setStateAndSize(final String key, final int size, final CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    void setState(final String key, final CacheState state) {
        final StatusListener listener;
        synchronized (this) {
            final CacheItem item = entry(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setDownloaded(final String key, final boolean downloaded) {
        entry(key).cached = downloaded;
    }

    synchronized boolean isDownloaded(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized void setPath(final String key, final String path) {
        entry(key).path = path;
    }

    /**
     * The cached file's path, "" when the key has none.
     */
    synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The cached file's name, "" when the key has none.
     */
    String getName(final String key) {
        return new File(getPath(key)).getName();
    }

    synchronized CacheState getState(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * A copy of the entry, or a fresh NONE entry for an unknown key.
     */
    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : new CacheItem(key);
    }

    synchronized boolean contains(final String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Cached audio goes to the app's own folder on shared storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.cyrezo.mp3/cache/audio").getPath();
    }

    /**
     * A file in getDirectory named after the key: its hash, then the URI's last segment.
     */
    String createPath(final String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(),
                        Integer.toHexString(key.hashCode()) + "_" +
                        (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "")).getPath();
    }

    /**
     * Writes every entry to file, through a temporary file so a failed save keeps the old one.
     */
    synchronized void save(final File file) throws IOException {
        final File part = new File(file.getPath() + ".part");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
            }
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Adds the entries written by save.
     */
    synchronized void load(final File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = entry(in.readUTF());
                item.path = in.readUTF();
                item.size = in.readInt();
                item.state = CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unreadable cache file " + file, ex);
        }
    }
}
