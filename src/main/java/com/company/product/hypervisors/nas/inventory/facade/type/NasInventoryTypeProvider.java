/*
 * Registers four NAS inventory types with InventoryTypeService and answers lookups of their
 * TypeInfo by model class, type name or type uuid. The static list defines each type once. The
 * static initializer indexes that list into three hash maps and then adds a fresh provider
 * instance to InventoryTypeService, so registration happens when the class loads, not when Spring
 * creates the bean. Lookups are plain map reads that return null for unknown keys.
 */
package com.company.product.hypervisors.nas.inventory.facade.type;

import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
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

@Component
public class NasInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * Each type is defined here only; the static block indexes every entry automatically. If two
     * entries share a class, name or uuid, the later one overwrites the earlier one in that map.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(NasConstants.TYPE.NAS_DISCOVERY_ITEM, NasDiscoveryItem.class, "name.nas.di", CommonConstants.HvType.NAS),
            TypeInfo.construct(NasConstants.TYPE.FILE_SHARE, NasFileShare.class, "name.nas.fs", CommonConstants.HvType.NAS),
            TypeInfo.construct(NasConstants.TYPE.NAS_GROUP, NasGroup.class, "name.nas.group", CommonConstants.HvType.NAS),
            TypeInfo.construct(NasConstants.TYPE.NAS_BACKUP_OBJECT_PHY, NasPluginBackupObject.class, "name.nas.bo.phy", CommonConstants.HvType.NAS)
    );

    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Runs after the maps are filled, so the registered provider can answer lookups at once.
        // The registered object is separate from the Spring bean, but both read the same static
        // maps.
        InventoryTypeService.addProvider(new NasInventoryTypeProvider());
    }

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

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // Discovery items and file shares map to NasConstants sets; any other type class gets an
        // empty set, not null.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return NasConstants.DISCOVERY_ITEMS;

            case FILE_SHARE:
                return NasConstants.FILE_SHARES;

            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Only file shares have a subtype: the name of their connection type enum constant. Any
        // other item, including null, yields null.
        String subType = null;
        if(item instanceof NasFileShare) {
            NasFileShare nasFileShare = (NasFileShare)item;
            return nasFileShare.getConnectionType().name();
        }
        return subType;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subtype is ignored. clazz must be one of the four listed model classes, because
        // resolve returns null for any other.
        return resolve(clazz, null).getDisplayName();
    }
}
