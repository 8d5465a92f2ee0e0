/*
 * Filled through chained setters only. The Joda-Time dates and boxed Long counters can stay null
 * until they are known. A list of these goes to JobProgressListener.reportLogicalSteps.
 */
package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * Progress of one logical step of a job object, as the plugin reports it.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class LogicalStepInfo {
    private STEP step;
    private STATE state;
    private DateTime startedDate;
    private DateTime finishedDate;
    private Long processedItem;
    private Long newProcessedItem;

    public enum STEP {
        INIT,
        WAIT_FOR_TRANSPORTER
    }

    public enum STATE {
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }
}
