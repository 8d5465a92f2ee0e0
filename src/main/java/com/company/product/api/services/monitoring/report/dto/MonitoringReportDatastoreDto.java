/*
 * One datastore row of a report. Capacity, free and used space come as preformatted strings, and
 * usedSpace is also held as a primitive long.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDatastoreDto {
    private String datastoreName;
    private String capacityPrettyBytes;
    private String freeSpacePrettyBytes;
    /**
     * Declared as Number, so the caller chooses how to read it, whether as integer or decimal.
     */
    private Number percentUsedSpace;
    private long usedSpace;
    private String usedSpacePrettyBytes;
    private Integer countVms;
}
