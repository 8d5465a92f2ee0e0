/*
 * Reads the schedule properties stored for a job through the generic resolver, either all of them
 * or only those matching the given schedule retention types. Any failure in the lookup is rethrown
 * as JobSchedulePropertiesServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobSchedulePropertiesService {
    @Autowired
    private GenericResolver gr;

    /**
     * Matches on the "job" attribute alone.
     */
    public List<JobScheduleProperties> get(final Job job) throws JobSchedulePropertiesServiceException {
        try {
            return gr.getMultipleByAttribute(JobScheduleProperties.class, null, new Object[] { "job", job });
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }

    /**
     * Adds the retention type list as the value of a second attribute match next to "job".
     */
    public List<JobScheduleProperties> getByScheduleRetentionType(Job job, List<JobScheduleConstants.ScheduleRetentionType> scheduleRetentionTypes) throws JobSchedulePropertiesServiceException {
        try {
            return gr.getMultipleByAttribute(JobScheduleProperties.class, null, new Object[] { "job", job, "scheduleRetentionType", scheduleRetentionTypes });
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }
}
