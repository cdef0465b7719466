/*
 * Decides whether a media command goes on by comparing it with the last one that passed. A command
 * is dropped only if its event and position match, its source differs and it comes within 400 ms.
 * For example, a session "pause" at 1000 ms followed by a notification "pause" at 1200 ms is
 * dropped.
 */
package com.teldaVia.App;

import java.util.Objects;

/**
 * Suppresses the same command arriving from a different source within a short
 * window, while preserving repeated commands that differ, such as two different
 * seek targets.
 */
final class MediaCommandDeduplicator {
    private static final long DUPLICATE_WINDOW_MS = 400L;

    private String lastEvent;
    private Double lastPosition;
    private String lastSource;
    private long lastEmitAt;

    synchronized boolean shouldEmit(String event, Double position, String source, long now) {
        if (
            Objects.equals(event, lastEvent) &&
                Objects.equals(position, lastPosition) &&
                !Objects.equals(source, lastSource) &&
                now - lastEmitAt < DUPLICATE_WINDOW_MS
        ) {
            // Dropped commands leave the stored state unchanged, so the window stays anchored to
            // the last command that passed.
            return false;
        }

        lastEvent = event;
        lastPosition = position;
        lastSource = source;
        lastEmitAt = now;
        return true;
    }
}
