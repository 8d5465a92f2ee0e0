/*
 * Moves a standalone ESX host, its VMs and the jobs that depend on its old discovery item into an
 * existing VirtualCenter, matching datastores and networks by name. merge is the only entry point.
 * It builds name-keyed maps from the context and runs the private convert helpers over VMs, the
 * host, resource pools and then each blocking job. After that it deletes the old inventory. All of
 * it runs in one transaction that rolls back on any Throwable. Any failure, including a refused
 * job lock, reaches the caller as a StandaloneHostMergerException.
 */
package com.company.product.hypervisors.vmware.discovery.core.merge;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.event.StandaloneHostMergeStartedEvent;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Merges Standalone ESX host to existing VirtualCenter.
 * Jobs depending on the old DI of the host get their disk/network mappings moved from datastores/networks
 * of the old DI to the same named datastores/networks in the new VC.
 *
 * GENERAL FLOW:
 *
 1) Find all jobs which rely on the old DI
 2) move target esx to the new datacenter/vc/cluster/folder
 3) move all esx vms to the new cluster and map their nics, disks and cfg locations to new networks/datastores
 4) map esx networks/datastores to new ones and move resource pools to the new datacenter
 5) map all old networks/datastores referenced by jobs to new datastores/networks
 6) delete old networks/datastores, old datacenter and old DI
 */

@Component
public class StandaloneEsxHostMergerImpl implements StandaloneEsxHostMerger {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private DatacenterService datacenterService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private JobService jobService;

    @Autowired
    private LockService lockService;

    @Autowired
    private GenericResolver gr;

    /**
     * One owner identity is shared by every job lock this class takes, so all merges lock jobs
     * under the same owner.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware ESX standalone host merger");

    /**
     * rollbackFor Throwable is what makes StandaloneHostMergerException, which extends Throwable
     * rather than Exception, roll the transaction back as well.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void merge(EsxMergeInfo mergeInfo, Cluster cluster, Folder folder, DiscoveryContext context)
            throws StandaloneHostMergerException {
        // Failures thrown inside, including the lock refusal below, are wrapped again by the outer
        // catch, so the caller's exception may have another StandaloneHostMergerException as its
        // cause.
        try {
            EsxHost targetEsx = gr.reattach(mergeInfo.getMergee());

            // The started event is the handle for the progress updates later in this method: 40,
            // 60, 90 and finally 100.
            Event event = alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new StandaloneHostMergeStartedEvent(
                            targetEsx.getDiscoveryItem().getName(),
                            context.getDatacenter().getVirtualCenter().getName()
                    )
            );

            // Must be read before setDatacenter below replaces the host's datacenter; afterwards
            // this would return the target datacenter and the old one could not be deleted.
            Datacenter sourceDatacenter = targetEsx.getDatacenter();
            Datacenter targetDatacenter = gr.reattach(context.getDatacenter());

            // old Di which must be merged with target DI
            VmwareDiscoveryItem oldDi = sourceDatacenter.getDiscoveryItem();
            VirtualCenter targetVc = gr.reattach(context.getVirtualCenter());

            // get all blocking jobs
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(oldDi, Job.FILTER_TYPE.ALL));
            // Blocking jobs are collected while the old DI and its datacenter still exist, because
            // both are deleted at the end of this method.
            List<Job> blockingJobs = response.getBlockingJobs();

            // update esx details
            targetEsx.setDatacenter(targetDatacenter)
                    .setVirtualCenter(targetVc)
                    .setCluster(cluster)
                    .setFolder(folder)
                    .setMorId(mergeInfo.getEsxIdentityInfo().getMorId());
            // The saved instance is kept because the following steps work on the return value of
            // save.
            targetEsx = gr.save(targetEsx);

            Map<String, Datastore> allDatastores = context.getDatastores();
            // Keyed by name only, so if two datastores in the context share a name the one put
            // last wins, e.g. two named ds1 leave a single entry.
            Map<String, Datastore> allDatastoreNames = new HashMap<>(allDatastores.size());

            Map<String, Network> allNetworks = context.getNetworks();
            Map<String, Network> allNetworkNames = new HashMap<>(allNetworks.size());

            for (Datastore ds : allDatastores.values()) {
                allDatastoreNames.put(ds.getName(), ds);
            }

            for (Network net: allNetworks.values()) {
                allNetworkNames.put(net.getName(), net);
            }

            // move vms of esx to another cluster
            convertVms(targetEsx, cluster, allDatastoreNames, allNetworkNames);

            // 40% marks the VMs as moved.
            alerter.updateProgressAndDescription(event, 40, null);

            // hold on to datastores/networks on old esx host
            List<Network> sourceNetworks = new ArrayList<>(targetEsx.getNetworks());
            // Copies are taken because convertNetworks and convertDatastores clear the host's own
            // lists. These copies are what gets deleted at the end.
            List<Datastore> sourceDatastores = new ArrayList<>(targetEsx.getDatastores());

            // replace esx networks with same named networks of the new datacenter
            convertNetworks(targetEsx, allNetworkNames);

            // replace esx datastores with same named datastores of the new datacenter
            convertDatastores(targetEsx, allDatastoreNames);

            // move resource pools to another datacenter
            convertResourcePools(sourceDatacenter, targetDatacenter);

            // Flushes the host's new datacenter, cluster, datastore and network links before the
            // job mappings are rewritten.
            targetEsx = gr.saveAndFlush(targetEsx);

            alerter.updateProgressAndDescription(event, 60, null);

            // go over all blocking jobs and update mapping info
            for (Job job : blockingJobs) {

                // Each job is locked on its own while its mappings change. A refusal aborts the
                // whole merge, and the transaction rolls back every change made so far.
                LockResult lock = lockService.lock(job, DEFAULT_LOCK_OWNER,
                        LockingConstants.LOCK_REASON.MERGE_ESX);
                if (lock.notGranted()) {
                    throw new StandaloneHostMergerException(
                                Lang.get("vmware.event.esx.host.merge.no.lock",
                                        job.getName(), LockUtils.getBlockingActivity(lock, gr))
                            );
                }
                // The finally block releases the lock even when a conversion or the save throws.
                try {
                    for (JobContainer ps : job.getContainers()) {
                        // Rebuilds each container's target list in the original order; entries
                        // that are neither datastores nor networks are copied unchanged.
                        List<String> newTargetVidList = new ArrayList<>(ps.getTargetVid().size());

                        for (String vid : ps.getTargetVid()) {
                            // fromVid splits a vid into a type and an id; getOne is the type
                            // compared below.
                            Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vid);

                            if (VmwareConstants.TYPE.VMWARE_DATASTORE.equals(itemInfo.getOne())) {
                                Datastore itemDatastore = (Datastore) InventoryUtils.getExisting(gr, itemInfo);
                                // convertDatastore returns the same-named datastore of the new VC.
                                // It leaves a datastore of another DI as it is and returns null,
                                // after a warning, when no name matches.
                                Datastore newDatastore = convertDatastore(itemDatastore, allDatastoreNames, oldDi);
                                newTargetVidList.add(InventoryTypeService.toVid(newDatastore));
                            } else if (VmwareConstants.TYPE.VMWARE_NETWORK.equals(itemInfo.getOne())) {
                                Network itemNetwork = (Network) InventoryUtils.getExisting(gr, itemInfo);
                                Network newNetwork = convertNetwork(itemNetwork, allNetworkNames, oldDi);
                                newTargetVidList.add(InventoryTypeService.toVid(newNetwork));
                            } else {
                                newTargetVidList.add(vid);
                            }
                        }

                        ps.setTargetVid(newTargetVidList);
                    }

                    // update job object mappings to new storages and networks
                    if (job.getType().equals(Job.TYPE.REPLICATION) || job.getType().equals(Job.TYPE.RECOVERY_VMS)) {
                        for (JobObject jobObject : job.getObjects()) {
                            // mapped target storage
                            Storage storage = InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid());
                            Datastore ds = convertDatastore((Datastore) storage, allDatastoreNames, oldDi);
                            jobObject.setTargetStorageVid(InventoryTypeService.toVid(ds));

                            // current target storage
                            storage = InventoryUtils.getExisting(gr, jobObject.getTargetStorageCurrentVid());
                            ds = convertDatastore((Datastore) storage, allDatastoreNames, oldDi);
                            jobObject.setTargetStorageCurrentVid(InventoryTypeService.toVid(ds));

                            // component mappings
                            for (ComponentMapping cm : jobObject.getComponentMappings()) {

                                // Disk mappings point at datastores and nic mappings at networks;
                                // mappings of any other source type are left as they are.
                                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                                    // mapped virtual disk target location - must be datastore
                                    if (cm.getTargetVid() != null) {
                                        Datastore targetDs = InventoryUtils.getExisting(gr, cm.getTargetVid());
                                        ds = convertDatastore(targetDs, allDatastoreNames, oldDi);
                                        cm.setTargetVid(InventoryTypeService.toVid(ds));
                                    }
                                    // current target location - must be datastore
                                    if (cm.getTargetCurrentVid() != null) {
                                        Datastore targetDs = InventoryUtils.getExisting(gr, cm.getTargetCurrentVid());
                                        ds = convertDatastore(targetDs, allDatastoreNames, oldDi);
                                        cm.setTargetCurrentVid(InventoryTypeService.toVid(ds));
                                    }
                                } else if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
                                    // mapped virtual nic target - must be network
                                    if (cm.getTargetVid() != null) {
                                        Network targetNet = InventoryUtils.getExisting(gr, cm.getTargetVid());
                                        Network net = convertNetwork(targetNet, allNetworkNames, oldDi);
                                        cm.setTargetVid(InventoryTypeService.toVid(net));
                                    }
                                    // current target - must be network
                                    if (cm.getTargetCurrentVid() != null) {
                                        Network targetNet = InventoryUtils.getExisting(gr, cm.getTargetCurrentVid());
                                        Network net = convertNetwork(targetNet, allNetworkNames, oldDi);
                                        cm.setTargetCurrentVid(InventoryTypeService.toVid(net));
                                    }
                                }
                            }
                        }
                    }

                    // save job
                    gr.save(job);
                } finally {
                    lockService.unlock(lock);
                }
            }

            alerter.updateProgressAndDescription(event, 90, null);

            // delete all old networks/datastores
            networkService.remove(sourceNetworks);
            datastoreService.remove(sourceDatastores);

            // delete datacenter
            networkService.removeAllByDatacenter(sourceDatacenter);
            datastoreService.removeAllByDatacenter(sourceDatacenter);
            datacenterService.remove(sourceDatacenter);

            // delete current di of datacenter
            gr.remove(oldDi);

            // Registers the moved host in the discovery context under its new morId, so later
            // steps in the same run find it.
            context.getEsxHosts().put(
                    mergeInfo.getEsxIdentityInfo().getMorId(),
                    targetEsx);

            alerter.updateProgressAndDescription(event, 100, null);
        } catch (Throwable t) {
            // Any Throwable, including runtime errors, is wrapped, so callers deal with one
            // checked type.
            throw new StandaloneHostMergerException(t);
        }
    }

    /**
     * Maps a datastore of the old DI to the same-named datastore of the new VC. A null input gives
     * null, and a datastore of another DI is returned unchanged. A name with no match logs a
     * warning and yields null. Example: old ds1 with a new ds1 in the map returns the new ds1; old
     * ds9 with no match returns null.
     */
    private Datastore convertDatastore(Datastore ds, Map<String, Datastore> allDatastoreNames,
                                       VmwareDiscoveryItem oldDi) {
        if (ds != null) {

            // skip if not from old di
            if (!oldDi.sharesSameDiscoveryItem(ds)) {
                return ds;
            }

            Datastore targetDatastore = allDatastoreNames.get(ds.getName());
            if (targetDatastore == null) {
                alerter.l7warn("vmware.services.discovery.esx.merge.no.ds",
                        ds.getName());
            }
            return targetDatastore;
        } else {
            return null;
        }
    }

    /**
     * Same rules as convertDatastore, applied to networks: null stays null, foreign networks pass
     * through, and an unmatched name warns and yields null.
     */
    private Network convertNetwork(Network network, Map<String, Network> allNetworkNames,
                                   VmwareDiscoveryItem oldDi) {
        if (network != null) {

            // skip if not from old di
            if (!oldDi.sharesSameDiscoveryItem(network)) {
                return network;
            }

            Network targetNetwork = allNetworkNames.get(network.getName());
            if (targetNetwork == null) {
                alerter.l7warn("vmware.services.discovery.esx.merge.no.net",
                        network.getName());
            }
            return targetNetwork;
        } else {
            return null;
        }
    }

    /**
     * Resource pools are moved by pointing each one at the target datacenter and saving it; pools
     * keep their own identity.
     */
    private void convertResourcePools(Datacenter sourceDatacenter, Datacenter targetDatacenter)
        throws ResourcePoolServiceException {

            Collection<ResourcePool> rpools = resourcePoolService.getByDatacenter(sourceDatacenter);

            for (ResourcePool rpool : rpools) {
                rpool.setDatacenter(targetDatacenter);
                gr.save(rpool);
            }

    }

    /**
     * Rewires every VM on the host, of all VM types, to same-named networks and datastores and
     * puts it in the new cluster. An unmatched name logs a warning and leaves that nic, disk or
     * config location with no network or datastore rather than failing the merge.
     */
    private void convertVms(EsxHost targetEsx, Cluster cluster,
                            Map<String, Datastore> allDatastoreNames, Map<String, Network> allNetworkNames)
            throws VirtualMachineServiceException {
        Collection<VirtualMachine> vms = virtualMachineService
                .getByEsxHost(targetEsx, false, VirtualMachine.VM_TYPE_FILTER.ALL);

        for (VirtualMachine vm : vms) {
            List<VirtualNic> nics = vm.getVirtualNics();
            for (VirtualNic nic : nics) {
                // Nics without a network are left alone, so no warning is logged for them.
                if (nic.getNetwork() == null) { continue; }

                Network targetNetwork = allNetworkNames.get(nic.getNetwork().getName());
                if (targetNetwork == null) {
                    alerter.l7warn("vmware.services.discovery.esx.merge.no.nic.net",
                            nic.getNetwork().getName(), nic.getName(), vm.getName());
                }
                nic.setNetwork(targetNetwork);
            }

            List<VirtualDisk> disks = vm.getVirtualDisks();
            for (VirtualDisk disk : disks) {
                // Disks without a datastore are skipped for the same reason.
                if (disk.getDatastore() == null) { continue; }

                Datastore targetDatastore = allDatastoreNames.get(disk.getDatastore().getName());
                if (targetDatastore == null) {
                    alerter.l7warn("vmware.services.discovery.esx.merge.no.disk.ds",
                            disk.getDatastore().getName(), disk.getName(), vm.getName());
                }
                disk.setDatastore(targetDatastore);
            }

            Datastore configDatastore = vm.getConfigLocation();
            Datastore targetDatastore = configDatastore == null
                    ? null
                    : allDatastoreNames.get(configDatastore.getName());
            // A missing config location stays null. Unlike nics and disks, this case also logs a
            // warning, with prettyEmpty rendering the absent datastore.
            vm.setConfigLocation(targetDatastore);

            if (targetDatastore == null) {
                alerter.l7warn("vmware.services.discovery.esx.merge.no.cfg.ds",
                        vm.getName(), RenderingUtils.prettyEmpty(configDatastore));
            }

            vm.setCluster(cluster);
            gr.save(vm);
        }
    }

    /**
     * Replaces the host's datastores with their same-named counterparts in the new VC. Unmatched
     * datastores are dropped without a warning, e.g. a host with ds1 and ds2 where only ds1 exists
     * in the new VC ends with just the new ds1.
     */
    private void convertDatastores(EsxHost targetEsx, Map<String, Datastore> allDatastoreNames)
            throws EsxHostServiceException {
        List<Datastore> targetDatastores = new ArrayList<>(targetEsx.getDatastores().size());

        for (Datastore ds : targetEsx.getDatastores()) {
            Datastore targetDatastore = allDatastoreNames.get(ds.getName());
            if (targetDatastore != null) {
                targetDatastores.add(targetDatastore);
            }
        }
        targetEsx.getDatastores().clear();
        targetEsx.setDatastores(targetDatastores);
    }

    /**
     * Same replacement for networks: matched names are swapped for the new VC's networks, and
     * unmatched ones are dropped silently.
     */
    private void convertNetworks(EsxHost targetEsx, Map<String, Network> allNetworkNames)
            throws EsxHostServiceException {
        List<Network> targetNetworks = new ArrayList<>(targetEsx.getNetworks().size());
        for (Network net : targetEsx.getNetworks()) {
            Network targetNetwork = allNetworkNames.get(net.getName());
            if (targetNetwork != null) {
                targetNetworks.add(targetNetwork);
            }
        }
        targetEsx.getNetworks().clear();
        targetEsx.setNetworks(targetNetworks);
    }
}
