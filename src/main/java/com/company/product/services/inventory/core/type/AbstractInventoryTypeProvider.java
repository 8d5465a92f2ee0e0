/*
 * Keeps a fixed table of type infos that a subclass passes to the constructor. The constructor
 * indexes the table into three hash maps, by exact class, by type name and by type UUID, so every
 * resolve call is a single map lookup. The subclass also passes the map from type class to type
 * names, which is kept as given. The item passed to the class lookup is never read here, the
 * default sub type is null, and the display name comes from the class entry.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provider over a fixed table of type infos, indexed by class, type name and type uuid. Entries
 * without a class are found by name and uuid only.
 */
public abstract class AbstractInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Keyed by the exact class with no superclass matching; InventoryTypeService walks the
     * superclasses itself.
     */
    private final Map<Class, TypeInfo> classToInfo = new HashMap<>();
    private final Map<String, TypeInfo> typeNameToInfo = new HashMap<>();
    private final Map<Long, TypeInfo> typeUuidToInfo = new HashMap<>();
    private final Map<TYPE_CLASS, Set<String>> typeClasses;

    protected AbstractInventoryTypeProvider(List<TypeInfo> typeInfoList, Map<TYPE_CLASS, Set<String>> typeClasses) {
        for (TypeInfo typeInfo : typeInfoList) {
            if (typeInfo.getClazz() != null) {
                // Entries without a class never get a key here, so they can never be found from an
                // object or a class.
                classToInfo.put(typeInfo.getClazz(), typeInfo);
            }
            // When two entries share a type name or a UUID, the later entry in the list replaces
            // the earlier one.
            typeNameToInfo.put(typeInfo.getTypeName(), typeInfo);
            typeUuidToInfo.put(typeInfo.getTypeUuid(), typeInfo);
        }
        this.typeClasses = typeClasses;
    }

    /**
     * Type info of a product object type, which belongs to no hypervisor. The display name key is
     * "name.resource." and the type name in lower case with dots, e.g. "name.resource.job.object".
     */
    protected static TypeInfo info(ResourceConstants.TYPE type, Class clazz) {
        // The enum name is lower-cased with Locale.ROOT, so the key does not change with the
        // default locale; for example TYPE.ALERT_TEMPLATE gives "name.resource.alert.template".
        return TypeInfo.construct(type, clazz, "name.resource." + type.name().toLowerCase(Locale.ROOT).replace('_', '.'),
                CommonConstants.HvType.NONE);
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return classToInfo.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return typeNameToInfo.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return typeUuidToInfo.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // A type class this provider does not list gives an empty set, so callers can call
        // contains on the result without a null check.
        return typeClasses.getOrDefault(typeClass, Collections.emptySet());
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The sub type is not used here, and the class must have an entry in this provider,
        // because resolve returns null for an unknown class.
        return resolve(clazz, null).getDisplayName();
    }
}
