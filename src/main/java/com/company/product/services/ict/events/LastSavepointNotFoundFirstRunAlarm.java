/*
 * Creates a persistent job event for a replica whose last savepoint could not be found. The event
 * is tied to the job by id only and carries no related vids or correlation parameters.
 */
package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm error generated in case the last savepoint was not found
 */
@EventObject(uuid = "9A9E9EF245212687014521758C8D0001", id = "ict29", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class LastSavepointNotFoundFirstRunAlarm extends AbstractJobEvent {

    /**
     * standard constructor with default values
     */
    public LastSavepointNotFoundFirstRunAlarm(Job job, String replicaName, String spName) {
        this.setJobInfo(EventJobInfo.create(job.getId()));

        // The title is filled from the replica name alone.
        this.setL7Title( "notification.ict29.title", replicaName);
        // Argument order differs from the title: the savepoint name comes first and the replica
        // name second.
        this.setL7Description("notification.ict29.text", spName,replicaName);
    }
}
