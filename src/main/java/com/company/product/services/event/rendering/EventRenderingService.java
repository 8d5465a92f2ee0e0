/*
 * Finds the rendering integration registered for an HvType and asks it to describe an activity,
 * returning a JobTypeDescriptor.
 */
package com.company.product.services.event.rendering;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.integration.IntegrationLocatorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventRenderingService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Shortcut for callers without a source vid; it passes null on to the integration.
     */
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        return describe(activity, hvType, null);
    }

    /**
     * Fetches the EventRenderingIntegration instances keyed by HvType and calls describe on the
     * one for hvType. The lookup is repeated on every call.
     */
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
        return integrationLocatorService.getIntegrations(EventRenderingIntegration.class).get(hvType).describe(activity, sourceVid);
    }
}
