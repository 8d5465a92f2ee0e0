/*
 * Persistent (isTransient false) info, error or warning event whose title is a fixed message key
 * and whose description names an operation. It does not implement ParameterAware, so it carries no
 * item id or type uuid.
 */
package com.company.product.services.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "B54706AB6050465F8139752DB3A194A2",
    id = "skip.scheduled.refresh",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class ProductUpdateSkipScheduledRefreshEvent extends AbstractEvent {
    // operationName is the only value passed in, and it goes only into the description.
    public ProductUpdateSkipScheduledRefreshEvent(String operationName) {
        setL7Title("autoupdate.skip.scheduled.refresh.event.title");
        setL7Description("autoupdate.skip.scheduled.refresh.event.text", operationName);
    }
}
