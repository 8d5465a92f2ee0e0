/*
 * Reports that a list of job executions was removed. It extends AbstractEvent instead of
 * AbstractJobEvent, so it sets no job info.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(uuid = "2C905082336017630133601763400001", id = "je.removed", isTransient = false)
public class JobExecutionsRemovedEvent extends AbstractEvent {
    private List<Long> jobExecutionIdList;

    public JobExecutionsRemovedEvent(List<Long> jobExecutionIdList) {
        this.jobExecutionIdList = jobExecutionIdList;
        setL7Title("event.je.removed.title");
        // String.valueOf renders the list through its toString, e.g. [3, 7], and a null list as
        // the text null.
        setL7Description("event.je.removed.text", String.valueOf(jobExecutionIdList));
    }

    public List<Long> getJobExecutionIdList() {
        return jobExecutionIdList;
    }
}
