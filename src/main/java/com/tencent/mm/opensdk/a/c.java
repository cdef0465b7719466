package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes PayReport's sender threads.
 */
final class c implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    c(PayReport report) {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "PayReport-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
