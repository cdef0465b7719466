/*
 * A runnable that, on whatever thread runs it, passes its report to PayReport.flushPending and
 * nothing more.
 */
package com.tencent.mm.opensdk.a;

/**
 * Sends what the report has queued.
 */
final class FlushTask implements Runnable {
    private final PayReport report;

    FlushTask(PayReport report) {
        this.report = report;
    }

    @Override
    public void run() {
        PayReport.flushPending(report);
    }
}
