/*
 * Core contract for a discovery item. It combines identity, hierarchy, state and proxy-transporter
 * support with a prevent-modification flag and state info.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CommonUtils;

public interface DiscoveryItem extends Identifiable, Hierarchical, Stateful, ProxyTransporterAware {
    boolean getPreventModification();
    DiscoveryItemStateInfo getStateInfo();

    /**
     * Finds the discovery item that owns the given hierarchical item and compares it with this
     * one. The result is true only when both the inventory type and the id match. It is false for
     * a null item or one with no owning discovery item.
     */
    default boolean sharesSameDiscoveryItem(Hierarchical item){
        if(item == null){
            return false;
        }
        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        if(di == null){
            return false;
        }
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);

        return di != null &&
                typeInfoDi.getType().equals(typeInfoThis.getType()) &&
                di.getId().equals(this.getId());
    }
}
