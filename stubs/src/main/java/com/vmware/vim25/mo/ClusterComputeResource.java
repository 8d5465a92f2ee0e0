/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A cluster of hosts.
 */
public class ClusterComputeResource extends ComputeResource {

    public ClusterComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
