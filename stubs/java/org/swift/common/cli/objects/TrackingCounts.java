// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.objects;

/** Counts of the items that worked and those that failed. */
public class TrackingCounts {
    protected int good;
    protected int bad;

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    public int getGoodCount() {
        return good;
    }

    public int getBadCount() {
        return bad;
    }

    public boolean noBad() {
        return bad == 0;
    }
}
