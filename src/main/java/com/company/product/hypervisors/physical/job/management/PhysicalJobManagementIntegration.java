/*
 * Validates and records the recovery targets of physical-machine jobs for the job management
 * layer, and leaves every other integration hook as an empty method. populateJobContainerTargets
 * acts only on flash boot and recovery jobs. It demands exactly four raw targets and checks each
 * non-blank one against the inventory type its VID resolves to. Only after all checks pass does it
 * append the four values to the caller's list. After construction the instance registers itself
 * with the job alerter.
 */
package com.company.product.hypervisors.physical.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PhysicalJobManagementIntegration implements JobManagementIntegration {

   @Autowired
   @Qualifier("AlerterJobs")
   private Alerter alerter;

   @PostConstruct
   private void init() {
      // Runs after injection, so alerter is already set when this instance is handed to
      // addListenersForInstance.
      alerter.addListenersForInstance(this);
   }

   /*
    * Job source targets for Physical: LUN,STORAGE,NETWORK,VM FOLDER
    */
   private static final int VALID_RECOVERY_TARGET_COUNT = 4;
   private static final int JS_LU_INDEX = 0;
   private static final int JS_STORAGE_INDEX = 1;
   private static final int JS_NETWORK_INDEX = 2;
   private static final int JS_VM_FOLDER_INDEX = 3;

   /**
    * Allowed types for the LU target are cluster, resource pool or ESX host; the sets hold type
    * names, which are compared with what InventoryTypeService.fromVid resolves.
    */
   private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(
         VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName(), VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.getTypeName(),
         VmwareConstants.TYPE.VMWARE_ESX.getTypeName());
   /**
    * Storage targets may be a datastore or a datastore cluster.
    */
   private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils
         .set(VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(),
               VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName());
   /**
    * A folder target must resolve to the VMware folder type.
    */
   private static final Set<String> VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY = CollectionUtils
         .set(VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName());

   @Override
   public void populateJobContainerTargets(
      Job.TYPE jobType, List<String> vidList, String[] rawTargets, boolean fromBackup, boolean toOriginalLocation) {
      // Other job types return at once, leaving vidList untouched and rawTargets unchecked.
      if ((jobType != Job.TYPE.FLASH_BOOT) && (jobType != Job.TYPE.RECOVERY_VMS) &&
         (jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE)) {
         return;
      }
      // A null array is reported as count 0; for example, three targets yield a message with 3 and
      // 4.
      if (rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT) {
         throw new FeatureNotSupportedException(
            Lang.get(
               "vmware.services.job.bad.job.source.target.count", rawTargets == null ? 0 : rawTargets.length,
               VALID_RECOVERY_TARGET_COUNT));
      }
      String targetNetVid = rawTargets[JS_NETWORK_INDEX];
      // The network target is checked first: blank, skip-adapter and special targets pass without
      // a type lookup, and any other VID must resolve to the VMware network type.
      if (StringUtils.isNotBlank(targetNetVid) && !NetworkUtils.isSkipNetworkAdapter(targetNetVid) &&
         !NetworkUtils.isSpecialTarget(targetNetVid) &&
         !VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetVid).getOne())) {
         throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
      }
      String targetLuVid = rawTargets[JS_LU_INDEX];
      String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
      String targetVmFolderVid = rawTargets[JS_VM_FOLDER_INDEX];

      // Blank LU, storage and folder targets are allowed and skip the type check.
      if ((StringUtils.isNotBlank(targetLuVid) && !VALID_TARGET_LU_REPLICATION_RECOVERY
         .contains(InventoryTypeService.fromVid(targetLuVid).getOne()))) {
         throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.lu"));
      }
      if ((StringUtils.isNotBlank(targetStorageVid) && !VALID_TARGET_STORAGE_REPLICATION_RECOVERY
         .contains(InventoryTypeService.fromVid(targetStorageVid).getOne()))) {
         throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.storage"));
      }
      if (StringUtils.isNotBlank(targetVmFolderVid) && !VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY
         .contains(InventoryTypeService.fromVid(targetVmFolderVid).getOne())) {
         throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.vm.folder"));
      }
      // Reached only when every check passed, so a rejected request adds nothing; values are
      // appended in raw order LU, storage, network, folder, and vidList must be mutable.
      vidList.add(targetLuVid);
      vidList.add(targetStorageVid);
      vidList.add(targetNetVid);
      // Only a null folder becomes an empty string; a null LU, storage or network entry is
      // appended as null.
      vidList.add(targetVmFolderVid == null ? "" : targetVmFolderVid);
   }

   /**
    * This and the remaining hooks do nothing for physical machines.
    */
   @Override
   public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {}

   @Override
   public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {}

   @Override
   public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {}

   @Override
   public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {}

   @Override
   public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {}

   @Override
   public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {}

   @Override
   public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {}
}
