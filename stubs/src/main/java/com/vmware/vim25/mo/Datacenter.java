/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A datacenter: it holds the folders of hosts, virtual machines, datastores and networks.
 */
public class Datacenter extends ManagedEntity {

    public Datacenter(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public Folder getHostFolder() {
        return (Folder) entity((ManagedObjectReference) getCurrentProperty("hostFolder"));
    }

    public Folder getVmFolder() {
        return (Folder) entity((ManagedObjectReference) getCurrentProperty("vmFolder"));
    }

    public Folder getDatastoreFolder() {
        return (Folder) entity((ManagedObjectReference) getCurrentProperty("datastoreFolder"));
    }

    public Folder getNetworkFolder() {
        return (Folder) entity((ManagedObjectReference) getCurrentProperty("networkFolder"));
    }

    public Datastore[] getDatastores() {
        return entities("datastore", new Datastore[0]);
    }

    public Network[] getNetworks() {
        return entities("network", new Network[0]);
    }
}
