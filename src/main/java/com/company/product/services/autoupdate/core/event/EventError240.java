/*
 * Error event tied to one transporter host. The host name appears in both title and description,
 * lParam holds the host id, and rParam holds the transporter resource type uuid. Both are exposed
 * through the ParameterAware getters.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "516E19C8668511EE8C990242AC120002",
        id = "error240",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError240 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is computed once when the class loads and is the same for every instance.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventError240(TransporterHost th) {
        setL7Title("notification.error240.title", th.getName());
        setL7Description("notification.error240.text", th.getName());
        this.lParam = th.getId();
    }

    public Long getLParam() {
        return lParam;
    }
    
    public Long getRParam() {
        return rParam;
    }
}
