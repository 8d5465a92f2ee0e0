/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a virtual machine.
 */
public class VirtualMachineSnapshot extends ManagedObject {

    public VirtualMachineSnapshot(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * Removes the snapshot (and its children when asked); otherwise its children take its place.
     */
    public Task removeSnapshot_Task(boolean removeChildren, Boolean consolidate) throws RuntimeFault {
        // consolidate is ignored here; in vSphere it chooses whether the virtual disks are
        // consolidated after the removal.
        Inventory inventory = existing();
        ManagedObjectReference vm = (ManagedObjectReference) inventory.get(getMOR(), "parent");
        VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) inventory.get(vm, "snapshot");
        info.setRootSnapshotList(removeFrom(info.getRootSnapshotList(), removeChildren));
        if (getMOR().equals(info.getCurrentSnapshot())) {
            info.setCurrentSnapshot(null);
        }
        inventory.remove(getMOR());
        return Task.finished(this, null);
    }

    private VirtualMachineSnapshotTree[] removeFrom(VirtualMachineSnapshotTree[] nodes, boolean removeChildren) {
        List<VirtualMachineSnapshotTree> result = new ArrayList<>();
        for (VirtualMachineSnapshotTree node : nodes) {
            if (getMOR().equals(node.getSnapshot())) {
                if (!removeChildren && node.getChildSnapshotList() != null) {
                    result.addAll(List.of(node.getChildSnapshotList()));
                }
            } else {
                node.setChildSnapshotList(removeFrom(node.getChildSnapshotList() == null ? new VirtualMachineSnapshotTree[0]
                        : node.getChildSnapshotList(), removeChildren));
                result.add(node);
            }
        }
        return result.toArray(new VirtualMachineSnapshotTree[0]);
    }

    /**
     * Makes the snapshot current; the machine takes the power state the snapshot was taken in, or off
     * when suppressPowerOn is set.
     */
    public Task revertToSnapshot_Task(HostSystem host, Boolean suppressPowerOn) throws RuntimeFault {
        // The host argument is ignored here, unlike vSphere, which uses it to pick where the
        // machine is powered on after the revert.
        Inventory inventory = existing();
        ManagedObjectReference vm = (ManagedObjectReference) inventory.get(getMOR(), "parent");
        VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) inventory.get(vm, "snapshot");
        info.setCurrentSnapshot(getMOR());
        VirtualMachinePowerState state = (VirtualMachinePowerState) inventory.get(getMOR(), "state");
        VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) inventory.get(vm, "runtime");
        if (runtime != null) {
            runtime.setPowerState(Boolean.TRUE.equals(suppressPowerOn) || state == null ? VirtualMachinePowerState.POWERED_OFF : state);
        }
        return Task.finished(this, null);
    }
}
