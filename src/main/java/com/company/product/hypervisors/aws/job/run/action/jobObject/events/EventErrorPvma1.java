/*
 * Builds a non-job event about a transporter host, with a reason. It carries two parameters
 * through ParameterAware: the host's id, captured per instance, and the transporter resource type
 * uuid, shared by every instance. No job info or related vids are set, since the event extends
 * AbstractEvent rather than AbstractJobEvent.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Persisted event with id pvma1, supporting WARNING and ERROR only.
 */
@EventObject(uuid = "8A032F5BC34D4366A11543119D94B125",
    id = "pvma1",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventErrorPvma1 extends AbstractEvent implements ParameterAware {

    // Holds the transporter host's id, assigned once in the constructor after both texts are set.
    private Long lParam;
    // Static, so every instance reports the same transporter type uuid, read from
    // ResourceConstants when the class loads.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    /**
     * @param th transporter host
     * @param reason reason
     */
    public EventErrorPvma1(TransporterHost th, String reason) {
        setL7Title("notification.error.pvma1.title", th.getHost());
        // The host appears in both the title and the description; the reason is passed as given,
        // without getReason.
        setL7Description("notification.error.pvma1.text", th.getHost(), reason);
        lParam = th.getId();
    }

    @Override
    public Long getLParam() {
        // Returns the host id captured at construction.
        return lParam;
    }

    @Override
    public Long getRParam() {
        // Returns the shared type uuid.
        return rParam;
    }
}
