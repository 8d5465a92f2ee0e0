/*
 * Registers the three S3-compatible inventory types (account, bucket and region) and answers type
 * lookups for them. Each type carries its type constant, model class, display-name key and the
 * S3_COMPATIBLE hypervisor type. The static block indexes the TypeInfo list by class, type name
 * and type uuid, then hands a new instance to InventoryTypeService, so lookups through this
 * provider find filled maps. Every resolve is a plain map read that returns null for anything not
 * registered.
 */
package com.company.product.hypervisors.s3compatible.inventory.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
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
public class S3CompatibleInventoryTypeProvider implements InventoryTypeProvider {

    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(
                    S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM,
                    S3CompatibleDiscoveryItem.class,
                    "name.s3compatible.di",
                    CommonConstants.HvType.S3_COMPATIBLE
            ),
            TypeInfo.construct(
                    S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET,
                    S3CompatibleBucket.class,
                    "name.s3compatible.bucket",
                    CommonConstants.HvType.S3_COMPATIBLE
            ),
            TypeInfo.construct(
                    S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION,
                    S3CompatibleRegion.class,
                    "name.s3compatibles.region",
                    CommonConstants.HvType.S3_COMPATIBLE
            )
    );

    /**
     * Sized to the list and filled only by the static block below, which sees initialized fields
     * because static initializers run in textual order.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // If two entries shared a class, name or uuid, the later one in the list would replace
            // the earlier one in that map.
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration comes after the loop so the maps are complete before the provider is handed
        // over.
        InventoryTypeService.addProvider(new S3CompatibleInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Exact class match only: the item is ignored, and a subclass of a registered model class
        // finds nothing.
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
        // Only the DISCOVERY_ITEM type class has types here; every other class gets an empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return S3CompatibleConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // No subtypes exist for these types.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // subType is ignored. The class must be one of the three registered ones, since an unknown
        // class makes resolve return null and this line throw NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
