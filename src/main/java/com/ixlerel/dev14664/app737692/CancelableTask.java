package com.ixlerel.dev14664.app737692;

/** Work that another thread can ask to stop. */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
