package com.dorrazo.mp3.offline;

/**
 * One cached URI: its file, whether the file is complete, its state and the playback position
 * recorded for it.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filename = "";
    public String filePath = "";
    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public int progress;

    /**
     * A new item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
