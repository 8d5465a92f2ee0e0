/*
 * Fits NAS into the job management integration contract by stating what it supports. Populating
 * container targets and all four site recovery operations throw FeatureNotSupportedException with
 * a message key. The target storage, original location and child job object hooks do nothing, so
 * shared job code can call them with no effect. Component mappings are keyed by identifier, and
 * backups may use four repository types.
 */
package com.company.product.hypervisors.nas.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NasJobManagementIntegration implements JobManagementIntegration {
    @Autowired protected GenericResolver gr;
    @Autowired @Qualifier("AlerterJobs") protected Alerter alerter;

    @Override
    public IDENTIFIER_TYPE getComponentMappingIdentifierType() {
        // Component mappings for NAS objects are keyed by the object's identifier.
        return IDENTIFIER_TYPE.IDENTIFIER;
    }

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        // Callers get an exception carrying a message key, not a silent no-op.
        throw new FeatureNotSupportedException("nas.services.job.type.not.supported");
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    /**
     * Each site recovery operation below rejects the call the same way, with one shared message
     * key.
     */
    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject parentJO, JobDto jobDto) {
    }

    @Override
    public List<BackupRepository.TYPE> getSupportedRepoTypes() {
        // A new list is built on every call, so a caller may change it without affecting later
        // calls; the order is share, NFS share, Amazon EBS, local.
        List<BackupRepository.TYPE> types = new ArrayList<>();
        types.add(BackupRepository.TYPE.SHARE);
        types.add(BackupRepository.TYPE.NFS_SHARE);
        types.add(BackupRepository.TYPE.AMAZON_EBS);
        types.add(BackupRepository.TYPE.LOCAL);
        return types;
    }
}
