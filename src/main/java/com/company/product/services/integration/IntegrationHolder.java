/*
 * Maps enum discriminators to integration objects of type T and looks them up either by the enum
 * key or by the hv type that InventoryTypeService derives from an item's VID. Lookups that find no
 * entry throw FeatureNotSupportedException instead of returning null, so callers that may lack an
 * entry should test with exists first.
 */
package com.company.product.services.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class IntegrationHolder<T> {

    private Map<Enum, T> integrations;

    public IntegrationHolder(Map<Enum, T> integrations) {
        this.integrations = integrations;
    }

    /**
     * Key set and values come straight from the map given to the constructor, so they follow any
     * later change to that map.
     */
    public Set<Enum> getIntegrationKeys() {
        return integrations.keySet();
    }

    public Collection<T> getIntegrations() {
        return integrations.values();
    }

    public boolean exists(Enum<?> key) {
        return integrations.containsKey(key);
    }

    public T get(Enum<?> enumType) {
        T integration = integrations.get(enumType);
        if (integration == null) {
            throw new FeatureNotSupportedException("unknown integration discriminator: " + enumType);
        }
        return integration;
    }

    /**
     * Only matches when the map is keyed by the HvType entries that TypeInfo.getHvType returns.
     */
    public T getByVid(String someItemVid) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(someItemVid);
        T integration = integrations.get(typeInfo.getHvType());
        if (integration == null) {
            throw new FeatureNotSupportedException("unknown integration discriminator: " + typeInfo.getHvType());
        }
        return integration;
    }

}
