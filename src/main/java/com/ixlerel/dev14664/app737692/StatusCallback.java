package com.ixlerel.dev14664.app737692;

/** Hears each change of an audio cache item's state. */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.State state);
}
