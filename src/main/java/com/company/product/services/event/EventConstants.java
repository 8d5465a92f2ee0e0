/*
 * Adds the product's event sources and job activities to the platform severity and type enums.
 * Event rows keep a source as its ordinal, and EventService turns it back into a SOURCE through
 * SOURCE_VALUES when it writes log lines.
 */
package com.company.product.services.event;

/**
 * Constants of the product's events. The SOURCE ordinal is stored in the EVENTS table, so new
 * sources are only ever appended.
 */
public interface EventConstants extends PlatformEventConstants {

    /**
     * The component that raised an event.
     */
    enum SOURCE {
        /**
         * STORAGE_FOLDER has ordinal 26; inserting a constant before it would shift it to 27 and
         * relabel every stored row.
         */
        DEFAULT, AUTH, JOB, JOB_EXECUTION, DISCOVERY, BACKUP, TRANSPORTER, LICENSING, SETTINGS, MT, MSP,
        GROUP, MONITORING, REPORTING, AUTO_UPDATE, MAINTENANCE, LOCK_SERVICE, TAPE, FLR, RTS, BMR, ICT,
        EXPORT_BACKUP, EXTERNAL_DATABASE, VOLATILE_OBJECT, BANDWIDTH_THROTTLING, STORAGE_FOLDER
    }

    /**
     * Lookup of a stored source ordinal.
     */
    SOURCE[] SOURCE_VALUES = SOURCE.values();

    /**
     * The kind of work a job event belongs to.
     */
    enum ACTIVITY {
        NONE, BACKUP, BACKUP_COPY, REPLICATION, REAL_TIME_REPLICATION, RECOVER_VM, RECOVER_BACKUP,
        RECOVER_BACKUP_FROM_TAPE_TO_REPO, RECOVER_BACKUP_FROM_TAPE_TO_VM, FAILOVER, FAILBACK,
        REAL_TIME_REPLICA_FAILOVER, FLASH_BOOT, SITE_RECOVERY
    }
}
