/*
 * Keeps a fixed list of five physical type descriptions and indexes it three ways, by class, type
 * name and type uuid, in static maps. Once the maps are filled, it registers a provider instance
 * with InventoryTypeService. Each resolve method is a plain map lookup and returns null for
 * anything outside the list. getTypesFor answers discovery items and VMs from the
 * PhysicalConstants sets. Sub type and display name come from the machine and from the class
 * lookup.
 */
package com.company.product.hypervisors.physical.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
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
 * Inventory types of the physical machine discovery: discovery items, the platform groups, machines with their disks
 * and volumes.
 */
@Component
public class PhysicalInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * The list order is the order the maps are filled, so an entry sharing a class, name or uuid
     * with an earlier one would replace it in that map.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, PhysicalDiscoveryItem.class, "name.physical.di", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_MACHINE_GROUP, PhysicalMachineGroup.class, "name.physical.group", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PM, PhysicalMachine.class, "name.physical.pm", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_DISK, Disk.class, "name.physical.disk", CommonConstants.HvType.PHYSICAL),
            TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VOLUME, Volume.class, "name.physical.volume", CommonConstants.HvType.PHYSICAL)
    );

    /**
     * Each map is sized from the list length and has the same keys as the list, one entry per
     * TypeInfo.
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
        InventoryTypeService.addProvider(new PhysicalInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Exact class match only: a subclass of a registered class resolves to null. The item is
        // not consulted.
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        // A name outside the five listed types, including null, gives null.
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        // The HashMap compares Long keys by value, so any boxed uuid equal to a listed one finds
        // it.
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                // The discovery item class is answered with the physical discovery item set.
                return PhysicalConstants.DISCOVERY_ITEMS;
            case VM:
                // Physical machines stand in for the VM type class.
                return PhysicalConstants.PMS;
            default:
                // Every other type class gets an empty set, never null.
                return Collections.emptySet();
        }
    }

    /**
     * The sub type is taken from the item alone and the class is ignored; a null item, or one that
     * is not a PhysicalMachine, gives null.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        // The platform of a machine is its sub type.
        return item instanceof PhysicalMachine ? ((PhysicalMachine) item).getSubType() : null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The name depends on the class alone and subType is ignored. The class must be one of the
        // five listed, since resolve returns null for any other class.
        return resolve(clazz, null).getDisplayName();
    }
}
