/*
 * Holds two string-keyed lookup maps, one of memory setting data and one of ethernet port
 * allocation setting data, for VM discovery. The constructor stores the map references as given
 * and the getters return those same references, so changes made through any holder are seen by all
 * of them.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations.refresh;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;

import java.util.Map;

public class VmDiscoveryContext {
	
	private Map<String,Msvm_MemorySettingData> memorySettingDataMap;
	private Map<String,CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap;

	public VmDiscoveryContext(Map<String, Msvm_MemorySettingData> memorySettingDataMap, Map<String, CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap) {
		this.memorySettingDataMap = memorySettingDataMap;
		this.ethernetPortAllocationSettingDataMap = ethernetPortAllocationSettingDataMap;
	}

	public Map<String, Msvm_MemorySettingData> getMemorySettingDataMap() {
		return memorySettingDataMap;
	}

	public Map<String, CIM_EthernetPortAllocationSettingData> getEthernetPortAllocationSettingDataMap() {
		return ethernetPortAllocationSettingDataMap;
	}

}
