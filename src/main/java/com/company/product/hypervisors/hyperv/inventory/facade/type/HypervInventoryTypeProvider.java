/*
 * Publishes the Hyper-V inventory types to the inventory type service. A fixed list of nine
 * TypeInfo entries, all of hypervisor type HYPERV, is indexed at class load into three maps: by
 * class, by type name and by type uuid. The static block then registers a fresh provider instance.
 * The resolve methods are plain lookups on those maps, getTypesFor hands back the type-name sets
 * kept in HypervConstants for each type class, and the display name comes from the class lookup.
 * Nothing is written after class loading.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.type;

import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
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
 * Inventory types of the Hyper-V discovery: discovery items, clusters, hosts, paths, machines with their disks and
 * network cards, switches, and the backup objects of their machines.
 */
@Component
public class HypervInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * Each entry joins a type constant, the model class, a message key for its name and the
     * hypervisor type. A class, name or uuid must appear in one entry only, because the maps keep
     * the last entry put for a key.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, HypervDiscoveryItem.class, "name.hyperv.di", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_CLUSTER, HypervCluster.class, "name.hyperv.cluster", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_HOST, HypervHost.class, "name.hyperv.host", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_VM, VirtualMachine.class, "name.hyperv.vm", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_PATH, Path.class, "name.hyperv.path", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_DISK, VirtualDisk.class, "name.hyperv.disk", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_NIC, VirtualNic.class, "name.hyperv.nic", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_NETWORK, Network.class, "name.hyperv.network", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_BACKUP_OBJECT_PHY, HypervPluginBackupObject.class, "name.hyperv.bo.phy", CommonConstants.HvType.HYPERV)
    );

    /**
     * Keyed by the exact Class object and sized to the list's length.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    /**
     * Keyed by the Long type uuid; lookups use Long.equals, so any boxed value of the same number
     * matches.
     */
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
        InventoryTypeService.addProvider(new HypervInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Exact class match only: a subclass of a registered class resolves to null. The item is
        // not consulted.
        return CLASS_TO_INFO.get(clazz);
    }

    /**
     * An unknown or null name gives null, since HashMap.get returns null for a missing key.
     */
    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        // An unknown or null uuid likewise gives null.
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // The sets are returned as held in HypervConstants, not copied.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return HypervConstants.DISCOVERY_ITEMS;
            case VM:
                return HypervConstants.VMS;
            case VIRTUAL_NIC:
                return HypervConstants.NICS;
            case VIRTUAL_DISK:
                return HypervConstants.DISKS;
            case STORAGE:
                return HypervConstants.STORAGES;
            case NETWORK:
                return HypervConstants.NETWORKS;
            // Any type class for which Hyper-V has no types gets an empty immutable set.
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Hyper-V types have no subtypes, so every class and item gives null.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is ignored; the name comes from the entry registered for the exact class,
        // looked up with no item.
        return resolve(clazz, null).getDisplayName();
    }
}
