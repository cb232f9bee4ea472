package com.ixlerel.dev14664.app737692;

/**
 * What the audio cache knows of one URL: its file, whether it is downloaded, and its state.
 */
public class CacheItem {
    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The path of the cached file; "" until one is chosen. */
    public String fileName = "";
    public boolean downloaded;
    public State state = State.NONE;
    /** How much of the file is downloaded, in percent. */
    public int progress;

    /** The one item of an unknown URL. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
