/*
 * Non-critical event for one TransporterHost, registered as error67. Only the title is
 * parameterized, with the host's name. The description key is set without arguments. lParam holds
 * the host's id and rParam the transporter resource type uuid.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "B0499F64E6964D23A6D5385316BB85FE",
        id = "error67", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError67 extends AbstractEvent implements ParameterAware {
    public EventError67(TransporterHost th) {
        super();
        setL7Title("notification.error67.title", th.getName());
        // No arguments are passed, so this description key gets nothing from the host.
        setL7Description("notification.error67.text");
        lParam = th.getId();
    }

    private Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Read once when the class initializes and shared by every instance.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }
}
