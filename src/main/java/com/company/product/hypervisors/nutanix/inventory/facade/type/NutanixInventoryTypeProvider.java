/*
 * Registers the Nutanix inventory types with InventoryTypeService and answers its lookups. At
 * class load a fixed list of TypeInfo entries is indexed into three maps: by class, by type name
 * and by type uuid. Each resolve method is then a single map read. The Spring bean and the
 * instance handed to InventoryTypeService share these static maps. getTypesFor returns the Nutanix
 * type set for each class of type, and the display name comes from the class lookup.
 */
package com.company.product.hypervisors.nutanix.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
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
 * Inventory types of the Nutanix discovery: discovery items, clusters, hosts, storage containers, machines with their
 * disks and network cards, and networks.
 */
@Component
public class NutanixInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * Each entry pairs a Nutanix type constant with its model class, its name string and the
     * Nutanix hypervisor type. An entry added here is found by all three lookups.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, NutanixDiscoveryItem.class, "name.nutanix.di", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_CLUSTER, NutanixCluster.class, "name.nutanix.cluster", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_HOST, NutanixHost.class, "name.nutanix.host", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_VM, VirtualMachine.class, "name.nutanix.vm", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, StorageContainer.class, "name.nutanix.storage.container", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISK, VirtualDisk.class, "name.nutanix.disk", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NIC, VirtualNic.class, "name.nutanix.nic", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NETWORK, Network.class, "name.nutanix.network", CommonConstants.HvType.NUTANIX)
    );

    /**
     * The maps are sized to the list. A class, name or uuid repeated in the list would keep only
     * the later entry.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // The maps are filled once at class load and only read afterwards.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Registration must come after the maps are filled, because the provider answers from
        // them. The service gets its own instance, separate from the Spring bean.
        InventoryTypeService.addProvider(new NutanixInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Exact class match only: a subclass of a registered class resolves to null. The item is
        // not consulted.
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        // An unknown or null name gives null, as HashMap.get does.
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        // The key is a boxed Long, so lookup goes by value; a null or unknown uuid gives null.
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // A null typeClass makes this enum switch throw NullPointerException. Any class of type
        // not listed gets an immutable empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return NutanixConstants.DISCOVERY_ITEMS;
            case VM:
                return NutanixConstants.VMS;
            case VIRTUAL_NIC:
                return NutanixConstants.NICS;
            case VIRTUAL_DISK:
                return NutanixConstants.DISKS;
            case STORAGE:
                return NutanixConstants.STORAGES;
            case NETWORK:
                return NutanixConstants.NETWORKS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Always null, whatever the class or item.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The class must be a registered one: otherwise resolve gives null and reading its display
        // name throws NullPointerException. The subtype argument is ignored.
        return resolve(clazz, null).getDisplayName();
    }
}
