/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A standalone host together with its root resource pool.
 */
public class ComputeResource extends ManagedEntity {

    public ComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HostSystem[] getHosts() {
        return entities("host", new HostSystem[0]);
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

    public EnvironmentBrowser getEnvironmentBrowser() {
        // This stub builds the browser on the compute resource's own reference, unlike the
        // library, which takes it from the compute resource's environmentBrowser property.
        return new EnvironmentBrowser(getServerConnection(), getMOR());
    }
}
