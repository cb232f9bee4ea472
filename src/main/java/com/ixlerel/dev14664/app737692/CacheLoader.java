package com.ixlerel.dev14664.app737692;

/** What holds and loads an audio cache: AudioCacheService. */
public interface CacheLoader {
}
