package com.ixlerel.dev14664.app737692;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other within the app's run. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
