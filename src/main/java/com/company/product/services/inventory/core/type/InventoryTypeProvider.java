/*
 * Resolves TypeInfo from an entity class and item, a type name or a type UUID, and lists the type
 * names in each TYPE_CLASS group. It also resolves sub types and display names for a class.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

import java.util.Set;

/**
 * Class which must resolve type info object from entity.
 */
public interface InventoryTypeProvider {

    TypeInfo resolve(Class type, @N Identifiable item);

    TypeInfo resolve(String typeName);

    TypeInfo resolve(Long typeUuid);

    Set<String> getTypesFor(TYPE_CLASS typeClass);

    String resolveSubType(Class clazz, Object value);

    String resolveHumanDisplayName(Class clazz, String typeName);

    /**
     * Coarse categories passed to getTypesFor to pick out a set of type names.
     */
    enum TYPE_CLASS {
        VIRTUAL_DISK,
        VIRTUAL_NIC,
        STORAGE,
        BACKUP,
        VM,
        DISCOVERY_ITEM,
        NETWORK,
        VOLUME,
        MAILBOX,
        DRIVE,
        SITE,
        DATABASE,
        TEAM,
        FILE_SHARE
    }
}
