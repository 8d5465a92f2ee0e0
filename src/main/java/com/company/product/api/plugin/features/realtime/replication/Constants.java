/*
 * Holds the error codes a replication response can carry in its error field, and getCode turns
 * each constant into a code string.
 */
package com.company.product.api.plugin.features.realtime.replication;

public class Constants {

    /**
     * Errors the I/O filter daemon and the journal service report.
     */
    public enum ERROR {
        CONNECTION_TIMEOUT,
        CONNECTION_REFUSED,
        CONNECTION_ERROR,
        NO_RESPONSE,
        LOST_CONNECTION,
        WAITING_FOR_RETRY,
        UNKNOWN_SESSION_ID,
        NO_MOR_ID_ON_HOST,
        NO_JOURNAL_DISKS,
        CANNOT_OPEN_JOURNAL_DISKS,
        CANNOT_MANIPULATE_JOURNAL_DISKS,
        JOURNAL_SIZE_LIMIT_REACHED,
        DETACHED_IOFILTER_POLICY,
        SOURCE_CACHE_EXCEEDS_LIMIT,
        TIME_SOURCE_BEHINDS_TARGET,
        DATASTORE_REPLICA_VM_EXCEEDS_LIMIT,
        DATA_STORED_EXCEEDS_LIMIT,
        API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED;

        /**
         * The code shown to the user with the error: the constant's name, as the services report it.
         */
        public String getCode() {
            // Because the code is name(), renaming a constant changes its code string; for
            // example, NO_JOURNAL_DISKS yields "NO_JOURNAL_DISKS".
            return name();
        }
    }
}
