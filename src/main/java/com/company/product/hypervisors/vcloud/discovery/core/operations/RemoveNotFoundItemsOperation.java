/*
 * Removes vCloud inventory entities whose ids have been marked for removal, grouped by inventory
 * type. run looks up each type in a fixed order: virtual machines, vApps, vApp networks, virtual
 * datacenters, datacenter networks, storage profiles, organizations, then virtual centers. So
 * children are handled before their parents. Each type has a private remover. It resolves every id
 * to an entity, skips ids that resolve to nothing, logs an info alert naming the entity and then
 * calls the matching service. A failure on one entity is logged and the loop moves on to the next.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.StorageProfileService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("VcloudRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation {

   /**
    * Turns a class and an id into the stored entity; every remover uses it to load its targets.
    */
   @Autowired
   private GenericResolver gr;
   /**
    * Reports both the info alert before each removal and any failure that a removal throws.
    */
   @Autowired
   @Qualifier("AlerterIct")
   private Alerter alerter;
   @Autowired
   private VirtualCenterService virtualCenterService;
   @Autowired
   private OrganizationService organizationService;
   @Autowired
   private VirtualDatacenterService virtualDatacenterService;
   @Autowired
   private VappService vappService;
   @Autowired
   private VirtualMachineService virtualMachineService;
   @Autowired
   private StorageProfileService storageProfileService;

   /**
    * Keys are type constants and values are entity ids. A type absent from the map or mapped to an
    * empty set is skipped, so an empty map does nothing.
    */
   public void run(Map<HasTypeId, Set<Long>> plannedForRemoval) throws VcloudDiscoveryServiceException {
      try {
         // Virtual machines are handled first, before the vApps and datacenters that contain them.
         Set<Long> idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VM);
         if (idList != null && !idList.isEmpty()) {
            removeVirtualMachines(idList);
         }
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VAPP);
         if (idList != null && !idList.isEmpty()) {
            removeVapps(idList);
         }
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK);
         if (idList != null && !idList.isEmpty()) {
            removeVappNetworks(idList);
         }
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VDC);
         if (idList != null && !idList.isEmpty()) {
            removeVirtualDatacenters(idList);
         }
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VDC_NETWORK);
         if (idList != null && !idList.isEmpty()) {
            removeVdcNetworks(idList);
         }
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE);
         if (idList != null && !idList.isEmpty()) {
            removeVdcStorageProfiles(idList);
         }
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_ORG);
         if (idList != null && !idList.isEmpty()) {
            removeOrganizations(idList);
         }
         // Virtual centers come last, after organizations and everything beneath them.
         idList = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VC);
         if (idList != null && !idList.isEmpty()) {
            removeVirtualCenters(idList);
         }
      }
      catch (Throwable t) {
         // Only failures outside the per-entity try blocks reach this catch, such as a resolver
         // lookup that throws. Such a failure stops all remaining ids and types.
         throw new VcloudDiscoveryServiceException(t);
      }
   }

   private void removeVirtualCenters(Set<Long> idList) {
      // Declared once and reassigned on each pass of the loop.
      VirtualCenter target;
      for (Long id : idList) {
         // The lookup sits outside the try, so an exception here leaves the loop and aborts the
         // whole run, unlike a failed removal.
         target = gr.get(VirtualCenter.class, id);
         // An id with no stored entity is skipped without any alert.
         if (target == null) {
            continue;
         }
         try {
            // The alert is prefixed by the entity itself and takes its inventory id as the single
            // message argument.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            virtualCenterService.remove(target, true);
         }
         catch (Throwable t) {
            // The error is not rethrown, so run can return normally even when every removal here
            // failed.
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeVapps(Set<Long> idList) {
      Vapp target;
      for (Long id : idList) {
         // The vApp loop follows the same shape: resolve, skip null, alert, remove, and log any
         // failure.
         target = gr.get(Vapp.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            vappService.remove(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeVirtualDatacenters(Set<Long> idList) {
      VirtualDatacenter target;
      for (Long id : idList) {
         // Datacenters are resolved by id the same way; a missing one is skipped silently.
         target = gr.get(VirtualDatacenter.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            virtualDatacenterService.remove(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeOrganizations(Set<Long> idList) {
      Organization target;
      for (Long id : idList) {
         // Organizations are removed only after the vApps, datacenters and networks in the map
         // have been handled.
         target = gr.get(Organization.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            organizationService.remove(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeVirtualMachines(Set<Long> idList) {
      VirtualMachine target;
      for (Long id : idList) {
         // Virtual machines are resolved as the vCloud VirtualMachine model class.
         target = gr.get(VirtualMachine.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            virtualMachineService.remove(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeVappNetworks(Set<Long> idList) {
      VappNetwork target;
      for (Long id : idList) {
         target = gr.get(VappNetwork.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            // vApp networks have no service of their own here; the vApp service removes them.
            vappService.removeVappNetwork(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeVdcNetworks(Set<Long> idList) {
      VdcNetwork target;
      for (Long id : idList) {
         target = gr.get(VdcNetwork.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            // Datacenter networks are removed through the virtual datacenter service.
            virtualDatacenterService.removeVdcNetwork(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }

   private void removeVdcStorageProfiles(Set<Long> idList) {
      VdcStorageProfile target;
      for (Long id : idList) {
         target = gr.get(VdcStorageProfile.class, id);
         if (target == null) {
            continue;
         }
         try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "vcloud.services.discovery.ict.remove",
                  new Object[]{InventoryTypeService.toVid(target)});
            // Storage profiles go through their own service, which no other remover in this class
            // uses.
            storageProfileService.removeVdcStorageProfile(target, true);
         }
         catch (Throwable t) {
            alerter.error(t);  // carry on removing
         }
      }
   }
}
