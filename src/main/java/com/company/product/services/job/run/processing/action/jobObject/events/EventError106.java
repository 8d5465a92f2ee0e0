/*
 * Builds the error106 event from plain strings, with no job or inventory objects attached.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id="error106", uuid="8A9E9EC34489143801448D75C6800001", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError106 extends AbstractEvent {
    // The action and VM names fill the title, and the description repeats the VM name beside the
    // given power state. Extending AbstractEvent, it sets no job info or related vids.
    public EventError106(final String actionName, final String vmName, final String powerState){
        super();
        this.setL7Title("notification.error106.title", actionName, vmName);
        this.setL7Description("notification.error106.text", vmName, powerState);
    }
}
