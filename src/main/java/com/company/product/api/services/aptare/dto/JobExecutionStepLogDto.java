/*
 * Holds one backup-run entry for a collector. Savepoint size, data transferred and duration are
 * Strings. Start, end, expiry and creation times are primitive longs, so they read 0, not null,
 * when never set.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStepLogDto {
    private Long id;
    private String serverHost;
    private String savepointSize;
    private String dataTransferred;
    private String duration;
    private long endDate;
    private long expiryDate;
    private String retention;
    private String lastState;
    private String name;
    private String schedule;
    private String type;
    private Long tenantId;
    private String repository;
    private String currentState;
    private String tenantName;
    private String detail;
    private String jobName;
    private long startDate;
    private long created;
}
