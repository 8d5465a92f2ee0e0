/*
 * Fixed reset times in milliseconds for three configuration steps: ten minutes for setting config,
 * twenty seconds for the two lookups.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

public enum ConfigTimeReset {
    GET_SOURCE_STATUS(20000),
    SET_CONFIG(600000),
    GET_JOURNAL_SERVICE(20000);

    ConfigTimeReset(long timeReset) {
        this.timeReset = timeReset;
    }

    public long getTimeReset() {
        return timeReset;
    }

    long timeReset;

}
