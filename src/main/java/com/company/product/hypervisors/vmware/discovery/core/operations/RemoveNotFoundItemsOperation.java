/*
 * Deletes VMware inventory that a discovery pass planned for removal, given as a map from
 * inventory type to entity ids. removeItems visits the types in a fixed order (virtual machines,
 * resource pools, hosts, clusters, networks, datastores, datastore clusters, folders, datacenters,
 * tags) and hands each non-empty id set to a per-type helper. Each helper looks up every id, skips
 * ids that resolve to null, logs the removal and deletes the entity. A per-item failure is
 * reported through alerter so the other ids still run. removeStorageSnapshotDeviceMapping
 * separately clears storage device mappings for planned datastores through every registered
 * DatastoreMappingRemoveOperation integration.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private DatacenterService datacenterService;

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private FolderService folderService;

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    private DatastoreClusterService datastoreClusterService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private TagService tagService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TransporterService transporterService;

    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws VmwareDiscoveryServiceException {
        try {
            Set<Long> idList;
            // A type absent from the map or mapped to an empty set is skipped, and each type below
            // is checked the same way; for example, a map holding only VM ids runs only
            // removeVirtualMachines.
            idList = plannedForRemoval.get(VmwareConstants.TYPE.VM);
            if (idList != null && !idList.isEmpty()) {
                // Virtual machines are handled first, so their transporter hosts and the machines
                // themselves are gone before any hosts, pools or datacenters planned later in this
                // method.
                removeVirtualMachines(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL);
            if (idList != null && !idList.isEmpty()) {
                removeResourcePools(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);
            if (idList != null && !idList.isEmpty()) {
                removeEsxHosts(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER);
            if (idList != null && !idList.isEmpty()) {
                removeClusters(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);
            if (idList != null && !idList.isEmpty()) {
                removeNetworks(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);
            if (idList != null && !idList.isEmpty()) {
                removeDatastores(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER);
            if (idList != null && !idList.isEmpty()) {
                removeDatastoreClusters(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER);
            if (idList != null && !idList.isEmpty()) {
                removeFolders(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
            if (idList != null && !idList.isEmpty()) {
                removeDatacenters(idList);
            }

            idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG);
            if (idList != null && !idList.isEmpty()) {
                removeTags(idList);
            }

        } catch (Throwable t) {
            // Helpers report per-item errors themselves; anything that escapes them, such as a
            // failing lookup in helpers that look up outside their try, ends this method and skips
            // the types not yet reached.
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private void removeFolders(Set<Long> idList) {
        // Collects the ids of folders whose contained datacenters were cleared, so that all of
        // them are removed in one call after the loop.
        List<Long> foldersToRemove = new ArrayList<>(idList.size());
        for (Long id : idList) {
            try {
                // Unlike in the other helpers, the lookup is inside the try, so a failing lookup
                // is reported and only that folder is skipped.
                Folder folder = gr.get(Folder.class, id);

                if (folder == null) continue;

                // Datacenters inside the folder are removed first; if that throws, the id is never
                // added and the folder is left in place.
                List<Datacenter> datacenters = datacenterService.getFolderContents(folder);
                if (datacenters.size() > 0) {
                    datacenterService.remove(datacenters);
                }
                foldersToRemove.add(id);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        try {
            // One batch call for all folders; a FolderServiceException is reported and not
            // rethrown, so removeItems goes on to datacenters and tags.
            folderService.remove(foldersToRemove);
        } catch (FolderServiceException e) {
            alerter.error(e);
        }
    }

    private void removeResourcePools(Set<Long> idList) {
        for (Long id : idList) {
            // The lookup sits outside the try, so an exception from it is not reported here and
            // escapes to removeItems; a null result just skips the id.
            final ResourcePool target = gr.get(ResourcePool.class, id);

            if (target == null) continue;

            try {
                // The removal is logged under the shared message key with the entity's vid before
                // deleting, so the log entry is written even if the removal then fails.
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                resourcePoolService.remove(target);
            } catch (Throwable t) {
                // Per-item failures are reported, and the loop moves on to the next id.
                alerter.error(t);
            }
        }
    }

    private void removeDatacenters(Set<Long> idList) {
        for (Long id : idList) {
            final Datacenter target = gr.get(Datacenter.class, id);

            // Datacenters already removed through their folder in the folders step are skipped
            // here when the lookup returns null for them.
            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                datacenterService.remove(target);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeNetworks(Set<Long> idList) {
        for (Long id : idList) {
            final Network target = gr.get(Network.class, id);

            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                networkService.remove(target);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeDatastores(Set<Long> idList) {
        for (Long id : idList) {
            final Datastore target = gr.get(Datastore.class, id);

            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                datastoreService.remove(target);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeDatastoreClusters(Set<Long> idList) {
        for (Long id : idList) {
            final DatastoreCluster target = gr.get(DatastoreCluster.class, id);

            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                datastoreClusterService.remove(target);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeClusters(Set<Long> idList) {
        for (Long id : idList) {
            final Cluster target = gr.get(Cluster.class, id);

            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                // Here a cluster is removed with a single call, without the IO filter step used
                // when a whole discovery item is removed.
                clusterService.remove(target);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeEsxHosts(Set<Long> idList) {
        for (Long id : idList) {
            final EsxHost target = gr.get(EsxHost.class, id);

            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                esxHostService.remove(target, true);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeVirtualMachines(Set<Long> idList) {
        for (Long id : idList) {
            final VirtualMachine target = gr.get(VirtualMachine.class, id);

            if (target == null) continue;

            try {
                String vid = toVid(target);
                // The transporter host, if any, is found by the virtual machine's vid.
                TransporterHost th = transporterService.getByVmVid(vid);

                if (th != null) {
                    // The request is built with destroy turned off.
                    RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);

                    // make the removal of the TH synchronous as we want it to finish before we finally remove the VM instance.
                    removeTransporterRequest.setAsync(false);

                    // If this removal throws, the shared catch below also skips removing the
                    // virtual machine for this id.
                    transporterService.remove(removeTransporterRequest);
                }

                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                // Reached only after any linked transporter host was removed without error.
                virtualMachineService.remove(target, true);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeTags(Set<Long> idList) {
        for (Long id : idList) {
            final Tag target = gr.get(Tag.class, id);

            if (target == null) continue;

            try {
                alerter.l7info(
                        prefixedBy(target),
                        "vmware.services.discovery.ict.remove",
                        toVid(target)
                );

                tagService.remove(target);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    @Override
    protected void removeStorageSnapshotDeviceMapping(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            Set<Long> idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);

            // Nothing is done when no datastore ids are planned.
            if (idList == null || idList.isEmpty()) return;

            // The ids are copied into a list, and the same list is passed to every integration.
            List<Long> datastoreIds = new ArrayList<>(idList);

            // remove from storageSnapshotDeviceMap
            integrationLocatorService.getIntegrations(DatastoreMappingRemoveOperation.class).getIntegrations().forEach(removeOperation-> {
                removeOperation.removeByDatastoreIds(datastoreIds);
            });
        } catch (Throwable t) {
            // Failures are reported rather than thrown, so no exception leaves this method.
            alerter.error(t);
        }
    }
}
