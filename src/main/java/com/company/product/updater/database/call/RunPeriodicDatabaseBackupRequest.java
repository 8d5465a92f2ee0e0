/*
 * Mutable option holder whose Lombok setters return the object, so a request is built by chaining
 * setters; any field left unset stays null, and noOverwrite stays false.
 */
package com.company.product.updater.database.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A scheduled backup of a tenant database into targetDir. The timestamp names the backup by its
 * day; with noOverwrite a backup of that day is kept as it is. Only the newest maxBackupCount
 * backups stay.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunPeriodicDatabaseBackupRequest {

    private DateTime timestamp;
    private boolean noOverwrite;
    /**
     * Boxed, so it can be left null, unlike the primitive flag above.
     */
    private Integer maxBackupCount;
    private String targetDir;
    private String masterTenantUuid;
}
