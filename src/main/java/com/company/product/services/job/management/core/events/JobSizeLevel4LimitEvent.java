/*
 * Declares a job-size limit event type that adds no fields or methods, so all its behavior comes
 * from AbstractJobSizeLimitEvent.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Differs from the level 5 event only in its uuid and id.
 */
@EventObject(uuid = "DC7D63E6A45011ECB9090242AC130004", id = "res1-200", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel4LimitEvent extends AbstractJobSizeLimitEvent {

}
