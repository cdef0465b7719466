package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Sends the given events in one request.
 */
final class d implements Runnable {
    private final List<f> list;

    d(PayReport report, List<f> list) {
        this.list = list;
    }

    @Override
    public void run() {
        PayReport.sendAll(list);
    }
}
