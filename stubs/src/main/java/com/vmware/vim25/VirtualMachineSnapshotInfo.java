/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualMachineSnapshotInfo {
    public ManagedObjectReference currentSnapshot;
    public VirtualMachineSnapshotTree[] rootSnapshotList;

    public ManagedObjectReference getCurrentSnapshot() {
        return currentSnapshot;
    }

    public void setCurrentSnapshot(ManagedObjectReference currentSnapshot) {
        this.currentSnapshot = currentSnapshot;
    }

    public VirtualMachineSnapshotTree[] getRootSnapshotList() {
        return rootSnapshotList;
    }

    public void setRootSnapshotList(VirtualMachineSnapshotTree[] rootSnapshotList) {
        this.rootSnapshotList = rootSnapshotList;
    }
}
