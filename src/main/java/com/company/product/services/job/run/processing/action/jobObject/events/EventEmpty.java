/*
 * Declares the empty job event, which has no constructor of its own, so only the implicit
 * no-argument one exists and no job info, related vids, title or description are set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * This is the one event in this package marked isTransient = true.
 */
@EventObject(id="empty", uuid="8A83808152A03C900152A03C90B70000", supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient = true)
public class EventEmpty extends AbstractJobEvent {
}
