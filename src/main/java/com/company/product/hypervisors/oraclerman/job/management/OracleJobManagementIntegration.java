/*
 * Registers the Oracle RMAN job-management integration as a Spring component. Every hook returns
 * without reading its arguments or changing any state. Job container targets, job objects, child
 * job objects and site recovery actions and their DTOs therefore pass through untouched for this
 * hypervisor type. A GenericResolver and a jobs alerter are injected into protected fields.
 */
package com.company.product.hypervisors.oraclerman.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OracleJobManagementIntegration implements JobManagementIntegration {
    @Autowired
    protected GenericResolver gr;
    /**
     * The qualifier picks the Alerter bean named AlerterJobs over any other Alerter bean.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;


    /**
     * Nothing is added to jobContainerVids, so the list stays exactly as the caller passed it.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> jobContainerVids,
                                            String[] items, boolean fromBackup, boolean toOriginalLocation) {

    }


    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {


    }

    /**
     * The create, update and remove hooks for site recovery actions leave both the action and its
     * DTO as they were given.
     */
    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {

    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {

    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction action, boolean keepPhysicalItems) {

    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction sra, SiteRecoveryActionDto sradto) {

    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {

    }

    /**
     * No child job object is created or updated, and the job, job object and DTO are left
     * unchanged.
     */
    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto jobDto) {

    }

}
