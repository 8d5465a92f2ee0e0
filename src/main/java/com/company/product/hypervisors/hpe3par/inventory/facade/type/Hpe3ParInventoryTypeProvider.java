/*
 * Registers one inventory type, HPE 3PAR discovery items, and answers lookups for it by Java
 * class, type name or type UUID. A static initializer builds the TypeInfo list and indexes it into
 * three maps. It then registers a fresh instance with InventoryTypeService, so lookups work from
 * the moment the class is initialized. After that block the maps are only read, and every resolve
 * method is a plain map lookup that returns null for an unknown key.
 */
package com.company.product.hypervisors.hpe3par.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The inventory type of the HPE 3PAR family storage arrays.
 */
@Component
public class Hpe3ParInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * The only source of this provider's types; the three maps below are indexes built from it and
     * must be rebuilt from it whenever an entry is added.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST;

    private static final Map<Class, TypeInfo> CLASS_TO_INFO;
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO;
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO;

    static {
        TYPE_INFO_LIST = CollectionUtils.arl(
                TypeInfo.construct(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, Hpe3ParDiscoveryItem.class, "name.hpe.storagedevice", CommonConstants.HvType.HPE3PAR)
        );

        CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

        // When two entries share a class, type name or UUID, the later entry replaces the earlier
        // one in that map.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // The maps are filled before this line, so the registered provider can resolve types at
        // once; the registered object is created here and is a separate instance from the Spring
        // bean.
        InventoryTypeService.addProvider(new Hpe3ParInventoryTypeProvider());
    }

    /**
     * The item is ignored, so only the class decides the result; a class not in the list gives
     * null.
     */
    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    /**
     * Only the DISCOVERY_ITEM class has a type here; every other class gets an empty set rather
     * than null.
     */
    @Override
    public Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return CollectionUtils.set(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeName());
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // This provider has no subtypes.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subtype is ignored; for a class not in CLASS_TO_INFO, resolve returns null and this
        // call throws NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
