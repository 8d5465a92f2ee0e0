/*
 * Carries a collection of ComponentMapping objects as a transient, non-unique event. It extends
 * AbstractEvent rather than AbstractJobEvent, so it has no job info, related vids or texts.
 */
package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.ComponentMapping;

import java.util.Collection;

@EventObject(uuid = "8A838081486A661D01486A661D360000", id = "ict.mappings.removed", isTransient = true, unique = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class VmMappingsRemovedEvent extends AbstractEvent {
    // Holds the collection reference passed in, without checking it for null.
    private final Collection<ComponentMapping> mappings;
    public VmMappingsRemovedEvent(Collection<ComponentMapping> mappings) {
        this.mappings = mappings;
    }

    // Returns the same reference the constructor received.
    public Collection<ComponentMapping> getMappings() {
        return mappings;
    }
}
