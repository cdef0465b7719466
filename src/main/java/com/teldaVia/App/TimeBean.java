/*
 * A mutable holder for one progress sample. Each field defaults to 0, and nothing here validates
 * values, so negative, NaN or zero values pass through exactly as given.
 */
package com.teldaVia.App;

/**
 * Playback progress from the page: duration and currentTime in seconds.
 */
public class TimeBean {
    private double duration;
    private double currentTime;
    /**
     * Stays 0 if the page never sets it; readers must handle a zero rate themselves.
     */
    private float playbackRate;

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(double currentTime) {
        this.currentTime = currentTime;
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    public void setPlaybackRate(float playbackRate) {
        this.playbackRate = playbackRate;
    }
}
