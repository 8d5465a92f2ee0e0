/*
 * Registers the VMware inventory types with InventoryTypeService and answers its lookups. Each
 * TypeInfo ties a type constant to a model class, a display-name key and the VMware hv type. The
 * static block indexes the list by class, by type name and by type uuid, then registers a new
 * provider instance, so the lookups work as soon as the class is loaded. getTypesFor maps the
 * generic type classes onto the VMware type sets.
 */
package com.company.product.hypervisors.vmware.inventory.facade.type;

import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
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
 * Inventory types of the VMware discovery: discovery items, vCenters, datacenters, folders, clusters, hosts, resource
 * pools, machines with their disks and network cards, datastores, datastore clusters, networks, tags and the backups
 * of machines in a repository.
 */
@Component
public class VmwareInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * The lookups never read this list, only the map filling below does. A later entry with the
     * same class, type name or uuid as an earlier one would replace it in the matching map.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, VmwareDiscoveryItem.class, "name.vmware.di", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VC, VirtualCenter.class, "name.vmware.vc", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATACENTER, Datacenter.class, "name.vmware.datacenter", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_FOLDER, Folder.class, "name.vmware.folder", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_CLUSTER, Cluster.class, "name.vmware.cluster", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_ESX, EsxHost.class, "name.vmware.esx", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, ResourcePool.class, "name.vmware.resource.pool", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VM, VirtualMachine.class, "name.vmware.vm", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VDISK, VirtualDisk.class, "name.vmware.disk", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VNIC, VirtualNic.class, "name.vmware.nic", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE, Datastore.class, "name.vmware.datastore", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, DatastoreCluster.class, "name.vmware.datastore.cluster", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_NETWORK, Network.class, "name.vmware.network", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_TAG, Tag.class, "name.vmware.tag", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_BACKUP_OBJECT_PHY, VmwarePluginBackupObject.class, "name.vmware.bo.phy", CommonConstants.HvType.VMWARE)
    );

    /**
     * These three maps are sized to the list, written only in the static block, and only read
     * afterwards.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Registration comes after the maps are filled, because the provider answers from them.
        InventoryTypeService.addProvider(new VmwareInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item is not read. The lookup is by exact class, so a subclass of a listed class, or
        // any class not listed, gets null.
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        // Returns null for a type name not in the list.
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        // Returns null for a uuid not in the list.
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // Only these six type classes have VMware sets, and every other one gets an empty set. A
        // null typeClass makes the switch throw NullPointerException.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return VmwareConstants.DISCOVERY_ITEMS;
            case VM:
                return VmwareConstants.VMS;
            case VIRTUAL_NIC:
                return VmwareConstants.VIRTUAL_NICS;
            case VIRTUAL_DISK:
                return VmwareConstants.VIRTUAL_DISKS;
            case STORAGE:
                return VmwareConstants.STORAGES;
            case NETWORK:
                return VmwareConstants.NETWORKS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // VMware types have no subtypes, so this always returns null.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is not read. For a class missing from the list, resolve returns null, and
        // this call then throws NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
