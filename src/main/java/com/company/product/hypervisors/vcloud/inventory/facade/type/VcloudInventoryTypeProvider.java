/*
 * Registers the vCloud inventory types and answers type lookups by model class, type name or type
 * UUID. A static list of TypeInfo entries, each pairing a vCloud type constant with a model class,
 * a display-name key and the VCLOUD hypervisor type, is indexed into three maps when the class is
 * initialized. The static block then registers an instance with InventoryTypeService. Every lookup
 * reads only those maps, so a type missing from the list resolves to null. getTypesFor hands back
 * the grouped type-name sets kept in VcloudConstants.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.type;

import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappStorage;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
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
public class VcloudInventoryTypeProvider implements InventoryTypeProvider {
	/**
	 * The single source of vCloud type metadata; the snapshot entry has no model class, so it can
	 * be found by name or UUID but not by a real class.
	 */
	private static final List<TypeInfo> TYPE_INFO_LIST =
			CollectionUtils.arl(TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, VcloudDiscoveryItem.class,
					"name.vcloud.di",
					CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DIRECTOR, VcloudDirector.class, "name.vcloud.director",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VC, VirtualCenter.class, "name.vcloud.vc",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_ORG, Organization.class, "name.vcloud.org",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC, VirtualDatacenter.class, "name.vcloud.vdc",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP, Vapp.class, "name.vcloud.vapp",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VM, VirtualMachine.class, "name.vcloud.vm",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_HOST, Host.class, "name.vcloud.host",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DATASTORE, Datastore.class, "name.vcloud.datastore",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK, VappNetwork.class,
							"name.vcloud.vapp.network", CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC_NETWORK, VdcNetwork.class,
							"name.vcloud.vdc.network", CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, VdcStorageProfile.class,
							"name.vcloud.vdc.storage.profile",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK, VirtualDisk.class,
							"name.vcloud.virtual.disk",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VIRTUAL_NIC, VirtualNic.class,
							"name.vcloud.virtual.nic",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP_STORAGE, VappStorage.class,
							"name.vcloud.vapp.storage",
							CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_SNAPSHOT, null,
							"name.vcloud.snapshot", CommonConstants.HvType.VCLOUD),
					TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_BACKUP_OBJECT_PHY, VcloudPluginBackupObject.class,
							"name.vcloud.bo.phy", CommonConstants.HvType.VCLOUD)
			);
	
	/**
	 * Keyed by model class; the snapshot entry lands under the null key, which HashMap accepts, so
	 * a lookup with a null class returns the snapshot info.
	 */
	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	
	static {
		// If two entries shared a class, name or UUID, the later entry would replace the earlier
		// one in that map.
		for (TypeInfo typeInfo : TYPE_INFO_LIST) {
			CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
			TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
			TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
		}
		
		// Runs during class initialization, so this provider is registered with its own instance
		// apart from the Spring bean; both read the same static maps.
		InventoryTypeService.addProvider(new VcloudInventoryTypeProvider());
	}
	
	/**
	 * The item is ignored: resolution depends on the class alone, and an unlisted class gives
	 * null.
	 */
	@Override
	public TypeInfo resolve(Class clazz, @N Identifiable item) { return CLASS_TO_INFO.get(clazz); }
	
	@Override
	public TypeInfo resolve(String typeName) { return TYPE_NAME_TO_INFO.get(typeName); }
	
	@Override
	public TypeInfo resolve(Long typeUuid) { return TYPE_UUID_TO_INFO.get(typeUuid); }
	
	/**
	 * Each handled type class maps to a fixed set from VcloudConstants; any other type class gets
	 * an empty set, and a null argument throws NullPointerException from the switch.
	 */
	@Override
	public Set<String> getTypesFor(TYPE_CLASS typeClass) {
		switch (typeClass) {
			case VIRTUAL_DISK:
				return VcloudConstants.VIRTUAL_DISKS;
			case VIRTUAL_NIC:
				return VcloudConstants.VIRTUAL_NICS;
			case STORAGE:
				return VcloudConstants.STORAGES;
			case NETWORK:
				return VcloudConstants.NETWORKS;
			case VM:
				return VcloudConstants.VMS;
			case DISCOVERY_ITEM:
				return VcloudConstants.DISCOVERY_ITEMS;
			default:
				return Collections.emptySet();
		}
	}
	
	/**
	 * vCloud types have no sub types, so this is null for every class and item.
	 */
	@Override
	public String resolveSubType(Class clazz, Object item) { return null; }
	
	/**
	 * subType is ignored; for a class not in the list resolve returns null and the call throws
	 * NullPointerException.
	 */
	@Override
	public String resolveHumanDisplayName(Class clazz, String subType) {
		return resolve(clazz, null).getDisplayName();
	}
}
