package com.dorrazo.mp3.offline;

/**
 * Watches the audio cache for a screen.
 */
public interface CacheObserver {
}
