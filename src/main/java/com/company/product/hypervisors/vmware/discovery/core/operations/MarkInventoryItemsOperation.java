/*
 * Walks the stored inventory tree of one discovery item depth first and probes vSphere for each
 * object whose updated time is earlier than the given timestamp. run picks the roots: the VC's
 * top-level folders, datacenters and tags, or the item's datacenters when no VC is stored.
 * checkAndMark then recurses from datacenters and folders into their contents, and from clusters
 * and hosts into their VMs, checking the children before the parent itself. Each call catches its
 * own failures, so one bad object does not stop the walk. Objects resolved as NOT_FOUND are added
 * by markNotFound to the per-type id map that run creates, passes through every call and returns.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Performs a secondary verification of discovered inventory items whose records have not been
 * updated since the given timestamp: each such item is re-queried by its MOR, and items that can
 * no longer be found are marked and planned for removal.
 */
@Component("VmwareMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {
  /**
   * Used only to reattach the discovery item at the start of run.
   */
  @Autowired
  private GenericResolver gr;
  /**
   * Receives the per-object probe logs, the duplicate-VM warning and the InvalidItemDetected
   * errors.
   */
  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;

  @Autowired
  private VirtualMachineService virtualMachineService;
  @Autowired
  private EsxHostService esxHostService;
  @Autowired
  private VirtualCenterService virtualCenterService;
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

  /**
   * Tries to re-query all the discovered objects either by iterating over VC or just one of the existing DCs
   * and marks the particular items via {@link Hierarchical.CONDITION} that are no longer accessible by their MORs.
   *
   * @param si     current {@link ServiceInstance}.
   * @param di     a {@link com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem} to process.
   * @param timestamp items not updated after this moment are verified.
   * @return inventory item id-s that are planned for removal, grouped by type.
   * @throws VmwareDiscoveryServiceException
   */
  @Transactional(readOnly = false)
  public Map<HasTypeId, Set<Long>> run(ServiceInstance si, VmwareDiscoveryItem di, DateTime timestamp) throws VmwareDiscoveryServiceException {
    // Any failure outside the per-object checks, such as loading the roots, is wrapped in
    // VmwareDiscoveryServiceException; failures inside checkAndMark are absorbed there.
    try {
      di = gr.reattach(di);

      VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);

      // Shared result, filled by markNotFound during the whole walk; it stays empty when nothing
      // is found missing.
      Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>();
      // With no VC stored, every datacenter of the item is a root and tags are not visited.
      if (vc == null) {
        List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);
        for (Datacenter datacenter : datacenters) {
          checkAndMark(di, si, datacenter, timestamp, plannedForRemoval);
        }
      }
      else {
        Collection<Folder> folders = folderService.getTopLevel(vc);
        Collection<Datacenter> datacenters = datacenterService.getTopLevel(vc);
        // Tags are looked up per discovery item, not per VC, and are only checked in the VC case.
        Collection<Tag> tags = tagService.getByDi(di);

        for (Folder folder : folders) {
          checkAndMark(di, si, folder, timestamp, plannedForRemoval);
        }

        for (Datacenter datacenter : datacenters) {
          checkAndMark(di, si, datacenter, timestamp, plannedForRemoval);
        }

        for (Tag tag : tags) {
          checkAndMark(di, si, tag, timestamp, plannedForRemoval);
        }
      }

      return plannedForRemoval;
    } catch (Throwable t) {
      throw new VmwareDiscoveryServiceException(t);
    }
  }

  /**
   * Dispatches on the runtime type of item. For a type with children it first recurses into them.
   * Then, if the item was not updated after timestamp, it rebuilds the vSphere object from the
   * stored MOR id and probes it with exceptionIfNotExists. For hosts, VMs, datastores, networks
   * and datastore clusters it then counts the stored records with the same MOR id under the
   * discovery item. A type matched by no branch is left unchanged.
   */
  private <T extends Identifiable & Hierarchical> void checkAndMark(VmwareDiscoveryItem di, ServiceInstance si, T item, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval) {
    try {
      if (item instanceof Datacenter) {
        Datacenter dc = (Datacenter) item;
        // Contents are loaded before any recursion; a failure while loading them is caught by this
        // call and resolved as the datacenter's own condition.
        Collection<Folder> folders = folderService.getByDatacenter(dc);
        Collection<EsxHost> hosts = esxHostService.getByDatacenter(dc);
        Collection<Cluster> clusters = clusterService.getForDatacenter(dc);
        Collection<ResourcePool> rpools = resourcePoolService.getByDatacenter(dc);
        Collection<Network> networks = networkService.getTopLevel(dc);
        Collection<Datastore> datastores = datastoreService.getTopLevel(dc);
        Collection<DatastoreCluster> datastoreClusters = datastoreClusterService.getTopLevel(dc);

        for (Folder folder : folders) {
          checkAndMark(di, si, folder, timestamp, plannedForRemoval);
        }

        for (EsxHost esxHost : hosts) {
          checkAndMark(di, si, esxHost, timestamp, plannedForRemoval);
        }

        for (Cluster cluster : clusters) {
          checkAndMark(di, si, cluster, timestamp, plannedForRemoval);
        }

        for (ResourcePool resourcePool : rpools) {
          checkAndMark(di, si, resourcePool, timestamp, plannedForRemoval);
        }

        for (Network network : networks) {
          checkAndMark(di, si, network, timestamp, plannedForRemoval);
        }

        for (Datastore ds : datastores) {
          checkAndMark(di, si, ds, timestamp, plannedForRemoval);
        }

        for (DatastoreCluster datastoreCluster : datastoreClusters) {
          checkAndMark(di, si, datastoreCluster, timestamp, plannedForRemoval);
        }

        // The datacenter's own probe runs after all its contents were checked, and only when
        // updated is strictly earlier than timestamp. For example, with timestamp 12:00 an updated
        // time of 11:59 is probed, while 12:00 is left alone.
        if (timestamp.compareTo(dc.getUpdated()) > 0) {
          com.vmware.vim25.mo.Datacenter vmwareDc = VmwareUtils.createDc(dc.getMorId(), si);
          exceptionIfNotExists(dc, vmwareDc);
        }
      }

      else if (item instanceof Folder) {
        Folder f = (Folder) item;
        // A folder can hold datacenters and further folders, each checked recursively before the
        // folder itself.
        Collection<Datacenter> datacenters = datacenterService.getFolderContents(f);
        for (Datacenter datacenter : datacenters) {
          checkAndMark(di, si, datacenter, timestamp, plannedForRemoval);
        }

        Collection<Folder> folders = folderService.getFolderContents(f);
        for (Folder folder : folders) {
          checkAndMark(di, si, folder, timestamp, plannedForRemoval);
        }

        if (timestamp.compareTo(f.getUpdated()) > 0) {
          com.vmware.vim25.mo.Folder vmwareFolder = VmwareUtils.createFolder(f.getMorId(), si);
          exceptionIfNotExists(f, vmwareFolder);
        }
      }

      else if (item instanceof Cluster) {
        Cluster c = (Cluster) item;
        Collection<VirtualMachine> vms = virtualMachineService.getByCluster(c, false, VirtualMachine.VM_TYPE_FILTER.ALL);
        for (VirtualMachine virtualMachine : vms) {
          checkAndMark(di, si, virtualMachine, timestamp, plannedForRemoval);
        }

        if (timestamp.compareTo(c.getUpdated()) > 0) {
          ClusterComputeResource vmwareCluster = VmwareUtils.createCluster(c.getMorId(), si);
          exceptionIfNotExists(c, vmwareCluster);
        }
      }

      else if (item instanceof EsxHost) {
        EsxHost h = (EsxHost) item;
        Collection<VirtualMachine> vms = virtualMachineService.getByEsxHost(h, false, VirtualMachine.VM_TYPE_FILTER.ALL);
        for (VirtualMachine virtualMachine : vms) {
          checkAndMark(di, si, virtualMachine, timestamp, plannedForRemoval);
        }

        if (timestamp.compareTo(h.getUpdated()) > 0) {
          HostSystem vmwareHost = VmwareUtils.createHostSystem(h.getMorId(), si);
          // The duplicate check below only runs when the probe succeeded, since a failed probe
          // jumps to the catch.
          exceptionIfNotExists(h, vmwareHost);

          // perform a sanity check immediately: only 1 host can exist within the scope of the certain
          // discovery item with the particular MOR id
          Collection<EsxHost> hostList = esxHostService.getByDi(di, h.getMorId());
          // A second stored host with the same MOR id raises InvalidItemDetected; the catch maps
          // it to a condition via resolveCondition and reports it as an error.
          if (hostList.size() > 1) {
            throw new InvalidItemDetected(Lang.get("vmware.services.discovery.ict.duplicate.host.mor"));
          }
        }
      }

      else if (item instanceof ResourcePool) {
        // No children are checked for a resource pool; only the pool itself is probed.
        ResourcePool rp = (ResourcePool) item;

        if (timestamp.compareTo(rp.getUpdated()) > 0) {
          com.vmware.vim25.mo.ResourcePool vmwareRp = VmwareUtils.createResourcePool(rp.getMorId(), si);
          exceptionIfNotExists(rp, vmwareRp);
        }
      }

      else if (item instanceof VirtualMachine) { // relations of VMs are handled above
        VirtualMachine vm = (VirtualMachine) item;

        // Only VMs treat a missing updated time as stale and probe it; the other branches compare
        // against updated directly.
        if (vm.getUpdated() == null || timestamp.compareTo(vm.getUpdated()) > 0) {
          com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
          exceptionIfNotExists(vm, vmwareVm);

          // perform a sanity check immediately: only 1 vm can exist within the scope of the certain
          // discovery item with the particular MOR id
          Collection<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, vm.getMorId());
          // Exactly one stored VM with this MOR id under the item logs a warning; two or more
          // raise InvalidItemDetected, which the catch reports as an error.
          if (vmList.size() == 1) {
            alerter.l7warn(Options.prefixedBy(vm), "vmware.services.discovery.ict.vm.strange");
          }
          else if (vmList.size() > 1) {
            throw new InvalidItemDetected(Lang.get("vmware.services.discovery.ict.duplicate.vm.mor"));
          }
        }
      }

      else if (item instanceof Datastore) {
        Datastore ds = (Datastore) item;

        if (timestamp.compareTo(ds.getUpdated()) > 0) {
          com.vmware.vim25.mo.Datastore vmwareDs = VmwareUtils.createDs(ds.getMorId(), si);
          exceptionIfNotExists(ds, vmwareDs);

          // perform a sanity check immediately: only 1 datastore can exist within the scope of the certain
          // discovery item with the particular MOR id
          Collection<Datastore> datastores = datastoreService.getByDi(di, ds.getMorId());
          // Unlike hosts and VMs, a duplicate datastore record is not an error: the datastore
          // being checked is marked NOT_FOUND and planned for removal directly.
          if (datastores.size() > 1) {
            markNotFound(ds, plannedForRemoval);
          }
        }
      }

      else if (item instanceof Network) {
        Network net = (Network) item;

        if (timestamp.compareTo(net.getUpdated()) > 0) {
          com.vmware.vim25.mo.Network vmwareNet = VmwareUtils.createNet(net.getMorId(), si);
          exceptionIfNotExists(net, vmwareNet);

          // perform a sanity check immediately: only 1 network can exist within the scope of the certain
          // discovery item with the particular MOR id
          Collection<Network> networks = networkService.getByDi(di, net.getMorId());
          // Duplicates are handled as for datastores: this network is planned for removal.
          if (networks.size() > 1) {
            markNotFound(net, plannedForRemoval);
          }
        }
      }

      else if (item instanceof DatastoreCluster) {
        DatastoreCluster dsc = (DatastoreCluster) item;

        if (timestamp.compareTo(dsc.getUpdated()) > 0) {
          StoragePod vmwareDatastoreCluster = VmwareUtils.createDsc(dsc.getMorId(), si);
          exceptionIfNotExists(dsc, vmwareDatastoreCluster);

          // perform a sanity check immediately: only 1 datastore cluster can exist within the scope of the certain
          // discovery item with the particular MOR id
          Collection<DatastoreCluster> datastoreClusters = datastoreClusterService.getByDi(di, dsc.getMorId());
          if (datastoreClusters.size() > 1) {
            markNotFound(dsc, plannedForRemoval);
          }
        }
      }

      else if (item instanceof Tag) {
        Tag tag = (Tag) item;

        // Tags are never probed in vSphere; a tag not updated after timestamp is planned for
        // removal right away.
        if (timestamp.compareTo(tag.getUpdated()) > 0) {
          markNotFound(tag, plannedForRemoval);
        }
      }
    } catch (Throwable t) {
      // Only NOT_FOUND plans the item for removal. INACCESSIBLE just records the condition, and
      // any other result leaves the item as it was. Because each recursive call has its own try, a
      // child's failure never skips the parent's own probe.
      Hierarchical.CONDITION condition = VmwareUtils.resolveCondition(t);
      if (condition == Hierarchical.CONDITION.NOT_FOUND) {
        markNotFound(item, plannedForRemoval);
      }
      else if (condition == Hierarchical.CONDITION.INACCESSIBLE) {
        item.setCondition(condition);
      }

      // InvalidItemDetected, from a duplicate host or VM or a null name, is also logged as an
      // error, whatever condition it resolved to.
      if (t instanceof InvalidItemDetected) {
        alerter.error(t);
      }
    }
  }

  /**
   * Sets NOT_FOUND and files the id under the item's inventory type, creating the set on first
   * use. For example, datastores 7 and 9 give {datastore type: {7, 9}}, and a repeated id is
   * stored once.
   */
  private <T extends Identifiable & Hierarchical> void markNotFound(T item, Map<HasTypeId, Set<Long>> plannedForRemoval) {
    item.setCondition(Hierarchical.CONDITION.NOT_FOUND);

    // The key comes from the item's resolved class, so each entity type fills its own set.
    TypeInfo type = InventoryTypeService.getTypeInfo(CommonUtils.resolveClass(item));
    Set<Long> items = plannedForRemoval.get(type.getType());
    if (items == null) {
      plannedForRemoval.put(type.getType(), items = new HashSet<>());
    }
    items.add(item.getId());

    alerter.l7info(Options.prefixedBy(item), "vmware.services.discovery.ict.physical.check3");
  }

  /**
   * Logs the MOR value, reads the entity's name and logs both. The name lookup is the probe, so an
   * exception from it, or a null name, sends checkAndMark to its catch block.
   */
  private void exceptionIfNotExists(Identifiable item, ManagedEntity me) throws InvalidItemDetected {
    alerter.l7info(Options.prefixedBy(item), "vmware.services.discovery.ict.physical.check1", String.valueOf(me.getMOR() == null ? null : me.getMOR().getValue()));
    String name = me.getName();
    alerter.l7info(Options.prefixedBy(item), "vmware.services.discovery.ict.physical.check2", String.valueOf(me.getMOR() == null ? null : me.getMOR().getValue()), String.valueOf(name));

    if (name == null) {
      throw new InvalidItemDetected(Lang.get("vmware.services.discovery.ict.null.name"));
    }
  }
}
