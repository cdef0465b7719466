/*
 * A runnable that keeps the list reference it was given and passes that reference unchanged to
 * PayReport.sendAll when it runs.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Sends the given events in one request.
 */
final class SendTask implements Runnable {
    private final List<f> list;

    SendTask(PayReport report, List<f> list) {
        this.list = list;
    }

    @Override
    public void run() {
        PayReport.sendAll(list);
    }
}
