/*
 * Handles the AWS side of a recovery run in two steps. First, preparePluginCall turns the job's
 * source object, a replica AMI and a savepoint vid into a plugin request that carries listeners
 * and a lock service. Afterwards, analyzeTargetObject reads the plugin's last job state. When that
 * state reports a finished recovery, the new instance id is accounted in the target region and
 * written back as the source object's target vid. The target region and the NIC list both come
 * from inventory lookups by vid, and entities are reattached before their relations are read.
 */
package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountInstanceOperation;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Recovers EC2 instances from the recovery points of replica AMIs, and accounts the recovered
 * instance once the plugin reports it.
 */
@Service
public class AwsRecoveryVmService extends AbstractRecoveryVmService {

    /**
     * Used only to build the plugin account from a discovery item and a region uuid.
     */
    @Autowired
    private AwsPluginDtoHelperService awsPluginDtoHelperService;

    /**
     * Accounts a single instance by id within a region, once the plugin has created it.
     */
    @Autowired
    private AccountInstanceOperation accountInstanceOperation;

    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
        return jobState instanceof AwsEc2InstanceRecoveryFinishedJobStateInfo;
    }

    /**
     * The recovered instance is a new one: it is discovered into the target region and the source
     * object points at it afterwards. Returns null when the recovery did not finish.
     */
    @Override
    public VirtualMachine analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo sourceInfo,
            boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // A stopped run returns null even when the last state reports a finished recovery.
        if (!isVmRecoveryFinishedJobStateInfo(lastJobState) || wasStopped) {
            return null;
        }
        String instanceId = ((AwsEc2InstanceRecoveryFinishedJobStateInfo) lastJobState).getRecoveredInstanceId();
        try {
            Region region = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The source object is reattached inside the closure before its target LU vid
                    // is read.
                    Region result = getTargetRegion(gr.reattach(sourceObject));
                    // The returned id is discarded; the call only touches the region's discovery
                    // item inside the closure, because that item is read again after the closure
                    // returns.
                    result.getDiscoveryItem().getId();
                    return (T) result;
                }
            });
            // The discovery item, the region uuid and the instance id reported by the plugin
            // together identify the instance to account.
            Ec2Instance instance = accountInstanceOperation.run(new AccountInstanceRequest()
                    .setDi(region.getDiscoveryItem()).setRegionUuid(region.getUuid()).setInstanceId(instanceId)).getEc2Instance();
            String targetVid = InventoryTypeService.toVid(instance);
            // The source object is updated only after accounting has returned, so a failure above
            // leaves its target vid unchanged.
            gr.write(() -> {
                SourceObject so = gr.reattach(sourceObject);
                so.setTargetVid(targetVid);
                so.applyEditChanges();
                gr.save(so);
            });
            // The accounted Ec2Instance is returned as the VirtualMachine of the run.
            return instance;
        } catch (Throwable t) {
            // Every failure, including those inside the read and write closures, surfaces as
            // JobRunnerException.
            throw new JobRunnerException(t);
        }
    }

    /**
     * Builds the plugin request to recover one instance from a recovery point of the AMI, placed by
     * the NIC mappings of the source object.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution,
            SourceObject sourceObject, Ami sourceItem, String savePointVid, List<? extends ComponentMapping> componentMappings,
            String targetInstanceType, String targetKeyPairName, JobProgressListener progressListener,
            JobCustomStateListener customStateListener, JobStopListener stopListener) throws Exception {
        // Both parameters are reattached first, because their relations are read below: the job,
        // the target LU vid and the custom state.
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        Job job = jobExecution.getJob();
        // Falls back to the AMI's own region when no target region is set. For example, a source
        // object without a target LU vid recovers into the region that holds the replica AMI.
        Region region = getTargetRegion(sourceObject);
        if (region == null) {
            region = sourceItem.getRegion();
        }
        // The savepoint selected here supplies the uuid the plugin recovers from.
        SavepointSelectionResponse spSelection = savepointService.selectSavepoint(InventoryTypeService.getIdFromVid(savePointVid), sourceItem, false);

        // Every call gets a fresh random plugin job uuid. The account, the AMI and the savepoint
        // uuid identify what to recover, and the instance type and key pair name are passed
        // through as given.
        AwsEc2InstanceRecoveryJob pluginJob = new AwsEc2InstanceRecoveryJob()
                .setUuid(UUID.randomUUID().toString())
                .setName(job.getName())
                .setAccount(awsPluginDtoHelperService.toPluginType(region.getDiscoveryItem(), region.getUuid()))
                .setSourceAmi(new Ec2AmiInfo(sourceItem.getAmiId()))
                .setSavepointIdentifier(spSelection.getSavepoint().getUuid())
                .setTargetName(sourceObject.getTargetName())
                .setInstanceType(targetInstanceType)
                .setKeyPairName(targetKeyPairName)
                .setNics(toNics(componentMappings));
        // Carries the custom state kept on the source object into the plugin job.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // All listeners and the lock service act under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Only the target discovery item and region uuid are set here. The slots that
        // AwsReplicationService fills with the source region's discovery item and uuid stay null.
        AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                null, region.getDiscoveryItem(), null, region.getUuid(), activity);
        AwsJobPluginEventListener jel = new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, job, jobExecution, sourceObject, null, null);
        // Locks taken by the plugin are owned by the job and carry the recovery reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
        // Unlike the replication request, this request sets no quiescing service.
        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener).setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol).setJobStopListener(stopListener).setJobEventListener(jel).setLockService(pluginLockService);
    }

    /**
     * Returns null without any lookup when the source object has no target LU vid.
     */
    private Region getTargetRegion(SourceObject sourceObject) {
        return sourceObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetLuVid());
    }

    /**
     * One NIC per mapped interface: the target subnet, or the zone when there is none, and the
     * security groups by their AWS ids. Skipped mappings give no NIC.
     */
    private List<NicInfo> toNics(List<? extends ComponentMapping> componentMappings) {
        // A null mapping list gives an empty NIC list, not null.
        List<NicInfo> nics = new ArrayList<>();
        if (componentMappings == null) {
            return nics;
        }
        for (ComponentMapping mapping : componentMappings) {
            // Example: three mappings where the second is SKIP give two NICs, in the order of the
            // first and the third.
            if (ComponentMapping.MAPPING_TYPE.SKIP.equals(mapping.getType())) {
                continue;
            }
            // A mapping without a target vid leaves the subnet id null. The zone is filled
            // independently, so a NIC may carry both, either or neither of them.
            Subnet subnet = mapping.getTargetVid() == null ? null : InventoryUtils.get(gr, mapping.getTargetVid());
            AvailabilityZone zone = mapping.getAvailabilityZoneVid() == null ? null : InventoryUtils.get(gr, mapping.getAvailabilityZoneVid());
            List<String> securityGroupIds = new ArrayList<>();
            // Security group vids that resolve to nothing are dropped; for example, vids for two
            // groups where one is not found yield a single group id.
            for (String sgVid : CommonUtils.getItemList(mapping.getSecurityGroupVids())) {
                SecurityGroup sg = InventoryUtils.get(gr, sgVid);
                if (sg != null) {
                    securityGroupIds.add(sg.getGroupId());
                }
            }
            nics.add(new NicInfo().setSubnetId(subnet == null ? null : subnet.getSubnetId())
                    .setAvailabilityZoneId(zone == null ? null : zone.getName())
                    .setSecurityGroupIds(securityGroupIds));
        }
        return nics;
    }
}
