/*
 * Trims a map of inventory items planned for removal (type to set of ids) by taking out items that
 * must be kept, and logs each item it spares. An item is spared when a VMware deployment record
 * refers to it or, unless the auto-remove setting is on, when a monitoring entry, alert template
 * or report refers to it. removeFromList walks from the starting item up its chain of single
 * parents. For each item it takes off the plan, it calls a type-specific helper that also spares
 * the host, pool, folder, datastore, network, cluster, tag or datacenter the item depends on.
 * Every helper changes the shared sets inside plannedForRemoval in place rather than building a
 * new map.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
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
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("VmwareFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

  /**
   * Read only in removeReferencedByMonitoring, for the boolean setting that decides whether items
   * referenced by monitoring may still be removed.
   */
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Override
  protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
    // Every VmwareDeploymentInfo the resolver returns is scanned, and each of its
    // discovery-item-aware entries is spared together with its ancestors and dependencies.
    List<VmwareDeploymentInfo> deploymentInfos = gr.getAll(VmwareDeploymentInfo.class);

    for (VmwareDeploymentInfo deploymentInfo : deploymentInfos) {
      // optimization to break if there are no items to be deleted.
      if (isEmpty(plannedForRemoval)) {
        return;
      }
      List<DiscoveryItemAware<VmwareDiscoveryItem>> discoveryItemAwareItems = deploymentInfo.getDiscoveryItemAwareItems();
      for (DiscoveryItemAware<VmwareDiscoveryItem> discoveryItemAware : discoveryItemAwareItems) {
        // The vid carries the item's type and id, which removeFromList uses to pick the candidate
        // set and to resolve the item.
        String vid = InventoryTypeService.toVid(discoveryItemAware);
        // The reason names the discovery item and is handed down to the log messages of every item
        // spared on its behalf.
        String reason = Lang.get("services.discovery.ict.reason4", discoveryItemAware.getDiscoveryItem().getName());
        removeFromList(vid, plannedForRemoval, reason);
      }
    }
  }

  /**
   * This method processes parent-child relationship as it goes up the parrent chain. The method uses basic Hierarchical interface so that this
   * can be generically applied to all items that have at most only one parent, which is the principal assumption inside the vmware model.
   * 
   * @param vid
   *          - vid is the item that should be deleted we use it as next parent
   * @param plannedForRemoval
   * @param reason
   */
  @Override
  protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    // currentVid moves up the chain while vid stays fixed, so the first item logs sparing1 and
    // each ancestor logs sparing4.
    String currentVid = vid;
    while (true) {
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
      Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
      // The walk stops as soon as the current type has no candidates left, even if ancestors of
      // other types are still planned. For example, if a VM vid is passed and the VM type's set is
      // missing or empty, nothing is spared at all.
      if (candidates == null || candidates.isEmpty()) {
        break;
      }
      Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);
      if (item == null || !(item instanceof Hierarchical)) {
        // we got into a item that is not resolvable or we bumped into an item that is not Hierarchical and cannot have any parents after this break on next
        // round
        // so next
        break;
      }
      // An item that is not in its candidate set is neither logged nor expanded, but the walk
      // still goes on to its parent.
      if (candidates.remove(item.getId())) {
        // all right we have deleted this parent
        // log that we are sparing it and then delete its children too for sparring
        alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ? "vmware.services.discovery.ict.sparing1" : "vmware.services.discovery.ict.sparing4",
            reason);
        // print the items we are sparing we spare only these items that will result to spare other items
        if (item instanceof EsxHost) {
          // Spares the host's networks, datastores and cluster, plus the datacenters of those
          // networks and datastores.
          spareChildren((EsxHost) item, plannedForRemoval, reason);
        } else if (item instanceof Cluster) {
          // nothing to spare it is the last entity
        } else if (item instanceof VirtualNic) {
          // Only the nic's network and that network's datacenter are spared here; the nic's parent
          // is handled by the next loop round.
          spareParentNetwork((VirtualNic) item, plannedForRemoval);
        } else if (item instanceof VirtualDisk) {
          spareParentStorage((VirtualDisk) item, plannedForRemoval);
        } else if (item instanceof VirtualMachine) {
          // A VM takes along its host, pool, tags, folder, config datastore, disk datastores with
          // their datastore clusters, and nic networks.
          spareParents((VirtualMachine) item, plannedForRemoval);
        } else if (item instanceof ResourcePool) {
          spareParents((ResourcePool) item, plannedForRemoval, reason);
        } else if (item instanceof Network) {
          spareParents((Network) item, plannedForRemoval, reason);
        } else if (item instanceof Datastore) {
          spareParents((Datastore) item, plannedForRemoval, reason);
        } else if (item instanceof Folder) {
          spareParents((Folder) item, plannedForRemoval, reason);
        }
      }
      // Steps up one level; a null parent ends the walk on the check below.
      item = (Identifiable) ((Hierarchical) item).getParent();
      currentVid = item != null ? InventoryTypeService.toVid(item) : null;
      if (item == null) {
        break;
      }
    }
  }

  /**
   * Takes every item a virtual machine depends on off the plan and logs each one that was actually
   * removed; a type with no set in the map is skipped. The reason given to the nested helpers
   * names this VM, not the caller's reason.
   */
  private void spareParents(VirtualMachine virtualMachine, Map<HasTypeId, Set<Long>> plannedForRemoval) {
    EsxHost host = virtualMachine.getHost();
    ResourcePool pool = virtualMachine.getResourcePool();
    List<Tag> tags = virtualMachine.getTags();
    Folder folder = virtualMachine.getFolder();
    Datastore configDatastore = virtualMachine.getConfigLocation();
    List<VirtualNic> nics = virtualMachine.getVirtualNics();
    List<VirtualDisk> disks = virtualMachine.getVirtualDisks();

    Set<Long> candidatePools = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL);
    Set<Long> candidateHosts = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);
    Set<Long> candidateTags = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG);
    Set<Long> candidateFolders = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER);
    Set<Long> candidateDatastores = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);
    Set<Long> candidateDatastoreClusters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER);
    Set<Long> candidateNetworks = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);

    String reason = Lang.get("vmware.services.discovery.ict.sparing5", virtualMachine.getName());
    if (host != null) {
      if (candidateHosts != null) {
        if (candidateHosts.remove(host.getId())) {
          alerter.l7info(Options.prefixedBy(host), "vmware.services.discovery.ict.sparing11");
        }
      }
      // spareChildren runs whenever the VM has a host, even if the host itself was not planned, so
      // the host's networks, datastores and cluster are kept as well.
      spareChildren(host, plannedForRemoval, reason);
    }
    if (pool != null) {
      if (candidatePools != null) {
        if (candidatePools.remove(pool.getId())) {
          alerter.l7info(Options.prefixedBy(pool), "vmware.services.discovery.ict.sparing11");
        }
      }
      // Also spares the pool's host, that host's children, and the pool's cluster.
      spareParents(pool, plannedForRemoval, reason);
    }
    if (!tags.isEmpty()) {
      if (candidateTags != null) {
        tags.forEach(t -> {
          if (candidateTags.remove(t.getId())) {
            alerter.l7info(Options.prefixedBy(t), "vmware.services.discovery.ict.sparing11");
          }
        });
      }
    }
    if (folder != null) {
      if (candidateFolders != null) {
        if (candidateFolders.remove(folder.getId())) {
          alerter.l7info(Options.prefixedBy(folder), "vmware.services.discovery.ict.sparing11");
        }
      }
      // Recurses through the whole folder chain, sparing each folder's parent and datacenter.
      spareParents(folder, plannedForRemoval, reason);
    }
    // The config datastore is only taken off the plan; unlike the disk datastores, its datastore
    // cluster is not looked at.
    if (configDatastore != null && candidateDatastores != null) {
      if (candidateDatastores.remove(configDatastore.getId())) {
        alerter.l7info(Options.prefixedBy(configDatastore), "vmware.services.discovery.ict.sparing11");
      }
    }
    // remove disk datastores and they datastore clusters
    if (disks != null && candidateDatastores != null) {
      // Datastore clusters are reached only through disk datastores and only when a datastore set
      // exists in the map, so a plan holding clusters but no datastores spares no cluster here.
      for (VirtualDisk disk : disks) {
        Datastore datastore = disk.getDatastore();
        if (datastore != null) {
          if (candidateDatastores.remove(datastore.getId())) {
            alerter.l7info(Options.prefixedBy(datastore), "vmware.services.discovery.ict.sparing10");
          }
          DatastoreCluster datastoreCluster = datastore.getDatastoreCluster();
          if (candidateDatastoreClusters != null && datastoreCluster != null) {
            if (candidateDatastoreClusters.remove(datastoreCluster.getId())) {
              alerter.l7info(Options.prefixedBy(datastoreCluster), "vmware.services.discovery.ict.sparing10");
            }
          }
        }
      }
    }
    // remove networks
    if (nics != null && candidateNetworks != null) {
      // Each nic's network is taken off the plan without touching that network's datacenter.
      for (VirtualNic nic : nics) {
        Network network = nic.getNetwork();
        if (network != null) {
          if (candidateNetworks.remove(network.getId())) {
            alerter.l7info(Options.prefixedBy(network), "vmware.services.discovery.ict.sparing10");
          }
        }
      }
    }
  }

  /**
   * Spares a nic's network only if it was planned, then spares the network's datacenter with a
   * reason that names the network.
   */
  private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval) {
    // remove parent network
    Network network = nic.getNetwork();
    if (network != null) {
      Set<Long> networks = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);
      if (networks != null) {
        // Checking before removing means the log and parent sparing happen once per network; a
        // second nic on the same network finds it already gone.
        if (networks.contains(network.getId())) {
          networks.remove(network.getId());
          alerter.l7info(Options.prefixedBy(network), "vmware.services.discovery.ict.sparing3", nic.getName());
          String reason = Lang.get("vmware.services.discovery.ict.reason1", network.getName());
          spareParents(network, plannedForRemoval, reason);
        }
      }
    }
  }

  /**
   * Same pattern as spareParentNetwork, applied to the datastore that holds a disk.
   */
  private void spareParentStorage(VirtualDisk disk, Map<HasTypeId, Set<Long>> plannedForRemoval) {
    Datastore dst = disk.getDatastore();
    if (dst != null) {
      Set<Long> datastores = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);
      if (datastores != null) {
        if (datastores.contains(dst.getId())) {
          datastores.remove(dst.getId());
          alerter.l7info(Options.prefixedBy(dst), "vmware.services.discovery.ict.sparing3", disk.getName());
          String reason = Lang.get("vmware.services.discovery.ict.reason1", dst.getName());
          spareParents(dst, plannedForRemoval, reason);
        }
      }
    }
  }

  /**
   * Spares every network and datastore on the host, their datacenters, and the host's cluster,
   * then logs the host with sparing2. The removals are not gated on membership, so spareParents
   * runs for each network and datastore whether or not it was planned.
   */
  private void spareChildren(EsxHost host, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    List<Network> networks = host.getNetworks();
    List<Datastore> datastores = host.getDatastores();
    Cluster cluster = host.getCluster();
    Set<Long> candidateNetworks = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);
    Set<Long> candidateDatastores = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);
    Set<Long> candidateClusters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER);
    if (candidateNetworks != null) {
      for (Network network : networks) {
        candidateNetworks.remove(network.getId());
        spareParents(network, plannedForRemoval, reason);
      }
    }
    if (candidateDatastores != null) {
      for (Datastore dst : datastores) {
        candidateDatastores.remove(dst.getId());
        spareParents(dst, plannedForRemoval, reason);
      }
    }
    if (candidateClusters != null && cluster != null) {
      candidateClusters.remove(cluster.getId());
    }
    alerter.l7info(Options.prefixedBy(host), "vmware.services.discovery.ict.sparing2", reason);
  }

  /**
   * Spares the pool's host together with the host's children, and the pool's cluster; the pool
   * itself is left to the caller.
   */
  private void spareParents(ResourcePool pool, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    Cluster cluster = pool.getCluster();
    EsxHost esxHost = pool.getEsxHost();
    Set<Long> candidateClusters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER);
    Set<Long> candidateHosts = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);
    if (esxHost != null) {
      if (candidateHosts != null) {
        candidateHosts.remove(esxHost.getId());
      }
      spareChildren(esxHost, plannedForRemoval, reason);
    }
    if (candidateClusters != null && cluster != null) {
      candidateClusters.remove(cluster.getId());
    }
    alerter.l7info(Options.prefixedBy(pool), "vmware.services.discovery.ict.sparing6", reason);
  }

  /**
   * Spares only the network's datacenter, then logs the network.
   */
  private void spareParents(Network network, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    Datacenter datacenter = network.getDatacenter();
    Set<Long> candidateDatacenters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
    if (datacenter != null) {
      if (candidateDatacenters != null) {
        candidateDatacenters.remove(datacenter.getId());
      }
    }
    alerter.l7info(Options.prefixedBy(network), "vmware.services.discovery.ict.sparing7", reason);
  }

  /**
   * Spares only the datastore's datacenter, then logs the datastore.
   */
  private void spareParents(Datastore datastore, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    Datacenter datacenter = datastore.getDatacenter();
    Set<Long> candidateDatacenters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
    if (datacenter != null) {
      if (candidateDatacenters != null) {
        candidateDatacenters.remove(datacenter.getId());
      }
    }
    alerter.l7info(Options.prefixedBy(datastore), "vmware.services.discovery.ict.sparing8", reason);
  }

  /**
   * Climbs the parent folders, sparing each folder's parent and datacenter. Example: for folder C
   * under B under A, all in datacenter D, the call removes B, then A, from the folder set and D
   * from the datacenters. Logging happens after the recursion, so the order is A, then B, then C.
   */
  private void spareParents(Folder folder, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    Folder parentFolder = folder.getFolder();
    Datacenter datacenter = folder.getDatacenter();
    Set<Long> candidateDatacenters = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
    Set<Long> candidateFolders = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER);
    if (datacenter != null) {
      if (candidateDatacenters != null) {
        candidateDatacenters.remove(datacenter.getId());
      }
    }
    if (parentFolder != null) {
      if (candidateFolders != null) {
        candidateFolders.remove(parentFolder.getId());
      }
      spareParents(parentFolder, plannedForRemoval, reason);
    }
    alerter.l7info(Options.prefixedBy(folder), "vmware.services.discovery.ict.sparing9", reason);
  }

  /**
   * Unless the auto-remove setting is true (it defaults to false), spares every planned item that
   * a monitoring entry, alert template or report refers to, along with its chain.
   */
  @Override
  protected void removeReferencedByMonitoring(Map<HasTypeId, Set<Long>> plannedForRemoval) throws MonitoringServiceException {
    boolean autoRemoveNotFound = settingsService.getBooleanValue("system.monitoring.auto.remove.inaccessible.item", false);
    if (!autoRemoveNotFound) {
      // Iterates over a copy because removeFromList removes ids from the live sets. Ids already
      // spared through an earlier item are still checked, and removeFromList then finds them gone.
      Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);
      for (Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {
        Set<Long> idList = entry.getValue();
        if (idList != null && !idList.isEmpty()) {
          for (Long id : idList) {
            String monitoringVid = InventoryTypeService.toVid(entry.getKey(), id);
            try {
              // The three checks short-circuit, so the later services are not asked once one of
              // them matches.
              if (monitoringService.isMonitoringItem(monitoringVid, CommonConstants.HvType.VMWARE)
                  || alertTemplateService.isAlertTemplateItem(monitoringVid, CommonConstants.HvType.VMWARE)
                  || monitoringReportService.isReportItem(monitoringVid, CommonConstants.HvType.VMWARE)) {
                removeFromList(monitoringVid, plannedForRemoval, Lang.get("services.discovery.ict.reason3"));
              }
            } catch (Throwable t) {
              // A failure for one id is logged and the loop moves on, so that id stays planned
              // unless sparing had already begun before the failure.
              alerter.error(t);
            }
          }
        }
      }
    }
  }
}
