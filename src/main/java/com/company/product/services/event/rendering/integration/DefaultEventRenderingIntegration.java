/*
 * Renders every activity with the shared wording and generic keys for virtual machine, virtual
 * disk, snapshot, storage and host.
 */
package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

import org.springframework.stereotype.Service;

/**
 * Names the objects of the hypervisors without a rendering integration of their own (VMware,
 * Nutanix, ...) as virtual machines on hosts.
 */
@Service
public class DefaultEventRenderingIntegration extends AbstractEventRenderingIntegration {

    /**
     * The source VM id is ignored, so all events get the same object keys whatever VM they
     * concern. Unsupported activities fail in the shared describe.
     */
    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "common", "common.vm", "common.vm", "common.virtual_disk", "common.snapshot",
                "common.storage", "common.host");
    }
}
