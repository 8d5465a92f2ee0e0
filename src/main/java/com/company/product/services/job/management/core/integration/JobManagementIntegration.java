package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Arrays;
import java.util.List;

/**
 * Hooks through which job management handles job object targets and site recovery action details.
 * Only the last two methods have defaults, so implementations must supply the other eight.
 */
public interface JobManagementIntegration {

    /**
     * Populates the job container targets.
     *
     * @param type type of a job
     * @param vidList the list of input vids
     * @param containerTargets the raw targets
     * @param fromRestore the source flag of the job
     * @param fromOriginalLocationBooleanFlow the original location flag of the job
     */
    void populateJobContainerTargets(Job.TYPE type, List<String> vidList, String[] containerTargets,
            boolean fromRestore, boolean fromOriginalLocationBooleanFlow);

    /**
     * Updates the target storages of the job object.
     *
     * @param type type of a job
     * @param jo the job object to be updated
     */
    void updateJobObjectTargetStorages(Job.TYPE type, JobObject jo);

    /**
     * Creates/updates a child job object.
     *
     * @param parentJob the parent job
     * @param jo the {@link JobObject} to be updated
     * @param jobDto the DTO representation of the {@link Job}
     */
    void createOrUpdateChildJobObject(Job parentJob, JobObject jo, JobDto jobDto);

    /**
     * Updates the original location of the {@link JobObject} by the last savepoint.
     *
     * @param jobType the type of the job
     * @param existingJob the job object to be updated
     */
    void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject existingJob);

    /**
     * Creates a {@link SiteRecoveryAction} details based on {@link SiteRecoveryActionDto}.
     *
     * @param action the action to be updated
     * @param dto the action dto
     */
    void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto dto);

    /**
     * Updates a {@link SiteRecoveryAction} details based on {@link SiteRecoveryActionDto}.
     *
     * @param existingAction the existing action
     * @param actionDto the action dto
     */
    void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto);

    /**
     * Remove {@link SiteRecoveryAction} details.
     *
     * @param action the action to be removed
     * @param keepPhysicalItems whether the physical items are kept
     */
    void removeSiteRecoveryActionDetails(SiteRecoveryAction action, boolean keepPhysicalItems);

    /**
     * Fills the action details of the {@link SiteRecoveryActionDto} from the action.
     *
     * @param action the action
     * @param actionDto the action dto
     */
    void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto);

    /**
     * Returns the identifier type used for component mapping; defaults to VID.
     */
    default IDENTIFIER_TYPE getComponentMappingIdentifierType() {
        return IDENTIFIER_TYPE.VID;
    }

    /**
     * By default every BackupRepository.TYPE is supported. Arrays.asList returns a fixed-size
     * list, so callers cannot add or remove entries. A new array is built on each call.
     */
    default List<BackupRepository.TYPE> getSupportedRepoTypes() {
        return Arrays.asList(BackupRepository.TYPE.values());
    }

    /**
     * VID is the value the default getter returns. An implementation that needs IDENTIFIER must
     * override getComponentMappingIdentifierType.
     */
    static enum IDENTIFIER_TYPE {
        VID, IDENTIFIER;
    }
}
