/*
 * Records the first value reported for each kind of state, keyed by VM, br, host or source object
 * id, so it can be read back later. Each account method stores a value only when its key is
 * absent, so later reports for the same id never replace the first one. The destroy list likewise
 * keeps each id once, in first-reported order. The map and list getters hand out the live
 * collections, so changes made through them alter this object's state.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SiteRecoveryTestCleanupInfo {
	
	// map[vmVid]
	private Map<String, Boolean> vmVidTargetPowerStateMap = new HashMap<String, Boolean>();

	// map[vmVid]
	private Map<String, VirtualMachine.REPLICATION_STATE> vmVidTargetReplicationStateMap = new HashMap<String, VirtualMachine.REPLICATION_STATE>();

	// map[vmVid]
	private Map<String, String> vmVidProtectiveSnapshotMap = new HashMap<String, String>();

	// map[objectVid]
	private Map<String, byte[]> sourceObjectVidCustomStateMap = new HashMap<String, byte[]>();

	// map[objectVid]
	private Map<String, String> sourceObjectVidTargetVidMap = new HashMap<String, String>();

	// map[objectVid]
	private Map<String, String> sourceObjectVidTargetAmiVidMap = new HashMap<String, String>();

	/**
	 * A list rather than a set, so ids keep their first-reported order; accountDestroyVm checks
	 * contains before adding, which costs a linear scan per call.
	 */
	private List<String> destroyVmVidList = new ArrayList<String>();
	
	// map[brVid]
	private Map<String, Boolean> brVidTargetAttachStateMap = new HashMap<String, Boolean>();
	
	// map[hostVid]
	private Map<String, String> hostVidIsolatedNetworkUuidMap = new HashMap<String, String>();	
	
	/**
	 * On and off share one map through accountPowerState, so accountPowerOff("vm1") followed by
	 * accountPowerOn("vm1") leaves false recorded for vm1.
	 */
	public void accountPowerOn(String vmVid) {
		accountPowerState(vmVid, true);
	}
	
	public void accountPowerOff(String vmVid) {
		accountPowerState(vmVid, false);		
	}
	
	// only the first recorded state of a vmVid is kept
	private void accountPowerState(String vmVid, boolean value) {
		if (!vmVidTargetPowerStateMap.containsKey(vmVid)) {
			vmVidTargetPowerStateMap.put(vmVid, value);
		}
	}
	
	/**
	 * The array is stored as passed, not copied, so later writes to it by the caller show up in
	 * the stored state.
	 */
	public void accountCustomState(final String sourceObjectVid, final byte[] customState) {
		// containsKey is true even for a key stored with a null value, so accountCustomState(x,
		// null) followed by accountCustomState(x, state) keeps the null.
		if (!sourceObjectVidCustomStateMap.containsKey(sourceObjectVid)) {
			sourceObjectVidCustomStateMap.put(sourceObjectVid, customState);
		}
	}
	
	public void accountTargetVid(final String sourceObjectVid, final String targetVid) {
		if (!sourceObjectVidTargetVidMap.containsKey(sourceObjectVid)) {
			sourceObjectVidTargetVidMap.put(sourceObjectVid, targetVid);
		}
	}
	
	public void accountReplicationState(String vmVid, VirtualMachine.REPLICATION_STATE replicationState) {
		if (!vmVidTargetReplicationStateMap.containsKey(vmVid)) {
			vmVidTargetReplicationStateMap.put(vmVid, replicationState);
		}
	}
	
	public void accountProtectiveSnapshot(final String vmVid, final String protectiveSnapshot) {
		if (!vmVidProtectiveSnapshotMap.containsKey(vmVid)) {
			vmVidProtectiveSnapshotMap.put(vmVid, protectiveSnapshot);
		}
	}
	
	public void accountDestroyVm(String vmVid) {
		if (!destroyVmVidList.contains(vmVid)) {
			destroyVmVidList.add(vmVid);
		}
	}
	
	public void accountBrAttach(String brVid) {
		accountBrAttachState(brVid, true);
	}
	
	public void accountBrDetach(String brVid) {
		accountBrAttachState(brVid, false);		
	}
	
	private void accountBrAttachState(String brVid, boolean value) {
		if (!brVidTargetAttachStateMap.containsKey(brVid)) {
			brVidTargetAttachStateMap.put(brVid, value);
		}
	}
	
	public void accountIsolatedNetwork(final String hostVid, final String networkUuid) {
	    if (!hostVidIsolatedNetworkUuidMap.containsKey(hostVid)) {
	        hostVidIsolatedNetworkUuidMap.put(hostVid, networkUuid);
	    }
	}
	
	/**
	 * Returns null both when nothing was recorded for hostVid and when null was recorded for it;
	 * the containsKey check gives the same result a plain get would.
	 */
	public String getIsolatedNetwork(final String hostVid) {
        if (hostVidIsolatedNetworkUuidMap.containsKey(hostVid)) {
            return hostVidIsolatedNetworkUuidMap.get(hostVid);
        } 
        return null;
    }
	
    public String getProtectiveSnapshot(String vmVid) {
        if (vmVidProtectiveSnapshotMap.containsKey(vmVid)) {
            return vmVidProtectiveSnapshotMap.get(vmVid);
        } 
        return null;
    }
		
	/**
	 * Builds a new set on each call from the keys of the three source-object maps, so an id
	 * present in several maps appears once, and editing the result leaves this object unchanged.
	 */
	public Set<String> getAllSourceObjectVid() {
		Set<String> result = new HashSet<String>();
		result.addAll(sourceObjectVidCustomStateMap.keySet());
		result.addAll(sourceObjectVidTargetVidMap.keySet());
		result.addAll(sourceObjectVidTargetAmiVidMap.keySet());
		return result;
	}
	
	/**
	 * Union of the power state, replication state and protective snapshot map keys; an id recorded
	 * only through accountDestroyVm is not included.
	 */
	public Set<String> getAllVmVid() {
		Set<String> result = new HashSet<String>();
		result.addAll(vmVidTargetPowerStateMap.keySet());
		result.addAll(vmVidTargetReplicationStateMap.keySet());
		result.addAll(vmVidProtectiveSnapshotMap.keySet());
		return result;
	}
	

	public Map<String, Boolean> getVmVidTargetPowerStateMap() {
		return vmVidTargetPowerStateMap;
	}

	public Map<String, VirtualMachine.REPLICATION_STATE> getVmVidTargetReplicationStateMap() {
		return vmVidTargetReplicationStateMap;
	}

	public Map<String, String> getVmVidProtectiveSnapshotMap() {
		return vmVidProtectiveSnapshotMap;
	}

	public Map<String, byte[]> getSourceObjectVidCustomStateMap() {
		return sourceObjectVidCustomStateMap;
	}

	public Map<String, String> getSourceObjectVidTargetVidMap() {
		return sourceObjectVidTargetVidMap;
	}

	

	public List<String> getDestroyVmVidList() {
		return destroyVmVidList;
	}

	public Map<String, Boolean> getBrVidTargetAttachStateMap() {
		return brVidTargetAttachStateMap;
	}

    public Map<String, String> getHostVidIsolatedNetworkUuidMap() {
        return hostVidIsolatedNetworkUuidMap;
    }	
	

}
