/*
 * Defines a non-transient event for a discovery update that failed because the account lacked
 * enough permissions. The title takes the type name, and the description uses the insufficient
 * message key with no arguments. The item id and its inventory type uuid become the left and right
 * parameters. Its message keys and parameters match the no-permission alarm, and only the
 * @EventObject registration differs.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21009",
        id = "vcloud.discovery.insufficient.permission",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudInsufficientPermissionAlarm extends AbstractEvent
    implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public VcloudInsufficientPermissionAlarm(VcloudDiscoveryItem di, String typeName) {
        setL7Title("vcloud.event.di.update.failed.title", typeName);
        setL7Description("vcloud.event.di.failed.insufficient");
        this.lParam = di.getId();
        // The type uuid is looked up for this specific item through InventoryTypeService.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
