/*
 * Converts a run/stop-job action's list of job vids into Job references and back. Each vid is
 * parsed with InventoryTypeService, and its second part becomes the id of a Job that has only its
 * id set. update replaces the whole job list rather than merging it, and createDto turns each job
 * back into a vid in list order.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunStopJobActionDetailsDto;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryRunStopJobActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryRunStopJobActionDetails runStopJobActionDetails = new SiteRecoveryRunStopJobActionDetails();
        SiteRecoveryRunStopJobActionDetailsDto runStopJobActionDetailsDto = actionDto
                .getSiteRecoveryRunStopJobActionDetails();

        // One Job per vid, in DTO order, with duplicate vids kept.
        List<Job> jobs = new ArrayList<>();
        for (String jobVid : runStopJobActionDetailsDto.getJobVidList()) {
            // Only the id is filled, so the Job acts as a reference to an existing job, not as a
            // full copy.
            jobs.add(new Job().setId(InventoryTypeService.fromVid(jobVid).getTwo()));
        }
        runStopJobActionDetails.setJobs(jobs);
        action.setSiteRecoveryRunStopJobActionDetails(runStopJobActionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        SiteRecoveryRunStopJobActionDetails runStopJobActionDetails = existingAction
                .getSiteRecoveryRunStopJobActionDetails();
        SiteRecoveryRunStopJobActionDetailsDto runStopJobActionDetailsDto = actionDto
                .getSiteRecoveryRunStopJobActionDetails();

        List<Job> jobs = new ArrayList<>();
        for (String jobVid : runStopJobActionDetailsDto.getJobVidList()) {
            jobs.add(new Job().setId(InventoryTypeService.fromVid(jobVid).getTwo()));
        }
        // The old list is replaced, not merged, so a job missing from the DTO is simply dropped.
        runStopJobActionDetails.setJobs(jobs);
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryRunStopJobActionDetailsDto runStopJobActionDetailsDto = new SiteRecoveryRunStopJobActionDetailsDto();
        SiteRecoveryRunStopJobActionDetails runStopJobActionDetails = action.getSiteRecoveryRunStopJobActionDetails();

        // InventoryTypeService.toVid reverses the fromVid parsing used in create and update,
        // keeping the order of the jobs.
        List<String> jobVidList =
                runStopJobActionDetails.getJobs().stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
        runStopJobActionDetailsDto.setJobVidList(jobVidList);
        actionDto.setSiteRecoveryRunStopJobActionDetails(runStopJobActionDetailsDto);
    }

}
