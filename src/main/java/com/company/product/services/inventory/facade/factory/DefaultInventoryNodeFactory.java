/*
 * Turns domain entities (tenants, jobs and job objects, AD domains and groups, users, transporter
 * hosts, repositories, tape devices, backup objects, savepoints, disks, NICs, credentials,
 * certificates, containers and scan servers) into inventory node DTOs, with one overloaded create
 * per entity type. Each overload sets the identifier, a vid from InventoryTypeService, a name, and
 * accessible and disabled flags by rules specific to that type. Some builders call other
 * overloads: job objects build their child job object nodes, backup objects and savepoints recurse
 * into their children, and savepoint extended info builds disk and NIC nodes. Failing service
 * lookups are reported through alerter and leave defaults such as null or false, so a node is
 * still returned. Only the backup object and savepoint overloads read fillInExtendedInfo.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDeploymentInfoDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.inventory.model.AdDomainNodeDto;
import com.company.product.api.services.inventory.model.AdGroupNodeDto;
import com.company.product.api.services.inventory.model.BackupObjectExtendedNodeInfo;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.BackupRepositoryNodeDto;
import com.company.product.api.services.inventory.model.CertificateNodeDto;
import com.company.product.api.services.inventory.model.ChildJobObjectNodeDto;
import com.company.product.api.services.inventory.model.CredentialNodeDto;
import com.company.product.api.services.inventory.model.GroupNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.JobNodeDto;
import com.company.product.api.services.inventory.model.JobObjectNodeDto;
import com.company.product.api.services.inventory.model.SavepointDiskNode;
import com.company.product.api.services.inventory.model.SavepointExtendedNodeInfo;
import com.company.product.api.services.inventory.model.SavepointNicNode;
import com.company.product.api.services.inventory.model.SavepointNode;
import com.company.product.api.services.inventory.model.ScanServerNodeDto;
import com.company.product.api.services.inventory.model.TapeCartridgeNodeDto;
import com.company.product.api.services.inventory.model.TapeLibraryNodeDto;
import com.company.product.api.services.inventory.model.TapeLocationNodeDto;
import com.company.product.api.services.inventory.model.TapeMediaPoolNodeDto;
import com.company.product.api.services.inventory.model.TapeStandaloneDriveNodeDto;
import com.company.product.api.services.inventory.model.TenantNodeDto;
import com.company.product.api.services.inventory.model.TransporterHostNodeDto;
import com.company.product.api.services.inventory.model.UserNodeDto;
import com.company.product.api.services.inventory.model.VirtualContainerNodeDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Resolves a job object's target vid to a node; only the first element of the returned array
     * is used.
     */
    @Autowired
    InventoryNodeService inventoryNodeService;

    /**
     * Supplies storage vid, parent-disabled state, immutability, child lookups and savepoint lists
     * for backup objects and savepoints.
     */
    @Autowired
    BackupObjectService backupObjectService;

    /**
     * Read only by the job overload to derive the locked flag and lock reasons.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Used for job retention and replication flags and for the savepoint metadata that names a
     * backup object's job.
     */
    @Autowired
    private JobService jobService;

    /**
     * Counts job objects, reattaches repositories, loads backup objects by id and resolves source
     * vids through InventoryUtils.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Read only by the scan server overload to check the malware detection license.
     */
    @Autowired
    private LicensingService licensingService;

    @Override
    protected InventoryNode create(Tenant tenant, boolean fillInExtendedInfo)
    {
        // Accessible mirrors the tenant's enabled state and disabled is its negation, so an
        // enabled tenant gives accessible=true and disabled=false; getStateInfo() is dereferenced
        // without a check, so it must be set.
        return new TenantNodeDto()
                .setIdentifier(tenant.getId()).setVid(InventoryTypeService.toVid(tenant))
                .setName(tenant.getName()).setAccessible(tenant.getStateInfo().getEnabled())
                .setDisabled(!tenant.getStateInfo().getEnabled());
    }

    @Override
    protected InventoryNode create(TenantDraft tenantDraft, boolean fillInExtendedInfo)
    {
        // A draft is reported as inaccessible and disabled regardless of its contents.
        return new TenantNodeDto()
                .setIdentifier(tenantDraft.getId()).setVid(InventoryTypeService.toVid(tenantDraft))
                .setName(tenantDraft.getName()).setAccessible(false).setDisabled(true);
    }

    @Override
    protected InventoryNode create(Job job, boolean fillInExtendedInfo)
    {
        // The same locked status feeds both the locked flag and the lock reasons below, so the two
        // always agree.
        LockedStatus lockedStatus = lockService.getLockedStatus(job);
        // Either kind of lock counts: a job held only under a shared lock is still reported as
        // locked.
        boolean isLocked = lockedStatus.isExclusive() || lockedStatus.isShared();
        // Both flags default to false; if the first jobService call throws, the second is skipped
        // and stays false, the error is reported and the node is still built.
        boolean isReplicationFromBackup = false, notHasLastRunSavepointRetentionSettingInfo = false;
        boolean hasChangedSavepointRetentionSettingSinceLastRun = job.getHasChangedSavepointRetentionSettingSinceLastRun();
        try {
            notHasLastRunSavepointRetentionSettingInfo = !jobService.hasLastRunSavepointRetentionSettingInfo(job);
            isReplicationFromBackup = jobService.isReplicationFromBackup(job);
        } catch (JobServiceException e) {
            alerter.error(e);
        }
        // Maps the job's storage type enum onto the API enum of the same purpose.
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class,
                job.getTargetStorageType());

        // Counts JobObject rows whose job property is this job; the node only receives whether the
        // count is above zero, so a job with 3 objects and one with 1 look the same.
        int jobObjectCount  = gr.getInstanceCount(JobObject.class, null, "job", job);
        Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

        // Constructor arguments are positional booleans, so their order must match JobNodeDto; the
        // running flag is the status compared with RUNNING, and disabled is the negation of
        // enabledForProcessing while accessible is always true.
        return new JobNodeDto(job.getStatus().toString(),
                jobObjectCount > 0, isLocked, lockReasons,
                targetStorageType, isReplicationFromBackup, Job.STATUS.RUNNING == job.getStatus(),
                hasChangedSavepointRetentionSettingSinceLastRun, notHasLastRunSavepointRetentionSettingInfo,
                job.getLicensed())
                .setIdentifier(job.getId())
                .setVid(InventoryTypeService.toVid(job)).setName(job.getName())
                .setHvType(job.getHvType().toString())
                .setSubType(InventoryTypeService.getSubType(job))
                .setAccessible(true)
                .setDisabled(!job.getEnabledForProcessing());
    }

    @Override
    protected InventoryNode create(ADDomain adDomain, boolean fillInExtendedInfo)
    {
        // Accessible is always true; the disabled flag comes straight from the domain.
        return new AdDomainNodeDto()
                .setIdentifier(adDomain.getId()).setVid(InventoryTypeService.toVid(adDomain))
                .setName(adDomain.getName()).setAccessible(true).setDisabled(adDomain.isDisabled());
    }

    @Override
    protected InventoryNode create(ADGroup adGroup, boolean fillInExtendedInfo)
    {
        AdGroupNodeDto dto = new AdGroupNodeDto();
        // A group counts as disabled once a role is assigned to it, so a group with a role gives
        // disabled=true while accessible stays true.
        dto
            .setIdentifier(adGroup.getId()).setVid(InventoryTypeService.toVid(adGroup))
            .setName(adGroup.getName()).setAccessible(true).setDisabled(adGroup.getRole() != null);

        // The parent domain's state is carried separately as disabledByParent, so a group without
        // a role in a disabled domain has disabled=false and disabledByParent=true; getAdDomain()
        // must be non-null.
        dto.setDisabledByParent(adGroup.getAdDomain().isDisabled());
        return dto;
    }

    @Override
    protected InventoryNode create(User user, boolean fillInExtendedInfo)
    {
        // Same rule as AD groups: a user is disabled when a role is assigned; the full name is
        // used as the node name.
        return new UserNodeDto()
                .setIdentifier(user.getId()).setVid(InventoryTypeService.toVid(user))
                .setName(user.getFullName()).setAccessible(true).setDisabled(user.getRole() != null);
    }

    @Override
    protected InventoryNode create(JobObject jobObject, boolean fillInExtendedInfo)
    {
        // A null target vid means no replication target; it later also sets replicable to false.
        String targetVid = jobObject.getTargetVid();
        InventoryNode targetNode = null;

        // Stays null when there are no children, so setChildren below is skipped and the node
        // keeps its default children value.
        List<InventoryNode> childJobObjectNodeDtos = null;
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class,
                jobObject.getJob().getTargetStorageType());

        // Both a null and an empty children collection count as having no children.
        if (jobObject.getChildren() != null && jobObject.getChildren().size() > 0) {
            childJobObjectNodeDtos = new ArrayList<>();

            for (ChildJobObject childJobObject : jobObject.getChildren()) {
                // Child nodes are always built without extended info, whatever this call was
                // given.
                childJobObjectNodeDtos.add(create(childJobObject, false));
            }
        }

        if (targetVid != null) {
            try {
                // The target is fetched without extended info; if the collector throws, targetNode
                // stays null, which later makes the node accessible.
                targetNode = inventoryNodeService.get(false, targetVid)[0];
            } catch (InventoryCollectorException e) {
                alerter.error(e);
            }
        }

        // The target node and storage type are fixed at construction; the remaining properties are
        // set through the chain below.
        JobObjectNodeDto node = new JobObjectNodeDto(targetNode, targetStorageType);

        if (childJobObjectNodeDtos != null) {
            node.setChildren(childJobObjectNodeDtos);
        }

        // the template flag is taken from the source object
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, jobObject.getSourceVid());

        boolean isTemplate = false;
        // The template flag is read from whichever of the two source types matched.
        if (sourceItem instanceof VirtualMachine) {
            isTemplate = ((VirtualMachine)sourceItem).getVmTemplate();
        } else if (sourceItem instanceof BackupObject) {
            isTemplate = ((BackupObject)sourceItem).isVmTemplate();
        }
        // if source obj is not VM or BO (for example Physical or Logical machine)
        // isTemplate always will be false

        boolean accessible = targetNode == null || ((InventoryNodeImpl)targetNode).isAccessible();
        // Accessible is true when there is no target node, including when the lookup failed, or
        // when the target is itself accessible; replicable only means a target vid was set, and
        // hvType comes from the source vid's type info.
        return node
                .setVmTemplate(isTemplate)
                .setSourceVid(jobObject.getSourceVid())
                .setIdentifier(jobObject.getId())
                .setVid(InventoryTypeService.toVid(jobObject)).setName(jobObject.getName())
                .setSubType(InventoryTypeService.getSubType(jobObject))
                .setAccessible(accessible).setReplicable(targetVid != null)
                .setHvType(InventoryTypeService.getTypeInfoFromVid(jobObject.getSourceVid()).getHvType().toString());
    }

    @Override
    protected InventoryNode create(ChildJobObject childJobObject, boolean fillInExtendedInfo)
    {
        // Follows the same steps as the job object overload but builds no children and no template
        // flag.
        String targetVid = childJobObject.getTargetVid();
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class,
                childJobObject.getJob().getTargetStorageType());
        InventoryNode targetNode = null;

        if (targetVid != null) {
            try {
                // Same lookup as for job objects: first result, no extended info, null when the
                // collector throws.
                targetNode = inventoryNodeService.get(false, targetVid)[0];
            } catch (InventoryCollectorException e) {
                alerter.error(e);
            }
        }

        ChildJobObjectNodeDto node = new ChildJobObjectNodeDto(targetNode, targetStorageType);
        // Same rule as job objects: a null target, for example after a failed lookup, gives
        // accessible=true.
        boolean accessible = targetNode == null || ((InventoryNodeImpl)targetNode).isAccessible();
        // hvType is derived from the source vid, so the source vid must resolve to known type
        // info.
        return node
                .setSourceVid(childJobObject.getSourceVid())
                .setIdentifier(childJobObject.getId())
                .setVid(InventoryTypeService.toVid(childJobObject)).setName(childJobObject.getName())
                .setSubType(InventoryTypeService.getSubType(childJobObject))
                .setAccessible(accessible).setReplicable(targetVid != null)
                .setHvType(InventoryTypeService.getTypeInfoFromVid(childJobObject.getSourceVid()).getHvType().toString());
    }

    @Override
    protected InventoryNode create(Group group, boolean fillInExtendedInfo)
    {
        // Groups are always accessible and never disabled.
        return new GroupNodeDto()
                .setIdentifier(group.getId()).setVid(InventoryTypeService.toVid(group))
                .setName(group.getName()).setAccessible(true).setDisabled(false);
    }

    @Override
    protected InventoryNode create(TransporterHost th, boolean fillInExtendedInfo) {
        TransporterHostNodeDto transporterHostNodeDto = new TransporterHostNodeDto();

        // Deployment info is attached only for AWS and NUTANIX hosts; other types get neither.
        if (TransporterHost.TYPE.AWS.equals(th.getType())) {
            transporterHostNodeDto.setAwsDeploymentInfo(createAwsDeploymentInfoDto(th));
        } else if(TransporterHost.TYPE.NUTANIX.equals(th.getType())) {
            transporterHostNodeDto.setNutanixDeploymentInfo(createNutanixDeploymentInfoDto(th));
        }

        // Capabilities, proxy flag and type name are set for every host type.
        transporterHostNodeDto.setCapabilities(dtoHelperService.getTransporterCapsMap(th));
        transporterHostNodeDto.setIsProxyTransporter(th.getIsProxyTransporter());
        transporterHostNodeDto.setTypeTransporter(th.getType().name());

        List<ApiConstants.HvType> supportedHvTypes = DtoHelperService.convertTo(
                ApiConstants.HvType.class, th.getSupportedHvTypes());

        // Any exception while reading VMware placement, including a null dereference, is caught
        // and logged with its message, so the node is still returned without host or cluster vids.
        try {
            // Host and cluster vids are filled only when the host supports the journal service and
            // has VMware deployment info.
            if (th.getRuntimeInfo().isJournalServiceSupport() && th.getVmwareDeploymentInfo() != null)
            {
                VmwareDeploymentInfo vmwareDeploymentInfo = th.getVmwareDeploymentInfo();
                // Both the VM and its ESX host must be present before any vid is set.
                if (vmwareDeploymentInfo.getVm() != null && vmwareDeploymentInfo.getVm().getHost() != null ) {
                    EsxHost esxHost = vmwareDeploymentInfo.getVm().getHost();
                    transporterHostNodeDto.setHostVid(InventoryTypeService.toVid(esxHost));
                    // The cluster is optional: a standalone ESX host yields a host vid but no
                    // cluster vid.
                    if (esxHost.getCluster() != null) {
                        transporterHostNodeDto.setClusterVid(InventoryTypeService.toVid(esxHost.getCluster()));
                    }
                }
            }
        } catch (Exception e) {
            alerter.error("Transporter set hostVid - clusterVid: " + e.getMessage());
        }

        // Accessible and disabled are complementary, both taken from th.isAccessible().
        return transporterHostNodeDto.setIsLocal(th.getLocal()).setSupportedHvTypes(supportedHvTypes)
                                     .setIdentifier(th.getId()).setVid(InventoryTypeService.toVid(th))
                                     .setName(th.getName()).setAccessible(th.isAccessible())
                                     .setDisabled(!th.isAccessible());
    }

    /**
     * A host without Nutanix deployment info still gets a DTO whose cluster vid is null.
     */
    private NutanixDeploymentInfoDto createNutanixDeploymentInfoDto(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        return new NutanixDeploymentInfoDto()
                .setClusterVid(
                    deploymentInfo == null ? null : InventoryTypeService.toVid(deploymentInfo.getCluster())
                );
    }

    /**
     * Walks deployment info, EC2 instance and region, stopping at the first null, so a missing
     * link at any level yields a null region vid.
     */
    private AwsDeploymentInfoDto createAwsDeploymentInfoDto(TransporterHost th) {
        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
        Ec2Instance ec2Instance = deploymentInfo == null ? null : deploymentInfo.getEc2Instance();
        Region region = ec2Instance == null ? null : ec2Instance.getRegion();
        // isWindowsPlatform is null only when there is no deployment info; a missing instance or
        // region does not affect it.
        return new AwsDeploymentInfoDto()
                .setRegionVid(
                    region == null ? null : InventoryTypeService.toVid(region)
                )
                .setIsWindowsPlatform(deploymentInfo == null ? null : deploymentInfo.getIsWindowsPlatform());
    }

    @Override
    protected InventoryNode create(BackupRepository br, boolean fillInExtendedInfo)
    {
        // Backup count falls back to 0 when stats are absent; disabled is set when the repository
        // is inaccessible or unlicensed, so an accessible but unlicensed one gives accessible=true
        // and disabled=true.
        return new BackupRepositoryNodeDto(br.getFreeSpace(), br.getCapacity(),
                br.getStats() == null ? 0L : br.getStats().getBackupCount().longValue(),
                InventoryTypeService.toVid(br.getTransporterHost()),
                DtoHelperService.convertTo(BackupRepositoryDto.DATA_STORAGE_TYPE.class, br.getDataStorageType()),
                br.getStateInfo().getAttached(), br.getState().toString(),
                DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getType()), br.getMasterTenantVid(),
                br.isImmutableObjectLockSupported(), br.getEncryption())
                .setIdentifier(br.getId()).setVid(InventoryTypeService.toVid(br))
                .setName(br.getName()).setAccessible(br.isAccessible())
                .setDisabled(!br.isAccessible() || !br.getStateInfo().getLicensed());
    }

    @Override
    protected InventoryNode create(TapeDrive drive, boolean fillInExtendedInfo) {
        // Accessible follows the online state while disabled follows accessibility, so an online
        // but inaccessible drive gives accessible=true and disabled=true; the numeric argument is
        // fixed at 0L.
        return new TapeStandaloneDriveNodeDto(InventoryTypeService.toVid(drive.getAssignedTransporter()), 0L)
                .setIdentifier(drive.getId()).setVid(InventoryTypeService.toVid(drive))
                .setName(drive.getName()).setAccessible(drive.isOnline()).setDisabled(!drive.isAccessible());
    }

    @Override
    protected InventoryNode create(TapeLibrary tapeLibrary, boolean fillInExtendedInfo) {
        // Same rules as the standalone drive: accessible from online, disabled from accessibility,
        // numeric argument 0L.
        return new TapeLibraryNodeDto(InventoryTypeService.toVid(tapeLibrary.getAssignedTransporter()), 0L)
                .setIdentifier(tapeLibrary.getId()).setVid(InventoryTypeService.toVid(tapeLibrary))
                .setName(tapeLibrary.getName()).setAccessible(tapeLibrary.isOnline())
                .setDisabled(!tapeLibrary.isAccessible());
    }

    @Override
    protected InventoryNode create(TapeLocation tapeLocation, boolean fillInExtendedInfo) {
        // Locations are always accessible and enabled, with the numeric argument fixed at 0L.
        return new TapeLocationNodeDto(0L)
                .setIdentifier(tapeLocation.getId()).setVid(InventoryTypeService.toVid(tapeLocation))
                .setName(tapeLocation.getName()).setAccessible(true).setDisabled(false);
    }

    @Override
    protected InventoryNode create(TapeMediaPool tapeMediaPool, boolean fillInExtendedInfo) {
        // Media pools follow the same constant rules as tape locations.
        return new TapeMediaPoolNodeDto(0L)
                .setIdentifier(tapeMediaPool.getId()).setVid(InventoryTypeService.toVid(tapeMediaPool))
                .setName(tapeMediaPool.getName()).setAccessible(true).setDisabled(false);
    }

    @Override
    protected InventoryNode create(TapeCartridge tapeCartridge, boolean fillInExtendedInfo) {
        // The name goes through CommonUtils.getNoneOnEmptyName instead of being read directly;
        // accessible and disabled are complementary.
        return new TapeCartridgeNodeDto(0L)
                .setIdentifier(tapeCartridge.getId()).setVid(InventoryTypeService.toVid(tapeCartridge))
                .setName(CommonUtils.getNoneOnEmptyName(tapeCartridge)).setAccessible(tapeCartridge.isAccessible())
                .setDisabled(!tapeCartridge.isAccessible());
    }

    @Override
    protected InventoryNode create(BackupObject bo, boolean fillInExtendedInfo)
    {
        // storageVid stays null if the service throws; the same value is reused for the extended
        // info below.
        String storageVid = null;
        try {
            storageVid = backupObjectService.getStorageVid(bo);
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }

        // Defaults to false on failure; this value alone becomes the node's disabled flag.
        boolean disabledByParent = false;
        try {
            disabledByParent = backupObjectService.isDisabledByParent(bo);
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }

        // Called outside any try block, unlike the neighbouring service calls.
        boolean hasImmutableSavepoint = backupObjectService.hasImmutableSavepoint(bo);
        List<InventoryNode> childBoNodes = null;
        try {
            // getChildBackupObjectUuidList() must be non-null; an empty list leaves childBoNodes
            // null so no children are set.
            if (bo.getChildBackupObjectUuidList().size() > 0) {
                childBoNodes = new ArrayList<>();
                BackupRepository br = null;
                if (bo.getRepository() != null) {
                    // The repository is reattached before its uuid is read for child lookups.
                    br = gr.reattach(bo.getRepository());
                }

                for (String uuid : bo.getChildBackupObjectUuidList()) {
                    BackupObject childBo = null;
                    // With a repository, children are looked up by both uuids, keeping them in the
                    // same repository; without one, by uuid only.
                    if (br != null) {
                        childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                    } else {
                        childBo = backupObjectService.getByUuid(uuid);
                    }

                    // Children that cannot be found are skipped without any report.
                    if (childBo != null) {
                        // Recursion passes fillInExtendedInfo down, so each level of a child tree
                        // gets extended info when the root does.
                        childBoNodes.add(create(childBo, fillInExtendedInfo));
                    }
                }
            }
        } catch (BackupObjectServiceException e) {
            // If a lookup throws midway, the children built so far stay in the list and are still
            // attached below.
            alerter.error(e);
        }

        // Disabled reflects only the parent-disabled state, not the object's own accessibility.
        BackupObjectNode node = (BackupObjectNode) new BackupObjectNode()
                .setHasRootDisk(bo.hasRootDisk())
                .setStorageVid(storageVid).setSourceType(bo.getSourceType().toString())
                .setHasImmutableSavepoint(hasImmutableSavepoint)
                .setIsChild(bo.isChild()).setUuid(bo.getUuid())
                .setChildBackupObjectUuids(bo.getChildBackupObjectUuids())
                .setVmTemplate(bo.isVmTemplate()).setSubType(bo.getSubType())
                .setIdentifier(bo.getId()).setVid(InventoryTypeService.toVid(bo))
                .setName(bo.getName()).setHvType(bo.getHvType().toString())
                .setAccessible(bo.isAccessible())
                .setDisabled(disabledByParent);

        // Metadata comes from the last savepoint; EMPTY is a sentinel compared by reference.
        GetSavepointMetadataInfoResponse response = jobService.getSavepointMetadataInfo(bo.getLastSavepoint(), bo.getHvType());
        if (response != GetSavepointMetadataInfoResponse.EMPTY) {
            // When metadata exists, the job name and uuid are filled and the template flag from
            // the metadata overwrites the one taken from the backup object.
            node.setJobName(response.getJobName())
                .setJobUuid(response.getJobUuid())
                .setVmTemplate(response.isTemplate());
        }

        if (childBoNodes != null) {
            node.setChildren(childBoNodes);
        }

        if (fillInExtendedInfo) {
            Savepoint sp = bo.getLastSavepoint();
            // For PHYSICAL objects the last savepoint itself serves as the root-disk savepoint;
            // other types use getLastSavepointHasRootDisk, which may be null.
            Savepoint spHasRootDisk = (bo.getHvType() == CommonConstants.HvType.PHYSICAL) ? sp : bo.getLastSavepointHasRootDisk();

            // When both savepoints are the same, as for PHYSICAL, extended info is built twice
            // from the same savepoint.
            SavepointExtendedNodeInfo savepointExtendedNodeInfo = (spHasRootDisk == null) ? null
                    : createSavepointExtendedInfo(spHasRootDisk);
            // Without a last savepoint, the hardware uuid, latest vid and latest info are all
            // null, while storage vid and uuid are still set.
            BackupObjectExtendedNodeInfo info = new BackupObjectExtendedNodeInfo()
                    .setStorageVid(storageVid)
                    .setUuid(bo.getUuid())
                    .setHwUuid(sp != null ? sp.getHwUuid() : null)
                    .setLatestSavepointVid(sp != null ? InventoryTypeService.toVid(sp) : null)
                    .setLatestSavepointInfo(sp != null ? createSavepointExtendedInfo(sp) : null)
                    .setLatestSavepointHasRootDiskVid(spHasRootDisk != null
                            ? InventoryTypeService.toVid(spHasRootDisk)
                            : null)
                    .setLatestSavepointHasRootDiskInfo(savepointExtendedNodeInfo);

            node.setExtendedInfo(info);
        }

        // The integration is chosen by parsing the node's hvType string back into
        // CommonConstants.HvType.
        InventoryNodeFactory integration = integrationLocatorService.getIntegrations(InventoryNodeFactory.class).get(CommonConstants.HvType.getByValue(node.getHvType()));
        // Runs last so the integration sees the fully populated node, including children, metadata
        // and extended info.
        String nameWithDescription = integration.createNameWithDescription(node);
        node.setNameWithDescription(nameWithDescription);

        return node;
    }

    @Override
    protected InventoryNode create(Savepoint sp, boolean fillInExtendedInfo)
    {
        // Accessible is false only for corrupted savepoints; disabled is always false.
        SavepointNode node = (SavepointNode) new SavepointNode()
                .setIdentifier(sp.getId()).setVid(InventoryTypeService.toVid(sp))
                .setName(sp.getName()).setAccessible(!sp.isCorrupted())
                .setDisabled(false);
        List<InventoryNode> childSpNodes = null;
        try {
            // The owning backup object is loaded by id only when the savepoint carries one;
            // otherwise no children are built.
            BackupObject bo = sp.getBackupObjectSavepointId() == null ? null : gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            if (bo != null && bo.getChildBackupObjectUuidList().size() > 0) {
                childSpNodes = new ArrayList<>();
                // A null repository result falls back to uuid-only lookups below.
                BackupRepository br = gr.reattach(bo.getRepository());
                for (String uuid : bo.getChildBackupObjectUuidList())
                {
                    BackupObject childBo = null;
                    // Branch order is the reverse of the backup object overload but the choice is
                    // the same: uuid only without a repository, both uuids with one.
                    if (br == null) {
                        childBo = backupObjectService.getByUuid(uuid);
                    } else {
                        childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                    }

                    if (childBo != null) {
                        // A child backup object with null or empty savepoints contributes nothing.
                        List<Savepoint> savepoints = backupObjectService.getSavepoints(childBo);
                        if (savepoints != null && savepoints.size() > 0) {
                            for (Savepoint childSp : savepoints) {
                                // Takes only the first child savepoint whose uuid equals this
                                // savepoint's uuid; for savepoints [A, U, V] with this uuid U,
                                // only U is added. getUuid() must be non-null.
                                if (childSp.getUuid().equals(sp.getUuid())) {
                                    // Recursion passes fillInExtendedInfo down, so matching child
                                    // savepoints may receive extended info too.
                                    childSpNodes.add(create(childSp, fillInExtendedInfo));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (BackupObjectServiceException e) {
            // As with backup objects, children built before a failure are kept and attached.
            alerter.error(e);
        }

        if (childSpNodes != null) {
            node.setChildren(childSpNodes);
        }

        if (fillInExtendedInfo) {
            // Extended info is built only on request, reusing the shared helper that also serves
            // backup objects.
            node.setExtendedInfo(createSavepointExtendedInfo(sp));
        }
        return node;
    }

    private SavepointExtendedNodeInfo createSavepointExtendedInfo(Savepoint sp) {
        // Starts at 0 and is written to info now, then overwritten below once disks are summed.
        long size = 0;
        SavepointExtendedNodeInfo info = new SavepointExtendedNodeInfo()
                .setCpu(sp.getCoreCount()).setMemorySize(sp.getMemorySize())
                .setVersion(sp.getHwVersion()).setSize(size).setHwUuid(sp.getHwUuid());
        // Generation is set only for a non-empty value; otherwise info keeps its default.
        if (StringUtils.isNotEmpty(sp.getVmGeneration())) {
            info.setGeneration(sp.getVmGeneration());
        }

        // Arrays are sized from the lists and handed to info before being filled, so the slots
        // filled below are visible through info.
        SavepointDiskNode[] disks = new SavepointDiskNode[sp.getVirtualDisks().size()];
        SavepointNicNode[] nics = new SavepointNicNode[sp.getVirtualNics().size()];
        info.setDisks(disks).setNics(nics)
            .setVirtualizationType(sp.getVirtualizationType())
            .setInstanceType(sp.getInstanceType()).setVpcId(sp.getVpcId())
            .setVpcCidrBlock(sp.getVpcCidrBlock()).setSubnetId(sp.getSubnetId())
            .setSubnetCidrBlock(sp.getSubnetCidrBlock()).setAvailabilityZoneId(sp.getAvailabilityZoneId())
            .setSecurityGroupIds(sp.getSecurityGroupIds())
            .setHasRootDisk(sp.hasRootDisk());
        List<Disk> virtualDisks = sp.getVirtualDisks();
        // Each disk node fills the slot at the same index, and size sums disk capacities in KB, so
        // disks of 1024 and 2048 give 3072.
        for (int i = 0; i < virtualDisks.size(); i++) {
            Disk disk = virtualDisks.get(i);
            disks[i] = (SavepointDiskNode) create(disk, false);
            size += disk.getCapacityInKb();
        }

        // When the disks sum to 0, for example with no disks, a positive full size is used
        // instead, so no disks and fullSize 5000 give 5000.
        if (size == 0 && sp.getFullSize() != null && sp.getFullSize() > 0) {
            size = sp.getFullSize();
        }

        info.setSize(size);

        List<Nic> virtualNics = sp.getVirtualNics();
        // NIC nodes fill their array slots by index in the same way as disks.
        for (int i = 0; i < virtualNics.size(); i++) {
            Nic nic = virtualNics.get(i);
            nics[i] = (SavepointNicNode) create(nic, false);
        }
        return info;
    }

    @Override
    protected InventoryNode create(Disk disk, boolean fillInExtendedInfo)
    {
        // Disks are always marked processable and replicable; allocated is the capacity in KB.
        return new SavepointDiskNode()
                .setDiskIdentifier(disk.getDiskIdentifier())
                .setIsRoot(disk.getIsRoot())
                .setControllerType(disk.getControllerType())
                .setIsBoot(disk.getIsBoot())
                .setStorageVid(disk.getStorageVid())
                .setStoragePath(disk.getStoragePath())
                .setCanBeProcessed(true)
                .setAllocated(disk.getCapacityInKb())
                .setName(disk.getName())
                .setIdentifier(disk.getId())
                .setVid(InventoryTypeService.toVid(disk))
                .setReplicable(true);
    }

    @Override
    protected InventoryNode create(Nic nic, boolean fillInExtendedInfo)
    {
        // NICs are always marked processable; the network vid is copied as stored on the NIC.
        return new SavepointNicNode().setNetworkInterfaceId(nic.getNetworkInterfaceId()).
                setAvailabilityZoneId(nic.getAvailabilityZoneId()).
                setSecurityGroupIds(nic.getSecurityGroupIds()).
                setSubnetId(nic.getSubnetId()).
                setVpcId(nic.getVpcId()).
                setPrimaryIp(nic.getPrimaryIp()).
                setNicIdentifier(nic.getNicIdentifier()).
                setCanBeProcessed(true).
                setNetworkVid(nic.getNetworkVid()).
                setName(nic.getName()).
                setIdentifier(nic.getId()).
                setVid(InventoryTypeService.toVid(nic));
    }

    @Override
    protected InventoryNode create(Credential credential, boolean fillInExtendedInfo)
    {
        // The credential type is mapped to the API enum; description and subtype are also copied.
        return new CredentialNodeDto(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                .setIdentifier(credential.getId()).setVid(InventoryTypeService.toVid(credential))
                .setName(credential.getName()).setDescription(credential.getDescription())
                .setSubType(InventoryTypeService.getSubType(credential));
    }

    @Override
    protected InventoryNode create(Certificate certificate, boolean fillInExtendedInfo)
    {
        // Only identity, name and description are set; accessible and disabled are left at their
        // defaults.
        return new CertificateNodeDto().setIdentifier(certificate.getId()).setVid(InventoryTypeService.toVid(certificate))
                .setName(certificate.getName()).setDescription(certificate.getDescription());
    }

    @Override
    protected InventoryNode create(VirtualContainer virtualContainer, boolean fillInExtendedInfo)
    {
        // Only identity, name and subtype are set for virtual containers.
        return new VirtualContainerNodeDto().setIdentifier(virtualContainer.getId())
                .setVid(InventoryTypeService.toVid(virtualContainer)).setName(virtualContainer.getName())
                .setSubType(InventoryTypeService.getSubType(virtualContainer));
    }

    @Override
    protected InventoryNode create(ScanServer scanServer, boolean fillInExtendedInfo) {
        // The license check is made for every scan server node built.
        boolean canUseMalwareDetection = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
        // True only when multitenancy mode is on and the current tenant is the master.
        boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled()
                && MultitenancyInfoService.isMasterTenant();

        // Disabled when running as master tenant in multitenancy mode or when malware detection is
        // not licensed, so a licensed node with multitenancy off is enabled.
        return new ScanServerNodeDto()
                .setIdentifier(scanServer.getId())
                .setName(scanServer.getName())
                .setVid(InventoryTypeService.toVid(scanServer))
                .setDisabled(isMasterTenantEnabled || !canUseMalwareDetection);
    }
}
