/*
 * Wraps one extra name and value for an event; the fields are package-private, so only the
 * tracking package reads them.
 */
package com.welleria.desktopapp.tracking;

/**
 * Parameters for the analytics hits that {@link TrackingClient} sends.
 */
public class AnalyticsTracker {

    private AnalyticsTracker() {}

    /** A named value sent along with an event. */
    public static class Param {
        final String name;
        final String value;

        Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Public factory, since Param's constructor is package-private.
     */
    public static Param createParam(String name, String value) {
        return new Param(name, value);
    }
}
