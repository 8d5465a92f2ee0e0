/*
 * Spring component that implements JobManagementIntegration by registering a storage folder at
 * startup and by routing site recovery action details to one operation per action type. The
 * create, update, remove and createDto methods each look up the operation for the action's type
 * through getStrategy and pass their arguments through unchanged. The interface's default methods
 * for the identifier type and the supported repository types are not overridden.
 */
package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryAttachDetachRepoActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryCheckConditionActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryRunScriptActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryRunStopJobActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoverySendEmailActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryWaitActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJobManagementIntegration implements JobManagementIntegration {

    /**
     * Injected by Spring and used only by init to register the folder.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Each operation field is injected by Spring, and getStrategy returns it for one or two action
     * types.
     */
    @Autowired
    private ManageSiteRecoveryWaitActionDetailsOperation manageSiteRecoveryWaitActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryRunStopJobActionDetailsOperation manageSiteRecoveryRunStopJobActionDetailsOperation;

    @Autowired
    private ManageSiteRecoverySendEmailActionDetailsOperation manageSiteRecoverySendEmailActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryAttachDetachRepoActionDetailsOperation manageSiteRecoveryAttachDetachRepoActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryCheckConditionActionDetailsOperation manageSiteRecoveryCheckConditionActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryRunScriptActionDetailsOperation manageSiteRecoveryRunScriptActionDetailsOperation;

    /**
     * Registers the site recovery storage folder.
     */
    @PostConstruct
    private void init() throws StorageFolderServiceException {
        // Runs once after injection, so the folder is registered before the bean is used; a
        // StorageFolderServiceException thrown here makes bean creation fail.
        this.storageFolderService.register("site-recovery", true, false);
    }

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets,
                                            boolean fromBackup, boolean toOriginalLocation) {
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto jobDto) {
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // Dispatches on the action's type; for example, a RUN_JOB action goes to the run/stop job
        // operation's create method.
        getStrategy(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // The existing action's type picks the operation, not the DTO, so the DTO is always
        // handled by the operation for the stored type.
        getStrategy(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        // keepPhysicalItems is passed through unchanged to the chosen operation.
        getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // Fills the DTO from the action, the reverse direction of create.
        getStrategy(action.getType()).createDto(action, actionDto);
    }

    /**
     * Maps each action type to its operation; RUN_JOB and STOP_JOB share one operation, as do
     * ATTACH_REPOSITORY and DETACH_REPOSITORY.
     */
    private ManageSiteRecoveryActionDetailsOperation getStrategy(SiteRecoveryAction.TYPE type) {
        // A null type throws NullPointerException at the switch, before the default case is
        // reached.
        switch (type) {
        case WAIT:
            return manageSiteRecoveryWaitActionDetailsOperation;
        case RUN_JOB:
        case STOP_JOB:
            return manageSiteRecoveryRunStopJobActionDetailsOperation;
        case SEND_EMAIL:
            return manageSiteRecoverySendEmailActionDetailsOperation;
        case ATTACH_REPOSITORY:
        case DETACH_REPOSITORY:
            return manageSiteRecoveryAttachDetachRepoActionDetailsOperation;
        case CHECK_CONDITION:
            return manageSiteRecoveryCheckConditionActionDetailsOperation;
        case RUN_SCRIPT:
            return manageSiteRecoveryRunScriptActionDetailsOperation;
        default:
            // Any type not listed here ends with FeatureNotSupportedException, so every create,
            // update, remove or createDto call for that type fails.
            throw new FeatureNotSupportedException("Not supported action type: " + type);
        }
    }
}
