/*
 * Builds the error109 event from plain strings, with no job or inventory objects attached.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id="error109", uuid="8A9E9EB2452CD92801452D3432440001", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError109 extends AbstractEvent {
    // The action and VM names fill the title, and the description holds only the VM name. No job
    // info or related vids are set.
    public EventError109(final String actionName, final String vmName){
        super();
        this.setL7Title("notification.error109.title", actionName, vmName);
        this.setL7Description("notification.error109.text", vmName);
    }
}
