package com.dorrazo.mp3.offline;

/**
 * How remote tracks are played.
 */
public enum StreamMode {
    STREAM
}
