/*
 * Shared base for job-type-specific summary integrations; it works out which transporter hosts a
 * job uses and totals the disks mapped for one job object. collectUsedTransporters feeds hosts
 * into a SummaryContext in order. First come the nodes reported by the current run, then the hosts
 * chosen by the job's transporter options, then the hosts tied to each source object's item or
 * target storage, and last the proxy transporter. Subclasses shape this through protected hooks:
 * whether transporters are used at all, which sides are fixed by the objects, and how fixed hosts
 * are derived. collectComponentsInfo sizes disks from a savepoint, the live source, or each mapped
 * disk.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.integration.dto.TransporterHostSummaryDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Being abstract, only concrete subclasses become beans, and they inherit the autowired services
 * below.
 */
@Component
public abstract class AbstractJobSummaryIntegration implements JobSummaryIntegration {

    /**
     * Resolver handed to InventoryUtils to turn vids back into inventory objects.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobObjectSummaryService jobObjectSummaryService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    protected JobSummaryDao jobSummaryDao;

    /**
     * A null currentRun means no nodes are known from a run, so the option-based passes below add
     * the configured host for every side that is not fixed. Every failure, runtime ones included,
     * surfaces as JobSummaryServiceException.
     */
    @Override
    public void collectUsedTransporters(Job job, SummaryContext context, @N JobExecution currentRun) throws JobSummaryServiceException {
        try {
            // A subclass returning false here leaves the context untouched.
            boolean useTransporters = isJobUsesTransporters(job);
            if (!useTransporters) {
                return;
            }
            boolean sourceTransportersFixed = areSourceTransportersFixed(job);
            boolean targetTransportersFixed = areTargetTransportersFixed(job);

            // These flags record whether the run reported any node on each side. The option passes
            // add a configured host only when its side reported nothing, or when that host may not
            // be replaced.
            boolean currentRunHasSTransporters = false;
            boolean currentRunHasTTransporters = false;
            if (currentRun != null) {
                // The second argument is true for source-side hosts and false for target-side
                // ones, throughout this method.
                for (Long id: currentRun.getSummary().getUsedSourceNodes()) {
                    context.accountTransporter(id, true);
                    currentRunHasSTransporters = true;
                }
                for (Long id: currentRun.getSummary().getUsedTargetNodes()) {
                    context.accountTransporter(id, false);
                    currentRunHasTTransporters = true;
                }
            }

            JobOptions jobOptions = job.getJobOptions();
            if (JobOptions.TRANSPORTER_TYPE.ALL.equals(jobOptions.getTransporterType())) {

                // source
                if (!sourceTransportersFixed) {
                    // ALL mode has one configured host per side. For example, if the run reported
                    // source nodes and the source replacement mode is AUTO, nothing is added,
                    // because the run's nodes already stand for that side. With any other mode,
                    // the configured host is added as well. When the run reported nothing, the
                    // configured host goes through CommonUtils.getId even if it is null.
                    if ((!currentRunHasSTransporters) || (jobOptions.getSourceTransporterHost() != null && !canUseReplacementTransporter(jobOptions.getSourceReplacementTransporterMode()))) {
                        context.accountTransporter(CommonUtils.getId(jobOptions.getSourceTransporterHost()), true);
                    }
                }

                // target
                if (!targetTransportersFixed) {
                    if ((!currentRunHasTTransporters) || (jobOptions.getTargetTransporterHost() != null && !canUseReplacementTransporter(jobOptions.getTargetReplacementTransporterMode()))) {
                        context.accountTransporter(CommonUtils.getId(jobOptions.getTargetTransporterHost()), false);
                    }
                }
            } else if (JobOptions.TRANSPORTER_TYPE.CUSTOM.equals(jobOptions.getTransporterType())) {

                // collect source host and target lu vids once, before iterating over the mappings
                Pair<Set<String>, Set<String>> sourceAndTargetLuVidSets = collectSourceAndTargetLuVidSets(job);
                final Set<String> sourceLuVidSet = sourceAndTargetLuVidSets.getOne();
                final Set<String> targetLuVidSet = sourceAndTargetLuVidSets.getTwo();
                // A mapping counts only if its sourceVid is in the matching set. For SOURCE kind
                // that is the hosts of the job's source VMs, and for any other kind it is the job
                // objects' target LU vids; mappings naming anything else are ignored.
                for (TransporterMapping tm: jobOptions.getTransporterMapping()) {
                    if (TransporterMapping.KIND.SOURCE.equals(tm.getKind())) {
                        if (sourceLuVidSet.contains(tm.getSourceVid())) {
                            if ((!currentRunHasSTransporters) || (tm.getTransporterHost() != null && !canUseReplacementTransporter(tm.getReplacementTransporterMode()))) {
                                context.accountTransporter(CommonUtils.getId(tm.getTransporterHost()), true);
                            }
                        }
                    } else {
                        if (targetLuVidSet.contains(tm.getSourceVid())) {
                            if ((!currentRunHasTTransporters) || (tm.getTransporterHost() != null && !canUseReplacementTransporter(tm.getReplacementTransporterMode()))) {
                                context.accountTransporter(CommonUtils.getId(tm.getTransporterHost()), false);
                            }
                        }
                    }
                }
            } else {
                // With neither ALL nor CUSTOM, no host is configured, so a null id is accounted
                // for each non-fixed side the run did not report.
                if (!sourceTransportersFixed) {
                    if (!currentRunHasSTransporters) {
                        context.accountTransporter(null, true);
                    }
                }
                if (!targetTransportersFixed) {
                    if (!currentRunHasTTransporters) {
                        context.accountTransporter(null, false);
                    }
                }
            }

            // This per-object pass runs whatever the transporter type, but only for the sides the
            // hooks declare fixed.
            List<SourceObjectFields> sourceObjectFields = jobSummaryDao.getSourceObjectFields(job);
            for (SourceObjectFields fields : sourceObjectFields) {
                String sourceVid = fields.getSourceVid();
                String targetLuVid = fields.getTargetLuVid();
                String targetStorageCurrentVid = fields.getTargetStorageCurrentVid();

                // source item specific logic, separated by backup object
                if (sourceTransportersFixed) {
                    // The cast runs on whatever the vid resolves to; a failure here is wrapped by
                    // the catch below.
                    Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceVid);

                    // A backup object can yield several transporters, and each is accounted as a
                    // source host. Other items go to getFixedSourceTransporterId, which returns
                    // null in this base, so they add nothing unless a subclass overrides it.
                    if (sourceItem instanceof BackupObject) {
                        BackupObject bo = (BackupObject) sourceItem;
                        backupObjectService.getTransporter(bo).forEach(transporterHost -> context.accountTransporter(CommonUtils.getId(transporterHost), true));
                    } else {
                        Long sourceTransporterId = getFixedSourceTransporterId(sourceItem, targetStorageCurrentVid);
                        if (sourceTransporterId != null) {
                            context.accountTransporter(sourceTransporterId, true);
                        }
                    }
                }

                // target item specific logic, separated by backup repository
                if (targetTransportersFixed) {
                    Identifiable targetStorage = (Identifiable) InventoryUtils.get(gr, targetStorageCurrentVid);

                    // For a backup repository target, the context derives the hosts from the
                    // repository. Otherwise the row's target LU, when present, is handed to
                    // getFixedTargetTransporterId.
                    if (targetStorage instanceof BackupRepository) {
                        context.accountTransporterFromBackupRepository((BackupRepository) targetStorage, false);
                    } else if (targetLuVid != null) {
                        Identifiable targetLu = (Identifiable) InventoryUtils.get(gr, targetLuVid);
                        Long targetTransporterId = getFixedTargetTransporterId(targetLu);
                        if (targetTransporterId != null) {
                            context.accountTransporter(targetTransporterId, false);
                        }
                    }
                }
            }

            // proxy transporter
            TransporterHost proxyTransporter = jobService.getProxyTransporter(job.getJobOptions());
            // The proxy is accounted apart from the source and target hosts, and only when
            // jobService finds one for the job's options.
            if (proxyTransporter != null) {
                context.accountProxyTransporter(proxyTransporter.getId());
            }
        } catch (Exception e) {
            // Catching Exception also wraps runtime errors such as failed casts, so callers handle
            // one checked type.
            throw new JobSummaryServiceException(e);
        }

    }

    /**
     * Sums capacity, allocated size and count of the disks that are mapped for the given job object.
     */
    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid,
                                                                 String targetVid, String savepointVid) {
        long capacityKb = 0;
        long allocatedKb = 0;
        int diskCount = 0;
        List<String> skippedDisks = new ArrayList<>();
        // "marked" info
        List<ComponentMappingFields> componentMappingFields = jobSummaryDao.getComponentMappingFields(vid);
        if (componentMappingFields.isEmpty()) { // if mappings are empty, consider that there are no removed disks
            // With no mappings, the whole source is sized. That is every disk of the savepoint
            // when its vid is valid and the source keeps savepoints, otherwise the source's own
            // size, and otherwise an unsupported-source failure. A source resolving to null leaves
            // all totals at zero.
            Identifiable source = (Identifiable) InventoryUtils.get(gr, sourceVid);
            if (source != null) {
                // For example, a savepoint holding disks of 100 KB and 50 KB capacity gives
                // capacityKb 150 and diskCount 2.
                if (ValidationUtils.isValidVid(savepointVid) && source instanceof HasSavepoints) {
                    Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, savepointVid);
                    if (savepoint != null) {
                        for (Disk disk : savepoint.getVirtualDisks()) {
                            capacityKb += disk.getCapacityInKb();
                            allocatedKb += disk.getAllocatedInKb();
                            diskCount++;
                        }
                    }
                } else if (source instanceof HasSize) {
                    // A sized source that is not a VirtualMachine adds capacity and allocation but
                    // leaves diskCount at 0.
                    capacityKb += ((HasSize) source).getCapacityKb();
                    allocatedKb += ((HasSize) source).getAllocatedKb();
                    if (source instanceof VirtualMachine) {
                        diskCount = ((VirtualMachine) source).getVirtualDisks().size();
                    }
                } else {
                    throw new FeatureNotSupportedException("unsupported source");
                }
            }
        } else {
            //filter out skipped disks
            Set<String> mappedDiskVidSet = componentMappingFields.stream()
                    .filter(componentMapping -> InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())
                            && componentMapping.getType() == ComponentMapping.MAPPING_TYPE.NORMAL)
                    .map(ComponentMappingFields::getSourceVid).collect(Collectors.toSet());

            // populating disk information
            if (ValidationUtils.isValidVid(savepointVid)) {
                // mappedDiskVidSet keeps only virtual-disk vids whose mapping type is NORMAL, and
                // being a set it counts a disk mapped twice once. With a valid savepoint vid, only
                // the savepoint disks whose vid is in that set are summed.
                Identifiable source = (Identifiable) InventoryUtils.get(gr, sourceVid);
                if (source != null) {
                    if (source instanceof HasSavepoints) {
                        Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, savepointVid);
                        if (savepoint != null) {
                            for (Disk disk : savepoint.getVirtualDisks()) {
                                if (mappedDiskVidSet.contains(InventoryTypeService.toVid(disk))) {
                                    capacityKb += disk.getCapacityInKb();
                                    allocatedKb += disk.getAllocatedInKb();
                                    diskCount++;
                                }
                            }
                        }
                    } else {
                        // A valid savepoint vid on a source without savepoints fails here instead
                        // of falling back to live disk sizes.
                        throw new FeatureNotSupportedException("target savepoint is specified, but the source does not support savepoints");
                    }
                }
            } else {
                // Without a savepoint, each mapped disk is resolved live; vids resolving to null
                // are neither sized nor counted.
                for (String diskVid : mappedDiskVidSet) {
                    VmVirtualDisk virtualDisk = (VmVirtualDisk) InventoryUtils.get(gr, diskVid);
                    if (virtualDisk != null) {
                        capacityKb += virtualDisk.getCapacityInKb();
                        allocatedKb += virtualDisk.getAllocatedInKb();
                        diskCount++;
                    }
                }
            }
        }
        // generating response
        return new GetMarkedComponentsInfoResponse(diskCount, capacityKb, allocatedKb, skippedDisks);
    }

    /**
     * Makes one pass over the job objects and returns (source host vids, target LU vids). VMs
     * without a host, non-VM sources and null target LU vids add nothing.
     */
    private Pair<Set<String>, Set<String>> collectSourceAndTargetLuVidSets(Job job) {
        Set<String> sourceLuVidSet = new HashSet<>();
        Set<String> targetLuVidSet = new HashSet<>();

        for (JobObject jobObject: job.getObjects()) {
            Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, jobObject.getSourceVid());
            if (sourceItem instanceof VirtualMachine) {
                VirtualHost sourceHost = ((VirtualMachine) sourceItem).getHost();
                if (sourceHost != null) {
                    sourceLuVidSet.add(InventoryTypeService.toVid(sourceHost));
                }
            }
            if (jobObject.getTargetLuVid() != null) {
                targetLuVidSet.add(jobObject.getTargetLuVid());
            }
        }


        return new ImmutablePair<>(sourceLuVidSet, targetLuVidSet);
    }

    /**
     * Only AUTO and CUSTOM allow replacement. A null or any other mode forces the configured host
     * to be accounted even when the run reported its own.
     */
    private boolean canUseReplacementTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO.equals(replacementTransporterMode) ||
                CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM.equals(replacementTransporterMode);
    }

    // job type specific logic is separated to overrideable methods below

    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        // implement in successor if necessary
        return null;
    }

    /**
     * Called only for target storage that is not a backup repository and only when the row has a
     * target LU vid; returning null adds nothing.
     */
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        // implement in successor if necessary
        return null;
    }

    /**
     * The default of true makes the base run the full collection for every job.
     */
    protected boolean isJobUsesTransporters(Job job) {
        // implement in successor if necessary
        return true;
    }

    /**
     * The source side is fixed for BACKUP_COPY, RECOVERY_VMS and FLASH_BOOT. A fixed side skips
     * the ALL and default option branches and takes its hosts from each source object instead.
     */
    protected boolean areSourceTransportersFixed(Job job) {
        // implement in successor if necessary
        return job.getType().equals(Job.TYPE.BACKUP_COPY) || job.getType().equals(Job.TYPE.RECOVERY_VMS) || job.getType().equals(Job.TYPE.FLASH_BOOT);
    }

    /**
     * The target side is fixed for BACKUP, BACKUP_COPY and FLASH_BOOT. BACKUP_COPY and FLASH_BOOT
     * therefore fix both sides, so for them the ALL and default branches add no hosts.
     */
    protected boolean areTargetTransportersFixed(Job job) {
        // implement in successor if necessary
        return job.getType().equals(Job.TYPE.BACKUP) || job.getType().equals(Job.TYPE.BACKUP_COPY) || job.getType().equals(Job.TYPE.FLASH_BOOT);
    }

    /**
     * vidInfo is the (type name, id) pair parsed from a vid. Static settings come from the host
     * entity, while the job count and current load come from transporterService and fall back to 0
     * when the load response is not valid.
     */
    protected TransporterHostSummaryDto createTransporterHostSummary(Pair<String, Long> vidInfo) {
        TransporterHost th = (TransporterHost) InventoryUtils.getExisting(gr, vidInfo);
        TransporterHostSummaryDto dto = new TransporterHostSummaryDto();

        TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
        dto.setHostname(th.getHost())
                .setMaxLoadFactor(th.getLoadFactor())
                .setAdditionalLoadFactor(th.getAdditionalLoadFactor())
                .setState(th.getState());
        if (response.isValid()) {
            dto.setJobs(response.getJobCount()).setCurrentTotalLoad(response.getCurrentLoad());
        } else {
            dto.setJobs(0).setCurrentTotalLoad(0);
        }

        return dto;
    }

    @Override
    public String getSourceType(SourceObject sourceObject) {
        // implement in successor if necessary
        return null;
    }

    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        // Counts JobObject instances through gr, filtered by the pair ("job", job); the second
        // count is 0 in this base.
        int vmCount = gr.getInstanceCount(JobObject.class, null, new Object[]{"job", job});
        // implement in successor if necessary
        return new SourceObjectCountDto(vmCount, 0);
    }

    @Override
    public boolean hasAllocatedSize(Job job) {
        // implement in successor if necessary
        return false;
    }
}
