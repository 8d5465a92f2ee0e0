/*
 * Declares a transient, INFO-only platform event with id branding.changed, whose title and
 * description are set as localization keys rather than literal text.
 */
package com.company.product.services.branding.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "branding.changed", uuid = "2C90509E7686B982017686B982AB0001", supportedSeverities = PlatformEventConstants.SEVERITY.INFO, isTransient = true)
public class BrandingChangedEvent extends AbstractEvent {

    /**
     * Each new instance carries the same two keys.
     */
    public BrandingChangedEvent() {
        setL7Title("event.services.branding.changed.title");
        setL7Description("event.services.branding.changed.text");
    }
}
