/*
 * Base class for VMware discovery operations. It holds the injected services that subclasses call
 * for virtual machines, hosts, vCenters, datacenters, clusters, resource pools, folders,
 * datastores, datastore clusters, networks and volatile objects. It also holds one shared
 * decision, whether tag discovery should be skipped for a discovery item. The settings service is
 * injected by the bean qualifier "SettingsService".
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractVmwareDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VirtualMachineService virtualMachineService;
    @Autowired
    protected EsxHostService esxHostService;
    @Autowired
    protected VirtualCenterService virtualCenterService;
    @Autowired
    protected DatacenterService datacenterService;
    @Autowired
    protected ClusterService clusterService;
    @Autowired
    protected ResourcePoolService resourcePoolService;
    @Autowired
    protected FolderService folderService;
    @Autowired
    protected DatastoreService datastoreService;
    @Autowired
    protected DatastoreClusterService datastoreClusterService;
    @Autowired
    protected NetworkService networkService;
    @Autowired
    protected VolatileObjectService volatileObjectService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * The result is true when the item uses a proxy transporter; otherwise it comes from the
     * boolean setting system.vmware.skip.tag.discovery, which defaults to false.
     */
    protected boolean isSkipTagDiscovery(final VmwareDiscoveryItem di) {
        // A one-element array is used because the anonymous closure can only capture effectively
        // final locals, and it still needs to write the result out.
        final boolean skipTagDiscovery[] = { false };
        // A proxy transporter forces skipping without reading the settings at all.
        if (di.hasProxyTransporter()) {  // skip tag discovery if transporter is used
            skipTagDiscovery[0] = true;
        } else {
            // The settings read runs as the master system. If the closure never reaches its
            // assignment, the array keeps its initial false and tags are discovered.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    skipTagDiscovery[0] = settingsService.getBooleanValue("system.vmware.skip.tag.discovery", false);
                    return null;
                }
            }.runAsMasterSystemNoException();
        }
        return skipTagDiscovery[0];
    }
}
