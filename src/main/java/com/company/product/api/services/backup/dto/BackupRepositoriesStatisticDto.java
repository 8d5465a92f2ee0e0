/*
 * Primitive counters that start at 0. totalCount is stored as its own field, not summed here, and
 * issueAlarmCount is a long while the others are ints.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Counts of backup repositories by status, with the number of backup alarms.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoriesStatisticDto {
    private int inaccessibleCount;
    private int lowerCapacityCount;
    private int detachedCount;
    private int maintenanceCount;
    private int goodCount;
    private int totalCount;
    private long issueAlarmCount;
}
