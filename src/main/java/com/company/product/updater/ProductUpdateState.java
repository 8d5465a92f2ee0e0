/*
 * Keeps two static counters shared by the updater and the Liquibase listener. plan adds to the
 * planned total, performed counts one finished item, and reset zeroes both after a run.
 */
package com.company.product.updater;

/**
 * Progress of the running update, read by the loading page. The planned count grows as steps and
 * changesets are found; an update is in progress only while something is planned.
 */
public class ProductUpdateState {

    private static volatile int plannedUpdateCount = 0;
    private static volatile int performedUpdateCount = 0;

    public static boolean isUpdateInProgress() {
        return plannedUpdateCount > 0;
    }

    public static int getPlannedUpdateCount() {
        return plannedUpdateCount;
    }

    public static int getPerformedUpdateCount() {
        return performedUpdateCount;
    }

    /**
     * Writes are synchronized because += and ++ on a volatile field are not atomic; reads stay
     * unlocked and still see the latest write through volatile.
     */
    public static synchronized void plan(int count) {
        plannedUpdateCount += count;
    }

    public static synchronized void performed() {
        performedUpdateCount++;
    }

    public static synchronized void reset() {
        plannedUpdateCount = 0;
        performedUpdateCount = 0;
    }
}
