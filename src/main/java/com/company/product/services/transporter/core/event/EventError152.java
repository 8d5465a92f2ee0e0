/*
 * Critical event tied to one TransporterHost and a moment in time. The title takes the host's host
 * value rather than its name. The description takes when, formatted with the pattern from
 * LocaleUtils.getTimestampFormat7(), so the text is fixed when the event is built. lParam keeps
 * the host's id.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.LocaleUtils;

import org.joda.time.DateTime;

@EventObject(uuid = "58644CDE2C77446BBEBBEF45E88F21BA",
        id = "error152", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError152 extends AbstractEvent implements ParameterAware {

    public EventError152(TransporterHost th, DateTime when) {
        super();
        setL7Title("notification.error152.title", th.getHost());
        setL7Description("notification.error152.text",
                when.toString(LocaleUtils.getTimestampFormat7()));
        lParam = th.getId();
    }

    private Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Static, so every error152 event reports the same transporter type uuid, read once when the
    // class initializes.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }

}
