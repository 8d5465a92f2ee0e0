/*
 * Chainable record of one item inside a site recovery action run, with its position, its own STATE
 * enum, progress, and start and finish times.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * How one item of a site recovery action ran.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionItemExecutionInfo {

    public enum STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    private String itemVid;
    private String itemName;
    private Integer position;
    private STATE state;
    private Integer progress;
    private DateTime started;
    private DateTime finished;
}
