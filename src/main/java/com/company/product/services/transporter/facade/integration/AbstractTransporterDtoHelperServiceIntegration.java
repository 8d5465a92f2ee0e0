/*
 * Builds the full transporter host DTO in two passes. createAndFillConcreteInfo creates the DTO
 * and adds Hyper-V, physical machine and Oracle RMAN deployment details. fillGenericInfo then
 * copies the common fields, runtime capabilities, alert, lock state, repository and discovery
 * usage, tenant count and current load. Subclasses can override the protected concrete step to
 * supply their own DTO and still get the shared fields. A single conversion calls the lock, backup
 * repository, hypervisor discovery and transporter services.
 */
package com.company.product.services.transporter.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared base for the conversion; its empty Generic subclass is the Spring component that uses it
 * unchanged.
 */
public class AbstractTransporterDtoHelperServiceIntegration
      implements TransporterDtoHelperServiceIntegration {

   @Autowired private LockService lockService;
   @Autowired private BackupRepositoryService backupRepositoryService;
   @Autowired private TransporterService transporterService;

   @Autowired protected GenericResolver gr;

   @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
   @Autowired private DtoHelperService dtoHelperService;

   @Override
   public TransporterHostDto toDto(TransporterHost th) throws Exception {
      // Order matters here: the concrete step creates the DTO instance, and fillGenericInfo only
      // fills one that already exists.
      TransporterHostDto dto = createAndFillConcreteInfo(th);
      fillGenericInfo(th, dto);
      return dto;
   }

   protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th)
         throws Exception {
      TransporterHostDto dto = new TransporterHostDto();
      
      HypervDeploymentInfo hypervDeploymentInfo = th.getHypervDeploymentInfo();
      // A deployment info whose host list is empty is treated like no info at all. The three
      // deployment blocks are independent, so a host carrying several kinds gets each of them.
      if (hypervDeploymentInfo != null && CollectionUtils.isNotEmpty(hypervDeploymentInfo.getHypervHosts())) {
         // Set Hyper-V deployment info if present
         HypervDeploymentInfoDto hypervDeploymentInfoDto = new HypervDeploymentInfoDto();
         // Only the first Hyper-V host is used
         List<HypervHost> hypervHosts = hypervDeploymentInfo.getHypervHosts();
         hypervDeploymentInfoDto
         .setHypervHostname(hypervHosts.get(0).getName())
         .setHypervHostVid(InventoryTypeService.toVid(hypervHosts.get(0)));
         dto.setHypervDeploymentInfo(hypervDeploymentInfoDto);
      }
      
      PhysicalDeploymentInfo physicalDeploymentInfo = th.getPhysicalDeploymentInfo();
      // The physical machine must be non-null as well, or no physical info is set.
      if (physicalDeploymentInfo != null && physicalDeploymentInfo.getPhysicalMachine() != null) {
         // Set physical machine deployment info if present
         PhysicalDeploymentInfoDto physicalDeploymentInfoDto = new PhysicalDeploymentInfoDto();
         physicalDeploymentInfoDto
         .setPhysicalMachineName(physicalDeploymentInfo.getPhysicalMachine().getName())
         .setPhysicalMachineVid(InventoryTypeService.toVid(physicalDeploymentInfo.getPhysicalMachine()));
         dto.setPhysicalDeploymentInfo(physicalDeploymentInfoDto);
      }
      
      OracleRmanDeploymentInfo oracleRmanDeploymentInfo = th.getOracleRmanDeploymentInfo();
      // An empty discovery item list is treated like having no Oracle RMAN info.
      if (oracleRmanDeploymentInfo != null && CollectionUtils.isNotEmpty(oracleRmanDeploymentInfo.getDiscoveryItems())) {
         // Set Oracle RMAN deployment info if present
         OracleRmanDeploymentInfoDto oracleRmanDeploymentInfoDto = new OracleRmanDeploymentInfoDto();
         // Only the first Oracle RMAN target database is used
         oracleRmanDeploymentInfoDto
         .setOracleRmanDatabaseName(oracleRmanDeploymentInfo.getDiscoveryItems().get(0).getName());
         dto.setOracleRmanDeploymentInfo(oracleRmanDeploymentInfoDto);
      }
      
      return dto;
   }

   private void fillGenericInfo(TransporterHost th, TransporterHostDto dto)
         throws RepositoryServiceException, HypervisorDiscoveryServiceException {
      // Several values in this chain are derived. The debug-logging expiry flag comes from
      // transporterService given the disable date. wasEdited mirrors the pending change and
      // wasDeployed mirrors the pending deploy. wasDiscoveredOnce is true only when neither a
      // create nor a deploy is pending; for example, create not pending and deploy pending gives
      // false. A null proxy flag becomes false. With no pool, the pool name is "" and the pool id
      // is null. The state info and its change status are called on directly, so both are expected
      // to be non-null.
      dto.setId(th.getId())
         .setVid(InventoryTypeService.toVid(th))
         .setMasterTenantVid(th.getMasterTenantVid())
         .setName(th.getName())
         .setType(DtoHelperService.convertTo(
               TransporterHostDto.TYPE.class, th.getType()))
         .setLoggingLevel(DtoHelperService.convertTo(
               TransporterHostDto.LOGGING_LEVEL.class, th.getLoggingLevel()))
         .setDisableDebugLoggingDate(th.getDisableDebugLoggingDate())
         .setExpiredDebugLoggingDate(transporterService.isExpiredDebugLogging(th.getDisableDebugLoggingDate()))
         .setLocal(th.getLocal()).setHost(th.getHost())
         .setPort(th.getPort())
         .setDataPortRangeStart(th.getDataPortRangeStart())
         .setDataPortRangeEnd(th.getDataPortRangeEnd())
         .setLoadFactor(th.getLoadFactor())
         .setAdditionalLoadFactor(th.getAdditionalLoadFactor())
         .setDescription(th.getDescription())
         .setPreventModification(th.getPreventModification())
         .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()))
         .setStatus(DtoHelperService.convertTo(TransporterHostDto.STATUS.class,
               th.getStateInfo().getStatus()))
         .setChangeStatus(
               DtoHelperService.convertTo(TransporterHostDto.CHANGE_STATUS.class,
                     th.getStateInfo().getChangeStatus()))
         .setOutOfDate(th.isOutdated())
         .setWasEdited(th.getStateInfo().getChangeStatus().changeIsPending())
         .setWasDiscoveredOnce(
               !th.getStateInfo().getChangeStatus().createIsPending()
                     && !th.getStateInfo().getChangeStatus()
                           .deployIsPending())
         .setWasDeployed(th.getStateInfo().getChangeStatus().deployIsPending())
         .setWasAutoPoweredOff(th.getStateInfo().getWasAutoPoweredOff())
         .setProgress(th.getStateInfo().getProgress())
         .setProxyTransporter(
               (th.getIsProxyTransporter() != null)
                     ? th.getIsProxyTransporter()
                     : false)
         .setTransporterPoolName(th.getTransporterPool() == null ? ""
               : th.getTransporterPool().getName())
         .setTransporterPoolId(th.getTransporterPool() == null
             ? null : th.getTransporterPool().getId())
         .setAllowVmwarevSphereCapability(th.getAllowVmwarevSphereCapability())
         .setAllowRepositoryManagementCapability(th.getAllowRepositoryManagementCapability())
         .setVmVid(th.getVmVid())
         .setCredentialVid(th.getCredentialVid());

      RuntimeInfo runtimeInfo = th.getRuntimeInfo();
      // Without runtime info, the version, certificate details and every support flag stay unset
      // on the DTO.
      if (runtimeInfo != null) {
         dto.setVersion(runtimeInfo.getVersion())
            .setFingerprint(runtimeInfo.getFingerprint())
            .setCertificate(DtoHelperService.convertTo(
                  TransporterHostDto.CERTIFICATE_STATUS.class,
                  runtimeInfo.getCertificate()))
            .setNotBefore(runtimeInfo.getNotBefore())
            .setNotAfter(runtimeInfo.getNotAfter())
            .setOs(runtimeInfo.getOs())
            .setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
            .setMsHypervSupport(runtimeInfo.isMsHypervSupport())
            .setNutanixSupport(runtimeInfo.isNutanixSupport())
            .setAwsEc2Support(runtimeInfo.isAwsEc2Support())
            .setRepositoryManagementSupport(
                  runtimeInfo.isRepositoryManagementSupport())
            .setCifsShareSupport(runtimeInfo.isCifsShareSupport())
            .setNfsShareSupport(runtimeInfo.isNfsShareSupport())
            .setAwsS3Support(runtimeInfo.isAwsS3Support())
            .setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
            .setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
            .setWindowsGuestsRecoverySupport(
                  runtimeInfo.isWindowsGuestsRecoverySupport())
            .setLinuxGuestsRecoverySupport(
                  runtimeInfo.isLinuxGuestsRecoverySupport())
            .setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
            .setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
            .setOlrSupport(runtimeInfo.isOlrSupport())
            .setAzureBlobSupport(runtimeInfo.isAzureBlobSupport())
            .setPreSharedKey(runtimeInfo.getKey())
            .setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
            .setFreeBsd(runtimeInfo.isFreeBsd())
            .setExecuteCommandSupport(runtimeInfo.isExecuteCommandSupport());
      }

      Alert alert = th.getStateInfo().getAlert();
      // The alert code, title and description are copied only when the state info carries an
      // alert.
      if (alert != null) {
         dto.setAlertErrorCode(alert.getErrorCode())
            .setAlertTitle(th.getStateInfo().getAlert().getTitle()).setAlertDescription(th
                  .getStateInfo().getAlert().getDescription());
      }
      // Shared and exclusive lock flags come from the lock service's current status for this host,
      // and dtoHelperService turns that status into the DTO's lock reasons.
      LockedStatus lockedStatus = lockService.getLockedStatus(th);
      lockedStatus.getLockReasons();
      dto.setLockedShared(lockedStatus.isShared())
         .setLockedExclusive(lockedStatus.isExclusive())
         .setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

      // The count is taken once and reused for the has-repositories flag and the proxy repository
      // limit below.
      final int assignedRepositoryCount = backupRepositoryService
            .getAssignedRepositoryCount(th);

      dto.setHasAssignedBackupRepositories(assignedRepositoryCount > 0);
      // Discovery items reached through this proxy and items using this transporter are checked by
      // separate calls, and each flag is true when its count or list size is above zero.
      dto.setHasAssignedDiscoveryItems(
            hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporterCount(th) > 0);
      dto.setHasAssignedNasDiscoveryItems(
            hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th).size() > 0);

      // The tenant count is filled only when master tenant support is enabled and the caller is
      // the master tenant; otherwise it stays unset.
      if (MultitenancyInfoService.isMasterTenantEnabled() && MultitenancyInfoService.isMasterTenant()) {
         dto.setTenantCount(th.getTenants().size());
      }

      // Only proxy transporters get this flag, so it stays unset for other hosts. With 9 assigned
      // repositories it is false, and with 10 or more it is true.
      if (Boolean.TRUE.equals(th.getIsProxyTransporter())) {
         boolean isMaxRepository = assignedRepositoryCount >= 10;
         dto.setIsMaxRepository(isMaxRepository);
      }
      
      // Load stats are fetched here with one call per converted host, unlike the batched call the
      // short DTO list uses.
      TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
      dto.setCurrentTotalLoad(response.getCurrentLoad());
   }
}
