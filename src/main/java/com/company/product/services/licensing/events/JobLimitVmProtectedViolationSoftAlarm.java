/*
 * Builds a non-dismissible, job-linked alarm for an operation that exceeds the protected VM limit.
 * It records the job id and stamps the description with the time involved.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.LocaleUtils;

import org.joda.time.DateTime;

/**
 * Event for operation exceeds protected VM limit.
 */
@EventObject(uuid = "8A9E9EB539D4F4CD0139D4FF16D80002", id = "lic33",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitVmProtectedViolationSoftAlarm extends AbstractJobEvent {

    public JobLimitVmProtectedViolationSoftAlarm(final Job job, final DateTime when) {
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.lic33.title");
        // The same instant is passed twice: first as epoch milliseconds in decimal string form,
        // then in timestamp format 7. This order must match the placeholders of
        // notification.lic33.text.
        setL7Description("notification.lic33.text",
                String.valueOf(when.getMillis()),
                when.toString(LocaleUtils.getTimestampFormat7()));
    }

}
