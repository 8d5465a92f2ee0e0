/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Holds one snapshot-tree node, with childSnapshotList nesting further nodes; getters return the
 * public fields as stored, so an unset id reads 0 and an unset list null.
 */
public class VirtualMachineSnapshotTree {
    public ManagedObjectReference snapshot;
    public ManagedObjectReference vm;
    public String name;
    public String description;
    public int id;
    public XMLGregorianCalendar createTime;
    public VirtualMachinePowerState state;
    public VirtualMachineSnapshotTree[] childSnapshotList;

    public ManagedObjectReference getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(ManagedObjectReference snapshot) {
        this.snapshot = snapshot;
    }

    public ManagedObjectReference getVm() {
        return vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public XMLGregorianCalendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(XMLGregorianCalendar createTime) {
        this.createTime = createTime;
    }

    public VirtualMachinePowerState getState() {
        return state;
    }

    public void setState(VirtualMachinePowerState state) {
        this.state = state;
    }

    public VirtualMachineSnapshotTree[] getChildSnapshotList() {
        return childSnapshotList;
    }

    public void setChildSnapshotList(VirtualMachineSnapshotTree[] childSnapshotList) {
        this.childSnapshotList = childSnapshotList;
    }
}
