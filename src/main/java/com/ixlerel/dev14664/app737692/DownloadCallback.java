package com.ixlerel.dev14664.app737692;

/** A cancel flag for one load or save of an audio cache file, set from another thread. */
public class DownloadCallback implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
