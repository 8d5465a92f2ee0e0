/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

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
}
