/*
 * A contract only: the flag chooses the behaviour on each call, and flush sends the lists queued
 * earlier.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Reports events: a(list, true) sends the list at once, a(list, false) queues it for flush().
 */
public interface a {
    void a(List<f> list, boolean flush);

    void flush();
}
