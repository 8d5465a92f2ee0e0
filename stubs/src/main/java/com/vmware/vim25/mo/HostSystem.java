/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;

/**
 * An ESXi host.
 */
public class HostSystem extends ManagedEntity {

    public HostSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HostRuntimeInfo getRuntime() {
        return (HostRuntimeInfo) getCurrentProperty("runtime");
    }

    public HostListSummary getSummary() {
        return (HostListSummary) getCurrentProperty("summary");
    }

    public VirtualMachine[] getVms() {
        return entities("vm", new VirtualMachine[0]);
    }

    public Datastore[] getDatastores() {
        return entities("datastore", new Datastore[0]);
    }

    public Network[] getNetworks() {
        return entities("network", new Network[0]);
    }
}
