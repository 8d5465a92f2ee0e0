/*
 * Non-transient event for a failed remote tenant reconnection, allowed at info, error or warning
 * severity. The constructor keeps the tenant id as the left parameter and puts the tenant name
 * into both title and description. Through ParameterAware it exposes that id together with a right
 * parameter fixed to the tenant resource type uuid.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2DA",
        id = "mt909",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})

public class RemoteTenantReconnectionFail extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is evaluated once when the class loads and shared by every instance.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    public RemoteTenantReconnectionFail(Long tenantId, String tenantName) {
        // A boxed Long, so a null id is accepted and getLParam returns it unchanged.
        this.lParam = tenantId;

        this.setL7Title("notification.mt909.title", tenantName);
        this.setL7Description("notification.mt909.description", tenantName);
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
