/*
 * Checks an AWS source object for ICT changes, choosing the checks from the kind of parent (a job
 * or a site recovery action) and its type. Each branch builds a list of CheckResult values from
 * base-class checks such as updateSourceItem, updateSourceBo and checkLatestSavepoint, and all of
 * them write into one shared response. postprocessCheckResponse then takes that response and list.
 * Failback cases load the AMI from inventory and check its failover target in place of the source
 * object. New volumes with a marketplace id are not mapped; they add an alarm to the response.
 */
package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskNotAddedAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckRequest;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("AwsCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Hands the base class the AWS type enum.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return AwsConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            final EventConstants.ACTIVITY activity = request.getActivity();
            final IctService.REASON reason = request.getReason();
            final List<CheckResult> checkResultList;
            // Job parents are handled by job type, and any type not listed below throws
            // FeatureNotSupportedException.
            if (sourceObjectParent instanceof Job) {
                Job job = (Job) sourceObjectParent;
                switch (job.getType()) {
                    // Replication and backup both refresh the source item first and then run their
                    // own check, and the result list keeps that order.
                    case REPLICATION:
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkReplication(reason, activity, response, sourceObject, sourceObjectParent)
                        );
                        break;
                    case BACKUP:
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkBackup(reason, activity, response, sourceObject, sourceObjectParent)
                        );
                        break;
                    // Recovery refreshes the source entity by its source vid and then checks the
                    // latest savepoint.
                    case RECOVERY_VMS:
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                checkRecovery(reason, activity, response, sourceObject, sourceObjectParent)
                        );
                        break;
                    // Failover only checks the latest savepoint, and the source item is not
                    // refreshed.
                    case REPLICA_FAILOVER:
                        checkResultList = CollectionUtils.arl(
                                checkFailover(reason, activity, response, sourceObject, sourceObjectParent)
                        );
                        break;
                    case REPLICA_FAILBACK:
                        // Here the source vid must name an AMI; for another entity type the cast
                        // fails, and the ClassCastException ends up wrapped as
                        // IctServiceException.
                        Ami ami = (Ami) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        // The failover target is checked through its vid in place of the AMI.
                        if (ami.getFailoverTargetVid() != null) {
                            checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequestWithVid(request, ami.getFailoverTargetVid()), response)
                            );
                        } else {
                            // With no failover target the list stays empty, so nothing is checked,
                            // but the response is still post-processed.
                            checkResultList = CollectionUtils.arl();
                        }
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        // Tape recovery into a repository runs no checks; any other tape recovery
                        // is checked like RECOVERY_VMS.
                        if (job.isRecoveryTapeBackupToRepository()) {
                            checkResultList = CollectionUtils.arl();
                        } else {
                            checkResultList = CollectionUtils.arl(
                                    updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                    checkRecovery(reason, activity, response, sourceObject, sourceObjectParent)
                            );
                        }
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }

            } else if (sourceObjectParent instanceof SiteRecoveryAction) {
                // Site recovery actions follow the job pattern: start and stop refresh the
                // instance, failover checks the latest savepoint, and failback checks the AMI's
                // failover target.
                SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;
                switch (action.getType()) {
                    case AWS_START_INSTANCE:
                    case AWS_STOP_INSTANCE:
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response)
                        );
                        break;
                    case AWS_FAILOVER:
                        checkResultList = CollectionUtils.arl(
                                checkFailover(reason, activity, response, sourceObject, sourceObjectParent)
                        );
                        break;
                    case AWS_FAILBACK:
                        Ami ami = (Ami) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        if (ami.getFailoverTargetVid() != null) {
                            checkResultList = CollectionUtils.arl(
                                    updateSourceItem(toCheckRequestWithVid(request, ami.getFailoverTargetVid()), response)
                            );
                        } else {
                            checkResultList = CollectionUtils.arl();
                        }
                        break;
                    default:
                        // The message names the unsupported action type.
                        throw new FeatureNotSupportedException("Not support action type: " + action.getType());
                }
            } else {
                // Parents that are neither a Job nor a SiteRecoveryAction, null included, are
                // rejected.
                throw new FeatureNotSupportedException();
            }

            // Runs after every branch that returns, including the ones with an empty list.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            // Every failure, including the FeatureNotSupportedException thrown above, leaves as
            // IctServiceException wrapping the cause.
            throw new IctServiceException(t);
        }
    }

    @Override
    protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                        SourceObject sourceObject, Identifiable sourceObjectParent)
            throws Exception {
        // Recovery passes true for all three trailing flags of checkLatestSavepoint.
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent,
                true, true, true);
    }

    private CheckResult checkFailover(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                      SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        // Same call as checkRecovery except that the last flag is false.
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent,
                true, true, false);
    }

    /**
     * Decides whether a newly found disk gets a mapping: only Volume disks are accepted, and
     * marketplace volumes are refused with an alarm.
     */
    @Override
    protected boolean shouldAddNewDiskMapping(
            SourceObject sourceObject,
            Identifiable sourceObjectParent,
            VirtualMachine sourceVm,
            VmVirtualDisk vd,
            EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response) throws Exception {
        // A disk that is not a Volume throws rather than returning false.
        if (!(vd instanceof Volume)) {
            throw new FeatureNotSupportedException();
        }
        // The job and hypervisor type are looked up before the marketplace test, so these lookups
        // also run for volumes that are later mapped.
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
        final Volume volume = (Volume) vd;
        if (volume.hasMarketplaceId()) {
            // The alarm names the job, the volume's vid and the source VM, with the activity
            // described for the parent's hypervisor type.
            response.addToModification(
                new VmNewDiskNotAddedAlarm(
                    job,
                    InventoryTypeService.toVid(volume),
                    sourceVm,
                    eventRenderingService.describe(activity, hvType)
                )
            );
            return false;
        }
        // Any other volume is mapped unless shouldSkipNewDisk returns true.
        return !shouldSkipNewDisk();
    }

    private CheckRequest toCheckRequestWithVid(RunIctOnSourceObjectRequest request, String sourceVid) {
        // Builds a check request for a vid given directly: the source object is set to null, and
        // the parent, the ignore-state flag, the reason and the activity are copied from the
        // original request.
        return new CheckRequest()
                .setSourceObject(null)
                .setSourceVid(sourceVid)
                .setSourceObjectParent(request.getSourceObjectParent())
                .setIgnoreParentEntityStateDuringIct(request.isIgnoreParentEntityStateDuringIct())
                .setReason(request.getReason())
                .setActivity(request.getActivity());
    }
}
