/*
 * Handles the AWS side of a replication run. preparePluginCall builds a plugin job from the source
 * instance, its region and the target region named by the source object's target LU vid,
 * optionally aimed at an existing replica AMI. applyTargetToLastPluginJob aims a stored plugin job
 * at the AMI the source object already points to. After the run, analyzeTargetObject reads the
 * last plugin state, accounts the reported AMI and its savepoints in the target region, and
 * records the AMI's vid as the source object's target vid.
 */
package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replicates EC2 instances into replica AMIs of the target region, and accounts the AMI and its
 * recovery points once the plugin reports them.
 */
@Service
public class AwsReplicationService extends AbstractReplicationService {

    /**
     * Accounts the replica AMI and its savepoints in the target region.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Builds the plugin account for each region from its discovery item and uuid.
     */
    @Autowired
    private AwsPluginDtoHelperService awsPluginDtoHelperService;

    /**
     * Creates the volatile object for the newly accounted AMI.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Accounts the replica AMI the plugin reported in the target region and its new savepoints.
     * Returns the savepoint UUIDs, or null when there was no finished replication state.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject,
            SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Any last state other than a finished replication returns null, and so does a missing
        // state.
        if (!(lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo)) {
            return null;
        }
        AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;
        // A finished state without an AMI id counts as a failure unless the run was stopped; the
        // error message names the source object.
        if (finishedJob.getAmiId() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }

        try {
            SourceObject localSourceObject = gr.reattach(sourceObject);
            // Both vids are read into locals before the closures below, which capture them.
            String targetLuVid = localSourceObject.getTargetLuVid();
            String sourceVid = localSourceObject.getSourceVid();
            Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Region region = InventoryUtils.getExisting(gr, targetLuVid);
                    // The returned id is discarded; the call only touches the region's discovery
                    // item inside the closure, because the requests below read it.
                    region.getDiscoveryItem().getId();
                    return (T) region;
                }
            });

            // The AMI is accounted first because the savepoint request below needs it. The replica
            // uuid from the plugin state goes with both requests.
            Ami ami = awsDiscoveryService.accountAmi(new AccountAmiRequest()
                    .setDi(targetRegion.getDiscoveryItem())
                    .setRegionUuid(targetRegion.getUuid())
                    .setAmiId(finishedJob.getAmiId())
                    .setReplicaUuid(finishedJob.getReplicaUuid())).getAmi();
            hypervisorDiscoveryService.createVirtualMachineVolatileObject(ami);

            // The source instance may not resolve; in that case the savepoints are accounted with
            // a null instance type.
            Ec2Instance sourceInstance = InventoryUtils.get(gr, sourceVid);
            awsDiscoveryService.accountSavepoints(new AccountSavepointsRequest()
                    .setDi(targetRegion.getDiscoveryItem())
                    .setRegionId(targetRegion.getUuid())
                    .setAmi(ami)
                    .setReplicaUuid(finishedJob.getReplicaUuid())
                    .setInstanceType(sourceInstance == null ? null : sourceInstance.getInstanceType()));

            String targetVid = InventoryTypeService.toVid(ami);
            // The source object is updated only after both accounting calls have returned, so a
            // failure leaves its target vid where it was.
            gr.write(() -> {
                SourceObject so = gr.reattach(sourceObject);
                so.setTargetVid(targetVid);
                so.applyEditChanges();
                gr.save(so);
            });
            // Returns the savepoint uuids taken from the plugin state, not from the accounting
            // results.
            return finishedJob.getSavepointUuid();
        } catch (Throwable t) {
            // Every failure, including those inside the closures, surfaces as JobRunnerException.
            throw new JobRunnerException(t);
        }
    }

    /**
     * Later runs of the job replicate into the AMI the source object points at.
     */
    @Override
    public void applyTargetToLastPluginJob(Job pluginJob, SourceObject sourceObject) {
        // Other plugin job types are left untouched.
        if (!(pluginJob instanceof AwsEc2ReplicationJob)) {
            return;
        }
        sourceObject = gr.reattach(sourceObject);
        // If there is no target vid, or it resolves to no AMI, the plugin job keeps whatever
        // target AMI it already has.
        if (sourceObject.getTargetVid() != null) {
            Ami ami = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (ami != null) {
                ((AwsEc2ReplicationJob) pluginJob).setTargetAmi(new Ec2AmiInfo(ami.getAmiId()));
            }
        }
    }

    /**
     * Builds the plugin request to replicate the source instance into the target region; with an
     * existing replica AMI the plugin adds a recovery point to it.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, com.company.product.services.job.management.core.model.Job job,
            JobExecution jobExecution, JobOptions jobOptions, SourceObject sourceObject, Ec2Instance sourceItem, Ami targetItem,
            String targetName, DateTime startTime, JobProgressListener progressListener, JobCustomStateListener customStateListener,
            JobStopListener stopListener, QuiescingService quiescingService) throws Exception {
        // Both parameters are reattached before their relations are read below.
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        // The source and target regions may belong to different discovery items, so each one
        // yields its own plugin account.
        Region sourceRegion = sourceItem.getRegion();
        Region targetRegion = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());

        // Every call gets a fresh random plugin job uuid. The target AMI stays null when no
        // replica AMI is passed in.
        AwsEc2ReplicationJob pluginJob = new AwsEc2ReplicationJob()
                .setUuid(UUID.randomUUID().toString())
                .setName(job.getName())
                .setSourceAccount(awsPluginDtoHelperService.toPluginType(sourceRegion.getDiscoveryItem(), sourceRegion.getUuid()))
                .setSourceInstanceId(sourceItem.getInstanceId())
                .setTargetAccount(awsPluginDtoHelperService.toPluginType(targetRegion.getDiscoveryItem(), targetRegion.getUuid()))
                .setTargetName(targetName)
                .setTargetAmi(targetItem == null ? null : new Ec2AmiInfo(targetItem.getAmiId()));
        // Carries the custom state kept on the source object into the plugin job.
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The listener gets both discovery items and both region uuids, with source before target
        // in each pair.
        AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                sourceRegion.getDiscoveryItem(), targetRegion.getDiscoveryItem(), sourceRegion.getUuid(), targetRegion.getUuid(), activity);
        AwsJobPluginEventListener jel = new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, job, jobExecution, sourceObject, null, null);
        // Locks taken by the plugin are owned by the job, carry the replication reason and run
        // under the system account.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
        // Unlike the recovery request, this one hands the quiescing service passed in to the
        // plugin.
        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener).setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol).setJobStopListener(stopListener).setJobEventListener(jel)
                .setQuiescingService(quiescingService).setLockService(pluginLockService);
    }
}
