/*
 * Ties VMware site recovery actions into job management. The create, update, remove and createDto
 * hooks each pick an operation by action type through getStrategy and pass their arguments
 * straight on, while the job object hooks are empty. The three operations are injected Spring
 * beans; start and stop actions share one, and failover and failback each have their own.
 */
package com.company.product.hypervisors.vmware.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryStartStopVmActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareJobManagementIntegration implements JobManagementIntegration {

    @Autowired
    private ManageSiteRecoveryStartStopVmActionDetailsOperation manageSiteRecoveryStartStopVmActionDetailsOperation;
    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;
    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    /**
     * These four hooks do nothing for VMware, as with the default integration; the job objects
     * are saved as given.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets,
                                            boolean fromBackup, boolean toOriginalLocation) {
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // An unsupported type throws from getStrategy before any operation is reached, so nothing
        // is created for it.
        getStrategy(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // The operation is chosen by the type stored on the existing action, not by anything in
        // the DTO.
        getStrategy(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        // keepPhysicalItems is passed on unchanged; the operation decides what it keeps.
        getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // Fills the DTO from the action, using the same type lookup as the other hooks.
        getStrategy(action.getType()).createDto(action, actionDto);
    }

    /**
     * Start and stop share one operation. The generic actions carry the NONE hv type and reach the
     * default integration; any other type throws FeatureNotSupportedException.
     */
    private ManageSiteRecoveryActionDetailsOperation getStrategy(SiteRecoveryAction.TYPE type) {
        // A null type makes the switch throw NullPointerException instead of
        // FeatureNotSupportedException.
        switch (type) {
            case VMWARE_START_VM:
            case VMWARE_STOP_VM:
                return manageSiteRecoveryStartStopVmActionDetailsOperation;
            case VMWARE_FAILOVER:
                return manageSiteRecoveryFailoverActionDetailsOperation;
            case VMWARE_FAILBACK:
                return manageSiteRecoveryFailbackActionDetailsOperation;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + type);
        }
    }
}
