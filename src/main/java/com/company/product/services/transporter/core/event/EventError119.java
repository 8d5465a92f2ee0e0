/*
 * Event raised for one TransporterHost together with a reason text. The title key receives the
 * host's name, and the description key receives the result of getReason(reason). lParam holds the
 * host's id and rParam the transporter resource type uuid. The annotation registers the event as
 * error119, non-transient, with info, error and warning severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D9310D1F23428",
        id = "error119", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError119 extends AbstractEvent implements ParameterAware {

    /**
     * Transporter name and reason are passed as parameters
     *
     * @param th     transporter the error refers to
     * @param reason reason for error
     */
    public EventError119(TransporterHost th, String reason) {
        super();
        setL7Title("notification.error119.title", th.getName());
        setL7Description("notification.error119.text", getReason(reason));
        lParam = th.getId();
    }

    // It is declared after the constructor but has no initializer, so the value assigned there is
    // kept.
    private Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Read from ResourceConstants once when the class initializes and shared by every instance.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }

}
