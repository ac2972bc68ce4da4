/*
 * Items live in a LinkedHashMap in insertion order, so its first entry is always the eldest and
 * the one evicted. Filename and status setters create a missing item through obtainItem, which is
 * where eviction happens; the flag and progress setters only touch existing items. Every setter
 * reports through reportChange only when a value really changes. save and load turn the whole map
 * into one JSON object and back, and mergeFrom copies another map's items into this one.
 */
package com.dorrazo.mp3.offline;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items, keyed by URI. At most capacity items are kept: a new item beyond that drops
 * the oldest one and deletes its file, which deleteListener reports. Every change of an item is
 * reported through statusListener. The downloader, the saver and CacheStatusTask use the map from
 * worker threads, hence the synchronized methods.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With capacity 0, obtainItem adds a new item and at once evicts it as the eldest, so setters
     * on EMPTY change an item that is not kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public PlaylistLoader.AudioCacheStatusListener statusListener;

    private final int capacity;
    /**
     * Insertion order is relied on by obtainItem; re-putting an existing key in mergeFrom keeps
     * its original position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage, so the map needs no Context.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorrazo.mp3.offline/cache/audio").getPath();
    }

    /**
     * The same URL always gives the same name: its hash plus the extension of its last path
     * segment, e.g. "http://host/a/song.mp3?x=1" gives "1b2c3d4e.mp3".
     */
    public String generateFilename(String url)
    {
        String name = url.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        String ext = name.substring(Math.max(name.lastIndexOf('.'), 0));
        // The pattern keeps only a dot plus one to five word characters, so "archive.tar.gz" keeps
        // ".gz" and ".backup1" is dropped; %08x prints a negative hash as its 8-digit two's
        // complement.
        return String.format("%08x", url.hashCode()) + (ext.matches("\\.\\w{1,5}") ? ext : "");
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        // An unknown key reads the shared empty item, so this never fails on a missing key.
        return getItem(key).downloaded;
    }

    /**
     * An unknown key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).status;
    }

    public synchronized String getItemPath(String key)
    {
        return getItem(key).filePath;
    }

    public synchronized String getItemFilename(String key)
    {
        return getItem(key).filename;
    }

    public synchronized void setItemFilename(String key, String filename)
    {
        // Creating the item here may evict the eldest item first.
        CacheItem item = obtainItem(key);
        item.filename = filename;
        // The stored path always sits in getDirectory, whatever folder the name came from.
        item.filePath = new File(getDirectory(), filename).getPath();
        reportChange(key, item);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState status)
    {
        CacheItem item = obtainItem(key);
        if (item.status != status) {
            item.status = status;
            reportChange(key, item);
        }
    }

    // The flag and the position change only items already present.
    public synchronized void setItemFlag(String key, boolean flag)
    {
        CacheItem item = items.get(key);
        if (item != null && item.downloaded != flag) {
            item.downloaded = flag;
            reportChange(key, item);
        }
    }

    public synchronized void updateProgress(String key, int progress)
    {
        CacheItem item = items.get(key);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            reportChange(key, item);
        }
    }

    public synchronized void updateItemProgressStatus(String key, int progress, CacheItem.CacheState status)
    {
        CacheItem item = obtainItem(key);
        // Both values are written together and reported once, so a listener sees no half-updated
        // item.
        if (item.progress != progress || item.status != status) {
            item.progress = progress;
            item.status = status;
            reportChange(key, item);
        }
    }

    /**
     * Takes the other map's items this map lacks, or holds without the download the other has.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock and that lock is released before this map's
        // lock is taken, so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // An item replaces this map's own only if it adds a finished download; merged
                // items are shared, not copied, are not counted against capacity and fire no
                // listener.
                if (item == null || (!item.downloaded && entry.getValue().downloaded))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Written as one JSON object: URI to {filename, filePath, downloaded, status, progress}.
     */
    synchronized void save(File file) throws IOException, JSONException
    {
        // Items are written in map order, so the file lists them eldest first.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("filename", item.filename).put("filePath", item.filePath)
                    .put("downloaded", item.downloaded).put("status", item.status.name()).put("progress", item.progress));
        }
        // The file is overwritten whole, not appended to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static AudioCacheMap load(File file) throws IOException, JSONException
    {
        // The length is cast to int, so the buffer holds the whole file only below 2 GiB;
        // readFully fails if the file is shorter than that length.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // A loaded map has no delete listener and the default capacity; items are put straight
        // into the map, so loading evicts nothing and reports nothing.
        AudioCacheMap cmap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filename = value.getString("filename");
            item.filePath = value.getString("filePath");
            item.downloaded = value.getBoolean("downloaded");
            // An unknown status name throws IllegalArgumentException from valueOf, which the
            // loader and updater catch.
            item.status = CacheItem.CacheState.valueOf(value.getString("status"));
            item.progress = value.getInt("progress");
            cmap.items.put(key, item);
        }
        return cmap;
    }

    private CacheItem obtainItem(String key)
    {
        CacheItem item = items.get(key);
        // Only a new key can grow the map, so at most one item is evicted per call. With capacity
        // 2 holding A and B, adding C makes size 3, A is removed, and its file is deleted only if
        // A was downloaded.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                if (eldest.getValue().downloaded)
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
            }
        }
        return item;
    }

    private void deleteFile(final String key, final String path)
    {
        // The listener is read when the delete result comes back, not when the delete starts, so a
        // listener set in between is the one told.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean result) {
                if (deleteListener != null)
                    deleteListener.onDeleted(key, path, result);
            }
        }).execute(path);
    }

    private void reportChange(String key, CacheItem item)
    {
        // Only the key and new status are passed; a listener wanting progress or path must read
        // the item back.
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }
}
