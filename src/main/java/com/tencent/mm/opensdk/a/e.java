package com.tencent.mm.opensdk.a;

/**
 * Sends what the report has queued.
 */
final class e implements Runnable {
    private final PayReport report;

    e(PayReport report) {
        this.report = report;
    }

    @Override
    public void run() {
        PayReport.flushPending(report);
    }
}
