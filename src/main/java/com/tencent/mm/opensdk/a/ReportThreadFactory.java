/*
 * A thread factory that gives every thread the same name, PayReport, and marks it as daemon.
 * Thread dumps therefore show each sender under that one name.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/**
 * Makes PayReport's sender threads; they do not keep the process alive.
 */
final class ReportThreadFactory implements ThreadFactory {

    ReportThreadFactory(PayReport report) {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "PayReport");
        thread.setDaemon(true);
        return thread;
    }
}
