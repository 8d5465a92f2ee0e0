/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

/**
 * A virtual machine. Its tasks change the server's inventory and end when they are started.
 */
public class VirtualMachine extends ManagedEntity {

    public VirtualMachine(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public VirtualMachineConfigInfo getConfig() {
        return (VirtualMachineConfigInfo) getCurrentProperty("config");
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return (VirtualMachineRuntimeInfo) getCurrentProperty("runtime");
    }

    public GuestInfo getGuest() {
        return (GuestInfo) getCurrentProperty("guest");
    }

    public VirtualMachineSnapshotInfo getSnapshot() {
        return (VirtualMachineSnapshotInfo) getCurrentProperty("snapshot");
    }

    public VirtualMachineFileLayoutEx getLayoutEx() {
        return (VirtualMachineFileLayoutEx) getCurrentProperty("layoutEx");
    }

    public ResourcePool getResourcePool() {
        return (ResourcePool) entity((ManagedObjectReference) getCurrentProperty("resourcePool"));
    }

    public Datastore[] getDatastores() {
        return entities("datastore", new Datastore[0]);
    }

    public Network[] getNetworks() {
        return entities("network", new Network[0]);
    }

    public Task powerOnVM_Task(HostSystem host) throws RuntimeFault {
        // The host argument is ignored here, whereas vSphere powers the machine on that host when
        // one is given.
        return setPowerState(VirtualMachinePowerState.POWERED_ON);
    }

    public Task powerOffVM_Task() throws RuntimeFault {
        return setPowerState(VirtualMachinePowerState.POWERED_OFF);
    }

    private Task setPowerState(VirtualMachinePowerState state) throws RuntimeFault {
        existing();
        VirtualMachineRuntimeInfo runtime = runtime();
        if (state.equals(runtime.getPowerState())) {
            return Task.finished(this, "The attempted operation cannot be performed in the current state (" + state.value() + ").");
        }
        runtime.setPowerState(state);
        return Task.finished(this, null);
    }

    private VirtualMachineRuntimeInfo runtime() {
        VirtualMachineRuntimeInfo runtime = getRuntime();
        if (runtime == null) {
            runtime = new VirtualMachineRuntimeInfo();
            runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
            inventory().set(getMOR(), "runtime", runtime);
        }
        return runtime;
    }

    /**
     * A powered-on machine is not destroyed.
     */
    public Task destroy_Task() throws RuntimeFault {
        Inventory inventory = existing();
        if (VirtualMachinePowerState.POWERED_ON.equals(runtime().getPowerState())) {
            return Task.finished(this, "The attempted operation cannot be performed in the current state (Powered on).");
        }
        inventory.remove(getMOR());
        return Task.finished(this, null);
    }

    /**
     * Applies the device changes of the spec: added devices are appended, edited ones replace the
     * device with the same key, removed ones are dropped.
     */
    public Task reconfigVM_Task(VirtualMachineConfigSpec spec) throws RuntimeFault {
        // Only deviceChange is applied; other spec fields such as name, numCPUs or memoryMB are
        // ignored here, unlike vSphere, which applies them.
        existing();
        VirtualMachineConfigInfo config = getConfig();
        if (config == null) {
            config = new VirtualMachineConfigInfo();
            inventory().set(getMOR(), "config", config);
        }
        if (config.getHardware() == null) {
            config.setHardware(new VirtualHardware());
        }
        List<VirtualDevice> devices = new ArrayList<>();
        if (config.getHardware().getDevice() != null) {
            devices.addAll(List.of(config.getHardware().getDevice()));
        }
        if (spec.getDeviceChange() != null) {
            for (VirtualDeviceConfigSpec change : spec.getDeviceChange()) {
                int index = indexOf(devices, change.getDevice().getKey());
                switch (change.getOperation()) {
                    case ADD:
                        // An added device keeps the key it carries here, while vSphere gives a
                        // device added with a negative key a new key of its own.
                        devices.add(change.getDevice());
                        break;
                    case EDIT:
                        if (index < 0) {
                            return Task.finished(this, "The device '" + change.getDevice().getKey() + "' is not on the virtual machine.");
                        }
                        devices.set(index, change.getDevice());
                        break;
                    default:
                        if (index >= 0) {
                            devices.remove(index);
                        }
                }
            }
        }
        config.getHardware().setDevice(devices.toArray(new VirtualDevice[0]));
        return Task.finished(this, null);
    }

    private static int indexOf(List<VirtualDevice> devices, int key) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getKey() == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fails when the machine has no current snapshot; otherwise takes the power state the snapshot
     * was taken in, or off when suppressPowerOn is set.
     */
    public Task revertToCurrentSnapshot_Task(HostSystem host, Boolean suppressPowerOn) throws RuntimeFault {
        // The host argument is ignored here, unlike vSphere, which uses it to pick where the
        // machine is powered on.
        existing();
        VirtualMachineSnapshotInfo snapshot = getSnapshot();
        if (snapshot == null || snapshot.getCurrentSnapshot() == null) {
            return Task.finished(this, "The virtual machine has no current snapshot.");
        }
        VirtualMachinePowerState state = (VirtualMachinePowerState) inventory().get(snapshot.getCurrentSnapshot(), "state");
        runtime().setPowerState(Boolean.TRUE.equals(suppressPowerOn) || state == null ? VirtualMachinePowerState.POWERED_OFF : state);
        return Task.finished(this, null);
    }

    /**
     * Takes a snapshot under the current one; it becomes the current snapshot.
     */
    public Task createSnapshot_Task(String name, String description, boolean memory, boolean quiesce) throws RuntimeFault {
        // memory and quiesce are ignored here; vSphere uses memory to decide whether the machine's
        // memory state is saved with the snapshot.
        Inventory inventory = existing();
        ManagedObjectReference snapshotMor = inventory.add("VirtualMachineSnapshot", getMOR(), name);
        VirtualMachineSnapshotTree node = new VirtualMachineSnapshotTree();
        node.setSnapshot(snapshotMor);
        node.setVm(getMOR());
        node.setName(name);
        node.setDescription(description);
        node.setState(runtime().getPowerState());
        node.setChildSnapshotList(new VirtualMachineSnapshotTree[0]);
        try {
            node.setCreateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new RuntimeFault(e.getMessage());
        }
        inventory.set(snapshotMor, "state", node.getState());
        VirtualMachineSnapshotInfo info = getSnapshot();
        if (info == null) {
            info = new VirtualMachineSnapshotInfo();
            info.setRootSnapshotList(new VirtualMachineSnapshotTree[0]);
            inventory.set(getMOR(), "snapshot", info);
        }
        VirtualMachineSnapshotTree current = find(info.getRootSnapshotList(), info.getCurrentSnapshot());
        if (current == null) {
            info.setRootSnapshotList(append(info.getRootSnapshotList(), node));
        } else {
            current.setChildSnapshotList(append(current.getChildSnapshotList(), node));
        }
        info.setCurrentSnapshot(snapshotMor);
        Task task = Task.finished(this, null);
        task.getTaskInfo().setResult(snapshotMor);
        return task;
    }

    /**
     * Drops the machine from the inventory and leaves its files.
     */
    public void unregisterVM() throws RuntimeFault {
        Inventory inventory = existing();
        if (VirtualMachinePowerState.POWERED_ON.equals(runtime().getPowerState())) {
            throw new RuntimeFault("The attempted operation cannot be performed in the current state (Powered on).");
        }
        inventory.remove(getMOR());
    }

    static VirtualMachineSnapshotTree find(VirtualMachineSnapshotTree[] nodes, ManagedObjectReference snapshot) {
        if (nodes == null || snapshot == null) {
            return null;
        }
        for (VirtualMachineSnapshotTree node : nodes) {
            if (snapshot.equals(node.getSnapshot())) {
                return node;
            }
            VirtualMachineSnapshotTree found = find(node.getChildSnapshotList(), snapshot);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static VirtualMachineSnapshotTree[] append(VirtualMachineSnapshotTree[] nodes, VirtualMachineSnapshotTree node) {
        List<VirtualMachineSnapshotTree> list = new ArrayList<>();
        if (nodes != null) {
            list.addAll(List.of(nodes));
        }
        list.add(node);
        return list.toArray(new VirtualMachineSnapshotTree[0]);
    }
}
