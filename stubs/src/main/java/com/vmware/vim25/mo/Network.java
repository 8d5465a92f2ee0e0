/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A network (a port group of a standard or distributed switch).
 */
public class Network extends ManagedEntity {

    public Network(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public VirtualMachine[] getVms() {
        return entities("vm", new VirtualMachine[0]);
    }

    public HostSystem[] getHosts() {
        return entities("host", new HostSystem[0]);
    }
}
