/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.ImportSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.OvfNetworkMapping;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.util.UUID;

/**
 * A resource pool; pools nest.
 */
public class ResourcePool extends ManagedEntity {

    public ResourcePool(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public ResourcePool[] getResourcePools() {
        return entities("resourcePool", new ResourcePool[0]);
    }

    public VirtualMachine[] getVMs() {
        return entities("vm", new VirtualMachine[0]);
    }

    /**
     * Creates the machine the spec describes, powered off, in the folder and on the host, and gives the
     * lease through which the client sends its files.
     */
    public HttpNfcLease importVApp(ImportSpec spec, Folder folder, HostSystem host) throws RuntimeFault {
        // The machine is created at once and the lease is READY from the start here, whereas a
        // vSphere lease starts out in the initializing state before it becomes ready.
        Inventory inventory = existing();
        ManagedObjectReference vm = inventory.add("VirtualMachine", folder.getMOR(), spec.getParams().getEntityName());
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setName(spec.getParams().getEntityName());
        config.setUuid(UUID.randomUUID().toString());
        config.setInstanceUuid(UUID.randomUUID().toString());
        inventory.set(vm, "config", config);
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
        runtime.setHost(host == null ? null : host.getMOR());
        inventory.set(vm, "runtime", runtime);
        inventory.set(vm, "resourcePool", getMOR());
        inventory.append(getMOR(), "vm", vm);
        if (host != null) {
            inventory.append(host.getMOR(), "vm", vm);
        }
        if (spec.getDatastore() != null) {
            inventory.set(vm, "datastore", new ManagedObjectReference[]{spec.getDatastore()});
            inventory.append(spec.getDatastore(), "vm", vm);
        }
        if (spec.getParams().getNetworkMapping() != null) {
            for (OvfNetworkMapping mapping : spec.getParams().getNetworkMapping()) {
                inventory.append(vm, "network", mapping.getNetwork());
                inventory.append(mapping.getNetwork(), "vm", vm);
            }
        }
        ManagedObjectReference lease = inventory.add("HttpNfcLease", null, null);
        HttpNfcLeaseInfo info = new HttpNfcLeaseInfo();
        info.setEntity(vm);
        OvfFileItem[] items = spec.getFileItem() == null ? new OvfFileItem[0] : spec.getFileItem();
        HttpNfcLeaseDeviceUrl[] urls = new HttpNfcLeaseDeviceUrl[items.length];
        for (int i = 0; i < items.length; i++) {
            urls[i] = new HttpNfcLeaseDeviceUrl();
            urls[i].setImportKey(items[i].getDeviceId());
            urls[i].setUrl("https://*/nfc/" + lease.getValue() + "/" + items[i].getPath());
        }
        info.setDeviceUrl(urls);
        inventory.set(lease, "info", info);
        inventory.set(lease, "state", HttpNfcLeaseState.READY);
        return new HttpNfcLease(getServerConnection(), lease);
    }
}
