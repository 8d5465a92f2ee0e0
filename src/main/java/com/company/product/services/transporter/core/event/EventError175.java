/*
 * Critical event marked unique in its annotation and built from one TransporterHost. The title key
 * receives the host's name and the description key receives its host value. lParam holds the
 * host's id. The annotation registers it as error175, non-transient, with info, error and warning
 * severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "210316306CF111EAAB120800200C9A66",
        id = "error175", isTransient = false, unique = true, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError175 extends AbstractEvent implements ParameterAware {
    public EventError175(TransporterHost th) {
        super();
        setL7Title("notification.error175.title", th.getName());
        setL7Description("notification.error175.text", th.getHost());
        lParam = th.getId();
    }

    // Assigned in the constructor; the declaration below it has no initializer that could
    // overwrite that value.
    private Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Computed once at class initialization from the transporter resource type and shared by all
    // instances.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }
}
