/*
 * Registers a fixed table of two Azure inventory types with InventoryTypeService and answers
 * lookups against it. The static block builds the list and indexes it three ways into static maps.
 * Only then does it register a new provider instance, so every instance reads the same maps.
 * Lookups are plain map reads that return null for an unknown class, name or uuid.
 */
package com.company.product.hypervisors.azure.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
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
 * The inventory types of Azure Blob Storage: the storage account and its containers.
 */
@Component
public class AzureInventoryTypeProvider implements InventoryTypeProvider {

    private static final List<TypeInfo> TYPE_INFO_LIST;

    private static final Map<Class, TypeInfo> CLASS_TO_INFO;
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO;
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO;

    static {
        // Each entry ties a type constant and a model class to a message key and the AZURE
        // hypervisor type. Adding an entry here is enough for all three indexes.
        TYPE_INFO_LIST = CollectionUtils.arl(
                TypeInfo.construct(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM, AzureDiscoveryItem.class, "name.azure.di", CommonConstants.HvType.AZURE),
                TypeInfo.construct(AzureConstants.TYPE.AZURE_BLOB_CONTAINER, AzureBlobContainer.class, "name.azure.blob.container", CommonConstants.HvType.AZURE)
        );

        CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

        // Each map keeps the last entry for a key, so two entries sharing a class, name or uuid
        // would leave only the later one resolvable.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Runs after the maps are filled, so the registered instance can answer as soon as it is
        // added.
        InventoryTypeService.addProvider(new AzureInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is not used; the result depends on the class alone.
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
    public Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClass) {
        // Only DISCOVERY_ITEM has types here, and a null typeClass throws NullPointerException
        // from the switch.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return AzureConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // Ignores subType. The class must be one of the registered ones, since an unknown class
        // gives a null TypeInfo before getDisplayName is called.
        return resolve(clazz, null).getDisplayName();
    }
}
