/*
 * Declares the res1-50 job size limit event. It inherits its message keys from
 * AbstractJobSizeLimitEvent and is marked non-transient and unique, allowing INFO, ERROR and
 * WARNING severities.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
    uuid = "DC7D63E6A45011ECB9090242AC130002",
    id = "res1-50",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel2LimitEvent extends AbstractJobSizeLimitEvent {}
