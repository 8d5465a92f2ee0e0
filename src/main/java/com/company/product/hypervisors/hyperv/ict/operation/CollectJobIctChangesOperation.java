/*
 * Decides which integrity checks run for one Hyper-V source object, depending on whether its
 * parent is a job or a site-recovery action. doCheckSourceObjectForIct picks CheckResults by
 * parent kind and type. Each list starts by refreshing the source item or business object, then
 * runs the type-specific checks, all sharing one response that goes to postprocessCheckResponse.
 * Two overridden hooks add Hyper-V rules: a walk up the parent chain to find an unavailable
 * ancestor, and a test for source disks larger than their target counterparts.
 */
package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("HypervCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // The base class receives the Hyper-V type enum class from here.
        return HypervConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException {
        // The whole body sits in one try, so any failure reaches the caller as an
        // IctServiceException, including the FeatureNotSupportedException thrown for unhandled
        // types.
        try {
            // One response object is shared by every update and check call below, and is returned
            // after postprocessing.
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();

            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();

            List<CheckResult> checkResultList;
            // Only Job and SiteRecoveryAction parents are handled; any other parent, including
            // null, reaches the final else and fails.
            if (sourceObjectParent instanceof Job) {
                Job job = (Job) sourceObjectParent;
                switch (job.getType()) {
                    case REPLICATION:
                        // A VM source is refreshed through the item request path and also gets the
                        // unsupported-protection alarm check. Any other source id goes through
                        // updateSourceBo and gets the backup-replication savepoint check instead.
                        if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {

                            // Java evaluates the arl arguments left to right, so the source update
                            // runs before the checks. Every call is made even when an earlier
                            // result reports a problem, unless one of them throws.
                            checkResultList = CollectionUtils.arl(
                                    updateSourceItem(toCheckRequest(request), response),
                                    checkReplication(reason, activity, response, sourceObject, job),
                                    checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject));
                        } else {
                            checkResultList = CollectionUtils.arl(
                                    updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                    checkReplication(reason, activity, response, sourceObject, job),
                                    checkBackupReplication(reason, activity, response, sourceObject, job));
                        }
                        break;
                    case BACKUP:
                        // A backup job gets the same update and alarm check as a VM replication,
                        // with the backup check in place of the replication check.
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkBackup(reason, activity, response, sourceObject, job),
                                checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject));
                        break;
                    case RECOVERY_VMS:
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkRecovery(reason, activity, response, sourceObject, job));
                        break;
                    case REPLICA_FAILOVER:
                    case REPLICA_FAILBACK:
                        // Failover and failback only refresh the source item; no savepoint or
                        // alarm check runs.
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response));
                        break;
                    case FLASH_BOOT:
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkFlashBoot(reason, activity, response, sourceObject, job));
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        // When the tape recovery goes to a repository the list is empty, so
                        // postprocessCheckResponse gets no check results and no source update is
                        // made.
                        if (job.isRecoveryTapeBackupToRepository()) {
                            checkResultList = CollectionUtils.arl(
                            );
                        } else {
                            checkResultList = CollectionUtils.arl(
                                    updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                    checkRecovery(reason, activity, response, sourceObject, job));
                        }
                        break;
                    default:
                        // Any other job type fails here, and the catch below wraps the exception.
                        throw new FeatureNotSupportedException();
                }
            } else if (sourceObjectParent instanceof SiteRecoveryAction) {
                SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;
                switch (action.getType()) {
                    // Only these four Hyper-V VM actions are accepted, and each just refreshes the
                    // source item.
                    case HYPERV_START_VM:
                    case HYPERV_STOP_VM:
                    case HYPERV_FAILOVER:
                    case HYPERV_FAILBACK:
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response));
                        break;
                    default:
                        throw new FeatureNotSupportedException("Not support action type: " + action.getType());
                }

            } else {
                throw new FeatureNotSupportedException();
            }

            // Runs on every accepted path, even when the list is empty.
            postprocessCheckResponse(response, checkResultList);

            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Uses the same checkLatestSavepoint flags as checkFlashBoot; the two differ only in the
     * declared parent type.
     */
    private CheckResult checkBackupReplication(IctService.REASON reason, EventConstants.ACTIVITY activity,
                                               RunIctOnSourceObjectResponse response,
                                               SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    private CheckResult checkFlashBoot(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                       SourceObject sourceObject, Job sourceObjectParent) throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    @Override
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        // Holds the highest ancestor seen so far whose condition is not normal, because each later
        // match overwrites it.
        Hierarchical lastNotAccessible = null;
        while (item != null) {
            if (!item.getCondition().isNormal()) {
                lastNotAccessible = item;
            }
            // Stopping at the root keeps item from becoming null, so the loop ends after the
            // topmost node.
            if (item.getParent() == null) {
                break;
            }
            item = item.getParent();

            // An inaccessible host ends the walk at once and is reported even if its own condition
            // is normal, so nothing above it is examined. Example: an abnormal VM under an
            // inaccessible host yields the host. The same VM under an accessible, normal root host
            // yields the VM.
            if (item instanceof HypervHost) {
                HypervHost host = (HypervHost) item;
                if (!host.getDiscoveryItem().isAccessible()) {
                    lastNotAccessible = item;
                    break;
                }
            }
        }

        // Null means the whole chain is available; the cast requires the reported node to also
        // implement Identifiable.
        return lastNotAccessible == null ? null : new NotAvailableItemInfo((Identifiable) lastNotAccessible,
                lastNotAccessible.getCondition());
    }

    @Override
    protected boolean isSourceDiskExtend(VirtualMachine sourceVm, VirtualMachine targetVM) {
        // Target disks are keyed by controller. When one controller has several target disks, the
        // largest capacity is kept.
        Map<String, Long> targetCapacityByController = targetVM.getVirtualDisks().stream().map(VirtualDisk.class::cast)
                .collect(Collectors.toMap(VirtualDisk::getController, VirtualDisk::getCapacityInKb, Long::max));
        // Every disk on both VMs must be a VirtualDisk, or the cast throws. Example: target
        // controller A with 100 and 200 KB disks maps to 200. A 250 KB source disk on A returns
        // true, and a 150 KB one does not. A source disk on a controller the target lacks is
        // skipped, and no source disks gives false.
        return sourceVm.getVirtualDisks().stream().map(VirtualDisk.class::cast).anyMatch(srcDisk -> {
            return targetCapacityByController.containsKey(srcDisk.getController()) &&
                    srcDisk.getCapacityInKb() > targetCapacityByController.get(srcDisk.getController());
        });
    }

}
