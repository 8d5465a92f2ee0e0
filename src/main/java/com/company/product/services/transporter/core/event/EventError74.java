/*
 * Non-critical event for one TransporterHost and a notAfter instant, registered as error74. The
 * title key receives the host's name. The description key receives three values drawn from
 * notAfter and a date format constant. lParam keeps the host's id and rParam the transporter
 * resource type uuid.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.joda.time.DateTime;

@EventObject(uuid = "37E67DD6CB5F4FF589CE589C826B2E6A",
        id = "error74", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError74 extends AbstractEvent implements ParameterAware {
    public EventError74(TransporterHost th, DateTime notAfter) {
        super();
        setL7Title("notification.error74.title", th.getName());
        // Passes, in order, notAfter as epoch milliseconds in a string, the string form of
        // DATE_FORMAT.FORMAT7, and the DateTime object itself.
        setL7Description("notification.error74.text",
                String.valueOf(notAfter.getMillis()),
                CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
        lParam = th.getId();
    }

    private Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Computed once at class initialization and shared by all instances.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }

}
