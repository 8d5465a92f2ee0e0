/*
 * Decides which ICT checks to run for one source object of a job or site recovery action, and
 * merges their results into one response. The parent's type picks a list of base-class steps, such
 * as updateSourceItem, updateSourceBo or a savepoint check. Every step writes into the same
 * response, and the list of their results then goes to postprocessCheckResponse. A parent or type
 * with no branch throws FeatureNotSupportedException, and that failure, like any other, leaves the
 * method as an IctServiceException.
 */
package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Collects ICT changes for VMware source objects of jobs and site recovery actions. A job source is refreshed as an item, a backup or replica source
 * through its backup object, and each job type adds the check of its own savepoints.
 */
@Component("VmwareCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // Tells the base class which enum holds the valid type constants; here it is the VMware
        // one.
        return VmwareConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            // One response object is shared by every step below, so each step's output lands in it
            // before postprocessCheckResponse sees the results.
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable parent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            // Set on every branch that does not throw. The RECOVERY_VMS_FROM_TAPE case may leave
            // it empty, and postprocessCheckResponse then gets an empty list.
            List<CheckResult> checkResultList;
            if (parent instanceof Job) {
                Job job = (Job) parent;
                // The job type decides the steps. Java evaluates the arguments of each
                // CollectionUtils.arl call left to right, so the source is refreshed before the
                // checks listed after it run.
                switch (job.getType()) {
                    case REPLICATION:
                    case REAL_TIME_REPLICATION:
                        // A machine source is refreshed as an item; a backup source goes through its backup object
                        // and its latest savepoint.
                        if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                            // For a machine source, the item is refreshed, replication is checked,
                            // and the unsupported protection alarm is checked.
                            checkResultList = CollectionUtils.arl(
                                    updateSourceItem(toCheckRequest(request), response),
                                    checkReplication(reason, activity, response, sourceObject, job),
                                    checkUnsupportedProtectionAlarm(reason, activity, response, parent, sourceObject));
                        } else {
                            // For a non-machine source, the backup object is refreshed through the
                            // job, then replication and the latest savepoint are checked.
                            checkResultList = CollectionUtils.arl(
                                    updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                    checkReplication(reason, activity, response, sourceObject, job),
                                    checkLatestSavepoint(reason, activity, response, sourceObject, job, true, true, false));
                        }
                        break;
                    case BACKUP:
                        // Backup jobs refresh the source as an item, then check the backup and the
                        // unsupported protection alarm. Unlike replication, there is no branch on
                        // the vid type.
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkBackup(reason, activity, response, sourceObject, job),
                                checkUnsupportedProtectionAlarm(reason, activity, response, parent, sourceObject));
                        break;
                    case REPLICA_FAILOVER:
                    case REAL_TIME_REPLICA_FAILOVER:
                    case REPLICA_FAILBACK:
                        // Failover and failback jobs only refresh the source item; no further
                        // check is added.
                        checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
                        break;
                    case RECOVERY_VMS:
                        // Recovery refreshes the backup object before checking the recovery
                        // itself.
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkRecovery(reason, activity, response, sourceObject, job));
                        break;
                    case FLASH_BOOT:
                        // Flash boot uses the same savepoint check, with the same flags, as the
                        // non-machine replication branch, but adds no replication check.
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkLatestSavepoint(reason, activity, response, sourceObject, job, true, true, false));
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        // A tape backup restored to a repository has nothing in the inventory to check.
                        checkResultList = job.isRecoveryTapeBackupToRepository() ? CollectionUtils.arl()
                                : CollectionUtils.arl(
                                        updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                        checkRecovery(reason, activity, response, sourceObject, job));
                        break;
                    default:
                        // Any other job type ends here, and the catch below wraps the exception
                        // like any other error.
                        throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                }
            } else if (parent instanceof SiteRecoveryAction) {
                SiteRecoveryAction action = (SiteRecoveryAction) parent;
                // Only the four VMware actions are handled, and each of them just refreshes the
                // source item.
                switch (action.getType()) {
                    case VMWARE_START_VM:
                    case VMWARE_STOP_VM:
                    case VMWARE_FAILOVER:
                    case VMWARE_FAILBACK:
                        checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported action type: " + action.getType());
                }
            } else {
                // A parent that is neither a Job nor a SiteRecoveryAction ends here, and so does a
                // null parent, since instanceof is false for null.
                throw new FeatureNotSupportedException();
            }
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
