/*
 * Declares only the nested listener for changes in a URL's cache state.
 */
package com.dorrazo.mp3.offline;

/**
 * Implemented by AudioCacheService.
 */
public interface PlaylistLoader
{
    interface AudioCacheStatusListener
    {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
