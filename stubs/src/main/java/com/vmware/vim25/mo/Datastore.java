/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A datastore.
 */
public class Datastore extends ManagedEntity {

    public Datastore(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public DatastoreSummary getSummary() {
        return (DatastoreSummary) getCurrentProperty("summary");
    }

    public VirtualMachine[] getVms() {
        return entities("vm", new VirtualMachine[0]);
    }

    public HostSystem[] getHosts() {
        return entities("host", new HostSystem[0]);
    }
}
