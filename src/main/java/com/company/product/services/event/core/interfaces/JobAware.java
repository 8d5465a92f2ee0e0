/*
 * Lets the job an event belongs to be read and replaced as one EventJobInfo value.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.dto.EventJobInfo;

/**
 * An event that belongs to a job (and possibly one of its executions).
 */
public interface JobAware {
    EventJobInfo getJobInfo();

    void setJobInfo(EventJobInfo info);
}
