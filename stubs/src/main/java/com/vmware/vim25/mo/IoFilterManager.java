/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.ManagedObjectReference;

/**
 * The I/O filters installed on the clusters of a server, as set on each cluster ("ioFilterInfo").
 */
public class IoFilterManager extends ManagedObject {

    public IoFilterManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public ClusterIoFilterInfo[] queryIoFilterInfo(ComputeResource compRes) {
        // Reads the cluster's stored ioFilterInfo instead of querying the server.
        Object value = compRes.getCurrentProperty("ioFilterInfo");
        return value == null ? new ClusterIoFilterInfo[0] : (ClusterIoFilterInfo[]) value;
    }
}
