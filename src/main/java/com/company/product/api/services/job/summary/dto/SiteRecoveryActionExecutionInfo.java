/*
 * Chainable record of one site recovery action within a job run, identified by uuid and position,
 * with its own STATE, progress, start and finish times, and the executions of its items nested
 * below.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * How one site recovery action ran in a job run, with its items.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionExecutionInfo {

    /**
     * Same constants as LogicalStepDto.STATE but a separate type, so values must be mapped between
     * them.
     */
    public enum STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    private String actionUuid;
    private Integer actionPosition;
    private SiteRecoveryActionDto.TYPE actionType;
    private STATE state;
    private Integer progress;
    private DateTime started;
    private DateTime finished;
    private List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions;
}
